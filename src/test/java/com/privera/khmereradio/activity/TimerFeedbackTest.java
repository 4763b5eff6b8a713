/*
 * Drives the timer and feedback screens through the main screen's menu under Robolectric and
 * checks what the user sees and what the app does. The helpers chain the steps: playing() opens
 * the main screen for KHM, starts the first station and waits for playback; open() clicks a menu
 * item and builds the activity that click started; setTimer() and sendFeedback() fill a screen and
 * press its button. Timer tests move the main looper clock with idleMinutes() and then check
 * playback, recording, toasts and the timer switch, while feedback tests read what server()
 * recorded.
 */
package com.privera.khmereradio.activity;

import static com.privera.khmereradio.TestSupport.media;
import static com.privera.khmereradio.TestSupport.network;
import static com.privera.khmereradio.TestSupport.openMainScreen;
import static com.privera.khmereradio.TestSupport.runStartedServices;
import static com.privera.khmereradio.TestSupport.server;
import static com.privera.khmereradio.TestSupport.snackbar;
import static com.privera.khmereradio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.model.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerFeedbackTest {

    private static EradioApp app() {
        return EradioApp.getInstance();
    }

    /**
     * Leaves the first station playing and returns the main screen; both timer tests start from
     * here.
     */
    private static MainActivity playing() throws Exception {
        MainActivity main = openMainScreen("KHM").get();
        // The length given, 12 * 3600000 = 43,200,000, is twelve hours if counted in milliseconds,
        // longer than the longest timer tested (299 minutes).
        media("media/live1.wav", 12 * 3600000);
        main.onStationClick(app().getStations()[0]);
        // Robolectric only records the intent of a started activity, so the player screen is built
        // and set up by hand from that intent.
        Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        runStartedServices();
        // Playback is awaited rather than asserted at once.
        waitFor(() -> app().getPlayer().isPlaying());
        return main;
    }

    /**
     * Precondition: the menu item must start an activity, since the screen is built from the
     * recorded intent of that start.
     */
    private static <T extends Activity> T open(MainActivity main, int menuId, Class<T> type) {
        shadowOf(main).clickMenuItem(menuId);
        return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Sets the switch, then the minutes, then presses define; the returned screen lets a test
     * check whether it closed or showed a snackbar.
     */
    private static TimerActivity setTimer(MainActivity main, boolean on, String minutes) {
        TimerActivity timer = open(main, R.id.mnu_timer, TimerActivity.class);
        ((Switch) timer.findViewById(R.id.sw_timer)).setChecked(on);
        ((TextView) timer.findViewById(R.id.etxt_duration)).setText(minutes);
        timer.findViewById(R.id.btn_define).performClick();
        return timer;
    }

    /**
     * Reads the switch from a freshly opened timer screen, so the answer reflects the state the
     * app restores rather than an older screen's switch.
     */
    private static boolean timerOn(MainActivity main) {
        return ((Switch) open(main, R.id.mnu_timer, TimerActivity.class).findViewById(R.id.sw_timer)).isChecked();
    }

    private static String text(Activity activity, int id) {
        // Idles the main looper first, so queued work such as a screen filling its fields runs
        // before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static void idleMinutes(int minutes) {
        // idleFor advances the main looper clock and runs the delayed tasks that fall due, which
        // is how the timer's end is reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    @Test
    public void timerFromMenuShowsMinutesLeftThenPausesPlaybackAndStopsRecording() throws Exception {
        MainActivity main = playing();
        // Recording is started so the test can show that the timer's end stops it too.
        main.toggleRecording();
        runStartedServices();
        assertTrue(app().isRecording());

        TimerActivity timer = setTimer(main, true, "30");
        assertEquals("Playback will stop in 30 minutes", ShadowToast.getTextOfLatestToast());
        assertTrue(timer.isFinishing());
        runStartedServices();
        // The reopened screen must show the switch still on and the minutes still set.
        TimerActivity reopened = open(main, R.id.mnu_timer, TimerActivity.class);
        assertTrue(((Switch) reopened.findViewById(R.id.sw_timer)).isChecked());
        assertEquals("30", text(reopened, R.id.etxt_duration));

        idleMinutes(20);
        // idleFor moves the handler clock only; the app reads the wall clock for the minutes left.
        app().setStartMinute((int) (System.currentTimeMillis() / 60000) - 20);
        // With the start moved back 20 minutes, 30 minus 20 gives the 10 minutes shown as left.
        assertEquals("10", text(open(main, R.id.mnu_timer, TimerActivity.class), R.id.etxt_duration));
        assertTrue(app().getPlayer().isPlaying());

        // Another 10 minutes brings the looper clock to 30, when the timer pauses playback, ends
        // recording and turns itself off.
        idleMinutes(10);
        assertFalse(app().getPlayer().isPlaying());
        assertFalse(app().isRecording());
        assertEquals("Playback paused by the timer", ShadowToast.getTextOfLatestToast());
        assertFalse(timerOn(main));
    }

    @Test
    public void timerRefusesEmptyAndOutOfRangeMinutesAndSwitchOffCancels() throws Exception {
        MainActivity main = playing();
        // Empty, blank, below 1, above 299 and non-numeric input are each refused.
        for (String minutes : new String[]{"", " ", "0", "300", "1a"}) {
            TimerActivity timer = setTimer(main, true, minutes);
            assertEquals("Please enter from 1 to 299 minutes", snackbar(timer));
            assertFalse(timer.isFinishing());
            // A refused time must start no service.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }
        // One minute is the lowest accepted value.
        setTimer(main, true, "1");
        runStartedServices();
        assertTrue(timerOn(main));
        assertTrue(setTimer(main, false, "1").isFinishing());
        runStartedServices();
        assertFalse(timerOn(main));
        // Two idle minutes pass the cancelled 1-minute timer's end, so playback still running
        // proves the switch-off cancelled it.
        idleMinutes(2);
        assertTrue(app().getPlayer().isPlaying());

        // 299 is the highest accepted value: playback runs at 298 minutes and stops at 299.
        setTimer(main, true, "299");
        runStartedServices();
        idleMinutes(298);
        assertTrue(app().getPlayer().isPlaying());
        idleMinutes(1);
        assertFalse(app().getPlayer().isPlaying());

        // Set while paused: when the time is up the timer still ends.
        setTimer(main, true, "5");
        runStartedServices();
        idleMinutes(5);
        assertFalse(timerOn(main));
    }

    /**
     * Fills name and message and presses send; the screen is returned for the test to check.
     */
    private static FeedbackActivity sendFeedback(MainActivity main, String name, String message) {
        FeedbackActivity feedback = open(main, R.id.mnu_feedback, FeedbackActivity.class);
        ((TextView) feedback.findViewById(R.id.etxt_name)).setText(name);
        ((TextView) feedback.findViewById(R.id.etxt_feedback)).setText(message);
        feedback.findViewById(R.id.btn_send).performClick();
        return feedback;
    }

    @Test
    public void feedbackFromMenuSendsNameMessageAndCountryThenCloses() throws Exception {
        MainActivity main = openMainScreen("KHM").get();
        // Leading and trailing spaces and the newline are trimmed before sending, as the recorded
        // line shows.
        FeedbackActivity feedback = sendFeedback(main, " Sok ", " Good radio\n");
        waitFor(feedback::isFinishing);
        assertEquals("Thank you, your feedback was sent", ShadowToast.getTextOfLatestToast());
        List<String> sent = server().getFeedback();
        // The last entry is read since the list can hold earlier sends; the fields are joined with
        // " -- ".
        assertEquals("VYU -- KHM -- Sok -- Good radio", sent.get(sent.size() - 1));
    }

    @Test
    public void feedbackEncodesTextAndRefusesBlankMessageNoNetworkAndFailedSend() throws Exception {
        MainActivity main = openMainScreen("KHM").get();
        // &, +, %, ?, # and Khmer letters must reach the server unchanged, so the app has to
        // encode the text in its request.
        FeedbackActivity feedback = sendFeedback(main, "", "a&feedback=b + 50% ?#ស្រុក");
        waitFor(feedback::isFinishing);
        List<String> sent = server().getFeedback();
        // The empty name leaves two spaces between its dashes.
        assertEquals("VYU -- KHM --  -- a&feedback=b + 50% ?#ស្រុក", sent.get(sent.size() - 1));

        // The count is kept to prove that the three refused sends that follow add nothing.
        int count = sent.size();
        // Spaces alone count as no message.
        FeedbackActivity blank = sendFeedback(main, "Sok", "  ");
        assertEquals("Please enter your feedback", snackbar(blank));

        network(false);
        FeedbackActivity offline = sendFeedback(main, "Sok", "Hello");
        assertEquals("No internet connection", snackbar(offline));
        network(true);

        // The test expects a send with this made-up country code to fail.
        Country unknown = new Country();
        unknown.code3 = "XYZ";
        app().setCountry(unknown);
        FeedbackActivity failed = sendFeedback(main, "Sok", "Hello");
        // The send finishes after the click returns, so the test waits for the failure toast.
        waitFor(() -> "Could not send your feedback, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(blank.isFinishing() || offline.isFinishing() || failed.isFinishing());
        // After a failure the send button is visible, so the user can try again.
        assertEquals(View.VISIBLE, failed.findViewById(R.id.btn_send).getVisibility());
        assertEquals(count, server().getFeedback().size());
    }
}
