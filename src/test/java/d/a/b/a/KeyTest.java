/*
 * Checks that SimpleCacheKey keeps its string, equals and hashes by it, and refuses null.
 */
package d.a.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class KeyTest {

    @Test
    public void keysAreEqualByTheirStringAndNullIsRefused() {
        CacheKey key = new SimpleCacheKey("station/1");
        assertEquals("station/1", key.getUriString());
        assertEquals(new SimpleCacheKey("station/1"), key);
        assertEquals("station/1".hashCode(), key.hashCode());
        assertNotEquals(new SimpleCacheKey("station/2"), key);
        // A plain String with the same text is not equal to the key.
        assertNotEquals("station/1", key);
        try {
            // A null string is refused with NullPointerException.
            new SimpleCacheKey(null);
            throw new AssertionError("null key accepted");
        } catch (NullPointerException expected) {
        }
    }
}
