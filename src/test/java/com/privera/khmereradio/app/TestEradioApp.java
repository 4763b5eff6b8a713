package com.privera.khmereradio.app;

import app.db.CityDatabaseHelper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * Robolectric's application for the tests: each test gets a new application, so the singletons
 * that hold the previous one's preferences and database are dropped first. Fresco's default
 * pipeline needs Android's native libraries, so here it runs in its Java mode.
 */
public class TestEradioApp extends EradioApp {

    @Override
    public void onCreate() {
        try {
            // A missing "instance" field fails the whole test run at startup rather than leaving
            // the old singleton in place.
            for (Class<?> type : new Class<?>[]{AppPrefs.class, CityDatabaseHelper.class}) {
                java.lang.reflect.Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Cleared before super.onCreate, so this application builds fresh preferences and database
        // from its own context.
        super.onCreate();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }
}
