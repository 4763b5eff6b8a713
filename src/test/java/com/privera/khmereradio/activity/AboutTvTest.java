/*
 * Checks the About and TV screens opened from the main menu. The About body text must sit below
 * the first child with a non-zero height, and Home must close the screen. On TV, tapping the
 * install view opens the web store page while only that address resolves, and the market link once
 * that one resolves too. With no network the tap only brings up a no-connection snackbar and
 * starts nothing.
 */
package com.privera.khmereradio.activity;

import static com.privera.khmereradio.TestSupport.network;
import static com.privera.khmereradio.TestSupport.openMainScreen;
import static com.privera.khmereradio.TestSupport.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jsmedia.android.eradio.privera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTvTest {

    /**
     * These are the two addresses the install view may open; only those registered through canOpen
     * resolve.
     */
    private static final String MARKET = "market://details?id=com.example.vietnametv";
    private static final String WEB = "https://play.google.com/store/apps/details?id=com.example.vietnametv";

    /**
     * Registers a viewer for a VIEW intent on exactly this address, so the package manager reports
     * something that can open it.
     */
    private static void canOpen(Context context, String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void aboutAndTvFromMenuInstallOpensStoreOrWebPageAndNeedsNetwork() throws Exception {
        MainActivity main = openMainScreen("KHM").get();
        shadowOf(main).clickMenuItem(R.id.mnu_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("About", about.getSupportActionBar().getTitle().toString());
        ViewGroup aboutRoot = about.findViewById(R.id.lyt_coordinator);
        // Idles so that layout has run before child positions and heights are read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) aboutRoot.getChildAt(1);
        assertEquals("Radio: listen to the live stations and podcasts of your country.", text.getText().toString());
        assertTrue(text.getTop() >= aboutRoot.getChildAt(0).getBottom() && text.getHeight() > 0);
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());

        shadowOf(main).clickMenuItem(R.id.mnu_tv);
        TvActivity tv = Robolectric.buildActivity(TvActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("TV", tv.getSupportActionBar().getTitle().toString());
        ViewGroup root = tv.findViewById(R.id.lyt_coordinator);
        // With activity checks on, starting an intent that nothing resolves throws instead of
        // being recorded, so each tap below can only succeed on an address registered through
        // canOpen.
        shadowOf(main.getApplication()).checkActivities(true);
        canOpen(tv, WEB);
        root.getChildAt(1).performClick();
        assertEquals(Uri.parse(WEB), shadowOf(tv).getNextStartedActivity().getData());
        // Once the market link resolves as well, the tap must open it in place of the web page.
        canOpen(tv, MARKET);
        root.getChildAt(1).performClick();
        assertEquals(Uri.parse(MARKET), shadowOf(tv).getNextStartedActivity().getData());

        network(false);
        // Cleared so the null check below sees only what this tap started.
        shadowOf(tv).clearNextStartedActivities();
        root.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No internet connection", snackbar(tv));
        assertNull(shadowOf(tv).getNextStartedActivity());
    }
}
