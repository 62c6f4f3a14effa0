/*
 * Builds a drawable mesh from numbered mesh resources and numbered texture resources. Loaded mesh
 * sinks go into a static cache keyed by resource name, so instances built from the same base name
 * share sinks. The constructors count the numbered variants by probing names with the engine's
 * extensions, load or reuse a sink for each, and then set the blend mode from the first material.
 * setMaterial and setBlendMode push their value onto every sink. loadInto is a separate static
 * parser for a tagged binary file; it keeps its buffer and read position in static fields, so one
 * parse must finish before the next begins.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class AnimatedMesh
{
	public Transform2 renderState;
	public Vector3 transform;
	/**
	 * One sink per numbered mesh resource; index 0 comes from the bare base name.
	 */
	private DataSink[] meshes;
	private ResourceCache[] materials;
	private int blendMode;
	public int materialIndex;
	private int currentFrame;
	public boolean visible;
	public int renderFlags;
	public boolean mirrored;
	public int lastSequence;
	/**
	 * Shared by all instances and keyed by indexedName, so a change made through one instance's
	 * sink is seen by every other instance holding it.
	 */
	private static Hashtable meshCache;
	/**
	 * Read cursor and buffer used only by loadInto and its read helpers.
	 */
	private static int dataOffset;
	private static byte[] fileData;

	public AnimatedMesh( String baseFilename, String fallbackMaterialPath )
	{
		transform = new Vector3();
		materialIndex = 0;
		currentFrame = 0;
		visible = true;
		renderFlags = 0;
		mirrored = false;
		lastSequence = -1;
		// Stops at the first missing index, so with "car" and "car#1" present but "car#2" absent
		// this is 2.
		int mc = countMeshes( baseFilename );
		meshes = new DataSink[ mc ];
		materialIndex = 0;
		int numMaterials = countMaterials( fallbackMaterialPath );
		materials = new ResourceCache[ numMaterials ];
		for ( int i = 0; i < materials.length; i++ )
		{
			materials[ i ] = ResourceCache.get( indexedName( fallbackMaterialPath, i ) );
		}
		
		for ( int i = 0; i < meshes.length; i++ )
		{
			Object obj;
			String cacheKey = indexedName( baseFilename, i );
			// Only a cache miss creates and loads a new sink; a hit reuses the cached object as it
			// is.
			if ( ( obj = meshCache.get( cacheKey ) ) == null )
			{
				obj = SceneObject.engine.createSink();
				( (DataSink) obj ).load( indexedName( baseFilename, i ) );
				meshCache.put( cacheKey, obj );
			}
			meshes[i] = (DataSink) obj;
		}
		// Runs after the materials are filled, because it reads materials[materialIndex].
		initBlendMode();
	}

	/**
	 * Builds one uncached sink from raw coordinates, with a single material.
	 */
	public AnimatedMesh( short[] vertices, short[] indices, ResourceCache ca )
	{
		transform = new Vector3();
		materialIndex = 0;
		currentFrame = 0;
		visible = true;
		renderFlags = 0;
		mirrored = false;
		lastSequence = -1;
		meshes = new DataSink[ 1 ];
		materialIndex = 0;
		materials = new ResourceCache[ 1 ];
		for ( int i = 0; i < materials.length; i++ )
		{
			materials[ i ] = ca;
		}
		for ( int i = 0; i < meshes.length; i++ )
		{
			meshes[i] = SceneObject.engine.createSink();
			meshes[i].setCoords( vertices, indices );
		}
		initBlendMode();
	}
	
	/**
	 * Tries base plus each extension in order and stops at the first one the loader returns; the
	 * loaded bytes are only tested, not kept.
	 */
	private static boolean resourceExists( String base, String[] extensions )
	{
		for ( int i = 0; i < extensions.length; i++ )
		{
			String fname;
			byte[] rc;
			boolean exists;
			if ( ( exists = ( ( rc = ResourceLoader.loadResource( fname = new StringBuffer().append( base ).append( extensions[ i ] ).toString() ) ) != null ? true : false ) ) )
			{
				return true;
			}
		}
		return false;
	}
	
	private int countMeshes( String baseFilename )
	{
		int c = 0;
		String[] be = SceneObject.engine.createSink().getExtensions();
		String baseFile;
		while ( resourceExists( baseFile = indexedName( baseFilename, c ), be ) )
		{
			c++;
		}
		return c;
	}

	private int countMaterials( String baseFilename )
	{
		int c = 0;
		// Texture extensions come from a texture source, not a sink, so meshes and materials may
		// use different suffixes.
		String[] be = SceneObject.engine.createTextureSource().getExtensions();
		String baseFile;
		while ( resourceExists( baseFile = indexedName( baseFilename, c ), be ) )
		{
			c++;
		}
		return c;
	}	

	/**
	 * Index 0 gives the bare name and any other index appends "#i": ("car", 0) gives "car" and
	 * ("car", 2) gives "car#2".
	 */
	private static String indexedName( String str, int i )
	{
		if ( i == 0 )
		{
			return str;
		}
		
		return new StringBuffer().append( str ).append( "#" ).append( i ).toString();
	}

	public static void clearCache()
	{
		// Replaces the table so later constructors reload from resources; instances that already
		// exist keep their sinks.
		Enumeration en = meshCache.elements();
		while ( en.hasMoreElements() )
		{
			en.nextElement();
		}
		meshCache = new Hashtable();
		System.gc();
		ResourceCache.clearCache();
	}

	/**
	 * An additive material selects mode 2; any other material selects mode 0.
	 */
	private void initBlendMode()
	{
		if ( materials[ materialIndex ].isAdditive() )
		{
			setBlendMode( 2 );
		}
		else
		{
			setBlendMode( 0 );
		}
	}

	/**
	 * Clamps out-of-range indices: with 3 meshes, -1 gives mesh 0 and 5 gives mesh 2.
	 */
	public final DataSink getMesh( int i )
	{
		if ( i < 0 )
		{
			i = 0;
		}
		if ( i >= meshes.length )
		{
			i = meshes.length - 1;
		}
		return meshes[i];
	}

	public AnimatedMesh( AnimatedMesh other )
	{
		transform = new Vector3();
		materialIndex = 0;
		currentFrame = 0;
		visible = true;
		renderFlags = 0;
		mirrored = false;
		lastSequence = -1;
		// Copies share the arrays, so setMaterial or setBlendMode on one changes the sinks seen by the
		// other.
		materials = other.materials;
		meshes = other.meshes;
		// Sets the mode again on the shared sinks, after materials and meshes are assigned.
		setBlendMode( other.blendMode );
		currentFrame = other.currentFrame;
		materialIndex = other.materialIndex;
		visible = other.visible;
		renderFlags = other.renderFlags;
		mirrored = other.mirrored;
	}

	/**
	 * Clamps the index the same way getMesh does; with 4 materials, 9 becomes 3. The texture goes
	 * to every sink, including cached sinks that other instances share.
	 */
	public final void setMaterial( int i )
	{
		if ( i < 0 )
		{
			i = 0;
		}
		if ( i >= materials.length )
		{
			i = materials.length - 1;
		}
		materialIndex = i;
		for ( int j = 0; j < meshes.length; j++ )
		{
			meshes[j].setTexture( materials[ materialIndex ] );
		}
	}

	public final void setBlendMode( int mode )
	{
		blendMode = mode;
		for ( int i = 0; i < meshes.length; i++ )
		{
			meshes[i].setMode( mode );
		}
	}
	
	/**
	 * The file is a series of chunks, each a 4-byte tag, a big-endian 16-bit length and a body;
	 * the first chunk is a header.
	 */
	public static boolean loadInto( String filename, DataSink batch )
	{
		dataOffset = 0;
		short[] vertices = null;
		int[] indices = null;
		short[] vnormals = null;
		short[] normalIndices = null;
		boolean calculateNormals = true;
		if ( ( fileData = ResourceLoader.loadResource( filename ) ) == null )
		{
			// Retries with the name cut at its first '.', so "car.mdl" falls back to "car".
			fileData = ResourceLoader.loadResource( filename.substring( 0, filename.indexOf( '.' ) ) );
		}
		if ( fileData == null ) 
		{
			return false;
		}
		String tag;
		tag = readTag();
		short headerSize = readShort();		
		int chunkStart = dataOffset;
		int chunkEnd = chunkStart + headerSize;
		byte componentSize = fileData[ dataOffset++ ];
		
		// Puts together the big-endian bits of an IEEE float scale.
		float componentScale = Float.intBitsToFloat( ( ( fileData[ dataOffset++ ] & 0xFF ) << 24 ) + ( ( fileData[ dataOffset++ ] & 0xFF ) << 16 ) + ( ( fileData[ dataOffset++ ] & 0xFF ) << 8 ) + ( fileData[ dataOffset++ ] & 0xFF ) );
		// Turns the scale into 20-bit fixed point: 0.5 becomes 524288.
		long integer = (long) ( componentScale * 1048576.0F );
		short modelMinX = readShort();
		short modelMinY = readShort();
		short modelMinZ = readShort();
		// Jumps to the header's end, so any extra header bytes are skipped.
		dataOffset = chunkEnd;
		
		while ( dataOffset < fileData.length )
		{
			tag = readTag();
			short chunkHeaderSize = readShort();
			chunkStart = dataOffset;
			chunkEnd = chunkStart + chunkHeaderSize;

			// Unsigned bytes, later read in pairs per corner.
			if ( tag.equals( "TUVC" ) )
			{
				vnormals = new short[ chunkHeaderSize ];
				for ( int i = 0; i < chunkHeaderSize; i++ )
				{
					vnormals[i] = readUnsignedByte();
				}
			}
			else if ( tag.equals( "TIDX" ) )
			{
				// Its presence switches the end of the method to expanding vertices per index.
				normalIndices = new short[ chunkHeaderSize / 2 ];
				for ( int i = 0; i < chunkHeaderSize / 2; i++ )
				{
					normalIndices[ i ] = readShort();
				}
				calculateNormals = false;
			}
			else if ( tag.equals( "VERT" ) )
			{
				// The entry count is the byte length divided by the component size, which is 1 or
				// 2.
				vertices = new short[ chunkHeaderSize / componentSize ];
				if ( componentSize == 1 )
				{
					for ( int i = 0; i < chunkHeaderSize; i = i + 3 )
					{
						// Unpacks one quantized byte: with scale 0.5 (524288), byte 200 gives
						// 200*524288 >> 20 = 100, which is then offset by the header minimum.
						vertices[ i ] = (short) ( ( ( readUnsignedByte() * integer ) >> 20 ) + modelMinX );
						vertices[ i + 1 ] = (short) ( ( ( readUnsignedByte() * integer ) >> 20 ) + modelMinY );
						vertices[ i + 2 ] = (short) ( ( ( readUnsignedByte() * integer ) >> 20 ) + modelMinZ );
					}
				}
				else
				{
					// Two-byte components are read as plain big-endian shorts with no scale or
					// offset.
					for ( int i = 0; i < chunkHeaderSize / 2; i = i + 3 )
					{
						vertices[ i ] = readShort();
						vertices[ i + 1 ] = readShort();
						vertices[ i + 2 ] = readShort();
					}
				}
			}
			else if ( tag.equals( "VIDX" ) )
			{
				indices = new int[ chunkHeaderSize / 2 ];
				for ( int i = 0; i < chunkHeaderSize / 2; i++ )
				{
					indices[ i ] = readShort();
				}
			}

			// Jumps to the chunk end whatever the tag was, so unknown chunks are skipped.
			dataOffset = chunkEnd;
		}

		short[] ve;
		short[] vn;
		// With TIDX present, every index gets its own copy of the vertex and its two UV bytes, and
		// the indices become 0..n-1. For example, indices {0,2,1} copy vertices 0, 2 and 1 into
		// nine shorts and become {0,1,2}.
		if ( !calculateNormals )
		{
			ve = new short[ indices.length * 3 ];
			for ( int i = 0; i < indices.length; i++ )
			{
				ve[ i * 3 ] = vertices[ indices[ i ] * 3 ];
				ve[ i * 3 + 1 ] = vertices[ indices[ i ] * 3 + 1 ];
				ve[ i * 3 + 2 ] = vertices[ indices[ i ] * 3 + 2 ];
			}
			vn = new short[ indices.length << 1 ];
			for ( int i = 0; i < normalIndices.length; i++ )
			{
				vn[ i << 1 ] = vnormals[ normalIndices[ i ] << 1 ];
				vn[ ( i << 1 ) + 1 ] = vnormals[ ( normalIndices[ i ] << 1 ) + 1 ];
			}
			for ( int i = 0; i < indices.length; i++ )
			{
				indices[ i ] = i;
			}
		}
		else
		{
			ve = vertices;
			vn = vnormals;
		}
		// Drops the buffer once its contents have been copied into the arrays.
		fileData = null;
		batch.setCoordsWithIndices( ve, vn, indices );

		return true;
	}

	/**
	 * Big-endian signed 16-bit read that advances the cursor by 2.
	 */
	private static short readShort()
	{
		return (short) ( ( ( fileData[ dataOffset++ ] & 0xFF ) << 8 ) + ( fileData[ dataOffset++ ] & 0xFF ) );
	}

	/**
	 * Reads four bytes as single-byte characters to form the chunk tag.
	 */
	private static String readTag()
	{
		char r = (char) fileData[ dataOffset++ ];
		char m = (char) fileData[ dataOffset++ ];
		char o = (char) fileData[ dataOffset++ ];
		char t = (char) fileData[ dataOffset++ ];
		return new StringBuffer().append( "" ).append( r ).append( m ).append( o ).append( t ).toString();
	}

	/**
	 * Returns 0 to 255, so no sign extension.
	 */
	private static short readUnsignedByte()
	{
		return (short) ( fileData[ dataOffset++ ] & 0xFF );
	}
	
	static
	{
		meshCache = new Hashtable();
		dataOffset = 0;
	}
}
