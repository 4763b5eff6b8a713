package app.listener;

/**
 * Notified when a region load fails and when the regions are stored.
 */
public interface RegionLoadListener {
    void onLoadError();

    void onRegionsLoaded();
}
