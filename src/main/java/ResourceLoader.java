/*
 * Reads game resources by name, first as a loose file and then as an entry inside numbered package
 * files listed in a name map, and saves and loads byte records in the record store. loadResource
 * lowercases the path and tries readFile; on the first miss it reads "/package_file_map.map" into
 * name and package-number arrays sorted by name, then binary-searches the bare file name. A hit is
 * read from "/package.pkgN" through readPackageEntry. loadImage builds on loadResource and can
 * replace a PNG's palette from a ".table" file before decoding.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader
{
	/**
	 * Null until the map is first read; sorted ascending, with packageOffsets holding at the same
	 * index the package number (0 to 255) for each name.
	 */
	private static String[] packageNames;
	private static int[] packageOffsets;


	/**
	 * Binary search over the sorted names; returns the package number, or -1 when the name is
	 * absent or no map has been read.
	 */
	private static int findPackage(String name)
	{
		if (packageNames == null)
		return -1;

		int lo = 0;
		int hi = packageNames.length - 1;



		while (lo <= hi) {
			int mid = (lo + hi) / 2;
			int cmp;
			if((cmp = name.compareTo(packageNames[mid])) < 0)
				hi = mid - 1;
			else if (cmp > 0)
				lo = mid + 1;
			else {
				return packageOffsets[mid];
			}
		}

		return -1;
	}

	/**
	 * A package starts with a short entry count and an int that is skipped, then a UTF name and an
	 * int size per entry; the data follow in the same order, so an entry's offset is the sum of
	 * the sizes before it. With sizes 100 and 40 before the match, 140 bytes are skipped. Returns
	 * null on any failure or when no name matches.
	 */
	private static byte[] readPackageEntry(String pkgName, String entryName)
	{
		byte[] result = null;

		try
        {
			DataInputStream dis = new DataInputStream(ResourceLoader.class.getResourceAsStream(pkgName));

			short fileCount = dis.readShort();
			dis.readInt();

			int targetOffset = 0;
			int targetSize = 0;
			boolean found = false;

			// The whole header is read even after a match, because the data begin only after the
			// last header entry.
			for (int i = 0; i < fileCount; i++)
            {
				String currentName = dis.readUTF().toLowerCase();
				int entrySize = dis.readInt();

				if (!found)
                {
					// Header names are lowercased, so entryName has to be lowercase to match.
					if (currentName.equals(entryName))
                    {
						found = true;
						targetSize = entrySize;
					} else {
						targetOffset += entrySize;
					}
				}
			}

			if (found)
            {
				result = new byte[targetSize];
				// skipBytes may stop short; where it skips nothing a byte is read, which throws at
				// the end of the package.
				for (int left = targetOffset; left > 0; )
				{
					int skipped = dis.skipBytes(left);
					if (skipped == 0)
					{
						dis.readByte();
						skipped = 1;
					}
					left -= skipped;
				}
				// Reads exactly targetSize bytes, or throws and the method returns null.
				dis.readFully(result);
			}

			dis.close();
		}
        catch (Exception e)
        {
			result = null;
		}

		return result;
	}

    /**
     * Lookup ignores case, and the package search uses only the part after the last slash, so
     * "/a/car.png" and "/b/car.png" find the same entry. Returns null when nothing is found.
     */
    public static byte[] loadResource(String path)
    {
        String cleanPath = path.toLowerCase();
        byte[] data = ResourceLoader.readFile(cleanPath);

        if (data != null) {
			return data;
		}

		// The map is read once; if that fails the arrays become empty so later calls skip it.
		if (packageNames == null)
        {
			try
            {
				DataInputStream dis = new DataInputStream(ResourceLoader.class.getResourceAsStream("/package_file_map.map"));
				int count = dis.readInt();

				packageNames = new String[count];
				packageOffsets = new int[count];

				for (int i = 0; i < count; i++)
                {
					String name = dis.readUTF().toLowerCase();
					// One unsigned byte per name gives the package number.
					int offset = dis.readByte() & 0xFF;

					packageNames[i] = name;
					packageOffsets[i] = offset;
				}

				// sort by name so findPackage can use a binary search
				for (int i = 0; i < count; i++)
                {
					for (int j = i + 1; j < count; j++)
                    {
						if (packageNames[i].compareTo(packageNames[j]) > 0)
                        {
							String tmpName = packageNames[i];
							packageNames[i] = packageNames[j];
							packageNames[j] = tmpName;

							// The number moves together with its name so each pair stays matched
							// after sorting.
							int tmpOffset = packageOffsets[i];
							packageOffsets[i] = packageOffsets[j];
							packageOffsets[j] = tmpOffset;
						}
					}
				}

				dis.close();
			}
            catch (Exception e)
            {
				packageNames = new String[0];
				packageOffsets = new int[0];
			}
		}

		String searchName = cleanPath;
		int lastSlash = searchName.lastIndexOf('/');
		if (lastSlash >= 0) {
			searchName = searchName.substring(lastSlash + 1);
		}

		int pkgIndex = ResourceLoader.findPackage(searchName);

		if (pkgIndex >= 0) {
			String pkgPath = "/package.pkg" + pkgIndex;
			return ResourceLoader.readPackageEntry(pkgPath, searchName);
		}

		return ResourceLoader.readFile(cleanPath);
    }

	/**
	 * Returns the whole resource, read to its end, or null on any failure.
	 */
	private static byte[] readFile(String path)
    {
        String cleanPath = path.toLowerCase();

		try
        {
			DataInputStream is = new DataInputStream(ResourceLoader.class.getResourceAsStream(cleanPath));
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int count;

			// getResourceAsStream gives null for a missing resource, and the first read then
			// throws, so the method returns null.
			while ((count = is.read(chunk)) > 0)
			{
				buffer.write(chunk, 0, count);
			}
			is.close();

			return buffer.toByteArray();
		}
        catch (Exception e) {
			return null;
		}

	}

    /**
     * The old store is deleted first so the data become the only record of a fresh store, where
     * RMS numbers the first record 1. Returns false if opening or writing fails.
     */
    public static boolean saveRecord(String recordName, byte[] data)
    {
        System.gc();

        try
        {
			// Deleting fails when no store of that name exists; that case is ignored.
			RecordStore.deleteRecordStore(recordName);
		}
        catch (Exception e) {}

		RecordStore store = null;
		try
        {
			store = RecordStore.openRecordStore(recordName, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();

			return true;
		}
        catch (Exception e) {
			try
			{
				store.closeRecordStore();
			}
			catch (Exception closeFailed) {}
			return false;
		}
    }

    /**
     * Returns record 1, the one saveRecord writes, or null when the store is missing or cannot be
     * read.
     */
    public static byte[] loadRecord(String storeName, byte[] fallback)
    {
        RecordStore store = null;

        try
        {
			store = RecordStore.openRecordStore(storeName, false);
			return store.getRecord(1);
		}
        catch (Exception e)
        {
			return null;
		}
        finally
        {
			try
            {
				store.closeRecordStore();
			}
            catch (Exception e) {}
		}
    }

    /**
     * "car" becomes "/car.png" with table "/car.table"; "/car.png" keeps its path and strips to
     * "/car" for the table. A paletteIndex of -1 decodes the PNG as is; any failure returns null.
     */
    public static Image loadImage(String resourceName, int paletteIndex)
    {
        String baseName = resourceName.toLowerCase();
        // Most callers already pass "/name.png"; the "/" is added only when it is missing.
        if (!baseName.startsWith("/")) {
			baseName = "/" + baseName;
		}
        String imagePath = baseName;

        int pngIdx = baseName.indexOf(".png");
        if (pngIdx < 0) {
			imagePath += ".png";
		} else {
			baseName = baseName.substring(0, pngIdx);
		}

        String tablePath = baseName + ".table";
        byte[] imageData = loadResource(imagePath);

        if (paletteIndex == -1)
        {
			try
            {
				return Image.createImage(imageData, 0, imageData.length);
			}
            catch (Exception e) {
				return null;
			}
        }
        else
        {
			try
            {
				byte[] tableData = loadResource(tablePath);
				return applyPalette(imageData, tableData, paletteIndex);
			}
            catch (Exception e) {
				return null;
			}
        }
    }

	// Overwrites the PNG's PLTE chunk data with the selected palette from the table
	private static Image applyPalette(byte[] imageData, byte[] tableData, int paletteIndex)
    {
		// Table byte 0 is the palette count, then that many palettes of equal size: 769 bytes with
		// count 3 give 256-byte palettes, and palette 2 starts at table index 513.
		int segmentSize = (tableData.length - 1) / tableData[0];
		int pltEnd = -1;
		Image result = null;

		for (int i = 0; i < imageData.length; i++) {
			// The chunk type is found by scanning for "PLTE"; the palette bytes are written in
			// place right after it.
			if (imageData[i] == 'P' && imageData[i + 1] == 'L' && imageData[i + 2] == 'T' && imageData[i + 3] == 'E') {
				pltEnd = i + 3;
				break;
			}
		}

		for (int i = 0; i < segmentSize; i++) {
			imageData[pltEnd + 1 + i] = tableData[1 + (i + (segmentSize * paletteIndex))];
		}

		result = Image.createImage(imageData, 0, imageData.length);

		return result;
	}
}
