package d.a.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class KeyTest {

    @Test
    public void keysAreEqualByTheirStringAndNullIsRefused() {
        d_2 key = new i("station/1");
        assertEquals("station/1", key.a());
        assertEquals(new i("station/1"), key);
        assertEquals("station/1".hashCode(), key.hashCode());
        assertNotEquals(new i("station/2"), key);
        assertNotEquals("station/1", key);
        try {
            new i(null);
            throw new AssertionError("null key accepted");
        } catch (NullPointerException expected) {
        }
    }
}
