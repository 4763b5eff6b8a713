package com.privera.khmereradio.qr;

import android.content.Context;
import android.os.Handler;

import com.privera.khmereradio.qr.camera.CameraManager;

/**
 * Triggers an auto-focus pass every two seconds while the camera is open. It may be started before
 * the camera opens; until then each tick only reschedules itself.
 */
public class AutoFocusManager {

    private static final long INTERVAL_MS = 2000L;

    private final Handler handler;

    private CameraManager cameraManager;

    private final Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            // start sets cameraManager before posting, and stop removes the task before clearing
            // it. When both run on the main thread, it is never null here.
            if (cameraManager.isOpen()) {
                cameraManager.autoFocus();
            }
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public AutoFocusManager(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void start(CameraManager cameraManager) {
        // Calling stop first means a repeated start never leaves two focus loops posted.
        stop();
        this.cameraManager = cameraManager;
        handler.post(focusTask);
    }

    public void stop() {
        handler.removeCallbacks(focusTask);
        cameraManager = null;
    }

}
