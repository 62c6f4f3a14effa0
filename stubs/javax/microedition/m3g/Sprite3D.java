// Stands in for the phone's M3G renderer (JSR-184); it draws nothing.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    }

    public void setImage(Image2D image) {
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
    }
}
