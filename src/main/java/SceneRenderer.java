/*
 * Draws one frame of a scene with the M3G immediate-mode API. render binds the Graphics3D target
 * and sets the perspective; drawScene then clears with a scrolling background image or a colour,
 * places the camera from the scene's view vectors, draws visible meshes in two passes and lets
 * each pooled effect draw itself last. Positions, vectors and angles arrive as 20-bit fixed-point
 * longs and become floats by multiplying by 1/2^20. One scratch array, matrixData, serves both the
 * camera matrix and each object's rotation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class SceneRenderer implements Renderer {
   private Background background;
   private Camera camera;
   private Transform cameraTransform;
   private Transform objectTransform;
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   /**
    * Vertical angle in 20-bit fixed point; the initial 62914560 is 60 << 20, so setPerspective
    * receives 60.
    */
   private long fieldOfView;
   private long viewWidth;
   /**
    * Row-major 4x4 matrix; entries 12 to 15 are never written after construction, so every matrix
    * built here keeps the bottom row 0, 0, 0, 1.
    */
   private float[] matrixData;
   private Transform scaleTransform;
   private Sprite3D sprite;
   private Graphics3D graphics3D;
   /**
    * Name and image of the last background built, kept across frames and shared by all renderer
    * instances.
    */
   private static String lastTextureName;
   private static Image2D backgroundImage;
   private static long drawCount;
   private static long nodeTally;
   private static long nodeTotal;
   private static long nodeSum;
   private Transform spriteTransform;

   public SceneRenderer() {
      this.background = new Background();
      this.camera = new Camera();
      this.cameraTransform = new Transform();
      this.objectTransform = new Transform();
      this.fieldOfView = 62914560L;
      this.viewWidth = this.fieldOfView;
      this.matrixData = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
      this.scaleTransform = new Transform();
      new Camera();
      new Transform();
      this.spriteTransform = new Transform();
      this.graphics3D = Graphics3D.getInstance();
   }

   public final void render(Graphics graphics, SceneObject scene) {
      this.clipX = graphics.getClipX();
      this.clipY = graphics.getClipY();
      this.clipWidth = graphics.getClipWidth();
      this.clipHeight = graphics.getClipHeight();
      // Values are 20-bit fixed point; 9.536743E-7F is 1 / 2^20
      this.camera.setPerspective(this.fieldOfView * 9.536743E-7F, (float)this.clipWidth / (float)this.clipHeight, 32.0F, 8191.0F);
      if(this.clipHeight != 0) {
         // Horizontal angle scaled by the aspect ratio: fieldOfView 60 << 20 with a 240 by 320
         // clip gives 45 << 20.
         this.viewWidth = this.fieldOfView * this.clipWidth / this.clipHeight;
      }

      // Every path after this must reach releaseTarget, or the next bindTarget on the same
      // instance fails; the finally makes sure it does.
      this.graphics3D.bindTarget(graphics, true, 0);
      try {
         this.drawScene(scene);
      } finally {
         this.graphics3D.releaseTarget();
      }
   }

   private void drawScene(SceneObject scene) {
      // The background image is only rebuilt when its name changes
      if(scene.imageName == null) {
         // A scene with no image shows none and keeps the cache, since the scene that filled it
         // has dropped its pixel data.
      } else if(lastTextureName == null) {
         // scene.image is dropped once it becomes an Image2D, so pixel data must be present
         // whenever the name differs from the cached one.
         lastTextureName = scene.imageName;
         backgroundImage = new Image2D(99, scene.image);
         scene.image = null;
      } else if(!lastTextureName.equals(scene.imageName)) {
         lastTextureName = scene.imageName;
         backgroundImage = new Image2D(99, scene.image);
         scene.image = null;
      }

      Image2D shownImage = scene.imageName == null ? null : backgroundImage;
      this.background.setColor(scene.backgroundColor);
      this.background.setImage(shownImage);
      this.background.setImageMode(33, 32);
      // Colour clearing is off only when the colour is -1 and no image is shown; depth is cleared
      // every frame.
      this.background.setColorClearEnable(scene.backgroundColor != -1 || shownImage != null);
      this.background.setDepthClearEnable(true);
      if(shownImage != null) {
         int width = shownImage.getWidth();
         shownImage.getHeight();
         // One full turn in fixed point: the background scrolls with the view angle
         long fullTurn = 6588396L;
         int scrollPercent = scene.skyScrollPercent;
         int offsetY = scene.skyOffsetY;
         // With width 256, scrollPercent 100 and a heading of half a turn, scroll is 128; the wrap
         // below turns a negative scroll such as -40 into crop x 216, so the crop always starts
         // inside the image.
         int scroll = (int)(width * scene.position.heading / fullTurn * scrollPercent / 100L);
         int cropX = (scroll % width + width) % width;
         // A negative crop y of -skyOffsetY moves the image down, and the crop height follows the
         // clip height.
         this.background.setCrop(cropX, -offsetY, width, this.clipHeight);
      }

      this.graphics3D.clear(this.background);
      MotionController view = scene.position;
      // The columns are forward, forward × right and -right, with the eye location as translation,
      // so the camera's negative z axis, its view direction, is the right vector.
      this.matrixData[0] = view.forward.x * 9.536743E-7F;
      // The middle column is forward cross right, shifted back by 20 bits because the product
      // of two fixed-point values carries 40 fractional bits.
      this.matrixData[1] = (view.forward.y * view.right.z - view.forward.z * view.right.y >> 20) * 9.536743E-7F;
      this.matrixData[2] = -view.right.x * 9.536743E-7F;
      this.matrixData[3] = view.location.x * 9.536743E-7F;
      this.matrixData[4] = view.forward.y * 9.536743E-7F;
      this.matrixData[5] = (view.forward.z * view.right.x - view.forward.x * view.right.z >> 20) * 9.536743E-7F;
      this.matrixData[6] = -view.right.y * 9.536743E-7F;
      this.matrixData[7] = view.location.y * 9.536743E-7F;
      this.matrixData[8] = view.forward.z * 9.536743E-7F;
      this.matrixData[9] = (view.forward.x * view.right.y - view.forward.y * view.right.x >> 20) * 9.536743E-7F;
      this.matrixData[10] = -view.right.z * 9.536743E-7F;
      this.matrixData[11] = view.location.z * 9.536743E-7F;

      try {
         this.cameraTransform.set(this.matrixData);
      } catch (Exception ignored) {
      }

      // The camera is set before any mesh is drawn, because renderNode reuses matrixData for
      // object rotations.
      this.graphics3D.setCamera(this.camera, this.cameraTransform);
      SceneObject.drawCount = 0;
      SceneObject.polyCount = 0;
      // Both passes walk slots from lowIndex to highIndex inclusive and skip empty slots and
      // hidden meshes.
      int index = scene.lowIndex;

      AnimatedMesh mesh;
      // Opaque meshes first, then those flagged with 0x100
      while(index <= scene.highIndex) {
         if((mesh = scene.slots[index]) != null && mesh.visible && (mesh.renderFlags & 256) != 256) {
            this.renderNode(mesh, this.graphics3D, scene);
            nodeTally = 0L;
            drawCount = 0L;
            nodeTotal = 0L;
            nodeSum = 0L;
         }

         ++index;
      }

      index = scene.lowIndex;

      while(index <= scene.highIndex) {
         if((mesh = scene.slots[index]) != null && mesh.visible && (mesh.renderFlags & 256) == 256) {
            this.renderNode(mesh, this.graphics3D, scene);
            nodeTally = 0L;
            drawCount = 0L;
            nodeTotal = 0L;
            nodeSum = 0L;
         }

         ++index;
      }

      // Effects draw after all meshes and receive this renderer, so they can call drawSprite.
      Effect[] effects = Effect.pool;

      for(int i = 0; i < Effect.pool.length; ++i) {
         if(effects[i] != null) {
            effects[i].render(this);
         }
      }
   }

   private void renderNode(AnimatedMesh mesh, Graphics3D target, SceneObject scene) {
      mesh.setMaterial(mesh.materialIndex);
      Vector3 position = mesh.transform;
      // Compared with the Manhattan distance shifted down 20 bits into whole units: a mesh 1500
      // units away on x alone gets model 1, and one 800 units away gets model 0.
      long lodDistance = 1000L;
      Vector3 eye;
      MeshData data;
      // Far meshes use the low-detail model
      if(Math.abs((eye = scene.position.location).x - position.x) + Math.abs(eye.y - position.y) + Math.abs(eye.z - position.z) >> 20 > lodDistance) {
         data = (MeshData)mesh.getMesh(1);
      } else {
         data = (MeshData)mesh.getMesh(0);
      }

      // Culling by radius and the x and z offsets happens only for meshes with a renderState; all
      // others are drawn.
      if(mesh.renderState != null && !scene.isVisible(data.getRadius(), mesh.transform.x - scene.position.location.x, mesh.transform.z - scene.position.location.z)) {
         return;
      }

      this.objectTransform.setIdentity();
      this.objectTransform.postTranslate(mesh.transform.x * 9.536743E-7F, mesh.transform.y * 9.536743E-7F, mesh.transform.z * 9.536743E-7F);
      // The rotation goes into matrixData with zero translation and is scaled by 1/2^20; because
      // it is multiplied after the translation, it acts in the mesh's own space. Without a
      // renderState the mesh is only translated.
      if(mesh.renderState != null) {
         this.matrixData[0] = mesh.renderState.m00;
         this.matrixData[1] = mesh.renderState.m01;
         this.matrixData[2] = mesh.renderState.m02;
         this.matrixData[3] = 0.0F;
         this.matrixData[4] = mesh.renderState.m10;
         this.matrixData[5] = mesh.renderState.m11;
         this.matrixData[6] = mesh.renderState.m12;
         this.matrixData[7] = 0.0F;
         this.matrixData[8] = mesh.renderState.m20;
         this.matrixData[9] = mesh.renderState.m21;
         this.matrixData[10] = mesh.renderState.m22;
         this.matrixData[11] = 0.0F;
         this.scaleTransform.set(this.matrixData);
         this.scaleTransform.postScale(9.536743E-7F, 9.536743E-7F, 9.536743E-7F);
         this.objectTransform.postMultiply(this.scaleTransform);
      }

      // drawCount counts every mesh that passes culling, even one with no vertices, while
      // polyCount counts only faces that are drawn.
      SceneObject.drawCount++;
      if(data.vertices != null) {
         target.render(data.vertices, data.strips, data.appearance, this.objectTransform, 1);
         SceneObject.polyCount += data.faceCount;
      }
   }

   public final void drawSprite(ResourceCache cache, int cropX, int cropY, int cropWidth, int cropHeight, Vector3 position, long size, boolean centered) {
      Texture2D texture;
      Image2D image = (texture = ((TextureLoader)cache.resource).texture).getImage();
      // The sprite and its blending appearance are made once; later calls only swap the image, so
      // the appearance from the first call is kept.
      if(this.sprite == null) {
         Appearance appearance = new Appearance();
         CompositingMode mode;
         (mode = new CompositingMode()).setBlending(65);
         appearance.setCompositingMode(mode);
         this.sprite = new Sprite3D(true, image, appearance);
      } else {
         this.sprite.setImage(image);
      }

      this.sprite.setCrop(cropX, cropY, cropWidth, cropHeight);
      this.spriteTransform.setIdentity();
      // A scaled Sprite3D is a unit square about its origin, so when it is not centered, lifting
      // it by half its size puts its lower edge at position.
      if(centered) {
         this.spriteTransform.postTranslate(position.x * 9.536743E-7F, position.y * 9.536743E-7F, position.z * 9.536743E-7F);
      } else {
         this.spriteTransform.postTranslate(position.x * 9.536743E-7F, position.y * 9.536743E-7F + size * 9.536743E-7F / 2.0F, position.z * 9.536743E-7F);
      }

      this.spriteTransform.postScale(size * 9.536743E-7F, size * 9.536743E-7F, size * 9.536743E-7F);
      this.graphics3D.render(this.sprite, this.spriteTransform);
   }

   public final void setFieldOfView(long fieldOfView) {
      this.fieldOfView = fieldOfView;
   }

   public final long getViewWidth() {
      return this.viewWidth;
   }

   /**
    * renderNode casts meshes to MeshData, and drawSprite casts cache.resource to TextureLoader, so
    * resources used here must come from these two factories.
    */
   public final DataSink createSink() {
      return new MeshData();
   }

   public final TextureSource createTextureSource() {
      return new TextureLoader();
   }

   static {
      new Vector3();
   }
}
