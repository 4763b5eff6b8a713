/*
 * Base for the playback back ends: it keeps the state code, buffer percentage and one listener,
 * and the is* checks group the codes. Subclasses change state through setState, which also tells
 * the listener, or send a notice alone through notifyState.
 */
package app.player;

/**
 * State codes: 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 ended, 6 error.
 * Codes 7 (buffering update) and 8 (progress tick) are only passed to the listener.
 */
public abstract class Player {
    protected byte state;
    protected byte buffered;
    protected StateListener listener;

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * With setField false only the listener hears the code; this is how codes 7 and 8 and the
     * prepared notice reach it without changing state.
     */
    protected void setState(byte state, boolean setField) {
        if (setField) {
            this.state = state;
        }
        if (this.listener != null) {
            this.listener.onStateChanged(state);
        }
    }

    protected void notifyState(byte state) {
        setState(state, false);
    }

    public abstract byte getBuffered();

    public abstract void play(String dataSource, boolean isFile);

    public abstract int getPosition();

    public abstract int getDuration();

    public abstract void seekTo(int position);

    public abstract void stop();

    public abstract void pause();

    public abstract void resume();

    public boolean isError() {
        return state == 6;
    }

    public boolean isIdle() {
        // Ended and error count as idle, so resume in either player starts the media again.
        return state == 0 || state == 6 || state == 5;
    }

    public boolean isPlaying() {
        return state == 3;
    }

    public boolean isPreparing() {
        return state == 1;
    }

    public boolean isPaused() {
        return state == 4;
    }

    public boolean isActive() {
        return state == 3 || state == 4;
    }

    public interface StateListener {
        void onStateChanged(byte state);
    }
}
