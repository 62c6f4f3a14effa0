// Stands in for the phone's M3G renderer (JSR-184); it draws nothing.
package javax.microedition.m3g;

public class Image2D {
    public static final int RGBA = 100;

    private int width;
    private int height;

    /** image is an lcdui Image; the size is taken from it. */
    public Image2D(int format, Object image) {
        check(format, image);
        javax.microedition.lcdui.Image source = (javax.microedition.lcdui.Image) image;
        width = source.getWidth();
        height = source.getHeight();
    }

    public Image2D(int format, int width, int height, byte[] image, byte[] palette) {
        check(format, image);
        this.width = width;
        this.height = height;
    }

    // Formats run from ALPHA (96) to RGBA (100).
    private static void check(int format, Object image) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        if (format < 96 || format > 100) {
            throw new IllegalArgumentException("bad format " + format);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
