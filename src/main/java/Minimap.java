/*
 * Draws a track minimap. The constructor finds the bounding box of the track vertices in 20-bit
 * fixed point and derives a scale for each axis so that X and Z fit the view rectangle. paint
 * draws the track sprite centred in the view, then a dot for each car, with world X mapped to
 * screen x and world Z to screen y.
 */
import javax.microedition.lcdui.Graphics;

public final class Minimap
{
	private long minX;
	private long minY;
	private long minZ;
	private long maxX;
	private long maxY;
	private long maxZ;
	private long rangeX;
	private long rangeZ;
	private Car[] nodes;
	private int nodeCount;
	private int selectedIndex;
	private int trackFrame;
	private AnimatedSprite trackImage;
	private int anchor;
	/**
	 * Static scratch for one vertex, shared by all instances.
	 */
	private static long[] tmp;
	private int originX;
	private int originY;
	private int viewWidth;
	private int viewHeight;
	private int scaledWidth;
	private int scaledHeight;
	private int scaleMode;
	private long scaleX;
	private long scaleY;
	
	public Minimap( short[] vertices, CarState carState, int x, int y, int width, int height, int trackIndex )
	{
		minX = Long.MAX_VALUE;
		minY = Long.MAX_VALUE;
		minZ = Long.MAX_VALUE;
		maxX = Long.MIN_VALUE;
		maxY = Long.MIN_VALUE;
		maxZ = Long.MIN_VALUE;
		anchor = 20;
		new MotionController();
		new Transform2();
		new Vector3();
		new Vector3();
		scaledWidth = 240;
		scaledHeight = 240;
		scaleMode = 0;
		trackFrame = trackIndex;
		trackImage = new AnimatedSprite( "track" );
		nodes = carState.cars;
		nodeCount = carState.carCount;
		selectedIndex = carState.playerIndex;

		// Vertices are xyz triples shifted into 20-bit fixed point; paint subtracts these minima
		// directly from car locations.
		for ( int i = 0; i < vertices.length; i += 3 )
		{
			tmp[ 0 ] = ( (long) vertices[ i ] << 20 );
			tmp[ 1 ] = ( (long) vertices[ i + 1 ] << 20 );
			tmp[ 2 ] = ( (long) vertices[ i + 2 ] << 20 );
			if ( tmp[ 0 ] < minX )
			{
				minX = tmp[ 0 ];
			}
			if ( tmp[ 0 ] > maxX )
			{
				maxX = tmp[ 0 ];
			}
			if ( tmp[ 1 ] < minY )
			{
				minY = tmp[ 1 ];
			}
			if ( tmp[ 1 ] > maxY )
			{
				maxY = tmp[ 1 ];
			}
			if ( tmp[ 2 ] < minZ )
			{
				minZ = tmp[ 2 ];
			}
			if ( tmp[ 2 ] > maxZ )
			{
				maxZ = tmp[ 2 ];
			}
		}
		rangeX = ( maxX - minX );
		rangeZ = ( maxZ - minZ );

		originX = x;
		originY = y;
		viewWidth = width;
		viewHeight = height;
		scaledWidth = viewWidth;
		scaledHeight = viewHeight;
		
		long scaledWidth = this.scaledWidth;
		long scaledHeight = this.scaledHeight;
		// Scale in 40-bit fixed point: width 100 and rangeX 50<<20 give 2<<20, so a car 25<<20
		// past minX lands 50 pixels right of originX.
		scaleX = ( scaledWidth << 40 ) / rangeX;
		scaleY = ( scaledHeight << 40 ) / rangeZ;
	}
	
	public final void paint( Graphics g )
	{
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip( 0, 0, cw, ch );

		// The sprite frame comes from the constructor's trackIndex.
		trackImage.drawFrame( g, originX + viewWidth / 2, originY + viewHeight / 2, trackFrame );
		
		for ( int i = 0; i < nodeCount; i++ )
		{			
			int x = (int) ( ( nodes[ i ].location.x - minX ) * scaleX >> 40 ) + originX;
			int z = (int) ( ( nodes[ i ].location.z - minZ ) * scaleY >> 40 ) + originY;
			
			// The player's car is drawn orange and all other cars red.
			if ( i == selectedIndex )
			{
				g.setColor( 0xFF9C01 );	
			}
			else
			{
				g.setColor( 0xFF0000 );
			}
			// A 6-pixel dot centred on the mapped point.
			g.fillArc( x - 3, z - 3, 6, 6, 0, 360 );
		}

		g.setClip( 0, 0, cw, ch );
	}

	public final void drawBackground( Graphics g )
	{
		g.drawImage( null, originX, originY, anchor );
	}
	
	static
	{
		tmp = new long[ 3 ];
	}
}
