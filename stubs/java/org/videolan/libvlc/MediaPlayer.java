// Stand-in for LibVLC's MediaPlayer: opens the media's URL to check it can be read, and reports the resulting states; decodes no audio.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MediaPlayer {

    private static final String TAG = "MediaPlayer";
    private static final int TIMEOUT_MS = 10000;
    private static final int PROBE_BYTES = 4096;

    private static final int OPEN_FAILED = 0;
    /** The probe filled its buffer, so there is more to play. */
    private static final int OPEN_MORE = 1;
    /** The whole source fit in the probe: it plays through at once. */
    private static final int OPEN_ALL = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Media media;
    private boolean released;
    /** Bumped whenever playback is halted, so the result of an open still running is ignored. */
    private int generation;
    private boolean opening;
    private boolean playing;
    private boolean paused;
    private long positionMs;
    private long playingSince;

    public MediaPlayer(LibVLC libVLC) {
        if (libVLC == null || libVLC.isReleased()) {
            throw new IllegalStateException("LibVLC is null or released");
        }
    }

    /** Replaces the media; any playback of the previous one is stopped. */
    public void setMedia(Media media) {
        checkNotReleased();
        if (this.media != null && (opening || playing || paused)) {
            this.media.postState(Media.State.Stopped);
        }
        halt();
        this.media = media;
    }

    /**
     * Resumes when paused; otherwise opens the media on a background thread and reports Opening,
     * then Playing or Error (and Ended when the whole source was read while opening).
     */
    public void play() {
        checkNotReleased();
        if (media == null || media.isReleased() || opening || playing) {
            return;
        }
        if (paused) {
            paused = false;
            playing = true;
            playingSince = SystemClock.uptimeMillis();
            media.postState(Media.State.Playing);
            return;
        }
        opening = true;
        positionMs = 0;
        final int openGeneration = ++generation;
        final Media target = media;
        // States reach only the Media's listener; LibVLC's MediaPlayer also sends its own events
        // through MediaPlayer.EventListener.
        target.postState(Media.State.Opening);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = open(target.getLocation());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOpened(openGeneration, target, result);
                    }
                });
            }
        }, "libvlc-open").start();
    }

    private void onOpened(int openGeneration, Media target, int result) {
        if (released || openGeneration != generation) {
            return;
        }
        opening = false;
        if (result == OPEN_FAILED) {
            target.postState(Media.State.Error);
            return;
        }
        target.postState(Media.State.Playing);
        if (result == OPEN_ALL) {
            target.postState(Media.State.Ended);
        } else {
            playing = true;
            playingSince = SystemClock.uptimeMillis();
        }
    }

    private static int open(String location) {
        URLConnection connection = null;
        try {
            // Schemes java.net.URL has no handler for, such as rtsp, throw here and end as Error,
            // though LibVLC can open them.
            connection = new URL(location).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    Log.w(TAG, "Cannot open " + location + ": HTTP " + code);
                    return OPEN_FAILED;
                }
            }
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[PROBE_BYTES];
                int total = 0;
                while (total < buffer.length) {
                    int read = in.read(buffer, total, buffer.length - total);
                    if (read < 0) {
                        if (total == 0) {
                            Log.w(TAG, "Cannot open " + location + ": no data");
                            return OPEN_FAILED;
                        }
                        return OPEN_ALL;
                    }
                    total += read;
                }
                return OPEN_MORE;
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot open " + location, e);
            return OPEN_FAILED;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    public void pause() {
        if (!playing) {
            return;
        }
        positionMs = getTime();
        playing = false;
        paused = true;
        media.postState(Media.State.Paused);
    }

    /** Moves the play position; it keeps advancing from there while playing. */
    public void setTime(long time) {
        if (media == null) {
            return;
        }
        positionMs = Math.max(0, time);
        if (playing) {
            playingSince = SystemClock.uptimeMillis();
        }
    }

    /** Play position in ms: time spent playing since the media opened, plus any seek. */
    public long getTime() {
        if (playing) {
            // This is uptime since playing began, not the decoder's position that LibVLC reports.
            return positionMs + SystemClock.uptimeMillis() - playingSince;
        }
        return positionMs;
    }

    /** Length in ms; 0 because the stand-in does not decode the media to learn it. */
    public long getLength() {
        return 0;
    }

    /** Stops playback without further events; the player cannot be used afterwards. */
    public void release() {
        halt();
        media = null;
        released = true;
    }

    private void halt() {
        generation++;
        opening = false;
        playing = false;
        paused = false;
        positionMs = 0;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("MediaPlayer is released");
        }
    }
}
