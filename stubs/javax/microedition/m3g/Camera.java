// Stands in for the phone's M3G renderer (JSR-184); it draws nothing.
package javax.microedition.m3g;

public class Camera {
    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
