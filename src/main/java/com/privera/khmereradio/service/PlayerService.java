/*
 * Runs audio playback, microphone recording, the sleep timer and podcast downloads as a started
 * service, driven by intents whose byte extra "_vuaction" picks the operation in onStartCommand.
 * The player, the now-playing item, the station list and the recording and downloading flags live
 * on the EradioApp singleton and are shared with the rest of the app, while this service keeps the
 * recorder, the Wi-Fi lock, the handler and the playback statistics. Player state codes arrive
 * through onStateChanged, which toggles the foreground notification, records each playback attempt
 * in RadioStats and broadcasts "_mc_changed" to the UI. Recording and download results go out as
 * "_rcst_changed" and "_dlst_changed" broadcasts. onCreate must run first, since it creates the
 * handler and stats tracker that later commands use, and stopPlayerService tears the service down
 * in a fixed order before calling stopSelf.
 */
package com.privera.khmereradio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.activity.PlayerActivity;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.model.ApiResponse;
import com.privera.khmereradio.model.DownloadedPodcast;
import com.privera.khmereradio.model.NowPlaying;
import com.privera.khmereradio.model.NowPlayingType;
import com.privera.khmereradio.utility.AppUtils;
import com.privera.khmereradio.utility.RadioStats;
import com.privera.khmereradio.utility.RecordCache;
import com.privera.khmereradio.utility.StationCache;

import app.net.JsonRequest;
import app.net.NetworkUtil;
import app.player.Player;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Audio play service, which manage audio player, notification.
 */
public class PlayerService extends Service implements Player.StateListener, MediaRecorder.OnInfoListener {

    /**
     * Reads the item through the app singleton on every call, so it always reflects whatever the
     * app currently holds.
     */
    private NowPlaying getNowPlaying(){
        return getApp().getNowPlaying();
    }

    /**
     * Acquired in onCreate and released in stopPlayerService or onDestroy, whichever runs first;
     * both check isHeld before releasing.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Set only between startRecording and stopRecording, and set back to null once the recorder is
     * released.
     */
    private MediaRecorder recorder;
    /**
     * Final file path; the recorder writes to this path plus ".tmp", and stopRecording renames the
     * file to this path.
     */
    private String recordingPath;
    /**
     * Created once and reused, so handler.removeCallbacks can cancel the instance that was posted
     * earlier.
     */
    private SleepTimerTask sleepTimer;
    /**
     * A single intent reused for every media-changed broadcast; its "_vuaction" extra is
     * overwritten before each send.
     */
    private Intent mediaChangedIntent;

    /**
     * Created in onCreate with the no-argument constructor, so it posts to the looper of the
     * thread that runs onCreate.
     */
    private Handler handler;

    private Player getPlayer() {
        return getApp().getPlayer();
    }


    /**
     * Drops the foreground notification and records a failed attempt for the current station and
     * service.
     */
    private void onPlayerError() {
        AppUtils.logMessage("Player error");
        removeForegroundNotification();
        reportPlayback(getApp().getNowPlaying().getStationId(),
                getApp().getNowPlaying().getServiceId(), false);
    }

    /**
     * Shows the notification, which puts the service in the foreground, records a successful
     * attempt and asks the app to refresh the seek bar.
     */
    private void onPlayerPrepared() {
        AppUtils.logMessage("Player prepared");
        showPlayerNotification();
        reportPlayback(getApp().getNowPlaying().getStationId(),
                getApp().getNowPlaying().getServiceId(), true);
        getApp().setSeekBarUpdateRequired(true);
    }

    /**
     * Both fields stay null unless READ_PHONE_STATE was granted, which is why onDestroy checks
     * telephonyManager before unregistering.
     */
    private CallStateListener callStateListener;
    private TelephonyManager telephonyManager;

    /**
     * Returning null means clients cannot bind; the service is controlled only through start
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppUtils.logMessage("[PlayerService]onCreate");

        // Receivers filter on this action string; the state code is added to the intent before
        // each send.
        mediaChangedIntent = new Intent("_mc_changed");

        handler = new Handler();
        // keep Wi-Fi awake while the service runs
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager no lock is created and the stream runs with no Wi-Fi lock.
        if (wifiManager != null) {
            // WIFI_MODE_FULL keeps the Wi-Fi radio active while the screen is off, so streaming is
            // not cut when the device idles.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "eradio-wifilock");
            wifiLock.acquire();
        }

        // Phone listening starts here, so calls pause playback for the whole life of the service.
        registerPhoneListener();

        // create a stats tracker
        historyTracker = new RadioStats();
    }

    /**
     * The listener is registered only when the runtime permission is already granted; the service
     * never asks for it.
     */
    private void registerPhoneListener() {
        // watch for phone calls
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                callStateListener = new CallStateListener();
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    /**
     * Pauses on a call and resumes afterwards, but only when it did the pausing itself, so a pause
     * the user made before the call is kept.
     */
    private class CallStateListener extends PhoneStateListener {
        // pause state
        private boolean pausedByCall;

        private void onCallEnded() {
            AppUtils.logMessage("Call end...");
            // If the user resumed playback during the call, isPaused is false, nothing is resumed
            // and pausedByCall stays true.
            if (pausedByCall && getPlayer().isPaused()) {
                getPlayer().resume();
                pausedByCall = false;
            }
        }

        private void onCallStarted() {
            AppUtils.logMessage("Call start...");
            // A ringing call that is then answered calls onCallStarted twice; the second time
            // isPlaying is false, so pausedByCall stays true from the first call.
            if (getPlayer().isPlaying()) {
                getPlayer().pause();
                pausedByCall = true;
            }
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // RINGING and OFFHOOK both count as a call in progress; IDLE ends it, and any other
            // state is ignored.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    onCallEnded();
                    break;
                }
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    onCallStarted();
                    break;
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A missing extra gives 0, which matches no case and is only logged as unknown.
        byte action = intent.getByteExtra("_vuaction", (byte) 0);
        switch (action) {
            case 7: {
                AppUtils.logMessage("[ACTION_DESTROY_SERVICE]");
                stopPlayerService();
                break;
            }
            case 6: {
                AppUtils.logMessage("[ACTION_SEEK]");
                handleSeek(intent);
                break;
            }

            case 8: {
                AppUtils.logMessage("[ACTION_TIMER]");
                scheduleSleepTimer(intent);
                break;
            }

            case 11: {
                AppUtils.logMessage("[ACTION_DOWNLOAD]");
                startDownload(intent);
                break;
            }
            case 1: {
                AppUtils.logMessage("ACTION_START_PLAYER");
                startPlaybackFromAction();
                break;
            }
            case 2: {
                AppUtils.logMessage("[ACTION_TOGGLE_PLAY_PAUSE]");
                togglePlayPause();
                break;
            }
            case 10: {
                AppUtils.logMessage("[ACTION_RECORD]");
                toggleRecording();
                break;
            }

            default: {
                AppUtils.logMessage("[ACTION_UNKNOWN]: " + action);
                break;
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after it kills it, since
        // there is no intent to redeliver.
        return START_NOT_STICKY;
    }

    // toggle play/pause status
    private void togglePlayPause() {
        // Idle starts a new stream, playing pauses and paused resumes; in any other player state
        // the toggle does nothing.
        if (getPlayer().isIdle()) {
            // start
            startPlayback();
        // pause
        } else if (getPlayer().isPlaying()) {
            pausePlayback();
        // resume
        } else if (getPlayer().isPaused()) {
            resumePlayback();
        }
    }

    // toggle recording status
    private void toggleRecording() {
        // The app's recording flag is the "recording in progress" marker, set after a
        // successful start and cleared in stopRecording.
        if (getApp().isRecording()) {
            // stop
            stopRecording();
        } else {
            // start
            startRecording();
        }
    }

    // start play audio file
    private void startPlaybackFromAction() {
        startPlayback();
    }

    // start playback a live
    private void startPlayback() {
        // Any current stream is stopped before the app starts a new one, with this service passed
        // as the context.
        AppUtils.logMessage("processPlayerPlay");

        // stop if we're already playing
        getPlayer().stop();
        getApp().startPlayback(this);
    }

    // pause play
    private void pausePlayback() {
        getPlayer().pause();
    }

    // resume play
    private void resumePlayback() {
        getPlayer().resume();
    }

    // start recording
    private void startRecording() {
        // create recorded and get the cache folder
        recorder = new MediaRecorder();
        // Lets onInfo receive the max-duration event, which ends the recording automatically.
        recorder.setOnInfoListener(this);
        // 60 × 60 × 1000 = 3,600,000 ms.
        recorder.setMaxDuration(60 * 60 * 1000); // limit 60 minutes

        // MediaRecorder requires this order: audio source, then output format, then encoder, then
        // output file, then prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // save to a temp file
        // get cache dir

        recordingPath = RecordCache.getInstance().getFilePath(this, System.currentTimeMillis() / 1000);
        // For example, a path P built from the current epoch second gets written as P.tmp, so an
        // unfinished recording never sits under the final name.
        recorder.setOutputFile(recordingPath + ".tmp");
        // The recording flag is set and state 1 is broadcast only after start succeeds.
        try {
            recorder.prepare();
            recorder.start();

            // set recording state
            getApp().setRecording(true);

            // show recording 
            showRecordingNotification();

            // update player state to recording
            broadcastRecordingState((byte) 1);

        } catch (IOException e) {
            // Only IOException is caught; on failure the recording flag stays false, so the next
            // toggle tries to start again.
            AppUtils.logMessage("Prepare record error: " + e.getMessage());
            // error
            broadcastRecordingState((byte) 3);
        }
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        // Other info codes are ignored.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            // max duration reached
            stopRecording();
        }
    }

    // stop record
    private void stopRecording() {
        // The app flag is cleared and the recorder released before the file is renamed, so the
        // rename result decides between broadcasting 2 (saved) and 3 (error).
        recorder.stop();
        getApp().setRecording(false);
        recorder.release();
        recorder = null;
        // remove notification
        cancelRecordingNotification();
        // Same temp name used in startRecording; both paths come from recordingPath.
        File f = new File(recordingPath + ".tmp");
        // new path
        boolean success = f.renameTo(new File(recordingPath));
        // update player state to stopped
        broadcastRecordingState(success ? (byte) 2 : (byte) 3);
    }

    /**
     * Uses id 2, the same id showRecordingNotification posts with.
     */
    private void cancelRecordingNotification() {
        // remove recording notification
        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(this);
        mNotifyMgr.cancel(2);
    }

    /**
     * Created in onCreate; reportPlayback adds to it and saveHistory uploads it when the service
     * stops.
     */
    private RadioStats historyTracker;

    // save play session
    private void saveHistory() {
        // Skipped when offline or when nothing was recorded; the URL adds "&action=histories" and
        // the tracker's query string to the API base, and the result is only logged.
        if (NetworkUtil.isOnline(this)  && historyTracker.hasEntries()) {
            AppUtils.logMessage("Saving history...");
            String url = getApp().getApiBaseUrl() + "&action=histories" + historyTracker.buildQueryString();
            new JsonRequest<>(url, ApiResponse.class, new JsonRequest.JsonCallback<ApiResponse>() {
                @Override
                public void onResult(boolean success, ApiResponse result) {
                    AppUtils.logMessage(success ? "Save histories success" : "Save histories fail");
                }
            }).load();
        } else {
            AppUtils.logMessage("Don't save history.");
        }
    }

    // report stat
    private void reportPlayback(int stationId, int serviceId, boolean success) {
        // Called with true from onPlayerPrepared and false from onPlayerError, so each prepare or
        // error adds one entry.
        historyTracker.record(stationId, serviceId, success);
    }

    /**
     * Order matters: recording is saved first, then the timer is cancelled, the player is stopped,
     * the stations are cached and cleared, and history is uploaded before stopSelf.
     */
    private void stopPlayerService() {

        if (getApp().isRecording()) {
            stopRecording();
        }
        // reset
        getApp().setDurationMinutes(0);
        // cancel future sleep timer
        handler.removeCallbacks(sleepTimer);
        // Pause runs before stop, so the player passes through its paused state before stopping.
        getPlayer().pause();
        getPlayer().stop();
        // release wifi
        if (wifiLock.isHeld()) {
            // Released here so that onDestroy, which checks isHeld, does not release it a second
            // time.
            wifiLock.release();
        }

        AppUtils.logMessage("saveStationsCache");

        // Stations are cached before being cleared from the app just below; before a list has
        // loaded there is none, and the list cached earlier is kept.
        if (getApp().getStations() != null) {
            // Written to the cache first, because setStations(null) below clears the list held by
            // the app.
            AppUtils.saveStationsCache(this, getApp().getStations());
        }
        // remove cached station
        getApp().setStations(null);
        // remove current station
        getApp().setCurrentStation(null);
        // Cleared after the station; later notification or title builders read these values
        // through the app.
        getApp().setNowPlaying(null);

        // save play session to server
        saveHistory();

        // stop self
        stopSelf();
    }

    // show notification when media is playing
    private void showPlayerNotification() {

        // Opens PlayerActivity and marks that it was started from the notification.
        Intent toLaunch = new Intent(this, PlayerActivity.class);
        // explain that we are started from notification
        toLaunch.putExtra("_started_by_notification", true);
        // create pendingIntent
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        // Adds the activity's declared parent stack, so Back from the opened activity goes to its
        // parent and not out of the app.
        taskStackBuilder.addParentStack(PlayerActivity.class);
        taskStackBuilder.addNextIntent(toLaunch);

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras on every refresh.
        PendingIntent playIntent = taskStackBuilder.getPendingIntent(
                1, PendingIntent.FLAG_UPDATE_CURRENT);

        // build channel & show notification
        NotificationCompat.Builder notiBuilder = createNotificationBuilder("player_channel");
        // The notification cannot be swiped away while playback is in the foreground.
        notiBuilder.setContentIntent(playIntent);
        notiBuilder.setOngoing(true);
        notiBuilder.setSmallIcon(R.drawable.ic_stat_notification);
        // Title is the station name with a type label, and the text is the short name plus the
        // publish date; see buildNotificationText and getNowPlayingTitle.
        notiBuilder.setContentTitle(buildNotificationText());
        notiBuilder.setContentText(getNowPlayingTitle());

        // Id 1 is reused, so each call replaces the same notification; it is called on prepare and
        // on player state 3.
        startForeground(1, notiBuilder.build());
    }

    // notify recording state
    private void broadcastRecordingState(byte state) {
        // State codes used on this action are 1 started, 2 saved and 3 error.
        Intent intent = new Intent("_rcst_changed");
        intent.putExtra("_vuaction", state);
        sendBroadcast(intent);
    }

    // send broadcast
    private void broadcastPlayerStateChanged() {
        // Code 4 is the general player-state change sent after most onStateChanged cases.
        broadcastMediaChanged((byte) 4);
    }

    // send broadcast when media changed
    private void broadcastMediaChanged(byte state) {
        // Overwrites the extra on the shared intent, so each broadcast carries only the latest
        // code.
        mediaChangedIntent.putExtra("_vuaction", state);
        sendBroadcast(mediaChangedIntent);
    }

    /**
     * No station gives just the publish date; a LIVE item gives the short name alone; any other
     * type gives the short name, a space and the date.
     */
    private String getNowPlayingTitle() {
        if (getApp().getCurrentStation() == null) {
            return getNowPlaying().getFormattedPubDate();
        }
        String title = getApp().getCurrentStation().getShortName();
        return getNowPlaying().getType() == NowPlayingType.LIVE ? title : title + " " + getNowPlaying().getFormattedPubDate();
    }

    @Override
    public void onStateChanged(byte state) {
        // Player codes map as 6 error, 2 prepared, 3 show notification and 4 or 5 remove it; 7 and
        // 8 return early, so they never send the general code 4 broadcast.
        switch (state) {
            case 6: {
                onPlayerError();
                break;
            }
            case 2: {
                onPlayerPrepared();
                break;
            }
            case 3: {
                showPlayerNotification();
                break;
            }
            case 4:
            case 5: {
                removeForegroundNotification();
                break;
            }

            case 7: {
                // Code 7 is forwarded to the UI as media code 9.
                broadcastMediaChanged((byte) 9);
                return;
            }

            case 8: {
                // Media code 5 goes out only when the now-playing item has a publish date.
                if (!getNowPlaying().hasNoPubDate()) {
                    // notify UI
                    broadcastMediaChanged((byte) 5);
                }
                return;
            }


        }
        // Reached by cases 2 through 6 and by any code with no case.
        broadcastPlayerStateChanged();
    }

    // handle seek
    private void handleSeek(Intent intent) {
        // The position comes from extra "_vuaction6" and defaults to 0 when absent.
        int position = intent.getIntExtra("_vuaction6", 0);
        getPlayer().seekTo(position);
    }

    private EradioApp getApp() {
        return EradioApp.getInstance();
    }


    private void removeForegroundNotification() {
        // Passing true removes the notification as well as leaving the foreground state.
        stopForeground(true);
    }

    /**
     * Runs once, when the scheduled delay ends: it clears the duration, pauses playback if it is
     * playing and saves a running recording.
     */
    private class SleepTimerTask implements Runnable {
        @Override
        public void run() {
            // reset
            getApp().setDurationMinutes(0);
            if (getPlayer().isPlaying()) {
                AppUtils.showToast(PlayerService.this, R.string.msg_paused_by_timer);
                getPlayer().pause();
            }

            if (getApp().isRecording()) {
                stopRecording();
            }
        }
    }

    // set timer
    private void scheduleSleepTimer(Intent intent) {
        // Only one task exists, so removeCallbacks below cancels whatever timer was posted before.
        if (sleepTimer == null) {
            sleepTimer = new SleepTimerTask();
        }
        // remove all
        handler.removeCallbacks(sleepTimer);
        // get duration
        int duration = intent.getIntExtra("_vuaction8", 0);
        // Duration is in minutes; 0 means no timer and also resets the start minute to 0.
        getApp().setDurationMinutes(duration);
        // unlimited
        if (duration == 0) {
            getApp().setStartMinute(0);
        } else {
            // get current minute
            int minuteCurrent = (int) (System.currentTimeMillis() / 1000 / 60);
            // The start minute is minutes since the epoch, which lets the remaining time be worked
            // out from the current minute.
            getApp().setStartMinute(minuteCurrent);
            // For example, 30 minutes gives 30 × 60 × 1000 = 1,800,000 ms before the task runs.
            handler.postDelayed(sleepTimer, duration * 60 * 1000);
        }
    }

    // start download
    private void startDownload(Intent intent) {
        // The extra carries the podcast as JSON, which Gson turns into a DownloadedPodcast.
        String podcastJson = intent.getStringExtra("_vuaction11");
        startDownload(AppUtils.gson.fromJson(podcastJson, DownloadedPodcast.class));
    }

    private void broadcastDownloadState(byte state) {
        // Carries 2 on success and 3 on failure.
        Intent intent = new Intent("_dlst_changed");
        intent.putExtra("_vuaction", state);
        sendBroadcast(intent);
    }

    // start download
    private void startDownload(final DownloadedPodcast podcast) {

        // Network and file I/O run on this thread; Android does not allow network access on the
        // main thread.
        Thread downloadThread = new Thread() {
            @Override
            public void run() {

                final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(PlayerService.this);
                // update notification
                String notificationText = getString(R.string.downloading_from) + " " + podcast.getDisplayName();
                // open notification
                Intent intent = new Intent();
                // An empty intent with request code 3, so tapping the notification opens nothing
                // specific.
                PendingIntent contentIntent = PendingIntent.getActivity(PlayerService.this, 3, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                final NotificationCompat.Builder notiBuilder = createNotificationBuilder("downloader_channel");
                notiBuilder.setContentIntent(contentIntent);
                notiBuilder.setTicker(getString(R.string.start_downloading_from) + " " + podcast.getDisplayName());
                notiBuilder.setOngoing(true);
                notiBuilder.setAutoCancel(false);
                notiBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                notiBuilder.setContentTitle(notificationText);
                notiBuilder.setContentText("0%");
                notiBuilder.setProgress(100, 0, false);

                // Id 3 is used for every progress update and for the final result, so each one
                // replaces the last.
                notificationManager.notify(3, notiBuilder.build());

                // Stays false unless the whole copy finishes and the rename succeeds; any
                // exception leaves it false.
                boolean success = false;
                try {
                    // The final path comes from the download id, display name and publish date;
                    // bytes are first written to that path plus ".tmp".
                    String outputFilePath = StationCache.getInstance().getFilePath(getBaseContext(),
                            podcast.getDownloadId(), podcast.getDisplayName(), podcast.pubDate);
                    File unfinishedTempFile = new File(outputFilePath + ".tmp");
                    URL url = new URL(podcast.streamUrl);
                    URLConnection connection = url.openConnection();
                    // Connecting reads the headers, from which the content length is taken for the
                    // progress percentage.
                    connection.connect();
                    // this will be useful so that you can show a typical 0-100% progress bar
                    int fileLength = connection.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    OutputStream output = new FileOutputStream(unfinishedTempFile);

                    // Bytes are copied 1024 at a time from the 8192-byte buffered stream.
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    int progress = 0;
                    while ((count = input.read(data)) != -1) {
                        // Percent is total × 100 / fileLength in long math; for example, 512,000
                        // of 2,048,000 bytes gives 25.
                        total += count;
                        // publishing the progress....
                        int newProgress = (int) (total * 100 / fileLength);
                        output.write(data, 0, count);
                        // only send when increase 1%
                        if (newProgress > progress) {
                            // The notification is updated only when the whole-number percent
                            // rises, so there are at most about 100 updates.
                            progress = newProgress;
                            notiBuilder.setContentText(progress + "%");
                            notiBuilder.setProgress(100, progress, false);
                            notificationManager.notify(3, notiBuilder.build());
                        }
                    }

                    // Flushed and closed before the rename, so the final file holds every byte
                    // written.
                    output.flush();
                    output.close();
                    input.close();

                    File newFile = new File(outputFilePath);
                    // The rename result alone decides success; the temp name marks a file that is
                    // not finished.
                    success = unfinishedTempFile.renameTo(newFile);
                } catch (Exception e) {
                    // Failures are only logged; the notification then shows the failure text and
                    // error icon.
                    AppUtils.logMessage("[Download Error]: " + e.getMessage());
                }

                AppUtils.logMessage("Download finished");

                String doneText = PlayerService.this.getString(R.string.download_from) + " " + podcast.getDisplayName();
                String resultText = getString(R.string.fail);

                // Defaults to the failure text and icon; both are replaced only on success.
                int icon = android.R.drawable.stat_notify_error;
                // set result
                if (success) {
                    resultText = getString(R.string.done);
                    icon = android.R.drawable.stat_sys_download_done;
                }
                // set result
                notiBuilder.setContentTitle(doneText);
                notiBuilder.setSmallIcon(icon);
                // The notification becomes dismissable once the download ends.
                notiBuilder.setOngoing(false);
                // able to remove
                notiBuilder.setAutoCancel(true);
                notiBuilder.setContentText(resultText);
                // Zero max and progress remove the progress bar.
                notiBuilder.setProgress(0, 0, false);

                // Cleared before the broadcast, so receivers see the flag already off.
                getApp().setDownloading(false);
                // send event and update ui
                byte stateChange = success ? (byte) 2 : (byte) 3;
                broadcastDownloadState(stateChange);

                // The final notification is posted through the handler one second later, on the
                // handler's thread instead of the download thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notificationManager.notify(3, notiBuilder.build());
                    }
                }, 1000 /*1000 milliseconds*/);
            }
        };

        // Set before the thread starts, so the flag is on as soon as this method returns.
        getApp().setDownloading(true);
        // start download
        downloadThread.start();
    }

    /**
     * build detail information, like podcast name, radio channel to display in notification
     *
     * @return
     */
    private String buildNotificationText() {

        // With no current station, the now-playing title is used in place of the station name.
        if (getApp().getCurrentStation() == null) {
            return getNowPlaying().getTitle();
        }

        // get current type radio
        int resId;
        // PODCAST, OLDER_PODCAST and DOWNLOADED_PODCAST have their own labels; every other type is
        // labelled live.
        if (getNowPlaying().getType() == NowPlayingType.PODCAST) {
            resId = R.string.last_podcast;
        } else if (getNowPlaying().getType() == NowPlayingType.OLDER_PODCAST) {
            resId = R.string.older_podcast;
        } else if (getNowPlaying().getType() == NowPlayingType.DOWNLOADED_PODCAST) {
            resId = R.string.downloaded_sound;
        } else {
            resId = R.string.live_broadcast;
        }

        String notificationText = getApp().getCurrentStation().name;

        // For example, a station "News" playing live gives "News (" plus the live-broadcast string
        // plus ")".
        notificationText = notificationText + " (" + getString(resId) + ")";


        return notificationText;
    }

    // create notification
    private void showRecordingNotification() {
        // open notification
        Intent intent = new Intent();
        // An empty intent with request code 2; the notification itself is posted with id 2, which
        // cancelRecordingNotification removes.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // show notification
        NotificationCompat.Builder notiBuilder = createNotificationBuilder("recorder_channel");
        notiBuilder.setContentIntent(contentIntent);
        notiBuilder.setTicker(getString(R.string.msg_record_start));
        notiBuilder.setSmallIcon(R.drawable.ic_stat_record);
        notiBuilder.setOngoing(true);

        notiBuilder.setContentTitle(getString(R.string.records));
        notiBuilder.setContentText(getString(R.string.recording));
        // show notification
        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(this);
        mNotifyMgr.notify(2, notiBuilder.build());
    }

    // create notification builder
    private NotificationCompat.Builder createNotificationBuilder(String channelId) {
        // create channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.app_name);
            // Low importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Creating a channel whose id already exists does not make a second channel, so
            // calling this on every build is harmless.
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            // Configure the notification channel.
            mChannel.setLightColor(Color.BLUE);
            // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        // On Android versions before O the channel id is ignored.
        return new NotificationCompat.Builder(this, channelId);
    }

    @Override
    public void onDestroy() {
        AppUtils.logMessage("Service onDestroy");

        if (telephonyManager != null) {
            // LISTEN_NONE unregisters the call listener so it no longer pauses the shared player
            // after the service ends.
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // The null check covers the case where onCreate got no WifiManager and never created a
        // lock.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        // The recorder ends with this service, so a running recording is saved, as on exit.
        if (getApp().isRecording()) {
            // Saves and renames the file through the same path as a manual stop.
            stopRecording();
        }
        super.onDestroy();
    }
}
