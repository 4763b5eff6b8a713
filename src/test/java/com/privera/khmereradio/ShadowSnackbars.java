package com.privera.khmereradio;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Keeps each snackbar of a test reachable: the library holds one that waits behind another only
 * weakly, and a collection while it waited dropped it, so the test never saw it. After each test
 * the queue is dropped too, so that no snackbar of that test holds back the next test's.
 */
@Implements(value = BaseTransientBottomBar.class, isInAndroidSdk = false)
public class ShadowSnackbars {
    /**
     * Strong references here keep a snackbar that waits behind another from being collected.
     */
    private static final List<Object> shown = new ArrayList<>();

    @RealObject
    private BaseTransientBottomBar<?> snackbar;

    @Implementation
    protected void show() {
        shown.add(snackbar);
        // @Direct runs the library's own show(); calling snackbar.show() would re-enter this
        // shadow without end.
        reflector(SnackbarReflector.class, snackbar).show();
    }

    @Resetter
    public static void reset() throws ClassNotFoundException {
        shown.clear();
        // The manager's singleton is found by its class and field name, so a rename in the library
        // breaks the reset.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    @ForType(BaseTransientBottomBar.class)
    interface SnackbarReflector {
        @Direct
        void show();
    }
}
