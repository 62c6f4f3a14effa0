/**
 * Declares the calls of a loader for named resources: load by name, take coordinate arrays with or
 * without indices, a texture and a mode, and list the extensions it handles.
 */
public interface DataSink
{
	abstract void load(String s);
	abstract void setCoords(short[] a, short[] b);
	abstract void setCoordsWithIndices(short[] a, short[] b, int[] c);
	abstract void setTexture(ResourceCache ra);
	abstract void setMode(int m);
	abstract String[] getExtensions();

}
