/*
 * Holds one mesh for the M3G renderer: a vertex buffer, a strip array in which each triangle is
 * drawn on its own, and an appearance. setCoords or setCoordsWithIndices builds the buffers,
 * computes the bounding radius and attaches a polygon mode that all instances share; setTexture
 * and setMode then adjust the appearance. load stops at the first extension whose path
 * AnimatedMesh.loadInto accepts, and until geometry is set, vertices stays null, which renderNode
 * checks before drawing.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class MeshData implements DataSink {
   public VertexBuffer vertices;
   public TriangleStripArray strips;
   public Appearance appearance = new Appearance();
   /**
    * Created on the first geometry upload and shared by every instance, so a change to it affects
    * all meshes.
    */
   private static PolygonMode polygonMode;
   public int faceCount = 0;
   private long radius;
   private static final String[] EXTENSIONS = new String[]{".gen"};
   private short[] positionData;
   private short[] texCoordData;
   private Object boundTexture;

   public final void load(String name) {
      int index = 0;

      while(index < EXTENSIONS.length) {
         String path;
         if((path = name + EXTENSIONS[index]).endsWith(".gen") && AnimatedMesh.loadInto(path, this)) {
            break;
         }

         ++index;
      }

   }

   public final String[] getExtensions() {
      return EXTENSIONS;
   }

   public final void setCoords(short[] positions, short[] texCoords) {
      // One index per vertex, in order: 9 position shorts give 3 vertices, indices {0,1,2} and so
      // one triangle.
      int[] indices = new int[positions.length / 3];
      for(int i = 0; i < indices.length; ++i) {
         indices[i] = i;
      }

      this.setCoordsWithIndices(positions, texCoords, indices);
   }

   public final long getRadius() {
      return this.radius;
   }

   public final void setCoordsWithIndices(short[] positions, short[] texCoords, int[] indices) {
      // Each triangle is its own strip of length 3, so six indices give two faces and stripLengths
      // {3,3}.
      this.faceCount = indices.length / 3;
      int[] stripLengths = new int[this.faceCount];

      for(int i = 0; i < stripLengths.length; ++i) {
         stripLengths[i] = 3;
      }

      // Unshare vertices so positions and texture coordinates line up one to one
      if(positions.length / 3 != texCoords.length / 2) {
         this.positionData = new short[indices.length * 3];
         this.texCoordData = new short[indices.length << 1];

         // Output vertex i copies the position triple and texture pair found at indices[i], then
         // indices[i] becomes i, which changes the caller's array in place; for indices {0,2,3}
         // the new vertices are old 0, 2 and 3, and the indices become {0,1,2}.
         for(int i = 0; i < indices.length; ++i) {
            int source = indices[i];
            indices[i] = i;
            this.positionData[i * 3] = positions[source * 3];
            this.positionData[i * 3 + 1] = positions[source * 3 + 1];
            this.positionData[i * 3 + 2] = positions[source * 3 + 2];
            this.texCoordData[i << 1] = texCoords[source << 1];
            this.texCoordData[(i << 1) + 1] = texCoords[(source << 1) + 1];
         }

         positions = this.positionData;
         texCoords = this.texCoordData;
      }

      VertexArray positionArray;
      (positionArray = new VertexArray(positions.length / 3, 3, 2)).set(0, positions.length / 3, positions);
      VertexArray texCoordArray;
      (texCoordArray = new VertexArray(texCoords.length / 2, 2, 2)).set(0, texCoords.length / 2, texCoords);
      this.vertices = new VertexBuffer();
      this.vertices.setPositions(positionArray, 1.0F, (float[])null);
      // Scale 1/255 maps a stored texture coordinate of 255 to 1.0.
      this.vertices.setTexCoords(0, texCoordArray, 0.003921569F, (float[])null);
      this.strips = new TriangleStripArray(indices, stripLengths);
      if(polygonMode == null) {
         (polygonMode = new PolygonMode()).setLocalCameraLightingEnable(false);
         polygonMode.setTwoSidedLightingEnable(false);
         polygonMode.setShading(164);
         polygonMode.setCulling(160);
         polygonMode.setPerspectiveCorrectionEnable(false);
      }

      this.appearance.setPolygonMode(polygonMode);
      this.radius = SceneObject.computeRadius(positions);
   }

   public final void setTexture(ResourceCache cache) {
      TextureSource texture;
      // Rebinds only when the cache holds a different object than last time; the cast needs the
      // cache's resource to be a TextureLoader.
      if(this.boundTexture != (texture = cache.resource)) {
         this.appearance.setTexture(0, ((TextureLoader)texture).texture);
         this.boundTexture = texture;
      }

   }

   public final void setMode(int mode) {
      CompositingMode compositing;
      if((compositing = this.appearance.getCompositingMode()) == null) {
         compositing = new CompositingMode();
         this.appearance.setCompositingMode(compositing);
      }

      // Applied in every mode: fragments with alpha below 1/16 are discarded, and alpha is never
      // written.
      compositing.setAlphaThreshold(0.0625F);
      compositing.setAlphaWriteEnable(false);
      compositing.setColorWriteEnable(true);
      // Mode 0 writes depth; modes 1 to 3 test depth but leave it unchanged, so they never hide
      // later geometry, and modes 1 and 3 set the same state. Any other value keeps the depth and
      // blending settings from the previous call.
      switch(mode) {
      case 0:
         compositing.setDepthTestEnable(true);
         compositing.setDepthWriteEnable(true);
         compositing.setBlending(68);
         return;
      case 1:
         compositing.setDepthTestEnable(true);
         compositing.setDepthWriteEnable(false);
         compositing.setBlending(64);
         return;
      case 2:
         compositing.setDepthTestEnable(true);
         compositing.setDepthWriteEnable(false);
         compositing.setBlending(65);
         return;
      case 3:
         compositing.setDepthTestEnable(true);
         compositing.setDepthWriteEnable(false);
         compositing.setBlending(64);
      default:
      }
   }
}
