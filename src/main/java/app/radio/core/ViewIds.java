/*
 * Re-exports nine generated view ids from R as static int constants under other names, grouped in
 * one holder class that is never instantiated.
 */
package app.radio.core;

import com.jsmedia.android.eradio.privera.R;

/**
 * The view ids that EventActivity and InstructionActivity look up through their view caches.
 */
public final class ViewIds {
    public static final int toolbar = R.id.tlb_main;
    public static final int pageIndicatorView = R.id.piv_instruction;
    public static final int viewPager = R.id.vpg_instruction;
    public static final int btnNext = R.id.btn_next;
    public static final int lytRoot = R.id.lyt_root;
    public static final int vwSnowfall = R.id.vw_snowfall;
    public static final int imgEvent = R.id.img_event;
    public static final int txtDuration = R.id.txt_duration;
    public static final int imgClose = R.id.img_close;

    /**
     * Private and empty, so the class can only serve as a namespace for its constants.
     */
    private ViewIds() {
    }
}
