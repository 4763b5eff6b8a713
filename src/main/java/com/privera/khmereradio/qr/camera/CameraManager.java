package com.privera.khmereradio.qr.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera: opens it on a preview surface, hands out one preview frame per request
 * and switches the torch. All calls are made on the main thread.
 */
public class CameraManager {

    private static final String TAG = "CameraManager";

    private final Context context;

    private CameraEntry entry;

    private SurfaceHolder holder;

    private boolean previewing;

    private int previewWidth;

    private int previewHeight;

    /**
     * Target of the next frame; cleared once a frame is sent so each request yields one message.
     */
    private Handler frameHandler;

    private int frameMessage;

    private final Camera.PreviewCallback previewCallback = (data, camera) -> {
        Handler handler = frameHandler;
        // Cleared before sending, so a second callback for the same request sends nothing.
        frameHandler = null;
        if (handler != null) {
            // The size sent is the preview size read when the driver opened.
            handler.obtainMessage(frameMessage, previewWidth, previewHeight, data).sendToTarget();
        }
    };

    public CameraManager(Context context) {
        this.context = context;
    }

    public boolean isOpen() {
        return entry != null;
    }

    /**
     * Opens the first back-facing camera and attaches its preview to the holder; the preview
     * itself starts with {@link #startPreview()}.
     */
    public void openDriver(SurfaceHolder surfaceHolder) throws IOException {
        // A second open while a camera is held does nothing, and the new holder is not attached.
        if (entry != null) {
            return;
        }
        entry = openBackCamera();
        Camera camera = entry.getCamera();
        try {
            camera.setPreviewDisplay(surfaceHolder);
            // Preview rotation is sensor mounting minus display rotation, kept in 0..359. For
            // example, a sensor at 90 with the display turned 90 gives 0, and with the display at
            // 270 gives 180.
            camera.setDisplayOrientation((entry.getOrientation() - displayRotation() + 360) % 360);
            Camera.Parameters parameters = camera.getParameters();
            // Auto focus is set only when listed. Otherwise the default mode stays, and autoFocus
            // failures are just logged.
            if (supports(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
            }
            // Parameters are read again so the size is what the camera actually holds.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
        } catch (IOException | RuntimeException e) {
            // Releasing before rethrowing leaves the camera free and isOpen false.
            closeDriver();
            throw e;
        }
        // Set only after a successful open; getFramingRect needs it.
        holder = surfaceHolder;
    }

    public void closeDriver() {
        if (entry != null) {
            // The preview is stopped, and its frame request dropped, before release.
            stopPreview();
            entry.getCamera().release();
            entry = null;
            holder = null;
        }
    }

    public void startPreview() {
        if (entry != null && !previewing) {
            entry.getCamera().startPreview();
            previewing = true;
        }
    }

    /**
     * Stops the preview and drops any pending frame request.
     */
    public void stopPreview() {
        // The pending request is dropped even when no preview is running.
        frameHandler = null;
        if (entry != null && previewing) {
            entry.getCamera().stopPreview();
            previewing = false;
        }
    }

    /**
     * Sends the next preview frame to the handler as message {@code what}, with the NV21 bytes in
     * obj and the preview width and height in arg1 and arg2.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        // While closed or not previewing the request is ignored, and no message will arrive.
        if (entry != null && previewing) {
            frameHandler = handler;
            frameMessage = what;
            // A one-shot callback delivers a single frame, matching one message per request.
            entry.getCamera().setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Starts one auto-focus pass while previewing; failures (busy or fixed-focus cameras) are
     * only logged.
     */
    public void autoFocus() {
        if (entry != null && previewing) {
            try {
                // No callback is passed; the outcome of the focus pass is not used.
                entry.getCamera().autoFocus(null);
            } catch (RuntimeException e) {
                Log.w(TAG, "autoFocus failed", e);
            }
        }
    }

    /**
     * Switches the flash between torch and off when the camera supports the mode.
     */
    public void setTorch(boolean on) {
        if (entry == null) {
            return;
        }
        Camera camera = entry.getCamera();
        try {
            Camera.Parameters parameters = camera.getParameters();
            String mode = on
                    ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (supports(parameters.getSupportedFlashModes(), mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "setTorch failed", e);
        }
    }

    /**
     * The square to aim the code into, in preview surface (and viewfinder) coordinates, or null
     * while the camera is closed or the surface size is unknown.
     */
    public Rect getFramingRect() {
        Rect surface = holder == null ? null : holder.getSurfaceFrame();
        if (entry == null || surface == null || surface.isEmpty()) {
            return null;
        }
        return centredSquare(surface.width(), surface.height());
    }

    /**
     * A square of 5/8 of the shorter side, centred in a width x height area.
     */
    public static Rect centredSquare(int width, int height) {
        // Integer arithmetic. For example, 1080x1920 gives side 675, left 202 and top 622.
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    private static CameraEntry openBackCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first back camera that opens is used; other cameras are skipped.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                Camera camera = Camera.open(id);
                if (camera != null) {
                    return new CameraEntry(id, camera, CameraFacing.BACK, info.orientation);
                }
            }
        }
        // Also thrown when the device reports no cameras at all.
        throw new IOException("No back camera available");
    }

    private int displayRotation() {
        DisplayManager displays =
                (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displays == null ? null : displays.getDisplay(Display.DEFAULT_DISPLAY);
        // Surface.ROTATION_0..ROTATION_270 are 0..3.
        return display == null ? 0 : display.getRotation() * 90;
    }

    private static boolean supports(List<String> modes, String mode) {
        // A null list, meaning the camera reports no modes, counts as unsupported.
        return modes != null && modes.contains(mode);
    }

}
