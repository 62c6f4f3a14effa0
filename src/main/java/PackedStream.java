/**
 * Growable byte buffer that holds values as one or three bytes. A first byte with its high bit set
 * is followed by a 16-bit big-endian extra. readCompact decodes from its own cursor, iptr.
 */
public final class PackedStream
{
	private int ptr;
	private byte[] queue;
	public int iptr;

	public PackedStream()
	{
		ptr = 0;
		iptr = 0;
		queue = new byte[ 240 * 3 * 2 * 2 * 3 ];
	}

	/**
	 * Only the low 7 bits of source survive: source 5 with x 0x1234 writes 0x85 0x12 0x34, which
	 * reads back as (5<<16)|0x1234.
	 */
	public final void writeCompact( long source, int x )
	{
		byte b = (byte) source;
		if ( x != 0 )
		{
			writeByte( (byte) ( b | 0x80 ) );

			writeByte( (byte) ( x >> 8 ) );
			writeByte( (byte) x );
			return;
		}
		writeByte( (byte) ( b & 0x7F ) );
	}

	public final int readCompact()
	{
		int fl = queue[ iptr++ ] & 0xFF;
		int nx = 0;
		if ( ( fl & 0x80 ) != 0 )
		{
			nx = ( queue[ iptr++ ] << 8 | queue[ iptr++ ] & 0xFF ) & 0xFFFF;
		}
		return ( fl & 0x7F ) << 16 | nx;
	}

	private void writeByte( byte b )
	{

		// Grows by a fixed amount one byte before the end and copies the old contents across.
		if ( ptr >= queue.length - 1 )
		{
			byte[] nq = new byte[ queue.length + 240 * 3 * 2 * 3 ];
			System.arraycopy( queue, 0, nq, 0, queue.length );
			queue = nq;
		}
		queue[ ptr++ ] = b;
	}

}
