/*
 * Groups static helpers for unit conversion, date and duration formatting, UTF-8 URL encoding,
 * toasts, favorite toggling and a JSON cache of the station list. The station cache is written
 * with the shared Gson instance through AppDirectories.writeString and read back through
 * readBytes, decoded as UTF-8 both ways. A missing or malformed cache yields null.
 */
package com.privera.khmereradio.utility;

import android.content.Context;
import android.widget.Toast;

import com.privera.khmereradio.app.AppPrefs;
import com.privera.khmereradio.model.Station;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    public static int msToSeconds(long ms) {
        // Rounds up to whole seconds: 1500 ms gives 1.5 and then 2, 1000 ms gives 1, and 0 gives
        // 0.
        return (int) Math.ceil(ms / 1000d);
    }

    public static long secondsToMs(int s) {
        return s * 1000;
    }

    public static String formatDate(long milliSecond, String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        return sdf.format(new Date(milliSecond));
    }

    public static String urlEncode(String text) {
        String value;
        try {
            value = URLEncoder.encode(text, getCharsetName());
        } catch (UnsupportedEncodingException e) {
            // Callers receive this fixed text instead of an exception if the charset name is
            // rejected.
            value = "encode-error";
            e.printStackTrace();
        }
        return value;
    }

    public static Charset getUtf8() {
        return StandardCharsets.UTF_8;
    }

    public static void showToast(Context context, int resId) {
        String text = context.getString(resId);
        showToast(context, text);
    }

    /**
     * Flips the station's starred flag and stores its id, as a decimal string, in the favorites
     * set from preferences, then writes the whole set back. The current flag decides whether the
     * id is removed or added.
     */
    public static void toggleFavorite(Context context, Station station) {
        AppPrefs prefs = AppPrefs.getInstance(context);
        Set<String> favorites = prefs.getFavorites();
        boolean starred;
        if (station.isStarred()) {
            // Remove
            favorites.remove("" + station.stationId);
            starred = false;
        } else {
            // Add
            favorites.add("" + station.stationId);
            starred = true;
        }
        station.setStarred(starred);
        prefs.setFavorites(favorites);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void saveStationsCache(Context context, Station[] stations) {
        File cacheFile = getStationsCacheFile(context);
        String content = gson.toJson(stations);
        boolean writeOk = AppDirectories.getInstance().writeString(cacheFile, content);
        String msg;
        if (!writeOk) {
            msg = "Save cached file fail.";
        } else {
            msg = "Save cached file success.";
        }
        logMessage(msg);
    }

    /**
     * Returns null when no cache file exists, reading fails or the JSON does not parse, logging
     * which case occurred; otherwise returns the decoded array.
     */
    public static Station[] loadStationsCache(Context context) {
        File cacheFile = getStationsCacheFile(context);
        byte[] data = AppDirectories.getInstance().readBytes(cacheFile);
        String msg;
        if (data != null) {
            logMessage("Use stations cache");
            String content = new String(data, AppUtils.getUtf8());
            try {
                return gson.fromJson(content, Station[].class);
            } catch (JsonSyntaxException e) {
                msg = "Load cache error: " + e.getMessage();
            }
        } else {
            msg = "No stations cache";
        }
        logMessage(msg);

        return null;
    }

    private static File getStationsCacheFile(Context context) {
        return new File(context.getCacheDir(), "A9996B.era");
    }

    public static Gson gson = new Gson();

    private static String getCharsetName() {
        return getUtf8().name();
    }

    public static void logMessage(String message) {
    }

    /**
     * Splits whole hours off first so minutes stay below 60. For example, 3725 seconds gives 1
     * hour, 62 minus 60 = 2 minutes and 5 seconds, formatted "01:02:05"; 125 seconds has no hours
     * and gives "02:05".
     */
    public static String formatDuration(int durationSecond) {
        TimeUnit sec = TimeUnit.SECONDS;

        int hours = (int) sec.toHours(durationSecond);
        int minutes = (int) (sec.toMinutes(durationSecond) - TimeUnit.HOURS.toMinutes(hours));
        int seconds = (durationSecond % 60);

        String value;
        if (hours > 0) {
            value = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            value = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        }
        return value;
    }

    /**
     * Matches only by prefix, so any path or query after either prefix still counts as an app
     * link.
     */
    public static boolean isAppLink(String internetUrl) {
        return internetUrl.startsWith("http://radio.example/codes/") || internetUrl.startsWith("radioapp://geo/");
    }
}
