/*
 * Holds a model, an int array and a file name as a plain record, and offers static helpers to
 * split comma lists, replace substrings and parse decimal or hex integers with a fallback.
 */
import java.util.Vector;

public class StringTools
{
	public AnimatedMesh model;
	public int[] topology;
	public String sourceFile;

	public StringTools( AnimatedMesh m, int[] mi, String f )
	{
		model = m;
		topology = mi;
		sourceFile = f;
	}

	public StringTools()
	{
	}

	// Always splits on commas; the separator argument is not used
	public static String[] split( String str, char separator )
	{
		String[] arr;

		if ( str == null )
		{
			return null;
		}
		
		int index;
		int fromIndex = 0;
		String entry;
		
		Vector vec = new Vector();
		
		if ( ( index = str.indexOf( ',' ) ) < 0 )
		{
			// With no comma the input is returned untrimmed as one element, so "" gives {""}.
			return new String[] { str };
		}
		
		while ( index >= 0 )
		{
			// Entries are trimmed and empty ones dropped: "a, ,b," gives {"a","b"}.
			entry = str.substring( fromIndex, index ).trim();
			if ( entry.length() > 0 )
			{
				vec.addElement( entry );
			}
			fromIndex = index + 1;
			index = str.indexOf( ',', fromIndex );
		}
		if ( ( fromIndex <= str.length() - 1 ) && ( ( entry = str.substring( fromIndex ).trim() ).length() > 0 ) )
		{
			vec.addElement( entry );
		}
		
		arr = null;
		// When nothing is kept, as with ",,", the result is null rather than an empty array.
		if ( vec.size() > 0 )
		{
			arr = new String[ vec.size() ];
		}

		if ( arr != null )
		{
			vec.copyInto( arr );
		}
		return arr;
	}

	public static String replaceAll( String str, String oldString, String newString )
	{
		int pos;

		if ( oldString.length() > 0 && ( pos = str.indexOf( oldString ) ) >= 0 )
		{
			// Each pass searches on from the end of the text just put in, so a newString
			// containing oldString is not replaced again; an empty oldString changes nothing.
			do
			{				
				str = new StringBuffer().append( str.substring( 0, pos ) ).append( newString ).append( str.substring( pos + oldString.length(), str.length() ) ).toString();
			}
			while ( ( pos = str.indexOf( oldString, pos + newString.length() ) ) >= 0 );
		}
		return str;
	}

	public static int parseIntOrDefault( String str, int defaultValue )
	{
		int result;
		
		try
		{
			int index;
			// An 'x' after the first character marks hex and only the text after it is parsed, so
			// "0x1F" gives 31. An 'x' at index 0 goes to the decimal parse.
			if ( ( index = str.toLowerCase().indexOf( 'x' ) ) > 0 )
			{
				result = Integer.parseInt( str.substring( index + 1 ), 16 );
			}
			else
			{
				result = Integer.parseInt( str );
			}
		}
		catch ( Exception e )
		{
			// Any parse failure, including a null str, returns the default.
			return defaultValue;
		}
		return result;
	}
}
