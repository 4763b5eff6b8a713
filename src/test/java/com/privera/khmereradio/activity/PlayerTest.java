/*
 * Plays stations through the player screen and the player service under Robolectric, with media
 * registered on `ShadowMediaPlayer` for paths on the local radio API server. A typical test opens
 * the main screen for "KHM", taps a station row to start `PlayerActivity`, then runs the started
 * services so playback actually begins. Playback state is read from the app-wide player, and the
 * UI is read from the screen's views. The tests cover substation slots, older podcasts, the timed
 * event screen, on-screen controls and play statistics. The statistics are uploaded to the server
 * on exit.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.app.AppPrefs;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.service.PlayerService;
import com.privera.khmereradio.utility.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import app.listener.RegionLoadListener;
import app.player.NativePlayer;
import app.player.Player;
import app.player.VlcPlayer;
import app.ui.SubstationView;
import stubs.api.RadioApiServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Player player() {
        return EradioApp.getInstance().getPlayer();
    }

    /**
     * Advances the main looper clock by whole seconds, running the timers that fall due. The
     * `1000L` keeps the multiplication in long arithmetic.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L));
    }

    /**
     * Holds the controller of the player screen opened most recently, so a test can drive its
     * lifecycle.
     */
    private ActivityController<PlayerActivity> screen;

    /**
     * Waits for five adapter items (four stations plus the count row), lays the list out so the
     * row can be clicked, and builds `PlayerActivity` from the intent that click started. The
     * queue of started activities is cleared so that a later call on the same main screen reads
     * only its own intent.
     */
    private PlayerActivity openPlayer(MainActivity main, int row) {
        RecyclerView list = main.findViewById(R.id.rcl_common);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        shadowOf(main).clearNextStartedActivities();
        screen = Robolectric.buildActivity(PlayerActivity.class, next).setup();
        return screen.get();
    }

    /**
     * Slots are the children of `lyt_substations` in display order, so index 0 is the first
     * substation shown.
     */
    private static SubstationView slot(Activity player, int index) {
        return (SubstationView) ((ViewGroup) player.findViewById(R.id.lyt_substations)).getChildAt(index);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Joins title and subtitle, for example "Live broadcast / BTB Battambang".
     */
    private static String slotText(Activity player, int index) {
        return text(slot(player, index), R.id.txt_title) + " / " + text(slot(player, index), R.id.txt_sub_title);
    }

    /**
     * Returns the resource the play button's drawable was created from, or 0 while the button is
     * hidden, as it is during preparing.
     */
    private static int playIcon(Activity player) {
        ImageView play = player.findViewById(R.id.img_play);
        return play.getVisibility() == View.VISIBLE ? shadowOf(play.getDrawable()).getCreatedFromResId() : 0;
    }

    /**
     * Makes `setDataSource` for that server path throw an `IOException`, which sends the player
     * into its error state.
     */
    private static void failing(String path) throws IOException {
        ShadowMediaPlayer.addException(DataSource.toDataSource(server().getRoot() + path), new IOException());
    }

    /**
     * Registers the media with a 1000 ms preparation delay, so the stream stays preparing for one
     * idled second.
     */
    private static void preparedAfterOneSecond(String path, int durationMs) throws IOException {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media(path, durationMs)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 1000));
    }

    /**
     * Checks a full play session: native playback, the notification, a pause on an incoming call,
     * pause by the user, and the history upload on exit.
     */
    @Test
    public void stationPlaysFromMainScreenWithNotificationCallPauseAndExitUpload() throws Exception {
        media("media/live1.wav", 600000);
        // The phone-state permission is granted so the player can react to call state.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RadioApiServer api = server();
        // Counts the uploads already on the server, so only the one made by this test is read.
        int uploads = api.getHistories().size();
        MainActivity main = openMainScreen("KHM").get();
        PlayerActivity player = openPlayer(main, 0);
        PlayerService service = runStartedServices();

        assertTrue(player() instanceof NativePlayer && player().isPlaying());
        assertEquals(R.drawable.ic_pause_btn, playIcon(player));
        idle(2);
        // The row-0 station shows "--:--" as its position after two seconds of playback.
        assertEquals("--:--", text(player.getWindow().getDecorView(), R.id.txt_position));
        assertEquals("Phnom Penh Live FM 105", player.getTitle().toString());
        // The notification's content intent ends with `PlayerActivity`, so tapping it returns to
        // the player.
        PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent[] intents = shadowOf(open).getSavedIntents();
        assertEquals(PlayerActivity.class.getName(), intents[intents.length - 1].getComponent().getClassName());

        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback, and going back to idle resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(player().isPaused());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player().isPlaying());

        player.findViewById(R.id.img_play).performClick();
        runStartedServices();
        assertTrue(player().isPaused());
        assertEquals(R.drawable.ic_play_btn, playIcon(player));
        // Pausing leaves the service without a foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());

        shadowOf(main).clickMenuItem(R.id.mnu_exit);
        runStartedServices();
        waitFor(() -> api.getHistories().size() > uploads);
        Map<String, String> upload = api.getHistories().get(uploads);
        // Upload fields are comma-terminated lists, one entry per played stream: station 1 started
        // once.
        assertEquals("1,", upload.get("radioIds"));
        assertEquals("1,", upload.get("successCounts"));
        assertEquals(4, AppUtils.loadStationsCache(app()).length);
        assertNull(EradioApp.getInstance().getStations());
    }

    /**
     * Slot 0 starts on the latest podcast. Each pick from the older-podcast list takes the last
     * slot without adding a third.
     */
    @Test
    public void olderPodcastPickedFromMenuPlaysInLastSlot() throws Exception {
        media("media/talk301.wav", 120000);
        media("media/talk301-a.wav", 90000);
        // The second older podcast is made to fail, so the second pick ends in the error state.
        failing("media/talk301-b.wav");
        PlayerActivity player = openPlayer(openMainScreen("KHM").get(), 2);
        runStartedServices();
        assertEquals("Latest podcast", slotText(player, 0).split(" / ")[0]);

        // On the first pass the menu opens from slot 0, and on the second from slot 1, which
        // already holds the older podcast. Each pass picks the list row with the same index.
        for (int pick = 0; pick < 2; pick++) {
            slot(player, pick).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.mnu_older_podcast, 0);
            ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
            // The podcasts screen is started for a result with request code 11, and its result is
            // fed back to the player.
            assertEquals(11, request.requestCode);
            PodcastsActivity podcasts = Robolectric.buildActivity(PodcastsActivity.class, request.intent).setup().get();
            RecyclerView list = podcasts.findViewById(R.id.rcl_common);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
            assertEquals("Older podcasts for Khmer Talk Podcast", podcasts.getTitle().toString());
            list.measure(0, 0);
            list.layout(0, 0, 1000, 4000);
            list.findViewHolderForAdapterPosition(pick).itemView.performClick();
            assertTrue(podcasts.isFinishing());
            shadowOf(player).receiveResult(request.intent, shadowOf(podcasts).getResultCode(), shadowOf(podcasts).getResultIntent());
            runStartedServices();
            assertEquals(2, ((ViewGroup) player.findViewById(R.id.lyt_substations)).getChildCount());
            assertTrue(slot(player, 1).isSelected() && !slot(player, 0).isSelected());
            assertTrue(slotText(player, 1).startsWith("Older podcast / Talk "));
            // Only the first pick plays. The second pick's stream is the failing `talk301-b`, as
            // the checks after the loop confirm.
            assertEquals(pick == 0, player().isPlaying());
        }
        assertTrue(EradioApp.getInstance().getNowPlaying().getStreamUrl().endsWith("talk301-b.wav"));
        assertTrue(player().isError());
        assertEquals("Could not play this station", snackbar(player));
    }

    @Test
    public void dueEventOpensAfterThreeSecondsAndLeavesOnlyAfterCountdown() throws Exception {
        media("media/live1.wav", 600000);
        // The last event is set 3,601,000 ms ago, one second past an hour, so an event is due.
        AppPrefs.getInstance(app()).setLastEventTime(System.currentTimeMillis() - 3601000);
        PlayerActivity player = openPlayer(openMainScreen("KHM").get(), 0);
        idle(2);
        // Nothing opens at two seconds. The event screen appears only after the third.
        assertNull(shadowOf(player).getNextStartedActivity());
        long shownAfter = System.currentTimeMillis();
        idle(1);
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), next.getComponent().getClassName());
        // The stored time is refreshed when the event opens, so it is at least the time taken just
        // before the final second.
        assertTrue(AppPrefs.getInstance(app()).getLastEventTime() >= shownAfter);

        EventActivity event = Robolectric.buildActivity(EventActivity.class, next).setup().get();
        assertNotNull(event.findViewById(R.id.vw_snowfall));
        assertTrue(text(event.getWindow().getDecorView(), R.id.txt_duration).matches("\\d+ seconds left"));
        event.findViewById(R.id.img_event).performClick();
        Intent link = shadowOf(event).getNextStartedActivity();
        assertEquals("https://example.org/khmer-new-year", link.getDataString());
        // At nine seconds the countdown is still running: back is ignored and the close button
        // stays hidden.
        idle(9);
        event.onBackPressed();
        assertFalse(event.isFinishing());
        assertEquals(View.GONE, event.findViewById(R.id.img_close).getVisibility());
        // The tenth second ends the countdown: the remaining time hides and the close button
        // appears.
        idle(1);
        assertEquals(View.GONE, event.findViewById(R.id.txt_duration).getVisibility());
        assertEquals(View.VISIBLE, event.findViewById(R.id.img_close).getVisibility());
        event.findViewById(R.id.img_close).performClick();
        assertTrue(event.isFinishing());
    }

    @Test
    public void playerControlsFavouriteShareQrVolumeAndAd() throws Exception {
        media("media/live1.wav", 600000);
        PlayerActivity player = openPlayer(openMainScreen("KHM").get(), 0);
        ImageView favorite = player.findViewById(R.id.img_favorite);
        favorite.performClick();
        // The favourite button toggles both its selected state and the stored favourite id "1".
        assertTrue(favorite.isSelected() && AppPrefs.getInstance(app()).getFavorites().contains("1"));
        favorite.performClick();
        assertFalse(favorite.isSelected() || AppPrefs.getInstance(app()).getFavorites().contains("1"));

        player.findViewById(R.id.img_share).performClick();
        // Share starts a chooser whose `EXTRA_INTENT` holds the plain-text message.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("I am listening to Phnom Penh Live FM 105", share.getStringExtra(Intent.EXTRA_TEXT));

        player.findViewById(R.id.img_qr).performClick();
        // The QR dialog fragment is added on a posted transaction, so the looper is idled before
        // looking up the "qr" tag.
        shadowOf(Looper.getMainLooper()).idle();
        View qr = player.getSupportFragmentManager().findFragmentByTag("qr").requireView();
        assertEquals("Phnom Penh Live FM 105", text(qr, R.id.txt_title));
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.img_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The shown bitmap is decoded with ZXing and must give back the station's code page
        // address.
        assertEquals("http://radio.example/codes/1.html", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());

        View volume = player.findViewById(R.id.skb_volume);
        player.findViewById(R.id.img_volume).performClick();
        assertEquals(View.VISIBLE, volume.getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.img_share).getVisibility());
        // The volume bar hides itself after five seconds: it is still visible at four and gone at
        // five, when share comes back.
        idle(4);
        assertEquals(View.VISIBLE, volume.getVisibility());
        idle(1);
        assertEquals(View.GONE, volume.getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.img_share).getVisibility());
        assertTrue(((ViewGroup) player.findViewById(R.id.lyt_adv)).getChildAt(0) instanceof AdView);

        // After the screen goes through stop and start, a change of the music volume must still
        // update the icon. Setting the maximum volume gives the high-volume icon.
        screen.pause().stop().start().resume();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        app().getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_MUSIC), null);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView volumeIcon = player.findViewById(R.id.img_volume);
        assertEquals(R.drawable.ic_volume_high, shadowOf(volumeIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void stateCodesDriveIconSeekBarTimesAndBuffer() throws Exception {
        // The podcast prepares after one second, and the row-0 live stream is made to fail for the
        // end of this test.
        preparedAfterOneSecond("media/talk301.wav", 120000);
        failing("media/live1.wav");
        MainActivity main = openMainScreen("KHM").get();
        PlayerActivity podcast = openPlayer(main, 2);
        View ui = podcast.getWindow().getDecorView();
        SeekBar seek = podcast.findViewById(R.id.skb_player);
        runStartedServices();
        // While preparing, the spinner replaces the play button and the seek bar is disabled.
        assertTrue(player().isPreparing());
        assertEquals(View.VISIBLE, podcast.findViewById(R.id.pgr_player).getVisibility());
        assertEquals(0, playIcon(podcast));
        assertFalse(seek.isEnabled());
        assertEquals("--:--", text(ui, R.id.txt_duration));

        idle(1);
        assertEquals(R.drawable.ic_pause_btn, playIcon(podcast));
        assertTrue(seek.isEnabled());
        // The seek bar counts in seconds: 120000 ms gives a maximum of 120.
        assertEquals(120, seek.getMax());
        idle(10);
        int position = seek.getProgress();
        assertTrue(position >= 10 && position <= 11);
        assertEquals(String.format("00:%02d", position), text(ui, R.id.txt_position));
        // The remaining time is shown negative. At position 10, 120 − 10 = 110 s gives "-01:50".
        assertEquals(String.format("-01:%02d", 60 - position), text(ui, R.id.txt_duration));
        ((NativePlayer) player()).onBufferingUpdate(null, 50);
        shadowOf(Looper.getMainLooper()).idle();
        // Buffering percent maps onto the seek range: 50% of 120 gives 60. At 98% the full 120 is
        // shown already.
        assertEquals(60, seek.getSecondaryProgress());
        ((NativePlayer) player()).onBufferingUpdate(null, 98);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120, seek.getSecondaryProgress());

        // While the user drags, the two-second update does not move the bar off 90. Releasing
        // seeks the player to 90 s.
        podcast.onStartTrackingTouch(seek);
        seek.setProgress(90);
        idle(2);
        assertEquals(90, seek.getProgress());
        podcast.onStopTrackingTouch(seek);
        runStartedServices();
        assertEquals(90, player().getPosition());

        // Row 3 is played through the VLC player rather than the native one.
        PlayerActivity custom = openPlayer(main, 3);
        runStartedServices();
        waitFor(() -> player().isPlaying());
        assertTrue(player() instanceof VlcPlayer);
        assertEquals(R.drawable.ic_pause_btn, playIcon(custom));
        custom.findViewById(R.id.img_play).performClick();
        runStartedServices();
        waitFor(() -> player().isPaused());
        assertEquals(R.drawable.ic_play_btn, playIcon(custom));

        PlayerActivity live = openPlayer(main, 0);
        runStartedServices();
        assertTrue(player().isError());
        assertEquals(R.drawable.ic_play_btn, playIcon(live));
        assertEquals("Could not play this station", snackbar(live));
        idle(5);
        network(false);
        // Offline, a tap on play starts no service and shows only the no-internet snackbar.
        live.findViewById(R.id.img_play).performClick();
        assertNull(shadowOf(app()).peekNextStartedService());
        assertEquals("No internet connection", snackbar(live));
        network(true);
    }

    /**
     * Exercises both players directly, with the shadow player set to act like a device on calls in
     * the wrong state.
     */
    @Test
    public void playersPlayAgainResumeAfterAnErrorOrStopAndStopBeforePlaying() throws Exception {
        NativePlayer again = new NativePlayer();
        // The `MediaPlayer` is read from the private `player` field to get its shadow.
        ShadowMediaPlayer device = shadowOf((MediaPlayer) ReflectionHelpers.getField(again, "player"));
        // As a device does: a call in the wrong state throws or fails.
        device.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        again.play(media("media/live1.wav", 600000), false);
        // A second `play` right after the first must still end up playing.
        again.play(media("media/live2.wav", 600000), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isPlaying());
        // After an error and after `stop`, `resume` must bring playback back.
        device.invokeErrorListener(1, 0);
        assertTrue(again.isError());
        again.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isPlaying());
        again.stop();
        again.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isPlaying());

        // Stopping a VLC player that never played must not throw.
        new VlcPlayer(app()).stop();
    }

    @Test
    public void slotsSwitchAndTheSubstationIsRememberedPerStation() throws Exception {
        for (String stream : new String[] {"media/live2.wav", "media/live3.wav", "media/news203.wav"}) {
            media(stream, 600000);
        }
        MainActivity main = openMainScreen("KHM").get();
        // Waits for the regions to load before opening the player, so slot subtitles can include
        // city names.
        boolean[] cities = new boolean[1];
        main.loadRegions(new RegionLoadListener() {
            public void onLoadError() {
            }

            public void onRegionsLoaded() {
                cities[0] = true;
            }
        });
        waitFor(() -> cities[0]);
        PlayerActivity player = openPlayer(main, 1);
        runStartedServices();
        assertEquals("Live broadcast / BTB Battambang", slotText(player, 0));
        assertEquals("Live broadcast / BTB Siem Reap Siem Reap", slotText(player, 1));
        assertTrue(slotText(player, 2).startsWith("Latest podcast / BTB News "));
        assertTrue(slot(player, 0).isSelected() && player().isPlaying());

        slot(player, 1).performClick();
        runStartedServices();
        assertTrue(slot(player, 1).isSelected() && !slot(player, 0).isSelected() && player().isPlaying());
        // Slot 1 plays service 202, and its index is stored as station 2's playlist position.
        assertEquals(202, EradioApp.getInstance().getNowPlaying().getServiceId());
        assertEquals(1, AppPrefs.getInstance(app()).getPlaylistPosition(2));
        // Tapping the slot that is already playing pauses it.
        slot(player, 1).performClick();
        runStartedServices();
        assertTrue(player().isPaused());

        network(false);
        // Offline, the tap starts nothing and the selection stays on slot 1.
        slot(player, 2).performClick();
        assertNull(shadowOf(app()).peekNextStartedService());
        assertEquals("No internet connection", snackbar(player));
        assertTrue(slot(player, 1).isSelected());
        network(true);
        slot(player, 2).performClick();
        runStartedServices();
        assertTrue(player().isPlaying() && EradioApp.getInstance().getNowPlaying().getStreamUrl().endsWith("news203.wav"));
        // Tapping the playing podcast slot opens its menu with the older-podcast item shown.
        slot(player, 2).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.mnu_older_podcast).isVisible());

        shadowOf(main).clickMenuItem(R.id.mnu_exit);
        runStartedServices();
        // After exit, reopening station 2 restores slot 2 (service 203) rather than slot 0.
        PlayerActivity again = openPlayer(openMainScreen("KHM").get(), 1);
        runStartedServices();
        assertTrue(slot(again, 2).isSelected() && !slot(again, 0).isSelected() && player().isPlaying());
        assertEquals(203, EradioApp.getInstance().getNowPlaying().getServiceId());
        assertEquals("Live broadcast / BTB Battambang", slotText(again, 0));
    }

    @Test
    public void eventIsDueOnlyAfterItsIntervalAndHidesSnowfallWhenOff() throws Exception {
        media("media/live1.wav", 600000);
        MainActivity main = openMainScreen("KHM").get();
        AppPrefs prefs = AppPrefs.getInstance(app());
        // 3,000,000 ms is fifty minutes, under the hour, so no event opens.
        prefs.setLastEventTime(System.currentTimeMillis() - 3000000);
        PlayerActivity player = openPlayer(main, 0);
        idle(4);
        assertNull(shadowOf(player).getNextStartedActivity());

        // With snowfall off, the event screen has no snowfall view but still shows its image.
        EradioApp.getInstance().getEvent().snowfall = false;
        prefs.setLastEventTime(System.currentTimeMillis() - 3601000);
        player = openPlayer(main, 0);
        idle(3);
        Intent next = shadowOf(player).getNextStartedActivity();
        EventActivity event = Robolectric.buildActivity(EventActivity.class, next).setup().get();
        assertNull(event.findViewById(R.id.vw_snowfall));
        assertNotNull(event.findViewById(R.id.img_event));

        // With no event at all, nothing opens even though the last time is 0.
        EradioApp.getInstance().setEvent(null);
        prefs.setLastEventTime(0);
        player = openPlayer(main, 0);
        idle(4);
        assertNull(shadowOf(player).getNextStartedActivity());
    }

    /**
     * Tallies starts and failures per station and substation, and checks that only the online exit
     * uploads them.
     */
    @Test
    public void playStatsAreCountedPerStreamAndUploadedOnlyOnlineOnExit() throws Exception {
        media("media/live1.wav", 600000);
        preparedAfterOneSecond("media/live2.wav", 600000);
        media("media/live3.wav", 600000);
        failing("media/talk301.wav");
        RadioApiServer api = server();
        int uploads = api.getHistories().size();
        MainActivity main = openMainScreen("KHM").get();
        openPlayer(main, 0);
        runStartedServices();
        // This exit runs offline, and station 1's play does not appear in the single upload
        // checked below.
        network(false);
        shadowOf(main).clickMenuItem(R.id.mnu_exit);
        runStartedServices();
        network(true);

        main = openMainScreen("KHM").get();
        PlayerActivity player = openPlayer(main, 1);
        runStartedServices();
        // Slot 1 is tapped while slot 0 still buffers: only streams that start are counted.
        slot(player, 1).performClick();
        runStartedServices();
        // Slot 0 needs one second to prepare, so this idle lets it start before slot 1 is tapped
        // again.
        idle(1);
        slot(player, 0).performClick();
        runStartedServices();
        idle(1);
        slot(player, 1).performClick();
        runStartedServices();
        openPlayer(main, 2);
        runStartedServices();
        assertTrue(player().isError());
        shadowOf(main).clickMenuItem(R.id.mnu_exit);
        runStartedServices();
        waitFor(() -> api.getHistories().size() > uploads);
        // Only one new upload is made, from the online exit.
        assertEquals(uploads + 1, api.getHistories().size());
        Map<String, String> upload = api.getHistories().get(uploads);
        // Tracing the taps: 202 (slot 1) started twice, 201 started once (its first try was cut
        // off while buffering), and 301 failed once.
        assertEquals("2,2,3,", upload.get("radioIds"));
        assertEquals("202,201,301,", upload.get("subRadioIds"));
        assertEquals("2,1,0,", upload.get("successCounts"));
        assertEquals("0,0,1,", upload.get("failCounts"));
    }
}
