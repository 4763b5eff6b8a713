package com.privera.khmereradio.qr;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the activity after five minutes without activity, so a forgotten scanner does not keep
 * the camera running. The countdown only runs while the activity is resumed.
 */
public class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable finishTask;

    public InactivityTimer(Activity activity) {
        finishTask = activity::finish;
    }

    /**
     * Restarts the countdown.
     */
    public void onActivity() {
        // Removing first keeps a single pending finish, so each call moves the deadline to five
        // minutes from now.
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }

    public void onPause() {
        handler.removeCallbacks(finishTask);
    }

    public void onResume() {
        onActivity();
    }

    /**
     * Same as onPause: only the pending finish is dropped, and onResume can start the countdown
     * again.
     */
    public void shutdown() {
        onPause();
    }

}
