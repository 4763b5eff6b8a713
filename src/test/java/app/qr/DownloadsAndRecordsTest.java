/*
 * Drives MainActivity, PlayerActivity and PlayerService under Robolectric through podcast
 * downloads and audio recordings. The tests cover starting, listing, playing and deleting each
 * kind, permission denial and grant, the refusals offline or while a download is running, a
 * download that fails, and a recording whose service is destroyed. Helpers open the player the way
 * a station tap does, pick popup menu items, lay out the shared list to reach its rows, and read
 * notification text by id: 3 for downloads and 2 for recordings. Each test checks outcomes through
 * the title, snackbar text, list rows, notification text and files on disk.
 */
package app.qr;

import static com.privera.khmereradio.TestSupport.media;
import static com.privera.khmereradio.TestSupport.network;
import static com.privera.khmereradio.TestSupport.openMainScreen;
import static com.privera.khmereradio.TestSupport.runStartedServices;
import static com.privera.khmereradio.TestSupport.snackbar;
import static com.privera.khmereradio.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.activity.MainActivity;
import com.privera.khmereradio.activity.PlayerActivity;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.model.DownloadedPodcast;
import com.privera.khmereradio.model.NowPlayingType;
import com.privera.khmereradio.model.Station;
import com.privera.khmereradio.service.PlayerService;
import com.privera.khmereradio.utility.AppDirectories;
import com.privera.khmereradio.utility.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadsAndRecordsTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * Runs the main-looper tasks that are due now, so posted UI updates land before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rcl_common);
        // Robolectric does not lay views out on its own. Measuring and laying the list out at 1000
        // by 4000 px binds view holders, so findViewHolderForAdapterPosition finds the row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rows(Activity activity) {
        // The adapter reports one item more than there are data rows, so an empty list gives 1 − 1
        // = 0.
        return ((RecyclerView) activity.findViewById(R.id.rcl_common)).getAdapter().getItemCount() - 1;
    }

    private static String title(MainActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    private static String notice(int id) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Null when no notification with that id is posted or it has been cancelled, which is how
        // the tests check that a notice has gone.
        Notification notification = shadowOf(manager).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** The download's last notice is posted a second after its end, from the download thread. */
    private static void waitForNotice(String text) {
        waitFor(() -> {
            // Each poll moves the main-looper clock on one second, which makes the delayed final
            // notice due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return text.equals(notice(3));
        });
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Picks an item of the popup menu last shown (a row's or a player slot's). */
    private static void choose(int item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item is picked by position in the latest popup, so reordering the menu changes what
        // these indexes select.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
        idle();
    }

    /** Opens the player on a station as the station list does and runs the play command it sends. */
    private static PlayerActivity player(MainActivity main, int stationId) {
        for (Station station : EradioApp.getInstance().getStations()) {
            if (station.stationId == stationId) {
                // Cleared first, so the next started activity is the player launched by this
                // click.
                shadowOf(main).clearNextStartedActivities();
                main.onStationClick(station);
            }
        }
        // The player is built from the intent main actually started; started services run
        // afterwards so the play command is handled.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        runStartedServices();
        return player;
    }

    /** Selects a podcast slot of the player, taps it again for its menu and picks "download". */
    private static void download(PlayerActivity player, int slot) {
        View view = ((ViewGroup) player.findViewById(R.id.lyt_substations)).getChildAt(slot);
        // The first click selects the slot and sends a command that runs at once. A click on a
        // selected slot opens its menu, where item 1 is download.
        if (!view.isSelected()) {
            view.performClick();
            runStartedServices();
        }
        view.performClick();
        choose(1);
    }

    @Test
    public void podcastsDownloadFromThePlayerAndAreListedPlayedAndDeleted() throws Exception {
        media("media/talk301.wav", 1000);
        media("media/live2.wav", 1000);
        media("media/news203.wav", 1000);
        MainActivity main = openMainScreen("KHM").get();
        shadowOf(main).clickMenuItem(R.id.mnu_downloads);
        idle();
        assertEquals("Downloads", title(main));
        assertEquals(0, rows(main));

        PlayerActivity talk = player(main, 3);
        download(talk, 0);
        // Request code 11 is storage permission. A result of −1 (PERMISSION_DENIED) shows the
        // storage snackbar and starts no service; 0 (PERMISSION_GRANTED) starts the download.
        assertEquals(11, shadowOf(talk).getLastRequestedPermission().requestCode);
        talk.onRequestPermissionsResult(11, new String[]{WRITE}, new int[]{-1});
        assertEquals(talk.getString(R.string.msg_please_allow_storage_permission), snackbar(talk));
        assertNull(app().peekNextStartedService());
        app().grantPermissions(WRITE);
        talk.onRequestPermissionsResult(11, new String[]{WRITE}, new int[]{0});
        runStartedServices();
        // The row appears on the downloads list while the player is still in front, and the
        // finished notice later turns to "done".
        waitFor(() -> rows(main) == 1);
        assertEquals(main.getString(R.string.msg_download_finished), snackbar(main));
        waitForNotice(main.getString(R.string.done));

        // A second download, from station 2's third slot, goes straight through because the
        // permission is already granted.
        download(player(main, 2), 2);
        runStartedServices();
        waitFor(() -> rows(main) == 2);
        assertEquals("Downloads", title(main));
        File dir = AppDirectories.getInstance().getDownloadDir(main);
        File news = new File(dir, "2_btb news_1700000000.era");
        File talkFile = new File(dir, "3_talk_1700003600.era");
        assertEquals(16044, news.length());
        // Row 0 is the download made second; its title starts with the station name in capitals
        // followed by two spaces.
        assertTrue(((TextView) row(main, 0).findViewById(R.id.txt_title)).getText().toString().startsWith("BTB NEWS  "));

        shadowOf(main).clearNextStartedActivities();
        row(main, 0).performClick();
        // The shadow media player needs info for the exact file path before the player can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(news.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        runStartedServices();
        // Playing a row sets a downloaded-podcast entry whose stream URL is the local file path.
        assertEquals(NowPlayingType.DOWNLOADED_PODCAST, EradioApp.getInstance().getNowPlaying().getType());
        assertEquals(news.getPath(), EradioApp.getInstance().getNowPlaying().getStreamUrl());
        assertTrue(EradioApp.getInstance().getPlayer().isPlaying());

        row(main, 1).performLongClick();
        // Item 0 of the long-press menu deletes; the list and the directory each drop the talk
        // file.
        choose(0);
        assertEquals(1, rows(main));
        assertArrayEquals(new String[]{news.getName()}, dir.list());
        assertFalse(talkFile.exists());
    }

    @Test
    public void downloadsAreRefusedOfflineOrWhileOneRunsAndOneThatFailsLeavesNoFile() throws Exception {
        media("media/talk301.wav", 1000);
        app().grantPermissions(WRITE);
        MainActivity main = openMainScreen("KHM").get();
        PlayerActivity talk = player(main, 3);
        // Offline, the download is refused in the player with a snackbar, and no service command
        // is sent.
        network(false);
        download(talk, 0);
        assertEquals(talk.getString(R.string.msg_no_internet), snackbar(talk));
        assertNull(app().peekNextStartedService());
        network(true);

        // The loopback socket accepts no connection and sends no reply, so the download started
        // below stays at 0% while the socket is open.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DownloadedPodcast podcast = new DownloadedPodcast();
            podcast.setDownloadId(3);
            podcast.setDisplayName("Talk");
            podcast.pubDate = 1700003600;
            podcast.streamUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/talk.wav";
            // Starts the download directly with service action 11 and the podcast as JSON under
            // "_vuaction11", without going through a player slot.
            main.startService(new Intent(main, PlayerService.class).putExtra("_vuaction", (byte) 11)
                    .putExtra("_vuaction11", AppUtils.gson.toJson(podcast)));
            runStartedServices();
            waitFor(() -> "0%".equals(notice(3)));
            shadowOf(main).clickMenuItem(R.id.mnu_downloads);
            idle();
            // While a download runs, the downloads title carries " - downloading".
            assertEquals("Downloads - downloading", title(main));
            download(talk, 0);
            // A second download is refused while the first runs, and no service is started.
            assertEquals(talk.getString(R.string.msg_no_multi_download), snackbar(talk));
            assertNull(app().peekNextStartedService());
        }
        // Closing the socket at the end of the try block makes the running download fail. The
        // title goes back, an error snackbar and "fail" notice appear, and neither a row nor a
        // file is left.
        waitFor(() -> title(main).equals("Downloads"));
        assertEquals(main.getString(R.string.msg_download_error), snackbar(main));
        waitForNotice(main.getString(R.string.fail));
        assertEquals(0, rows(main));
        assertEquals(0, AppDirectories.getInstance().getDownloadDir(main).list().length);
    }

    @Test
    public void recordButtonAsksForPermissionsThenRecordsListsPlaysAndDeletes() throws Exception {
        MainActivity main = openMainScreen("KHM").get();
        shadowOf(main).clickMenuItem(R.id.mnu_records);
        idle();
        FloatingActionButton fab = main.findViewById(R.id.fab_record);
        fab.performClick();
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Both permissions are asked for in one request, audio first.
        assertArrayEquals(new String[]{AUDIO, WRITE}, request.requestedPermissions);
        // Denied for good: the system answers at once and shows no rationale, so asking again would loop.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        assertEquals(main.getString(R.string.msg_please_allow_record_permission), snackbar(main));
        // The same request object is still the latest, which proves nothing was asked again after
        // the denial.
        assertSame(request, shadowOf(main).getLastRequestedPermission());
        assertNull(app().peekNextStartedService());

        app().grantPermissions(AUDIO, WRITE);
        File dir = AppDirectories.getInstance().getRecordDir(main);
        // The third recorder writes nothing, so its file can't be kept.
        for (int i = 0; i < 3; i++) {
            long second = System.currentTimeMillis() / 1000;
            // Waits for the wall-clock second to change, so no two recordings start within the
            // same second.
            waitFor(() -> System.currentTimeMillis() / 1000 > second);
            fab.performClick();
            PlayerService service = runStartedServices();
            // While recording, the title, the button icon and notice 2 all show the recording
            // state.
            assertEquals("Records - recording", title(main));
            assertEquals(R.drawable.ic_record_on, shadowOf(fab.getDrawable()).getCreatedFromResId());
            assertEquals(main.getString(R.string.recording), notice(2));
            // The device's part: the recorder writes the file it was given.
            MediaRecorder recorder = ReflectionHelpers.getField(service, "recorder");
            // 60 × 60 × 1000 = 3,600,000 ms, a one-hour limit.
            assertEquals(60 * 60 * 1000, shadowOf(recorder).getMaxDuration());
            // On the third pass the condition short-circuits and no output file is created.
            assertTrue(i == 2 || new File(shadowOf(recorder).getOutputPath()).createNewFile());
            if (i == 1) {
                // The second pass ends through the recorder's max-duration callback instead of the
                // button.
                service.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
                idle();
            } else {
                fab.performClick();
                runStartedServices();
            }
            // Passes 0 and 1 give the stop message and 1 then 2 rows. Pass 2 gives the error
            // message and min(3, 2) = 2 rows, because the empty recording is not kept.
            assertEquals(main.getString(i < 2 ? R.string.msg_record_stop : R.string.msg_record_error), snackbar(main));
            assertEquals(Math.min(i + 1, 2), rows(main));
            assertEquals("Records", title(main));
            assertEquals(R.drawable.ic_record_off, shadowOf(fab.getDrawable()).getCreatedFromResId());
            // Notice 2 is cancelled after every stop, whether normal or failed.
            assertNull(notice(2));
        }
        assertEquals(2, dir.list().length);

        shadowOf(main).clearNextStartedActivities();
        // Row 0 opens the player on a recording entry whose stream URL is an existing file.
        row(main, 0).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(NowPlayingType.RECORD, EradioApp.getInstance().getNowPlaying().getType());
        String newest = EradioApp.getInstance().getNowPlaying().getStreamUrl();
        assertTrue(new File(newest).exists());

        row(main, 1).performLongClick();
        // Deleting row 1 leaves only the file that row 0 plays.
        choose(0);
        assertEquals(1, rows(main));
        assertArrayEquals(new String[]{new File(newest).getName()}, dir.list());

        // The system ends the service while a recording runs: the recording is kept.
        long second = System.currentTimeMillis() / 1000;
        waitFor(() -> System.currentTimeMillis() / 1000 > second);
        // Cleared so runStartedServices handles only the start sent by this click.
        app().clearStartedServices();
        fab.performClick();
        PlayerService service = runStartedServices();
        assertTrue(new File(shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "recorder")).getOutputPath()).createNewFile());
        // Destroying the service mid-recording clears the recording flag and keeps the file: 1 + 1
        // = 2 rows.
        service.onDestroy();
        idle();
        assertFalse(EradioApp.getInstance().isRecording());
        assertEquals(2, rows(main));
    }
}
