/*
 * Keeps app settings in one private SharedPreferences file, reached through a singleton that is
 * created on first use. It holds per-station playlist positions, timestamps, the cached country
 * JSON, favorites, night mode, config version, the tutorial flag and the last city. Every setter
 * goes through a private put helper that opens an editor, writes one key and calls apply, so each
 * value is saved separately. Getters read straight from the file and fall back to fixed defaults
 * (0, false, null or an empty set) when a key was never written.
 */
package com.privera.khmereradio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class AppPrefs {

    /**
     * Created by the first getInstance call and reused after that; creation is not synchronized.
     */
    private static AppPrefs instance;
    private SharedPreferences prefs;

    /**
     * Built from the application context, so the singleton holds no reference to an activity.
     */
    private AppPrefs(Context applicationContext) {
        prefs = applicationContext.getSharedPreferences("eradio.pref", Context.MODE_PRIVATE);
    }

    /**
     * Once the instance exists, the context passed on later calls is not used.
     */
    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a get
     * right after a set returns the new value.
     */
    private void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void putStringSet(String key, Set<String> value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    private void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The key includes the station id, so each station keeps its own index; for example, stations
     * 7 and 8 never share a position. An unsaved station reads 0.
     */
    public int getPlaylistPosition(int stationId) {
        return prefs.getInt("__plsi" + stationId, 0);
    }

    public long getLastUpdateTime() {
        return prefs.getLong("__clu", 0);
    }

    public void setPlaylistPosition(int stationId, int index) {
        putInt("__plsi" + stationId, index);
    }

    public void setLastUpdateTime(long value) {
        putLong("__clu", value);
    }

    public void setCountryJson(String value) {
        putString("__stcty", value);
    }

    public void setFavorites(Set<String> set) {
        putStringSet("__fvrst", set);
    }

    public void setNightMode(boolean on) {
        putBoolean("__nmde", on);
    }

    public int getConfigVersion() {
        return prefs.getInt("__cv", 0);
    }

    public void setConfigVersion(int version) {
        putInt("__cv", version);
    }

    public void setLastEventTime(long time) {
        putLong("__eldpl", time);
    }

    public void setTutorialShown(boolean shown) {
        putBoolean("__issthdipl", shown);
    }

    public boolean isTutorialShown() {
        return prefs.getBoolean("__issthdipl", false);
    }

    /**
     * Returns null when no country was ever saved; EradioApp.loadCountry treats that as no
     * country.
     */
    public String getCountryJson() {
        return prefs.getString("__stcty", null);
    }

    public void setLastCityId(int cityId) {
        putInt("__lci", cityId);
    }

    public long getLastEventTime() {
        return prefs.getLong("__eldpl", 0);
    }

    /**
     * The set from getStringSet must not be modified, so a new HashSet copy is returned; callers
     * may change it and pass it back to setFavorites.
     */
    public Set<String> getFavorites() {
        Set<String> default_ = new HashSet<>();
        Set<String> favoriteSet = prefs.getStringSet("__fvrst", default_);
        return new HashSet<>(favoriteSet);
    }

    public int getLastCityId() {
        return prefs.getInt("__lci", 0);
    }

    public boolean isNightMode() {
        return prefs.getBoolean("__nmde", false);
    }
}
