// Stands in for the phone's M3G renderer (JSR-184); it draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
}
