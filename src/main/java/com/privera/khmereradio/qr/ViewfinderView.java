/*
 * Draws the scanner overlay. Each onDraw takes the framing square from the CameraManager, or
 * computes the same centred square itself when no manager is set or it returns null, dims
 * everything around it and outlines it. drawViewfinder only schedules a redraw.
 */
package com.privera.khmereradio.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.privera.khmereradio.qr.camera.CameraManager;

/**
 * Overlay above the camera preview: a dimmed mask around the framing square the user aims the
 * code into.
 */
public class ViewfinderView extends View {

    /**
     * An alpha of 0x80 makes the mask half-transparent black over the preview.
     */
    private static final int MASK_COLOR = 0x80000000;

    private static final int FRAME_COLOR = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sets a 2 dp stroke, scaled by display density; for example, density 3 gives a 6 px
        // outline.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
        if (frame == null) {
            frame = CameraManager.centredSquare(width, height);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Top and bottom bands span the full width, and the side strips cover only the frame's
        // height, so the four rectangles never overlap or double the dimming.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(FRAME_COLOR);
        // The outline is drawn last, so it sits on top of the mask edges.
        canvas.drawRect(frame, paint);
    }

}
