/*
 * Checks two helpers: Pair's equality, hash and text, including null elements, and Lazies.lazy,
 * which keeps a value once its initializer succeeds.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Lazy;

public class HelpersTest {

    @Test
    public void pairsCompareAndHashByBothElementsIncludingNulls() {
        assertEquals(new Pair<>("a", 1), new Pair<>("a", 1));
        assertEquals(new Pair<>("a", 1).hashCode(), new Pair<>("a", 1).hashCode());
        // The hash is first.hashCode() * 31 + second.hashCode(), and Integer 1 hashes to 1.
        assertEquals("a".hashCode() * 31 + 1, new Pair<>("a", 1).hashCode());
        // Order counts: swapped elements are not equal.
        assertNotEquals(new Pair<>("a", 1), new Pair<>(1, "a"));
        assertNotEquals(new Pair<>("a", 1), new Pair<>("a", 2));
        assertEquals(new Pair<>(null, null), new Pair<>(null, null));
        // A null element counts as 0, so 0 * 31 + 0 = 0.
        assertEquals(0, new Pair<>(null, null).hashCode());
        assertNotEquals(new Pair<>(null, 1), new Pair<>("a", 1));
        assertEquals("(a, null)", new Pair<>("a", null).toString());
    }

    @Test
    public void lazyComputesOnceAndRetriesAfterAFailedInitializer() {
        AtomicInteger calls = new AtomicInteger();
        Lazy<String> lazy = Lazies.lazy(() -> {
            if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("first");
            }
            return "value" + calls.get();
        });
        // Before a value exists, toString gives fixed text instead of running the initializer.
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        try {
            lazy.getValue();
            fail();
        } catch (IllegalStateException expected) {
            // An initializer that throws leaves the lazy uninitialized, so the next getValue runs
            // it again.
            assertFalse(lazy.isInitialized());
        }
        assertEquals("value2", lazy.getValue());
        assertEquals("value2", lazy.getValue());
        assertTrue(lazy.isInitialized());
        assertEquals("value2", lazy.toString());
        // Two calls: the failed one and the one whose result is kept.
        assertEquals(2, calls.get());
    }
}
