/**
 * Tracks a rectangle footprint as four corner offsets, W wide and running from -T to B on y,
 * together with current and previous position and angle. pushState moves the current pose into the
 * previous one, and rewind copies it back. Both set a dirty flag, so the next getBounds recomputes
 * world corners for both poses and returns one integer box covering them. updateCorners writes a
 * separate renderCorners set, and restoreCorners resets it from curCorners. Static scratch vectors
 * are shared, so a vector returned from toWorld or offsetCorner is overwritten by the next call.
 */
public final class Quad
{
	/**
	 * Only state 1 builds corners; any other value leaves corners null.
	 */
	public int state;
	public int slot;
	
	public Vector2 curPos;
	public Vector2 prevPos;
	
	public long curAngle;
	public long prevAngle;

	/**
	 * Width, extent toward -y, and extent toward +y in the same fixed-point units as positions.
	 */
	private long W;
	private long T;
	private long B;
	
	// Temp vectors used to update the corners
	private static Vector2 up = new Vector2();
	private static Vector2 left = new Vector2();
	private static Vector2 tmp = new Vector2();
	
	public Vector2[] corners;
	
	public Vector2[] prevCorners;
	public Vector2[] curCorners;
	public Vector2[] renderCorners;
 
	private static Vector2 lerpVec = new Vector2();
	private static Vector2 offsetVec = new Vector2();
	private boolean dirty;

	/**
	 * minX, minY, maxX, maxY in whole units after >>20, each padded by 1.
	 */
	private int[] bounds;

	public Quad( long idealW, long idealT, long idealB )
	{
		curPos = new Vector2();
		prevPos = new Vector2();
		corners = null;
		state = 1;
		dirty = true;
		bounds = new int[ 4 ];
		slot = -1;
		// Must run before calcIdealCornersFromTWB, which writes into the arrays allocated here.
		initCorners( 4 );
		W = idealW;
		T = idealT;
		B = idealB;
		calcIdealCornersFromTWB();
	}

	private void initCorners( int nCorners )
	{
		switch ( state )
		{
			case 1:
				corners = new Vector2[ 4 ];
				prevCorners = new Vector2[ 4 ];
				curCorners = new Vector2[ 4 ];
				renderCorners = new Vector2[ 4 ];
				for ( int i = 0; i < 4; i++ )
				{
					corners[ i ] = new Vector2();
					prevCorners[ i ] = new Vector2();
					curCorners[ i ] = new Vector2();
					renderCorners[ i ] = new Vector2();
				}
				break;
		}
	}

	/**
	 * Each render corner becomes the local corner rotated by curAngle minus dt, placed at prevPos
	 * and shifted by the two offsets. The dirty flag is not touched.
	 */
	public final void updateCorners( Vector2 oldPos, Vector2 newPos, long dt )
	{
		// Previous position relative to the old position
		up.copyFrom( prevPos );
		up.subtract( oldPos );
		
		// How that offset changes when rotated
		left.copyFrom( up );
		left.rotate( -dt );
		left.subtract( up );

		// Current position relative to the previous and new positions
		tmp.copyFrom( curPos );
		tmp.subtract( prevPos );
		tmp.subtract( newPos );
		tmp.rotate( -dt );
		
		// From here dt holds curAngle minus the original dt, and that angle is applied to each
		// corner before offsets are added.
		dt = curAngle - dt;
		
		for ( int i = 0; i < corners.length; i++ )
		{
			renderCorners[ i ].copyFrom( corners[ i ] );
			renderCorners[ i ].rotate( dt );
			renderCorners[ i ].add( prevPos );
			renderCorners[ i ].add( tmp );
			renderCorners[ i ].add( left );
		}
	}

	/**
	 * The previous pose is left as it is, so after a rewind both poses match and the bounds cover
	 * only one.
	 */
	public final void rewind()
	{
		curPos.copyFrom( prevPos );
		curAngle = prevAngle;
		dirty = true;
	}

	/**
	 * The old current pose is copied into the previous slot before it is overwritten; swapping the
	 * order would lose it.
	 */
	public final void pushState( Vector2 curPos, long curAngle )
	{
		prevPos.copyFrom( this.curPos );
		this.curPos.copyFrom( curPos );
		this.prevAngle = this.curAngle;
		this.curAngle = curAngle;
		dirty = true;
	}

	/**
	 * Uses curCorners, which are up to date only after getBounds has recomputed them.
	 */
	public final void restoreCorners()
	{
		int i = 0;
		while ( i < renderCorners.length )
		{
			renderCorners[ i ].copyFrom( curCorners[ i ] );
			i++;
		}
	}

	/**
	 * Returns a shared static vector; callers must copy it before the next call, as getBounds does
	 * with copyFrom().
	 */
	private static Vector2 toWorld( Vector2 c0, Vector2 c1, long dt )
	{
		lerpVec.copyFrom( c0 );
		lerpVec.rotate( dt );
		lerpVec.add( c1 );
		return lerpVec;
	}

	/**
	 * Reverses toWorld by subtracting the origin, then rotating by -dt, so a corner passed through
	 * toWorld and back returns about where it started.
	 */
	public static Vector2 offsetCorner( Vector2 c0, Vector2 c1, long dt )
	{
		offsetVec.copyFrom( c0 );
		offsetVec.subtract( c1 );
		offsetVec.rotate( -dt );
		return offsetVec;
	}

	/**
	 * Recomputes only after pushState or rewind mark the quad dirty; otherwise the cached
	 * array is returned and callers must not modify it.
	 */
	public final int[] getBounds()
	{
		if ( dirty )
		{
			dirty = false;
			if ( corners != null )
			{
				for ( int i = 0; i < corners.length; i++ )
				{
					prevCorners[ i ].copyFrom( toWorld( corners[ i ], prevPos, prevAngle ) );
				}
			}
			if ( corners != null )
			{
				for ( int i = 0; i < corners.length; i++ )
				{
					curCorners[ i ].copyFrom( toWorld( corners[ i ], curPos, curAngle ) );
				}
			}
			Vector2[] prev = prevCorners;
			Vector2[] cur = curCorners;
			// Seeds the box from the first previous corner: x of 5<<20 gives 4..6.
			bounds[ 0 ] = ( (int) ( prev[ 0 ].x >> 20 ) - 1 );
			bounds[ 1 ] = ( (int) ( prev[ 0 ].y >> 20 ) - 1 );
			bounds[ 2 ] = ( (int) ( prev[ 0 ].x >> 20 ) + 1 );
			bounds[ 3 ] = ( (int) ( prev[ 0 ].y >> 20 ) + 1 );

			for ( int i0 = 0; i0 < prev.length; i0++ )
			{
				int newBounds0 = ( (int) ( prev[ i0 ].x >> 20 ) - 1 );
				int newBounds1 = ( (int) ( prev[ i0 ].y >> 20 ) - 1 );
				int newBounds2 = ( (int) ( prev[ i0 ].x >> 20 ) + 1 );
				int newBounds3 = ( (int) ( prev[ i0 ].y >> 20 ) + 1 );
				if ( bounds[ 0 ] > newBounds0 )
				{
					bounds[ 0 ] = newBounds0;
				}
				if ( bounds[ 1 ] > newBounds1 )
				{
					bounds[ 1 ] = newBounds1;
				}
				if ( bounds[ 2 ] < newBounds2 )
				{
					bounds[ 2 ] = newBounds2;
				}
				if ( bounds[ 3 ] < newBounds3 )
				{
					bounds[ 3 ] = newBounds3;
				}
			}
			// Widens the same box with the current pose so it covers the motion between the two
			// poses.
			if ( cur != null )
			{
				for ( int i1 = 0; i1 < cur.length; i1++ )
				{
					int newBounds4 = ( (int) ( cur[ i1 ].x >> 20 ) - 1 );
					int newBounds5 = ( (int) ( cur[ i1 ].y >> 20 ) - 1 );
					int newBounds6 = ( (int) ( cur[ i1 ].x >> 20 ) + 1 );
					int newBounds7 = ( (int) ( cur[ i1 ].y >> 20 ) + 1 );
					if ( bounds[ 0 ] > newBounds4 )
					{
						bounds[ 0 ] = newBounds4;
					}
					if ( bounds[ 1 ] > newBounds5 )
					{
						bounds[ 1 ] = newBounds5;
					}
					if ( bounds[ 2 ] < newBounds6 )
					{
						bounds[ 2 ] = newBounds6;
					}
					if ( bounds[ 3 ] < newBounds7 )
					{
						bounds[ 3 ] = newBounds7;
					}
				}
			}
		}
		return bounds;
	}

	private void calcIdealCornersFromTWB()
	{
		switch ( state )
		{
			case 1:
				// With W=4, T=3 and B=2 the corners are (2,-3), (-2,-3), (-2,2) and (2,2); W/2
				// uses integer division.
				corners[ 0 ].set( W / 2, -T );
				corners[ 1 ].set( -W / 2, -T );
				corners[ 2 ].set( -W / 2, B );
				corners[ 3 ].set( W / 2, B );
				break;
		}
	}
}
