package d.a.b.a;

/**
 * Key backed by a plain string.
 */
public class SimpleCacheKey implements CacheKey {

    final String key;

    public SimpleCacheKey(String key) {
        // A null key is refused before it is stored.
        com.facebook.common.internal.Preconditions.checkNotNull(key);
        this.key = key;
    }

    @Override
    public String getUriString() {
        return key;
    }

    /**
     * Equal only to another SimpleCacheKey with an equal string; hashCode uses the same string to stay
     * consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;

        // instanceof is used, so a subclass with the same string also compares equal.
        if (o instanceof SimpleCacheKey) {
            SimpleCacheKey other = (SimpleCacheKey) o;
            // key is never null after the constructor check, so this cannot throw.
            return key.equals(other.key);

        }

        return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }

}
