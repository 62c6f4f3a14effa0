// Stands in for the phone's M3G renderer (JSR-184); it draws nothing but the clear colour.
package javax.microedition.m3g;

public class Background {
    int color;
    boolean colorClear = true;

    public Background() {
    }

    public void setColor(int argb) {
        color = argb;
    }

    public void setImage(Image2D image) {
    }

    public void setImageMode(int modeX, int modeY) {
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
    }
}
