package com.privera.khmereradio.app;

import app.db.CityDatabaseHelper;

/**
 * Robolectric's application for the tests: each test gets a new application, so the singletons
 * that hold the previous one's preferences and database are dropped first, and so is the snackbar
 * queue, whose snackbar left showing by the previous test would hold back the next one.
 */
public class TestEradioApp extends EradioApp {

    @Override
    public void onCreate() {
        try {
            Class<?> snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager");
            for (java.lang.reflect.Field instance : new java.lang.reflect.Field[]{AppPrefs.class.getDeclaredField("instance"),
                    CityDatabaseHelper.class.getDeclaredField("instance"), snackbars.getDeclaredField("snackbarManager")}) {
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
