// Stand-in for the Google Mobile Ads SDK: a banner size in density-independent pixels.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    private static final int MIN_BANNER_HEIGHT_DP = 50;
    private static final int MAX_BANNER_HEIGHT_DP = 90;

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Banner of the given width (dp) whose height is 15% of the screen height in the current
     * orientation, kept between 50 and 90 dp. A width of zero or less gives a 0 x 0 size.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerSize(Context context, int width) {
        if (width <= 0) {
            return new AdSize(0, 0);
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density > 0 ? metrics.density : 1f;
        int screenHeightDp = Math.round(metrics.heightPixels / density);
        int height = Math.round(screenHeightDp * 0.15f);
        height = Math.max(MIN_BANNER_HEIGHT_DP, Math.min(MAX_BANNER_HEIGHT_DP, height));
        return new AdSize(width, height);
    }

    /** Width in dp. */
    public int getWidth() {
        return width;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }
}
