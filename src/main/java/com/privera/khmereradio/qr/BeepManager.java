package com.privera.khmereradio.qr;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Plays a short beep on a successful scan, unless the ringer is silent or on vibrate.
 */
public class BeepManager {

    private static final String TAG = "BeepManager";

    private static final int BEEP_MS = 150;

    private final Activity activity;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private ToneGenerator toneGenerator;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Prepares the tone generator if the ringer mode allows sound.
     */
    public void updatePrefs() {
        // Any previous generator is released first, so repeated calls hold at most one.
        close();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        try {
            // Volume 80 on ToneGenerator's 0 to 100 scale. Creation throws when no audio resources
            // are free, and playBeep then stays silent.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        } catch (RuntimeException e) {
            Log.w(TAG, "No beep available", e);
        }
    }

    public void playBeep() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
        }
    }

    /**
     * Releases the generator after the beep length, so a beep played just before the activity
     * pauses is not cut off.
     */
    public void close() {
        ToneGenerator generator = toneGenerator;
        toneGenerator = null;
        if (generator != null) {
            // The field is cleared at once so playBeep no longer uses it; the old generator is
            // released 150 ms later.
            handler.postDelayed(generator::release, BEEP_MS);
        }
    }

}
