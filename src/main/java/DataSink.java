/**
 * Receives source names, coordinate arrays and a cache target from its producer.
 */
public interface DataSink
{
	abstract void setSource(String s);
	abstract void setCoords(short[] a, short[] b);
	abstract void setCoordsWithIndices(short[] a, short[] b, int[] c);
	abstract void setTarget(ResourceCache ra);
	abstract void setMode(int m);
	abstract String[] getNames();

}
