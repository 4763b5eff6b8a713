// Stand-in for the Snowfall library's SnowfallView: white flakes falling down the view, redrawn each frame.
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class SnowfallView extends View {

    private static final int FLAKE_COUNT = 40;
    private static final float MIN_RADIUS_DP = 2f;
    private static final float MAX_RADIUS_DP = 5f;
    private static final float MIN_SPEED_DP = 30f;
    private static final float MAX_SPEED_DP = 90f;
    /** Longest step taken in one frame, so a pause does not make the flakes jump. */
    private static final float MAX_STEP_SECONDS = 0.1f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final float density;
    private final float[] x = new float[FLAKE_COUNT];
    private final float[] y = new float[FLAKE_COUNT];
    private final float[] radius = new float[FLAKE_COUNT];
    /** Falling speed in px per second. */
    private final float[] speed = new float[FLAKE_COUNT];
    /** Sideways drift in px per second. */
    private final float[] drift = new float[FLAKE_COUNT];
    private long lastFrameTime;

    public SnowfallView(Context context) {
        this(context, null);
    }

    /**
     * XML attributes reach only View; this stub reads none of the library's snowfall attributes
     * and always draws 40 flakes.
     */
    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.argb(220, 255, 255, 255));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (int i = 0; i < FLAKE_COUNT; i++) {
            resetFlake(i, w, random.nextFloat() * h);
        }
        lastFrameTime = 0;
    }

    private void resetFlake(int i, int width, float startY) {
        radius[i] = dp(MIN_RADIUS_DP + random.nextFloat() * (MAX_RADIUS_DP - MIN_RADIUS_DP));
        speed[i] = dp(MIN_SPEED_DP + random.nextFloat() * (MAX_SPEED_DP - MIN_SPEED_DP));
        drift[i] = dp(random.nextFloat() * 20f - 10f);
        x[i] = random.nextFloat() * width;
        y[i] = startY;
    }

    private float dp(float value) {
        return value * density;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        lastFrameTime = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        float step = lastFrameTime == 0 ? 0f : Math.min(MAX_STEP_SECONDS, (now - lastFrameTime) / 1000f);
        lastFrameTime = now;
        for (int i = 0; i < FLAKE_COUNT; i++) {
            y[i] += speed[i] * step;
            x[i] += drift[i] * step;
            if (y[i] - radius[i] > height) {
                // Gone below the bottom: starts again just above the top.
                resetFlake(i, width, -radius[i]);
            } else if (x[i] < -radius[i]) {
                x[i] += width + 2 * radius[i];
            } else if (x[i] > width + radius[i]) {
                x[i] -= width + 2 * radius[i];
            }
            canvas.drawCircle(x[i], y[i], radius[i], paint);
        }
        // Only a view that is on screen asks for the next frame; once removed, the falling stops.
        if (isAttachedToWindow() && getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
