// Stand-in for the Google Mobile Ads SDK: callbacks an AdView reports to.
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * Called on the main thread once the ad view has loaded its ad.
     */
    public void onAdLoaded() {
    }
}
