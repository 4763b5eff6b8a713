// Stand-in for LibVLC's Media: a media location and its state, reporting state changes on the main looper.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class Media {

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int MetaChanged = 0;
        public static final int SubItemAdded = 1;
        public static final int DurationChanged = 2;
        public static final int ParsedChanged = 3;
        public static final int StateChanged = 4;
        public static final int SubItemTreeAdded = 5;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public static class State {
        public static final int NothingSpecial = 0;
        public static final int Opening = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int Ended = 5;
        public static final int Error = 6;
        public static final int MAX = 7;

        private State() {
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** URL string the player opens. */
    private final String location;
    private EventListener listener;
    private int state = State.NothingSpecial;
    private boolean released;

    /** Media for a local file path. */
    public Media(LibVLC libVLC, String path) {
        checkLibVLC(libVLC);
        location = new File(path).toURI().toString();
    }

    /** Media for a URI, such as an http stream. */
    public Media(LibVLC libVLC, Uri uri) {
        checkLibVLC(libVLC);
        location = uri.toString();
    }

    private static void checkLibVLC(LibVLC libVLC) {
        if (libVLC == null || libVLC.isReleased()) {
            throw new IllegalStateException("LibVLC is null or released");
        }
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** The state of the last StateChanged event delivered. */
    public int getState() {
        return state;
    }

    /** Drops the listener; events still queued for this media are not delivered. */
    public void release() {
        released = true;
        listener = null;
    }

    String getLocation() {
        return location;
    }

    boolean isReleased() {
        return released;
    }

    /**
     * Queues a change to newState on the main looper. The state is stored when the event is
     * delivered, so a listener reading getState() sees the state that event is about.
     */
    void postState(final int newState) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                state = newState;
                if (listener != null) {
                    // Only StateChanged is ever sent here; LibVLC also reports meta, duration and
                    // parse changes.
                    listener.onEvent(new Event(Event.StateChanged));
                }
            }
        });
    }
}
