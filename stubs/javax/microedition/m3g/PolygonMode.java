// Stands in for the phone's M3G renderer (JSR-184); it draws nothing.
package javax.microedition.m3g;

public class PolygonMode {
    public PolygonMode() {
    }

    public void setLocalCameraLightingEnable(boolean enable) {
    }

    public void setTwoSidedLightingEnable(boolean enable) {
    }

    public void setShading(int mode) {
    }

    public void setCulling(int mode) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
