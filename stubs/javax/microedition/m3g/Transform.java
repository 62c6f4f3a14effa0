// Stands in for the phone's M3G renderer (JSR-184); it draws nothing.
package javax.microedition.m3g;

public class Transform {
    public Transform() {
    }

    public void set(float[] matrix) {
    }

    public void setIdentity() {
    }

    public void postTranslate(float tx, float ty, float tz) {
    }

    public void postScale(float sx, float sy, float sz) {
    }

    public void postMultiply(Transform transform) {
    }
}
