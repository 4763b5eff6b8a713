/*
 * Application subclass that holds state for the whole process: the chosen country, the station
 * list, the current station and NowPlaying item, event info, recording and downloading flags, a
 * minute countdown and the active Player. onCreate publishes the instance for getInstance,
 * restores night mode and the saved country from AppPrefs, initializes Fresco and the Mobile Ads
 * SDK, builds the API base URL and creates a default NativePlayer. setCountry keeps the country,
 * the API base URL and the stored JSON in step. startPlayback reads the current NowPlaying, so
 * setNowPlaying must be called before it.
 */
package com.privera.khmereradio.app;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.MobileAds;
import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.model.Country;
import com.privera.khmereradio.model.EventInfo;
import com.privera.khmereradio.model.NowPlaying;
import com.privera.khmereradio.model.Station;
import com.privera.khmereradio.utility.AppUtils;
import com.privera.khmereradio.utility.Lp;

import app.player.NativePlayer;
import app.player.Player;
import app.player.VlcPlayer;

public class EradioApp extends Application {

    /**
     * Assigned only in onCreate, so getInstance returns null until the Application has been
     * created.
     */
    private static EradioApp instance;
    private String baseUrl;
    private boolean recording;
    private boolean seekBarUpdateRequired;
    private boolean downloading;

    private NowPlaying nowPlaying;
    private String source;
    private EventInfo event;

    private Player player;
    private String apiBaseUrl;

    private Country country;
    private Station[] stations;
    private Station currentStation;
    /**
     * Countdown state used by getRemainingMinutes: startMinute is in minutes since the epoch, and
     * a durationMinutes of 0 means no countdown.
     */
    private int startMinute;
    private int durationMinutes;

    /**
     * baseUrl starts with a fixed default and can be replaced with setBaseUrl; it is kept apart
     * from apiBaseUrl.
     */
    public EradioApp() {
        baseUrl = "http://api.example/";
    }

    public static EradioApp getInstance() {
        return instance;
    }

    /**
     * Saves the country as Gson JSON in AppPrefs so that loadCountry can restore it in onCreate
     * after a restart.
     */
    private void saveCountry(Country country) {
        String countryJson = AppUtils.gson.toJson(country);
        AppPrefs.getInstance(this).setCountryJson(countryJson);
    }

    private Country loadCountry() {
        String countryJson = AppPrefs.getInstance(this).getCountryJson();
        return countryJson == null ? null : AppUtils.gson.fromJson(
                countryJson, Country.class);
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public void setCountry(Country country) {
        this.country = country;

        // The API base URL follows the country, so it is rebuilt here; a null country throws
        // here before anything is saved.
        apiBaseUrl = new Lp().getFirstValue() + country.code3;
        saveCountry(country);
    }

    public void setEvent(EventInfo event) {
        this.event = event;
    }

    public void setNowPlaying(NowPlaying nowPlaying) {
        this.nowPlaying = nowPlaying;
    }

    public void setCurrentStation(Station station) {
        currentStation = station;
    }

    /**
     * Uses VlcPlayer only when the item has no publish date (the live case) and also asks for the
     * custom player; every other case uses NativePlayer. Only NativePlayer gets the offline flag,
     * which is true for downloaded and recorded items, while the VLC branch always passes false.
     * Each call creates a new player and stores it in the field.
     */
    public void startPlayback(Player.StateListener listener) {
        if (nowPlaying.hasNoPubDate() && nowPlaying.isCustomPlayer()) {
            AppUtils.logMessage("Using custom player");
            player = new VlcPlayer(getApplicationContext());
            player.setListener(listener);
            player.play(nowPlaying.getStreamUrl(), false);

        } else {
            AppUtils.logMessage("Using native player");
            player = new NativePlayer();
            player.setListener(listener);
            player.play(nowPlaying.getStreamUrl(), nowPlaying.isOffline());
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Changes the AppCompat mode for the whole app but does not write AppPrefs; onCreate reads the
     * stored flag, which is set through AppPrefs.setNightMode.
     */
    public void setNightMode(boolean nightModeOn) {
        AppCompatDelegate.setDefaultNightMode(nightModeOn ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public void setStations(Station[] stations) {
        this.stations = stations;
    }

    /**
     * With no country it returns a fixed generic title; otherwise it puts the country name first,
     * so a country named "Cambodia" gives a title starting with "Cambodia Radios".
     */
    public String getTitle() {
        return country == null ? "Tunewave - Online Radio Player" : country.name + " Radios - Tunewave";
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public Country getCountry() {
        return country;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public Station getCurrentStation() {
        return currentStation;
    }

    public void setSeekBarUpdateRequired(boolean seekBarUpdateRequired) {
        this.seekBarUpdateRequired = seekBarUpdateRequired;
    }

    public String getSource() {
        return source;
    }

    public EventInfo getEvent() {
        return event;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public NowPlaying getNowPlaying() {
        return nowPlaying;
    }

    public Player getPlayer() {
        return player;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    /**
     * A duration of 0 means no countdown and returns 0 at once. Otherwise it subtracts the minutes
     * passed since startMinute, then clamps at zero. Example: duration 30 started 12 minutes ago
     * gives 18; after 40 minutes, 30 - 40 = -10 becomes 0.
     */
    public int getRemainingMinutes() {
        if (durationMinutes == 0) {
            return 0;
        }
        // Epoch minutes are far below Integer.MAX_VALUE, so the cast to int keeps the value.
        int minutesSinceStart = (int) (System.currentTimeMillis() / 60000) - startMinute;
        int remaining = durationMinutes - minutesSinceStart;
        return remaining < 0 ? 0 : remaining;
    }

    public Station[] getStations() {
        return stations;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isSeekBarUpdateRequired() {
        return seekBarUpdateRequired;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppUtils.logMessage("app create");
        // Set first so that code run by the later steps can already reach getInstance.
        instance = this;

        // Restored before any activity inflates, so the first screen already uses the saved mode.
        setNightMode(AppPrefs.getInstance(this).isNightMode());
        // Null on first launch; getTitle and the URL built below both handle that case.
        country = loadCountry();

        Fresco.initialize(this);

        /**
         * Initializing the Mobile Ads SDK
         */
        MobileAds.initialize(this,
                getString(R.string.admob_app_id));

        // When no country is saved, no country code is appended until setCountry rebuilds the URL.
        Lp lp = new Lp();

        /**
         * API base URL built from the native prefix and the stored country code
         */
        apiBaseUrl = lp.getFirstValue() + (country == null ? "" : country.code3);

        lp.getSecondValue();

        /**
         * Initiate the global media player
         */
        player = new NativePlayer();
    }
}
