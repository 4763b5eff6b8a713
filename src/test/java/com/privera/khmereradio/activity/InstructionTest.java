/*
 * Checks the instruction pager in its two modes. When the main screen opens it on first start, it
 * has no up button and cannot be left by back. Only the Finish button on the last of three pages
 * closes it and records it as shown, after which a new main screen starts nothing. When opened
 * from the menu, it shows up, follows page changes in its indicator and button label, and closes
 * by up or back without recording anything.
 */
package com.privera.khmereradio.activity;

import static com.privera.khmereradio.TestSupport.openMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.TestSupport;
import com.privera.khmereradio.app.AppPrefs;
import com.rd.PageIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstructionTest {

    /**
     * Idles first so that page changes reach the pager, the indicator and the button, then checks
     * that all three agree; on page 2 of 3, for example, the button must read Finish.
     */
    private static void assertPage(InstructionActivity tutorial, int page, String button) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, ((ViewPager) tutorial.findViewById(R.id.vpg_instruction)).getCurrentItem());
        assertEquals(page, ((PageIndicatorView) tutorial.findViewById(R.id.piv_instruction)).getSelection());
        assertEquals(button, ((TextView) tutorial.findViewById(R.id.btn_next)).getText().toString());
    }

    /**
     * Up counts as shown only when the display options carry the home-as-up bit.
     */
    private static boolean upShown(InstructionActivity tutorial) {
        return (tutorial.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void firstStartRequiresInstructionsToTheLastPageAndMarksThemShown() throws Exception {
        MainActivity main = openMainScreen("KHM").get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), intent.getComponent().getClassName());
        InstructionActivity tutorial = Robolectric.buildActivity(InstructionActivity.class, intent).setup().get();
        assertFalse(upShown(tutorial));
        assertEquals(3, ((PageIndicatorView) tutorial.findViewById(R.id.piv_instruction)).getCount());
        assertPage(tutorial, 0, "Next");

        // Back on the first page must leave a toast asking to finish.
        tutorial.onBackPressed();
        assertEquals("Please finish the instructions first", ShadowToast.getTextOfLatestToast());
        tutorial.findViewById(R.id.btn_next).performClick();
        assertPage(tutorial, 1, "Next");
        tutorial.findViewById(R.id.btn_next).performClick();
        assertPage(tutorial, 2, "Finish");
        // Back on the last page still neither closes the screen nor marks the instructions shown.
        tutorial.onBackPressed();
        assertFalse(tutorial.isFinishing());
        assertFalse(AppPrefs.getInstance(tutorial).isTutorialShown());

        tutorial.findViewById(R.id.btn_next).performClick();
        assertTrue(tutorial.isFinishing());
        assertTrue(AppPrefs.getInstance(tutorial).isTutorialShown());
        // A fresh main screen, with the preference now set, must start no activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void fromMenuSwipesMoveIndicatorAndUpOrBackCloseWithoutMarkingShown() throws Exception {
        MainActivity main = openMainScreen("KHM").get();
        InstructionActivity[] tutorials = new InstructionActivity[2];
        // Two copies are opened so that up and back can each be checked on an instance of its own.
        for (int i = 0; i < 2; i++) {
            shadowOf(main).clickMenuItem(R.id.mnu_instruction);
            Intent intent = shadowOf(main).getNextStartedActivity();
            // A start from the menu carries no __item extra.
            assertFalse(intent.hasExtra("__item"));
            tutorials[i] = Robolectric.buildActivity(InstructionActivity.class, intent).setup().get();
            assertTrue(upShown(tutorials[i]));
        }
        ViewPager pager = tutorials[0].findViewById(R.id.vpg_instruction);
        // Setting the current item stands in for swipes, moving forward to the last page and back
        // again.
        pager.setCurrentItem(2);
        assertPage(tutorials[0], 2, "Finish");
        pager.setCurrentItem(1);
        assertPage(tutorials[0], 1, "Next");

        shadowOf(tutorials[0]).clickMenuItem(android.R.id.home);
        tutorials[1].onBackPressed();
        assertTrue(tutorials[0].isFinishing() && tutorials[1].isFinishing());
        assertFalse(AppPrefs.getInstance(main).isTutorialShown());
    }
}
