// Stand-in for the Google Mobile Ads SDK: a banner view that loads no real ad and draws a placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * This stub is a plain View, unlike the SDK's AdView, which is a ViewGroup holding the loaded ad.
 */
public class AdView extends View {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint boxPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boxPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdSize(AdSize adSize) {
        // The SDK throws if an ad size is set a second time; this stub replaces it.
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        // The SDK likewise lets the ad unit id be set only once; this stub overwrites it.
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Needs the ad size and unit id set first. The placeholder counts as loaded; the listener
     * hears it later on the main looper, never from inside this call.
     */
    public void loadAd(AdRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }
        if (adSize == null || adUnitId == null || adUnitId.isEmpty()) {
            throw new IllegalStateException("The ad size and ad unit id must be set before loadAd");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                requestLayout();
                invalidate();
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = 0;
        int height = 0;
        if (adSize != null && loaded) {
            width = Math.round(adSize.getWidth() * density);
            height = Math.round(adSize.getHeight() * density);
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loaded) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        canvas.drawRect(left, top, right, bottom, boxPaint);
        textPaint.setTextSize((bottom - top) * 0.4f);
        float baseline = (top + bottom) / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("Ad", (left + right) / 2f, baseline, textPaint);
    }
}
