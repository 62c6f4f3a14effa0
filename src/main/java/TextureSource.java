public interface TextureSource {
   /**
    * Starts loading from the given path.
    */
   void load(String path);

   String[] getExtensions();

   /**
    * True when the texture asks to be drawn additive.
    */
   boolean isAdditive();
}
