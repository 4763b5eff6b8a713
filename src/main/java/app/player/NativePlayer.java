/*
 * Plays a stream or file with Android's MediaPlayer and maps its callbacks onto Player's state
 * codes. play resets the player, sets the source and prepares asynchronously; onPrepared starts
 * playback and a one-second progress tick, which pause, completion and error stop. Buffering
 * percentages are stored and reported as code 7, ticks as code 8.
 */
package app.player;

import android.media.MediaPlayer;
import android.os.Handler;

import com.privera.khmereradio.utility.AppUtils;

import java.io.IOException;

public class NativePlayer extends Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

    private MediaPlayer player;
    private Handler handler;
    /**
     * The Handler is bound to the looper of the thread that constructs the player, so ticks and
     * their listener calls run on that thread.
     */
    private ProgressTicker progressTicker;
    private String dataSource;

    public NativePlayer() {

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnCompletionListener(this);

        state = 0;

        handler = new Handler();
        progressTicker = new ProgressTicker();
    }

    private void updateTicker(boolean start) {
        if (start) {
            handler.post(progressTicker);
        } else {
            handler.removeCallbacks(progressTicker);
        }
    }

    @Override
    public byte getBuffered() {
        return buffered;
    }

    @Override
    public void seekTo(int position) {
        if (isActive()) {
            player.seekTo((int) AppUtils.secondsToMs(position));
        }
    }

    @Override
    public void play(String dataSource, boolean isFile) {

        if (isFile) {
            // A local file is reported as fully buffered; for a stream the value comes from
            // onBufferingUpdate.
            buffered = 100;
        }
        this.dataSource = dataSource;
        try {

            // Reset returns the player to idle from any state, so a source can be set again.
            player.reset();
            player.setDataSource(dataSource);
            setState((byte) 1, true);
            player.prepareAsync();

        } catch (IOException e) {
            AppUtils.logMessage("[NativePlayer]createAndStart error: " + e.getMessage());
            setState((byte) 6, true);
        }
    }

    @Override
    public int getDuration() {
        return AppUtils.msToSeconds(player.getDuration());
    }

    @Override
    public int getPosition() {
        return AppUtils.msToSeconds(player.getCurrentPosition());
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            setState((byte) 4, true);
            player.pause();
            updateTicker(false);
        }
    }

    @Override
    public void resume() {
        if (isIdle()) {
            // From idle, ended or error the last source is played again from the start, passed as
            // a stream (isFile false).
            play(dataSource, false);

        } else if (isPaused()) {
            setState((byte) 3, true);
            player.start();
            updateTicker(true);
        }
    }

    @Override
    public void stop() {
        // pause only acts while playing, which also stops the ticker.
        pause();
        // Reset, not release, so that play or resume can use the same player again.
        player.reset();
        // The field is set directly, so the listener is not told about the return to idle.
        state = 0;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (isActive()) {
            buffered = (byte) percent;
            notifyState((byte) 7);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The position goes back to the start and the player is shown as paused (4), so resume
        // starts the same media again without preparing it.
        seekTo(0);
        setState((byte) 4, true);
        updateTicker(false);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        updateTicker(false);
        setState((byte) 6, true);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The field becomes playing (3) while the listener is told prepared (2), so it sees the
        // prepare finish even though the state is already playing.
        state = 3;
        player.start();
        notifyState((byte) 2);
        updateTicker(true);
    }

    private class ProgressTicker implements Runnable {
        @Override
        public void run() {
            notifyState((byte) 8);
            handler.postDelayed(progressTicker, 1000);
        }
    }
}
