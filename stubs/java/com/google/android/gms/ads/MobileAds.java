// Stand-in for the Google Mobile Ads SDK: MobileAds entry point; no ad network is contacted.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * Checks the arguments; the stand-in has no service to start, so nothing else happens.
     */
    public static void initialize(Context context, String applicationId) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (applicationId == null || applicationId.isEmpty()) {
            throw new IllegalArgumentException("applicationId must not be empty");
        }
    }
}
