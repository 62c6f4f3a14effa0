/*
 * Shares one loaded texture source per name. get returns the stored entry or creates one, whose
 * constructor asks the engine for a texture source and loads the name into it. clearCache replaces
 * the table, dropping every entry, and then requests garbage collection.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class ResourceCache {

    private static Hashtable cache;
    public TextureSource resource;

    public static ResourceCache get(final String name) {
        ResourceCache entry = (ResourceCache)ResourceCache.cache.get(name);
        if (entry == null) {
            entry = new ResourceCache(name);
            ResourceCache.cache.put(name, entry);
        }
        return entry;
    }

    private ResourceCache(final String name) {
        this.resource = SceneObject.engine.createTextureSource();
        this.resource.load(name);
    }

    public static void clearCache() {
        final Enumeration elements = ResourceCache.cache.elements();
        while (elements.hasMoreElements()) {
            elements.nextElement();
        }
        ResourceCache.cache = new Hashtable();
        System.gc();
    }

    public final boolean isAdditive() {
        return this.resource.isAdditive();
    }

    static {
        ResourceCache.cache = new Hashtable();
    }
}
