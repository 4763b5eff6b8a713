package d.a.b.a;

/**
 * Implemented by objects that expose a string key.
 */
public interface CacheKey {

    /**
     * Gets the key of this object.
     *
     * @return key of this object
     */
    String getUriString();

}
