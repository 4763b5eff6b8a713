package com.privera.khmereradio.app;

import app.db.CityDatabaseHelper;

/**
 * Robolectric's application for the tests: each test gets a new application, so the singletons
 * that hold the previous one's preferences and database are dropped first.
 */
public class TestEradioApp extends EradioApp {

    @Override
    public void onCreate() {
        try {
            for (Class<?> type : new Class<?>[]{AppPrefs.class, CityDatabaseHelper.class}) {
                java.lang.reflect.Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
