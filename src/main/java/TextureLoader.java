/*
 * Builds an M3G Texture2D for a resource name by trying ".png", then ".jpg", then packed ".pix"
 * data, keeping the first that loads. Image files are decoded through an LCDUI Image; packed
 * textures combine ".pix" pixel indices with a ".pal" palette and read their size and an additive
 * flag from ".inf". Every texture gets replace blending, nearest filtering without mipmaps and
 * repeat wrapping. After load, texture is null when no form loaded.
 */
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class TextureLoader implements TextureSource
{
	/**
	 * Replaced on each load call; null when every attempt failed.
	 */
	public Texture2D texture;

	/**
	 * The first element receives byte 8 of the ".inf" data; isAdditive reports whether it is
	 * non-zero. It starts at 0, so PNG and JPEG textures draw opaque, not additive.
	 */
	private int[] additiveFlag = new int[]{0};


	/**
	 * The order sets precedence: a PNG wins over a JPEG, which wins over packed data.
	 */
	private static final String[] extensionList = { ".png",".jpg",".pix" };

	public final String[] getExtensions()
	{
		return extensionList;
	}


	/**
	 * The ".inf" data hold the width as a little-endian int in bytes 0 to 3, the height in bytes 4
	 * to 7 and the additive flag in byte 8. A missing ".inf" throws, which is printed, and null is
	 * returned.
	 */
	private static Texture2D loadPackedTexture(String resPath, String ext, int[] additiveFlag)
	{
		Texture2D tex = null;

		try
		{

			byte[] palData = ResourceLoader.loadResource(resPath + ".pal");
			byte[] pixData = ResourceLoader.loadResource(resPath + ".pix");
			byte[] infoData = ResourceLoader.loadResource(resPath + ".inf");

			// Bytes 40 00 00 00 give a width of 64.
			int width  = (infoData[0] & 0xFF) | ((infoData[1] & 0xFF) << 8) | ((infoData[2] & 0xFF) << 16) | ((infoData[3] & 0xFF) << 24);
			int height = (infoData[4] & 0xFF) | ((infoData[5] & 0xFF) << 8) | ((infoData[6] & 0xFF) << 16) | ((infoData[7] & 0xFF) << 24);
			if (additiveFlag != null && additiveFlag.length > 0) {
				// The flag is stored even when the pixels or palette are missing and null is
				// returned.
				additiveFlag[0] = infoData[8];
			}

			if (pixData == null || palData == null)
				return null;

			// A palettized Image2D: each pixel byte indexes the palette, whose entries are four
			// bytes each in RGBA format.
			Image2D img2D = new Image2D(javax.microedition.m3g.Image2D.RGBA, width, height, pixData, palData);
			tex = new Texture2D(img2D);

			// Replace blending shows the texture color instead of mixing it with the lit color.
			tex.setBlending(javax.microedition.m3g.Texture2D.FUNC_REPLACE);
			tex.setFiltering(javax.microedition.m3g.Texture2D.FILTER_BASE_LEVEL, javax.microedition.m3g.Texture2D.FILTER_NEAREST);
			tex.setWrapping(javax.microedition.m3g.Texture2D.WRAP_REPEAT, javax.microedition.m3g.Texture2D.WRAP_REPEAT);
		}
		catch (Exception e) {e.printStackTrace();}

		return tex;
	}

	private static Texture2D loadImageTexture(String resPath, String ext)
	{
		Texture2D tex = null;
		try
		{
			byte[] data = ResourceLoader.loadResource(resPath + ext);

			if (data == null) {
				return null;
			}
			
			javax.microedition.lcdui.Image imgTmp = javax.microedition.lcdui.Image.createImage(data, 0, data.length);
			Image2D img2D = new Image2D(javax.microedition.m3g.Image2D.RGBA, imgTmp);
			tex = new Texture2D(img2D);

			tex.setBlending(javax.microedition.m3g.Texture2D.FUNC_REPLACE);
			tex.setFiltering(javax.microedition.m3g.Texture2D.FILTER_BASE_LEVEL, javax.microedition.m3g.Texture2D.FILTER_NEAREST);
			tex.setWrapping(javax.microedition.m3g.Texture2D.WRAP_REPEAT, javax.microedition.m3g.Texture2D.WRAP_REPEAT);
		}
		catch (Exception e)
		{

		}

		return tex;
	}

	/**
	 * For "road" this tries "road.png", then "road.jpg", then the "road.pal", "road.pix" and
	 * "road.inf" set, stopping at the first texture that loads.
	 */
	public final void load(String resName)
	{
		Texture2D result = null;
		int i = 0;

		while (i < extensionList.length)
		{
			String currExt = extensionList[i];

			// The ".pix" entry stands for the packed set of files, not a single file with that
			// extension.
			if (currExt.endsWith(".pix"))
			{
				Texture2D tex = loadPackedTexture(resName, null, additiveFlag);
				if (tex != null)
				{
					result = tex;
					break;
				}
			}
			else
			{
				Texture2D tex = loadImageTexture(resName, currExt);
				if (tex != null)
				{
					result = tex;
					break;
				}
			}
			i++;
		}

		texture = result;
	}

	/**
	 * False unless a packed load stored a non-zero flag.
	 */
	public final boolean isAdditive()
	{
		return additiveFlag[0] != 0;
	}
}
