package d.a.b.a;

/**
 * Key backed by a plain string.
 */
public class i implements d_2 {

    final String a;

    public i(String key) {
        // A null key is refused before it is stored.
        com.facebook.common.internal.Preconditions.checkNotNull(key);
        this.a = key;
    }

    @Override
    public String a() {
        return a;
    }

    /**
     * Equal only to another i with an equal string; hashCode uses the same string to stay
     * consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;

        if (o instanceof i) {
            i other = (i) o;
            return a.equals(other.a);

        }

        return false;
    }

    @Override
    public int hashCode() {
        return a.hashCode();
    }

    @Override
    public String toString() {
        return a;
    }

}
