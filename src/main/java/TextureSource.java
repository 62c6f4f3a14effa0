public interface TextureSource {
   /**
    * Starts loading from the given path.
    */
   void load(String path);

   String[] getExtensions();

   /**
    * True once the loaded texture can be bound.
    */
   boolean isReady();
}
