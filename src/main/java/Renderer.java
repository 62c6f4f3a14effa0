/*
 * Contract for renderers: draw scenes and cropped cached sprites at 3D positions, set field of
 * view, create sinks and texture sources.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderer {
   void render(Graphics g, SceneObject scene);

   void drawSprite(ResourceCache cache, int cropX, int cropY, int cropWidth, int cropHeight, Vector3 position, long size, boolean centered);

   void setFieldOfView(long fieldOfView);

   long getViewWidth();

   DataSink createSink();

   TextureSource createTextureSource();
}
