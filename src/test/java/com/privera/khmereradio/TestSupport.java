package com.privera.khmereradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.activity.MainActivity;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.model.Country;
import com.privera.khmereradio.service.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.api.RadioApiServer;

/**
 * What the tests share: the API stand-in on the port the build points the app at, waiting for the
 * app's request threads, and the system's part (started services, media info).
 */
public final class TestSupport {
    /**
     * Started once and never stopped, so every later test reuses the same server.
     */
    private static RadioApiServer server;
    private static ServiceController<PlayerService> service;
    /**
     * Each test gets a new Application, and a service built for an earlier one is not reused.
     */
    private static Application serviceOwner;

    private TestSupport() {
    }

    public static synchronized RadioApiServer server() throws IOException {
        if (server == null) {
            // The port comes from the system property eradio.api.port, which the build must set so
            // that app and server agree.
            server = RadioApiServer.start(Integer.getInteger("eradio.api.port"));
        }
        return server;
    }

    /** Runs the main looper until the condition holds; requests answer on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        // Deadline of 10 s. The condition is checked after each idle, so one that already holds
        // returns at once; otherwise it polls every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure, not a silent return.
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the snackbar the activity shows. */
    public static String snackbar(Activity activity) {
        // Waits up to 10 s for any snackbar text view; with several, findViewById returns the
        // first found.
        waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    /** Takes the network away, or gives a connected one back. */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means offline. Otherwise a connected Wi-Fi with subtype 0 that is
        // available.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Lets the media player shadow know a file the stand-in serves. */
    public static String media(String path, int durationMs) throws IOException {
        String url = server().getRoot() + path;
        // Registers the duration with no preparation delay, so the player shadow accepts this URL
        // as a source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return url;
    }

    /** Hands each service start the app asked for to one PlayerService, as the system would. */
    public static PlayerService runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A new service is built when there is none, it belongs to an earlier Application, or
            // it stopped itself. Otherwise later starts reach the same instance, as the system
            // would deliver them.
            if (service == null || serviceOwner != app || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(PlayerService.class).create();
                serviceOwner = app;
            }
            // Flags 0 and start id 1 on every start.
            service.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null when this Application started no service.
        return service == null || serviceOwner != app ? null : service.get();
    }

    /** Picks a country as the country list does and opens the main screen with its stations. */
    public static ActivityController<MainActivity> openMainScreen(String code3) throws IOException {
        server();
        Country country = new Country();
        // The country must be set before the activity is created; code3 also serves as its name.
        country.code3 = code3;
        country.name = code3;
        EradioApp.getInstance().setCountry(country);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Stations load off the main thread, so setup alone does not wait for them.
        waitFor(() -> EradioApp.getInstance().getStations() != null);
        return controller;
    }
}
