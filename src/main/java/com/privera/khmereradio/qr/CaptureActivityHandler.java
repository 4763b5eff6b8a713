package com.privera.khmereradio.qr;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.privera.khmereradio.activity.QrScannerActivity;
import com.privera.khmereradio.qr.camera.CameraManager;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs the scan loop on the main looper: asks the camera for one preview frame at a time, decodes
 * it with ZXing and hands the first hit to the activity; a miss asks for the next frame.
 */
public class CaptureActivityHandler extends Handler {

    private static final int MSG_DECODE = 1;

    private final QrScannerActivity activity;

    private final CameraManager cameraManager;

    private final MultiFormatReader reader = new MultiFormatReader();

    /**
     * Cleared by quitSynchronously, after which any frame message already queued is ignored.
     */
    private boolean running = true;

    /**
     * Null formats mean QR codes only; null hints and character set keep ZXing's defaults.
     * Starts the preview and requests the first frame.
     */
    public CaptureActivityHandler(QrScannerActivity activity,
            Collection<BarcodeFormat> decodeFormats, Map<DecodeHintType, ?> baseHints,
            String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;

        // The entries are put into a fresh EnumMap, so the additions below never change the
        // caller's map.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // An empty collection is treated the same as null.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats == null || decodeFormats.isEmpty()
                ? EnumSet.of(BarcodeFormat.QR_CODE) : decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);

        cameraManager.startPreview();
        // Only one frame is requested; each miss asks for the next. This keeps at most one request
        // outstanding.
        cameraManager.requestPreviewFrame(this, MSG_DECODE);
        activity.drawViewfinder();
    }

    @Override
    public void handleMessage(Message message) {
        if (!running || message.what != MSG_DECODE) {
            return;
        }
        // arg1 and arg2 carry the preview width and height that CameraManager attaches.
        Result result = decode((byte[]) message.obj, message.arg1, message.arg2);
        if (result != null) {
            // One code per scan: no further frame is requested after a hit.
            activity.handleDecode(result, null, 1f);
        } else {
            cameraManager.requestPreviewFrame(this, MSG_DECODE);
        }
    }

    /**
     * Stops the preview and drops pending frames; the handler is unusable afterwards.
     */
    public void quitSynchronously() {
        running = false;
        cameraManager.stopPreview();
        removeMessages(MSG_DECODE);
    }

    /**
     * Decodes the luminance (Y) plane of a whole NV21 frame; null when no code is found.
     */
    private Result decode(byte[] data, int width, int height) {
        // NV21 begins with a Y plane of width times height bytes. For example, a 640x480 frame
        // needs at least 307200 bytes; shorter buffers count as a miss.
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        // The crop is the whole frame, not only the viewfinder square, and false means not
        // mirrored.
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader keeps state between decodeWithState calls, so it is reset after every
            // attempt, hit or miss.
            reader.reset();
        }
    }

}
