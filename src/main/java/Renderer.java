import javax.microedition.lcdui.Graphics;

/**
 * Implementations draw into the Graphics passed to each render call.
 */
public interface Renderer {
   void render(Graphics g, SceneObject scene);

   void draw(ResourceCache cache, int vw, int vh, int cx, int cy, Vector3 pos, long rotY, boolean mirrored);

   void update(long deltaTime);

   long getElapsed();

   DataSink getLevel();

   TextureSource getRenderer();
}
