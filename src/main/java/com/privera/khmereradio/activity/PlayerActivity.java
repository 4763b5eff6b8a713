/*
 * Drives the player screen: it shows the current station or podcast, lists its substations as
 * selectable rows, and controls playback by starting PlayerService with an Intent whose
 * "_vuaction" byte names the command (1 play, 2 toggle, 6 with the seek bar position, 11
 * download). The service reports back through "_mc_changed" broadcasts, which PlaybackReceiver
 * turns into play/pause icon, seek bar and buffer updates. onCreate must bind views before any
 * other step reads them. The receiver and a system-settings volume observer are registered in
 * onStart and removed in onStop. The volume slider reads and writes the music stream through
 * AudioManager and, while shown, takes the place of the share, QR and favorite buttons.
 */
package com.privera.khmereradio.activity;

import android.Manifest;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jsmedia.android.eradio.privera.R;
import app.qr.RadioQrFragment;
import app.ui.SubstationView;
import com.privera.khmereradio.model.DownloadedPodcast;
import com.privera.khmereradio.model.NowPlaying;
import com.privera.khmereradio.model.NowPlayingType;
import com.privera.khmereradio.model.Podcast;
import com.privera.khmereradio.model.Station;
import com.privera.khmereradio.model.SubStation;
import com.privera.khmereradio.service.PlayerService;
import com.privera.khmereradio.utility.AppUtils;

import java.util.concurrent.TimeUnit;

public class PlayerActivity extends ToolbarActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, PopupMenu.OnMenuItemClickListener, SubstationView.OnSubstationClickListener {

    /**
     * Set to false in onCreate when a play command was just sent, so the first onStart leaves the
     * play icon for the service's status broadcast; every onStart after that refreshes it.
     */
    private boolean refreshIconOnStart;

    /**
     * Read from the launching intent; when true, back navigation rebuilds the parent activity
     * stack instead of simply finishing.
     */
    private boolean startedByNotification;

    /**
     * Holds one SubstationView per row: row 0 is the station itself, rows 1..n its substations,
     * and an optional last row a podcast; a row's child index is the index passed to bind.
     */
    private ViewGroup substationContainer;

    private SimpleDraweeView stationImage;

    private View playButtonContainer;
    private ImageView playImage;
    private View progressBar;
    private ImageView favoriteButton;
    private TextView positionText;
    private TextView durationText;
    private SeekBar seekBar;
    private View shareButton;
    private View qrButton;
    private ImageView volumeButton;
    private SeekBar volumeSeekBar;
    private Handler handler;
    private HideControlsTask hideControlsTask;
    private Intent serviceIntent;
    private PlaybackReceiver playbackReceiver;
    /**
     * Set by handleStartAction when the launch action is 1; playIfResumeRequested then sends the
     * play command.
     */
    private boolean resumeRequested;
    /**
     * True while the user drags the playback seek bar, so service position updates don't move the
     * thumb under the finger.
     */
    private boolean seekTouching;
    /**
     * True while the user drags the volume slider; the observer then skips icon updates because
     * onProgressChanged does them.
     */
    private boolean volumeTouching;
    /**
     * Gson JSON of the last non-streamable NowPlaying, used to restore it when the user taps the
     * last row again.
     */
    private String lastNowPlayingJson;
    private AudioManager audioManager;
    private VolumeObserver volumeObserver;

    private AdView adView;

    /**
     * The ad view is attached to the layout only after an ad loads, so an empty ad never takes
     * space.
     */
    private void initAds() {
        // Create an ad.
        adView = new AdView(this);

        adView.setAdUnitId(getString(R.string.admob_app_ad_unit_id));
        adView.setAdSize(getAdSize());

        // Triggered when an ad is loaded.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                logMessage("onAdLoaded");
                ViewGroup adv = (ViewGroup) findViewById(R.id.lyt_adv);

                // onAdLoaded can fire again on refresh; adding the same view a second time would
                // fail because it already has a parent.
                if (adv.getChildCount() == 0) {
                    adv.addView(adView);
                }

            }
        });

        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
    }

    /**
     * Shared-element transitions match views by these names across activities.
     */
    private void initTransitionNames()
    {
        ViewCompat.setTransitionName(stationImage, "_now_playing_image");
        ViewCompat.setTransitionName(playButtonContainer, "_play_button_container");
    }

    /**
     * One Intent is reused for every command, so extras put for one command remain on it for later
     * ones.
     */
    private void initService()
    {
        serviceIntent = new Intent(this, PlayerService.class);
        playbackReceiver = new PlaybackReceiver();
    }

    /**
     * Must run after bindViews, since it uses volumeSeekBar and volumeButton, and VolumeObserver
     * must be created after audioManager is set because its field initializer reads it.
     */
    private void initAudio()
    {
        handler = new Handler();
        hideControlsTask = new HideControlsTask();

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (audioManager != null) {
            // Slider range equals the stream's maximum index, so a slider position is directly a
            // volume index.
            volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }

        updateVolumeIcon();

        // A Handler made on the main thread delivers onChange there, so it can touch views.
        volumeObserver = new VolumeObserver(new Handler());
    }

    /**
     * The activity is the single listener for all clicks and both seek bars, and its callbacks
     * tell sources apart by view id.
     */
    private void bindViews() {
        setContentView(R.layout.activity_player);

        stationImage = (SimpleDraweeView) findViewById(R.id.img_station);

        substationContainer = (ViewGroup) findViewById(R.id.lyt_substations);

        playButtonContainer = findViewById(R.id.lyt_btn_play);
        playImage = (ImageView) findViewById(R.id.img_play);
        playImage.setOnClickListener(this);

        progressBar = findViewById(R.id.pgr_player);

        positionText = (TextView)findViewById(R.id.txt_position);
        durationText = (TextView)findViewById(R.id.txt_duration);


        seekBar = (SeekBar) findViewById(R.id.skb_player);
        seekBar.setOnSeekBarChangeListener(this);

        shareButton = findViewById(R.id.img_share);
        shareButton.setOnClickListener(this);

        qrButton = findViewById(R.id.img_qr);
        qrButton.setOnClickListener(this);

        favoriteButton = (ImageView) findViewById(R.id.img_favorite);
        favoriteButton.setOnClickListener(this);

        volumeButton = (ImageView) findViewById(R.id.img_volume);
        volumeButton.setOnClickListener(this);

        volumeSeekBar = (SeekBar) findViewById(R.id.skb_volume);
        volumeSeekBar.setOnSeekBarChangeListener(this);

        startedByNotification = getIntent().getBooleanExtra("_started_by_notification", false);
    }

    /**
     * Toggles the starred state through AppUtils, then re-reads it so the button shows the stored
     * result.
     */
    private void onFavoriteClick() {
        logMessage("onFavoriteClick");

        // Call toggleFavorite
        AppUtils.toggleFavorite(this, getEradioApp().getCurrentStation());

        // Update state
        updateFavoriteState();
    }

    private void onPlayClick() {
        togglePlayback();
    }

    /**
     * Reads stationId and name from the current station, so it relies on updateQrButton having
     * disabled the button when there is none.
     */
    private void showQrCode() {
        RadioQrFragment f = new RadioQrFragment();
        Station s = getEradioApp().getCurrentStation();
        f.setRadio(s.stationId, s.name);
        f.show(getSupportFragmentManager(), "qr");
    }

    private void shareStation() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The share text is the share_content_f format filled with the now-playing title.
        String shareBody = String.format(getString(R.string.share_content_f), getNowPlaying().getTitle());
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
    }

    /**
     * The slider's visibility is the panel state; opening first syncs the slider to the current
     * volume and starts the five-second auto-hide, closing cancels that pending hide.
     */
    private void toggleVolumePanel() {
        boolean showVolume = false;

        if (volumeSeekBar.getVisibility() == View.VISIBLE) {
            showVolume = false;
        } else {
            showVolume = true;
            syncVolumeSlider();
        }

        setControlsVisible(showVolume);
        scheduleVolumeHide(showVolume);
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids not listed are ignored.
        switch (v.getId()) {
            case R.id.img_favorite:
                onFavoriteClick();
                break;

            case R.id.img_play:
                onPlayClick();
                break;

            case R.id.img_share:
                shareStation();
                break;

            case R.id.img_qr:
                showQrCode();
                break;

            case R.id.img_volume:
                toggleVolumePanel();
                break;
        }
    }

    /**
     * Shows EventActivity at most once per event interval, measured from the stored time of the
     * last display.
     */
    private void showEventIfDue() {
        if (getEradioApp().getEvent() == null) {
            logMessage("No event");
            return;
        }

        long ct = System.currentTimeMillis();
        long elapsed = ct - getAppHelper().getLastEventTime();
        // Use elapsed to calculate seconds
        long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsed);

        if (seconds > getEradioApp().getEvent().interval) {
            logMessage("Display event in 3 seconds");
            // The delay is posted on a view, so the runnable runs on the UI thread.
            volumeButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(PlayerActivity.this, EventActivity.class);
                    startActivity(i);

                    //Update
                    getAppHelper().setLastEventTime(System.currentTimeMillis());
                }
            }, 3000);
        } else {
            logMessage("Not display event because not yet reach interval.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindViews();
        initToolbar();
        handleStartAction();
        updateNowPlayingHeader();
        loadNowPlaying();
        initService();
        initAudio();
        updateQrButton();
        updateFavoriteState();
        playIfResumeRequested();
        initAds();
        initTransitionNames();
        showEventIfDue();

        refreshIconOnStart = !resumeRequested;
    }

    /**
     * Observes all of Settings.System, which fires for unrelated settings too, so it compares the
     * music volume with the last seen value before acting.
     */
    private class VolumeObserver extends ContentObserver {

        /**
         * Initialized when the observer is constructed, so audioManager must already be set.
         */
        int lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        public VolumeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            AppUtils.logMessage("SettingsConentObserver.onChange");

            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (currentVolume != lastVolume) {
                AppUtils.logMessage("Volume changed");

                lastVolume = currentVolume;

                if (!volumeTouching) {
                    updateVolumeIcon();
                }
            }
        }
    }

    /**
     * Shows "--:--" placeholders and disables seeking; used for live streams, for items without a
     * pub date and while the player prepares.
     */
    private void resetPlaybackUi() {
        positionText.setText("--:--");
        durationText.setText("--:--");
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        seekBar.setEnabled(false);
    }

    /**
     * Seeking is enabled only for an item with a pub date while the player is active; the bar's
     * range becomes the track duration, in the same units as getPosition.
     */
    private void initSeekBar() {
        if (!getNowPlaying().hasNoPubDate() && getPlayer().isActive()) {
            logMessage("Init player seeker");

            seekBar.setEnabled(true);

            seekBar.setMax(getPlayer().getDuration());

            syncPlaybackProgress();
            updateBufferProgress();
        } else {
            resetPlaybackUi();
        }
    }

    /**
     * Handles launch action 1: marks playback to resume and rebuilds NowPlaying from the current
     * station so the right substation plays.
     */
    private void handleStartAction() {
        byte action = getIntent().getByteExtra("_vuaction", (byte) 0);


        if (action == 1) {
            // Update play flag
            resumeRequested = true;
            // Overwrites the extra so a later read of this intent no longer finds action 1.
            getIntent().putExtra("_vuaction", 0);

            // Make sure using correct substation
            if (getEradioApp().getCurrentStation().subStations != null) {
                // Restores the substation index saved by onItemClick for this station; 0 leaves
                // the station's current selection as is.
                int activeSubIndex = getAppHelper().getPlaylistPosition(getEradioApp().getCurrentStation().stationId);

                if (activeSubIndex != 0) {
                    getEradioApp().getCurrentStation().setSelectedIndex(activeSubIndex);
                }
            }

            NowPlaying nowPlaying = NowPlaying.fromStation(getEradioApp().getCurrentStation());
            getEradioApp().setNowPlaying(nowPlaying);
        }
    }

    /**
     * Picks the icon from the volume's share of the maximum: below 30% low, below 70% medium,
     * otherwise high.
     */
    private void updateVolumeIcon() {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        int drawable;

        //Low volume
        if (volume < (maxVolume * 0.3)) {
            drawable = R.drawable.ic_volume_low;
        } else if (volume < (maxVolume * 0.7)) {
            drawable = R.drawable.ic_volume_medium;
        } else {
            drawable = R.drawable.ic_volume_high;
        }

        volumeButton.setImageResource(drawable);
    }

    private void syncVolumeSlider() {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setProgress(volume);
    }

    /**
     * Converts the buffered percentage into a secondary progress in seek bar units.
     */
    private void updateBufferProgress() {
        int progress;
        byte bufferPercent = getPlayer().getBuffered();

        // 98% or more is treated as fully buffered and fills the bar to its end.
        if (bufferPercent >= 98) {
            //Set to end of seekbar
            progress = seekBar.getMax();
        } else {
            // Example: 40% of a 200000 duration gives 80000.
            progress = (int) Math.ceil(bufferPercent * getPlayer().getDuration() / 100);
        }

        seekBar.setSecondaryProgress(progress);
    }

    private void updatePositionText(int positionInMillis)
    {
        String text = AppUtils.formatDuration(positionInMillis);
        positionText.setText(text);
    }

    private void syncPlaybackProgress()
    {
        // Skipped while the user drags, so the thumb and the time texts follow the finger instead
        // of the player.
        if (!seekTouching) {
            seekBar.setProgress(getPlayer().getPosition());
            updatePositionText(getPlayer().getPosition());
            showRemainingTime(getPlayer().getDuration(), getPlayer().getPosition());
        }
    }

    /**
     * Handles "_mc_changed" broadcasts from the service: action 4 is a status change, 5 a position
     * update, 9 a buffer update; other values are ignored.
     */
    private class PlaybackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            byte action = intent.getByteExtra("_vuaction", (byte) 0);

            switch (action) {
                case 4:
                    handleStatusAction();
                    break;

                case 5:
                    syncPlaybackProgress();
                    break;

                case 9:
                    updateBufferProgress();
                    break;
            }
        }

        /**
         * Reacts to the player state, then always refreshes the play/pause icon.
         */
        private void handleStatusAction() {
            if (getPlayer().isError()) {
                showSnackbarRes(R.string.msg_station_error);

            } else if (getPlayer().isPreparing()) {
                resetPlaybackUi();
            } else if (getPlayer().isPlaying() && getEradioApp().isSeekBarUpdateRequired()) {
                // Require seek bar update
                initSeekBar();

                // Reset
                getEradioApp().setSeekBarUpdateRequired(false);
            }

            updatePlayPauseIcon();
        }
    }

    // Controls visibilities
    private void setControlsVisible(boolean volumeVisible) {
        if (volumeVisible) {
            shareButton.setVisibility(View.GONE);
            qrButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
            volumeSeekBar.setVisibility(View.VISIBLE);
        } else {
            volumeSeekBar.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
            qrButton.setVisibility(View.VISIBLE);
            favoriteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prefers the current station's name and icon and falls back to the NowPlaying values when
     * there is no station; the image URL is the base URL followed by the icon value.
     */
    private void updateNowPlayingHeader() {
        String title = getEradioApp().getCurrentStation() == null
                ? getNowPlaying().getTitle()
                : getEradioApp().getCurrentStation().name;
        String imageUrl = getEradioApp().getCurrentStation() == null ?
                getNowPlaying().getIconName() :
                getEradioApp().getCurrentStation().icon;
        this.setTitle(title);

        stationImage.setImageURI(getEradioApp().getBaseUrl() + imageUrl);
    }

    /**
     * Shows the progress spinner in place of the button while preparing; otherwise a pause icon
     * while playing and a play icon in every other state.
     */
    private void updatePlayPauseIcon() {
        if (getPlayer().isPreparing()) {
            //Buffering
            playImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            if (getPlayer().isPlaying()) {
                progressBar.setVisibility(View.GONE);
                playImage.setVisibility(View.VISIBLE);
                playImage.setImageResource(R.drawable.ic_pause_btn);
            } else {
                progressBar.setVisibility(View.GONE);
                playImage.setVisibility(View.VISIBLE);
                playImage.setImageResource(R.drawable.ic_play_btn);
            }
        }
    }

    /**
     * Only disables; nothing in this screen enables it again.
     */
    private void updateQrButton() {
        if (getEradioApp().getCurrentStation() == null) {
            qrButton.setEnabled(false);
        }
    }

    /**
     * Without a station there is nothing to star, so the button is disabled instead of showing a
     * state.
     */
    private void updateFavoriteState() {
        if (getEradioApp().getCurrentStation() == null) {
            favoriteButton.setEnabled(false);
        } else {
            favoriteButton.setSelected(getEradioApp().getCurrentStation().isStarred());
        }
    }


    /**
     * Builds the rows: the station at index 0, then each substation at 1..n, so a substation's row
     * index equals the station's selected index.
     */
    private void loadNowPlaying() {
        // Make sure having active substation
        Station currentStation = getEradioApp().getCurrentStation();

        if (currentStation != null) {
            addSubstationView(0, SubStation.fromStation(getEradioApp().getCurrentStation()));

            // Add substations
            if (getEradioApp().getCurrentStation().subStations != null) {
                int i = 0;

                for (SubStation ss : getEradioApp().getCurrentStation().subStations) {
                    i++;
                    addSubstationView(i, ss);
                }
            }

            // Highligh current substation
            highlightActiveSubstation();
        }

        // Add latest podcast (or current saved podcast if user playing from OLDER PODCAST tab)
        if (!getNowPlaying().isStreamable()) {
            // Only OLDER_PODCAST items are flagged as podcast rows here.
            boolean isPodcast = getNowPlaying().getType() == NowPlayingType.OLDER_PODCAST;
            String subtitle = getEradioApp().getCurrentStation() == null
                    ? getNowPlaying().getFormattedPubDate() : formatSubtitle(getNowPlaying());

            addPlayerItem(getNowPlaying().getTitle(), subtitle, isPodcast);

            // Save information
            if (getNowPlaying().getType() != NowPlayingType.RECORD) {
                lastNowPlayingJson = AppUtils.gson.toJson(getNowPlaying());
            }
        }

    }



    private void sendToggleCommand() {
        sendCommand((byte) 2);
    }

    /**
     * Without network the toggle is still sent if the player is already active; otherwise a
     * no-internet message is shown.
     */
    private void togglePlayback()
    {
        if (isNetworkAvailable() || getPlayer().isActive()) {
            sendToggleCommand();
        } else {
            showSnackbarRes(R.string.msg_no_internet);
        }
    }



    /**
     * Marks the row of the station's selected index, which relies on the row order built in
     * loadNowPlaying.
     */
    private void highlightActiveSubstation() {
        if (getNowPlaying().isStreamable()) {
            int activeIndex = getEradioApp().getCurrentStation().getSelectedIndex();
            logMessage("Active substation: " + activeIndex);

            View itemView = substationContainer.getChildAt(activeIndex);

            itemView.setSelected(true);
            requestFocusOn(itemView);
        }
    }

    private void playIfResumeRequested()
    {
        if (resumeRequested) {
            sendPlayCommand();
        }
    }





    /**
     * Builds "<station short name> <formatted pub date>".
     */
    private String formatSubtitle(NowPlaying nowPlaying) {
        return getEradioApp().getCurrentStation().getShortName() + " " + nowPlaying.getFormattedPubDate();
    }

    // Send message to service
    private void sendCommand(byte action) {
        logMessage("[Player]Send commend: " + action);
        serviceIntent.putExtra("_vuaction", action);
        startService(serviceIntent);
    }

    /**
     * The value goes under the key "_vuaction" plus the action number, e.g. "_vuaction6" for the
     * seek position.
     */
    private void sendCommandWithInt(byte action, int value) {
        serviceIntent.putExtra("_vuaction" + action, value);
        sendCommand(action);
    }

    /**
     * The podcast is sent as Gson JSON under, e.g., "_vuaction11".
     */
    private void sendCommandWithPayload(byte action, DownloadedPodcast p)
    {
        String json = AppUtils.gson.toJson(p);
        serviceIntent.putExtra("_vuaction" + action, json);
        sendCommand(action);
    }

    /**
     * Example: a duration of 180000 and a position of 45000 give 135000, formatted and shown with
     * a leading minus sign.
     */
    private void showRemainingTime(int durationInMillis, int positionInMillis)
    {
        int remTime = durationInMillis - positionInMillis;
        String formattedRemTime = String.format("-%s", AppUtils.formatDuration(remTime));
        durationText.setText(formattedRemTime);
    }


    /**
     * Builds a row for a station or substation at the given index and appends it to the container.
     */
    private void addSubstationView(int index, SubStation subStation) {
        // Fill city name for live station
        if (subStation.cityId > 0 && subStation.isLive() && subStation.getDisplayName() == null) {
            subStation.setDisplayName(getCityDatabase().getCity(subStation.cityId).name);
        }

        boolean isPodcast = !subStation.isLive();
        String title = getString(isPodcast ? R.string.last_podcast : R.string.live_broadcast);
        // Podcast rows show the short name with the pub date; live rows show the short name with
        // the display name when there is one.
        String subtitle = isPodcast
                ?
                subStation.shortName + " " + subStation.getFormattedPubDate()
                :
                subStation.getDisplayName() != null ?
                        subStation.shortName + " " + subStation.getDisplayName()
                        :
                        subStation.shortName;

        SubstationView itemView = new SubstationView(this);
        itemView.setOnPlayerItemViewClickListener(this);
        itemView.bind(index, title, subtitle, isPodcast);
        substationContainer.addView(itemView);
    }

    /**
     * Tapping the selected row opens the podcast menu or toggles live playback; tapping another
     * row switches what plays, then sends play.
     */
    @Override
    public void onItemClick(SubstationView view)
    {
        logMessage("Sub click: " + view.getIndex());
        if (view.isSelected()) {
            if (view.isPodcast()) {
                View contextView = substationContainer.getChildAt(view.getIndex());
                showSubstationMenu(contextView);
            } else {
                togglePlayback();
            }
        } else {
            // Switch playback
            if (view.getIndex() == substationContainer.getChildCount() - 1 &&
                    lastNowPlayingJson != null) {
                // Select this item
                selectSubstation(view.getIndex());

                // Play last podcast (user selected before)
                NowPlaying nowPlaying = AppUtils.gson.fromJson(lastNowPlayingJson, NowPlaying.class);
                getEradioApp().setNowPlaying(nowPlaying);
            } else {
                if (isNetworkAvailable()) {
                    // Save last substation index if user switched from substation
                    getAppHelper().setPlaylistPosition(getNowPlaying().getStationId(), view.getIndex());

                    // Change substation and update playback track
                    getEradioApp().getCurrentStation().setSelectedIndex(view.getIndex());

                    // Select this item
                    selectSubstation(view.getIndex());

                    // Generate new playback track
                    NowPlaying nowPlaying = NowPlaying.fromStation(getEradioApp().getCurrentStation());
                    getEradioApp().setNowPlaying(nowPlaying);
                } else {
                    showSnackbarRes(R.string.msg_no_internet);
                    return;
                }
            }

            // Start playing
            sendPlayCommand();

            // Update focus
            requestFocusOn(view);
        }
    }

    /**
     * The popup's selections come back to onMenuItemClick.
     */
    private void showSubstationMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.mnu_podcast_option);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 11 is the PodcastsActivity pick, which returns the chosen podcast as JSON under
        // "__pksp".
        if (requestCode == 11 && resultCode == RESULT_OK) {
            String podcastJson = data.getStringExtra("__pksp");
            Podcast p = AppUtils.gson.fromJson(podcastJson, Podcast.class);

            Station station = getEradioApp().getCurrentStation();
            NowPlaying np = new NowPlaying(station.stationId, station.getServiceId(),
                    getString(R.string.older_podcast), station.icon, p.streamUrl, false, p.pubDate,
                    NowPlayingType.OLDER_PODCAST);

            // Stored so the podcast row can be played again later from onItemClick.
            lastNowPlayingJson = AppUtils.gson.toJson(np);
            addNowPlayingItem(np);
            getEradioApp().setNowPlaying(np);
            sendPlayCommand();

        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.mnu_older_podcast) {
            Intent intent = new Intent(this, PodcastsActivity.class);
            startActivityForResult(intent, 11);
        } else if (id == R.id.mnu_download) {
            downloadStation();
        }

        return true;
    }

    /**
     * Checks network, a download already running and storage permission before sending download
     * command 11 with the station and now-playing data.
     */
    private void downloadStation() {

        if (!isNetworkAvailable()) {
            showSnackbarRes(R.string.msg_no_internet);
            return;
        }

        if (getEradioApp().isDownloading()) {
            showSnackbarRes(R.string.msg_no_multi_download);
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            logMessage("No permission");
            logMessage("Request user");
            // Returns after requesting; onRequestPermissionsResult calls this method again once
            // the permission is granted.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 11);
            return;
        }

        DownloadedPodcast podcast = new DownloadedPodcast();
        podcast.setDownloadId(getEradioApp().getCurrentStation().stationId);
        podcast.setDisplayName(getEradioApp().getCurrentStation().getShortName());
        podcast.pubDate = getNowPlaying().getPubDate();
        podcast.streamUrl = getNowPlaying().getStreamUrl();

        sendCommandWithPayload((byte) 11, podcast);
    }


    /**
     * Shows the given podcast in an extra last row, reusing that row when it already exists.
     */
    private void addNowPlayingItem(NowPlaying nowPlaying) {
        SubstationView itemView;

        // When getSubStationCount() equals the row count minus one, no extra row exists yet; e.g.
        // 3 rows and a count of 2 append a fourth row.
        if (getEradioApp().getCurrentStation().getSubStationCount() == substationContainer.getChildCount() - 1) {
            logMessage("Add new player item");
            itemView = new SubstationView(this);
            itemView.setOnPlayerItemViewClickListener(this);
            substationContainer.addView(itemView);
        } else {
            logMessage("Use last player item");
            itemView = (SubstationView) substationContainer.getChildAt(substationContainer.getChildCount() - 1);
        }

        itemView.bind(substationContainer.getChildCount() - 1,
                nowPlaying.getTitle(),
                formatSubtitle(nowPlaying), true);
        selectSubstation(substationContainer.getChildCount() - 1);

        // Update focus
        requestFocusOn(itemView);
    }

    /**
     * Appends a preselected row whose index is the container's child count before adding.
     */
    private void addPlayerItem(String title, String subtitle, boolean isPodcast) {
        int itemIndex = substationContainer.getChildCount();

        SubstationView itemView = new SubstationView(this);
        itemView.setOnPlayerItemViewClickListener(this);
        itemView.bind(itemIndex, title, subtitle, isPodcast);
        itemView.setSelected(true);
        substationContainer.addView(itemView);

        // Update focus
        requestFocusOn(itemView);
    }

    private void sendPlayCommand() {
        sendCommand((byte) 1);
    }

    /**
     * Showing posts the hide task for 5000 ms; hiding removes any pending task.
     */
    private void scheduleVolumeHide(boolean visible) {
        // Hide the volume slider again after a delay
        if (visible) {
            handler.postDelayed(hideControlsTask, 5000);
        } else {
            handler.removeCallbacks(hideControlsTask);
        }
    }

    /**
     * Selects the row at index and clears the selection of every other row.
     */
    private void selectSubstation(int index) {
        for (int i = 0; i < substationContainer.getChildCount(); i++) {
            boolean selected = i == index;
            View itemView = substationContainer.getChildAt(i);
            itemView.setSelected(selected);
        }
    }

    /**
     * Asks the parent to bring the row into view and focus.
     */
    private void requestFocusOn(View v) {
        // Update focus
        v.getParent().requestChildFocus(v, v);
    }

    /**
     * Opened from a notification this activity may be alone in its task, so the parent is rebuilt
     * or navigated up to rather than just finishing.
     */
    @Override
    public void onBackPressed() {
        if (startedByNotification) {
            Intent upIntent = getParentActivityIntent();
            if (shouldUpRecreateTask(upIntent)) {
                TaskStackBuilder b = TaskStackBuilder.create(this);
                b.addNextIntentWithParentStack(upIntent);
                b.startActivities();
            } else {
                navigateUpTo(upIntent);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (refreshIconOnStart) {
            updatePlayPauseIcon();
        }

        refreshIconOnStart = true;

        initSeekBar();

        registerReceiver(playbackReceiver, new IntentFilter("_mc_changed"));

        // Registered for descendants too, so volume setting changes are reported.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();

        //If there is a registered receiver, unregister
        if (playbackReceiver != null) {
            unregisterReceiver(playbackReceiver);
        }

        if (volumeObserver != null) {
            getContentResolver().unregisterContentObserver(volumeObserver);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.skb_volume) {
            volumeTouching = true;
            scheduleVolumeHide(false);
        } else {
            seekTouching = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.skb_volume) {
            volumeTouching = false;
            scheduleVolumeHide(true);
        } else {
            // The new position is sent to the service only when the finger is lifted, not on each
            // move.
            sendCommandWithInt((byte) 6, seekBar.getProgress());
            seekTouching = false;
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {

            if (seekBar.getId() == R.id.skb_volume) {
                // Change volume
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                updateVolumeIcon();
            } else {
                updatePositionText(progress);
                showRemainingTime(getPlayer().getDuration(), progress);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();

        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request 11 is the storage request from downloadStation, which is retried when granted.
        if (requestCode == 11) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                logMessage("Permission granted");
                downloadStation();
            } else {
                logMessage("Permission denied");
                showSnackbarRes(R.string.msg_please_allow_storage_permission);
            }


        }


    }

    /**
     * Posted by scheduleVolumeHide; restores the share, QR and favorite buttons in place of the
     * volume slider.
     */
    private class HideControlsTask implements Runnable {
        @Override
        public void run() {
            setControlsVisible(false);
        }
    };

}
