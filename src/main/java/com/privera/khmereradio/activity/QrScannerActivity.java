/*
 * Scans a QR code with the camera and returns its text to the caller. Each onResume builds a fresh
 * CameraManager and links it to the viewfinder. It then opens the camera at once if the surface
 * survived the pause, or waits for surfaceCreated; hasSurface records which case applies. The
 * CaptureActivityHandler made in initCamera drives decoding and ends in handleDecode, which beeps,
 * stores the text in the result and finishes. onPause tears all of this down so the camera is
 * released while the activity is paused.
 */
package com.privera.khmereradio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.qr.AutoFocusManager;
import com.privera.khmereradio.qr.BeepManager;
import com.privera.khmereradio.qr.CaptureActivityHandler;
import com.privera.khmereradio.qr.ViewfinderView;
import com.privera.khmereradio.qr.InactivityTimer;
import com.privera.khmereradio.qr.camera.CameraManager;

import com.google.zxing.Result;

import java.io.IOException;

public class QrScannerActivity extends ToolbarActivity
        implements SurfaceHolder.Callback {

    /**
     * Key under which handleDecode puts the decoded text in the result intent; callers read the
     * scan result with this key.
     */
    public static String QR_CODE_EXTRA = "__qrcode";

    private CameraManager cameraManager;
    private ViewfinderView viewfinderView;
    private CaptureActivityHandler captureHandler;

    /**
     * True between surfaceCreated and surfaceDestroyed. It decides whether onResume opens the
     * camera directly or waits for the surface callback, and whether onPause must unregister that
     * callback.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;

    private AutoFocusManager autoFocusManager;

    /**
     * Shown when opening the camera fails in initCamera. It sets no buttons, and the activity
     * stays open behind it.
     */
    private void showCameraErrorDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        builder.show();
    }

    /**
     * Runs once from onCreate, so these helpers live across pause and resume cycles, unlike the
     * CameraManager, which onResume replaces each time.
     */
    private void initState() {
        hasSurface = false;

        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
        autoFocusManager = new AutoFocusManager(this);
    }

    private void initLayout() {
        setContentView(R.layout.activity_qr_scanner);
    }

    /**
     * Opens the camera onto the given surface and creates the decoding handler if there is none. A
     * call while the driver is already open is ignored, which covers a surface callback arriving
     * after onResume has already opened the camera. An IOException or runtime error is logged and
     * leads to the error dialog instead of a crash.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            Log.w("sampleuser", "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            if (captureHandler == null) {
                captureHandler = new CaptureActivityHandler(this, null, null,
                        null, cameraManager);
            }
            // A successful open returns here, so only the two failure paths reach the dialog
            // below.
            return;
        } catch (IOException ioe) {
            Log.w("sampleuser", ioe);
        } catch (RuntimeException e) {
            Log.w("sampleuser", "Unexpected error initializing camera", e);
        }
        showCameraErrorDialog();
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public CaptureActivityHandler getCaptureHandler() {
        return captureHandler;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Called when decoding succeeds. The bitmap and scale factor are not used; only the decoded
     * text is returned, together with RESULT_OK.
     */
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        inactivityTimer.onActivity();
        beepManager.playBeep();

        Intent intent = new Intent();
        intent.putExtra(QR_CODE_EXTRA, rawResult.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        initToolbar();
        setTitle(R.string.qr_scanner_title);

        initState();
    }

    @Override
    protected void onDestroy() {
        // The inactivity timer is shut down only here; onPause merely pauses it.
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                // Consume focus and camera keys
                return true;
            // Volume up/down switches the light on/off
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Returning true consumes the volume keys, so they do not reach the default key
                // handling while the scanner is open.
                cameraManager.setTorch(false);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                cameraManager.setTorch(true);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Decoding stops before the camera is closed further down. The handler is set to null so
        // that initCamera builds a new one after the next resume.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        inactivityTimer.onPause();
        autoFocusManager.stop();
        beepManager.close();
        cameraManager.closeDriver();
        // Without a surface, onResume registered this activity as a surface callback. It is
        // removed here and registered again on the next resume.
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.srf_camera);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new manager is built on every resume because onPause closed the previous driver. It
        // must exist before initCamera or surfaceCreated can run, and both happen later in this
        // method or after it.
        cameraManager = new CameraManager(getApplication());

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);

        // Cleared so that initCamera creates a handler bound to the new manager.
        captureHandler = null;

        beepManager.updatePrefs();
        autoFocusManager.start(cameraManager);

        inactivityTimer.onResume();
        SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.srf_camera)).getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only logged; initCamera then throws on the null holder.
        if (holder == null) {
            Log.e("sampleuser",
                    "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Guards against a repeated surfaceCreated opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is reset here; the camera itself is released in onPause.
        hasSurface = false;
    }

}
