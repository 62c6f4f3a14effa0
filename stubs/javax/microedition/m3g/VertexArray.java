// Stands in for the phone's M3G renderer (JSR-184); it draws nothing.
package javax.microedition.m3g;

public class VertexArray {
    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    /**
     * Discards values; M3G stores them.
     */
    public void set(int firstVertex, int numVertices, short[] values) {
    }
}
