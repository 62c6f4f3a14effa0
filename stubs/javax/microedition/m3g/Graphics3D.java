// Stands in for the phone's M3G renderer (JSR-184); it draws nothing but the clear colour.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();
    private Object target;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    /** Fills the bound Graphics' clip with the background colour, where colour clearing is on. */
    public void clear(Background background) {
        if (background != null && background.colorClear && target instanceof Graphics) {
            Graphics g = (Graphics) target;
            g.setColor(background.color);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform, int scope) {
    }

    public void render(Node node, Transform transform) {
    }
}
