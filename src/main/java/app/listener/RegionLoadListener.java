package app.listener;

/**
 * Notified when a region load starts and when it stops.
 */
public interface RegionLoadListener {
    void onStarted();

    void onStopped();
}
