/*
 * Plays media through LibVLC, driving Player's state codes from the media's events rather than
 * from call results. play, resume and pause only ask LibVLC to act; the StateChanged events that
 * follow set playing, paused, ended or error. No buffering progress or ticks are sent.
 */
package app.player;

import android.content.Context;
import android.net.Uri;

import com.privera.khmereradio.utility.AppUtils;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VlcPlayer extends Player implements Media.EventListener {

    protected MediaPlayer player;
    private LibVLC libVlc;
    private Media media;

    public VlcPlayer(Context context) {

        libVlc = new LibVLC(context);
        player = new MediaPlayer(libVlc);

        state = 0;
    }

    @Override
    public byte getBuffered() {
        // No buffering percentage is tracked here, so this is always 0.
        return 0;
    }

    @Override
    public void seekTo(int position) {
        if (isActive()) {
            player.setTime(AppUtils.secondsToMs(position));
        }
    }

    @Override
    public void play(String dataSource, boolean isFile) {
        // The media of an earlier play is released before it is replaced.
        if (media != null) {
            media.release();
        }
        // A file is opened by its path, anything else is parsed as a URI. The listener is attached
        // to each new Media because state events come from the media.
        media = isFile ? new Media(libVlc, dataSource) : new Media(libVlc, Uri.parse(dataSource));
        media.setEventListener(this);
        player.setMedia(media);

        setState((byte) 1, true);
        player.play();
    }

    @Override
    public void onEvent(Media.Event event) {
        String type = "Unknown event";
        // Only StateChanged affects the player; other event types are just logged by name.
        switch (event.type) {
            case Media.Event.MetaChanged:
                type = "event[MetaChanged]";
                break;
            case Media.Event.ParsedChanged:
                type = "event[ParsedChanged]";
                break;
            case Media.Event.DurationChanged:
                type = "event[DurationChanged]";
                break;
            case Media.Event.SubItemAdded:
                type = "event[SubItemAdded]";
                break;
            case Media.Event.SubItemTreeAdded:
                type = "event[SubItemTreeAdded]";
                break;
            case Media.Event.StateChanged:
                AppUtils.logMessage("event[StateChanged]");
                handleVlcState();
                return;
        }
        AppUtils.logMessage(type);
    }

    private void handleVlcState() {
        String stateString = "Unknown state";
        // The state is read from the current media, not from the event; only Playing, Paused,
        // Error and Ended change the player.
        switch (media.getState()) {
            case Media.State.NothingSpecial:
                stateString = "state[NothingSpecial]";
                break;
            case Media.State.Opening:
                stateString = "state[Opening]";
                break;
            case Media.State.Playing:
                AppUtils.logMessage("state[Playing]");
                handlePlaying();
                return;
            case Media.State.Paused:
                AppUtils.logMessage("state[Paused]");
                setState((byte) 4, true);
                return;
            case Media.State.Error:
                AppUtils.logMessage("state[Error]");
                setState((byte) 6, true);
                return;
            case Media.State.Ended:
                AppUtils.logMessage("state[Ended]");
                handleEnded();
                return;
            case Media.State.Stopped:
                stateString = "state[Stopped]";
                break;
            case Media.State.MAX:
                stateString = "state[MAX]";
                break;
        }
        AppUtils.logMessage(stateString);
    }

    private void handleEnded() {
        // Ended while playing means the media finished (5); ended while still preparing means it
        // never started and counts as an error (6). In any other state, such as paused, nothing
        // changes.
        if (isPlaying()) {
            setState((byte) 5, true);
        } else if (isPreparing()) {
            setState((byte) 6, true);
        }
    }

    private void handlePlaying() {
        // The first Playing after preparing keeps the field at playing (3) but tells the listener
        // prepared (2), as NativePlayer does; a later Playing, such as after a pause, reports 3.
        if (isPreparing()) {
            state = 3;
            notifyState((byte) 2);
        } else {
            setState((byte) 3, true);
        }
    }


    @Override
    public int getDuration() {
        return AppUtils.msToSeconds(player.getLength());
    }

    @Override
    public int getPosition() {
        return AppUtils.msToSeconds(player.getTime());
    }


    @Override
    public void pause() {
        if (isPlaying()) {
            // Player will set the state when pause completes
            player.pause();
        }
    }

    @Override
    public void resume() {
        // From idle, ended or error the current media plays again, shown as preparing until LibVLC
        // reports Playing; from paused it simply continues; in any other state nothing happens.
        if (isIdle()) {
            setState((byte) 1, true);

        } else if (!isPaused()) {
            return;
        }
        player.play();
    }

    @Override
    public void stop() {
        pause();
        // The listener is told paused (4) before the media, media player and LibVLC instance are
        // released; the final idle state is set on the field only.
        setState((byte) 4, true);
        if (media != null) {
            media.release();
        }
        player.release();
        libVlc.release();
        state = 0;
    }
}
