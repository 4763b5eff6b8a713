/*
 * Checks that the application's onCreate restores the saved country and night mode and builds the
 * API address and title from them.
 */
package com.privera.khmereradio.app;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatDelegate;

import com.privera.khmereradio.model.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EradioAppTest {

    @Test
    public void startRestoresNightModeAndCountryAndBuildsUserAgent() {
        EradioApp app = (EradioApp) RuntimeEnvironment.getApplication();
        Country country = new Country();
        country.name = "Cambodia";
        country.code3 = "KHM";
        app.setCountry(country);
        AppPrefs.getInstance(app).setNightMode(true);

        // Robolectric already ran onCreate when it made the application, so this second run reads
        // the values just saved.
        app.onCreate();

        assertEquals("KHM", app.getCountry().code3);
        // The API base is the eradio.api.base system property followed by the country's
        // three-letter code.
        assertEquals(System.getProperty("eradio.api.base") + "KHM", app.getApiBaseUrl());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Cambodia Radios - Tunewave", app.getTitle());
    }
}
