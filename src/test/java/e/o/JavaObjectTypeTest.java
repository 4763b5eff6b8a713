/*
 * Checks that getJavaObjectType turns each primitive class, void included, into its wrapper class
 * and returns other classes as they are.
 */
package e.o;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kotlin.jvm.internal.Reflection;

public class JavaObjectTypeTest {

    @Test
    public void primitiveClassesMapToTheirWrappersOthersStay() {
        Class<?>[][] cases = {{int.class, Integer.class}, {boolean.class, Boolean.class}, {byte.class, Byte.class},
                {char.class, Character.class}, {short.class, Short.class}, {float.class, Float.class},
                {long.class, Long.class}, {double.class, Double.class}, {void.class, Void.class},
                {Integer.class, Integer.class}, {String.class, String.class}};
        for (Class<?>[] c : cases) {
            // Each case goes from the Java class to its Kotlin class and back.
            assertEquals(c[1], JvmClassMappingKt.getJavaObjectType(Reflection.getOrCreateKotlinClass(c[0])));
        }
    }
}
