/*
 * Loads a sprite sheet image and a binary table of regions, frames and animations, then plays an
 * animation by drawing its frames as regions cut from the sheet. The constructor reads "/base.png"
 * and "/base.bin", and readData fills regionCoords (one rectangle per region), regionData (per
 * frame id, the regions to draw with flags and offsets) and frameCounts and frameData (per
 * animation, frame ids and durations). setAnimation picks an animation and resets its timing, and
 * advanceAndDraw is then called once per tick to move the frame on and draw it. The copy
 * constructor reuses another instance's loaded arrays and sheet while keeping its own playback
 * state.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
	/**
	 * Indexed by animation: entry 2k is frame k's frame id and entry 2k+1 its duration in ticks.
	 */
	private byte[][] frameData;
	/**
	 * Indexed by frame id: each group of four bytes is a region id, mirror flags (bit 0
	 * horizontal, bit 1 vertical), then signed x and y offsets.
	 */
	private byte[][] regionData;
	/**
	 * Four values per region (x, y, width, height in the sheet), each 0 to 255 because readData
	 * masks the bytes.
	 */
	private short[] regionCoords;
	/**
	 * Starts at -1 so that the first setAnimation call differs from it and takes effect, even for
	 * animation 0.
	 */
	private byte   currentAnim = -1;
	private  Image  sheet;
	public   byte[] frameCounts;
	private  byte   frameTicks   = 0;  // frame ticks
	private  byte   frameIndex     = 0;  // current frame
	public   byte   currentFrame   = 0;  // current frame
	public   boolean ended;
	public   byte   animIndex;

	/**
	 * Does nothing when idx is already the current animation, so calling it on every tick does not
	 * restart playback.
	 */
	public final void setAnimation(int idx)
	{
		if (currentAnim != idx) {
			animIndex  = (byte) idx;
			frameTicks   = 0;
			frameIndex     = 0;
			currentFrame  = (byte) getFrameId(idx, 0);
			currentAnim = (byte) idx;
			ended      = false;
		}
	}

	/**
	 * The frame changes on the call where frameTicks reaches the frame's duration byte and is then
	 * drawn at once; with a duration of 3, a new frame is drawn on that call and the next two.
	 * ended is true only on the call that wraps past the last frame.
	 */
	public final void advanceAndDraw(Graphics g, int x, int y)
	{
		int  idx = animIndex;
		ended   = false;
        frameTicks++;

        if (frameTicks >= frameData[idx][(frameIndex << 1) + 1])
        {
			frameIndex++;
			// With 4 frames the index runs 0 to 3; when it reaches 4 it goes back to 0 and the
			// animation counts as ended.
			if (frameIndex > frameCounts[idx] - 1)
            {
				frameIndex = 0;
				ended    = true;
			}
			currentFrame = (byte) getFrameId(idx, frameIndex);
			frameTicks = 0;
		}
		boolean wasEnded = ended;
		drawFrame(g, x, y, currentFrame);
    }

    /**
     * base has no leading slash and no extension; palette index -1 makes loadImage decode the PNG
     * without a palette swap. A failure is printed and leaves the unread fields null.
     */
    public AnimatedSprite(String base) {
    	try
        {

			sheet = ResourceLoader.loadImage("/" + base + ".png", -1);

    		ByteArrayInputStream bin = new ByteArrayInputStream(ResourceLoader.loadResource("/" + base + ".bin"));
    		readData(new DataInputStream(bin));

    	} catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Layout: an unsigned short region count, four unsigned bytes per region, an unsigned short
     * frame count, each frame an unsigned byte entry count then four bytes per entry, and an
     * unsigned short animation count, each animation an unsigned byte frame count then two bytes
     * per frame. A read error ends parsing quietly, leaving later arrays unset or partly filled.
     */
    private void readData(DataInputStream dis) {
	    int i;

	    try {
	        int regionCoordCount = dis.readUnsignedShort();
	        regionCoords = new short[4 * regionCoordCount];  // regionCoordCount*4 to store region coordinates

	        for (i = 0; i < regionCoordCount; i++) {
	            regionCoords[4 * i]     = (short) ((dis.readByte()) & 0xFF);
	            regionCoords[4 * i + 1] = (short) ((dis.readByte()) & 0xFF);
	            regionCoords[4 * i + 2] = (short) ((dis.readByte()) & 0xFF);
	            regionCoords[4 * i + 3] = (short) ((dis.readByte()) & 0xFF);
	        }

	        int regionDataCount = dis.readUnsignedShort();
	        regionData  = new byte[regionDataCount][];
	        frameData = new byte[regionDataCount][];

	        for (i = 0; i < regionDataCount; i++) {
	            int dataLen = dis.readUnsignedByte();
	            regionData[i] = new byte[dataLen * 4];  // dataLen*4 to store region projection data
	            dis.read(regionData[i], 0, dataLen * 4);
	        }

	        int animationCount = dis.readUnsignedShort();
	        frameCounts = new byte[animationCount];
	        frameData    = new byte[animationCount][];

	        for (i = 0; i < animationCount; i++) {
	            int frameCount = dis.readUnsignedByte();
	            frameCounts[i] = (byte) frameCount;
	            frameData[i]    = new byte[frameCount * 2];  // frameCount*2 - pairs of frame id and frame duration in ticks
	            dis.read(frameData[i], 0, frameCount * 2);
	        }
	    } catch (Exception _ex) {
	    }
    }

	/**
	 * Returns -1 for an animation or frame index out of range, otherwise the frame id as an
	 * unsigned value 0 to 255.
	 */
	public final int getFrameId(int animId, int frame)
    {
		if (animId < 0 || animId >= frameCounts.length) {
			return -1;
		} else if (frame < 0 || frame >= frameCounts[animId])
        {
			return -1;
		} else {
			return frameData[animId][frame << 1] & 0xFF;
		}
    }

	/**
	 * frameId indexes regionData directly, so it must be a valid frame id; each four-byte entry
	 * draws one region at (x, y) plus its offset.
	 */
	public final void drawFrame(Graphics g, int x, int y, int frameId)
    {
		byte[] projCoeff = regionData[frameId];

		for (int i = 0; i < projCoeff.length; i += 4)
        {
			// Shifting by 2 turns a region id into its first index in regionCoords: region 5
			// starts at index 20.
			int    regionId = (projCoeff[i]   & 0xFF) << 2;
			int     flags = projCoeff[i + 1] & 0xFF;
			short sx = regionCoords[(regionId    )];
			short sy = regionCoords[(regionId + 1)];
			short sw = regionCoords[(regionId + 2)];
			short sh = regionCoords[(regionId + 3)];

			boolean mirrorV = false;
			boolean mirrorH = false;

			mirrorH = mirrorH ^ ((flags & 0x1) != 0);  // horizontal mirror
			mirrorV = mirrorV ^ ((flags & 0x2) != 0);  // vertical mirror

			// The offsets are signed bytes, so a region lies from -128 to 127 pixels from the
			// given point.
			int rx =  x + projCoeff[i + 2];
			int ry =  y + projCoeff[i + 3];
			// drawRegion anchors the transformed region, so a mirrored region at the same point
			// covers the same area as the unmirrored one.
			int dx = rx;
			int dy = ry;

			int i1;
			// The values are the MIDP Sprite transforms: 0 none, 2 mirror (horizontal flip), 1
			// mirror with 180 rotation (vertical flip), 3 a 180 rotation (both flips).
			if ((mirrorH == false) && (mirrorV == false))
				i1 = 0;
			else if ((mirrorH == true) && (mirrorV == false))
				i1 = 2;
			else if ((mirrorH == false) && (mirrorV == true))
				i1 = 1;
			else
				i1 = 3;

			// 0x10 | 0x4 is Graphics.TOP | Graphics.LEFT, so (dx, dy) is the region's top-left
			// corner.
			g.drawRegion(sheet, sx, sy, sw, sh, i1, dx, dy, (0x10 | 0x4));
		}
    }

    /**
     * Playback fields start at their defaults; currentAnim is -1 so the first setAnimation always
     * applies.
     */
    public AnimatedSprite(AnimatedSprite animated) {
    	frameData = animated.frameData;
    	frameCounts = animated.frameCounts;
    	regionData = animated.regionData;
    	regionCoords = animated.regionCoords;
    	sheet        = animated.sheet;

		currentAnim = -1;
    }
}
