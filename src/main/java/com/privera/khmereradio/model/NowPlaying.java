/*
 * Immutable description of what the player handles: ids, title, icon name, stream URL or file
 * path, publish time in seconds, a custom-player flag and a NowPlayingType. fromStation builds one
 * from a Station's selected entry, while Recording and DownloadedPodcast build their own.
 * EradioApp.startPlayback reads hasNoPubDate, isCustomPlayer, getStreamUrl and isOffline to pick a
 * player and start it.
 */
package com.privera.khmereradio.model;

import com.privera.khmereradio.utility.AppUtils;

public class NowPlaying {

    private int stationId;
    private int serviceId;
    private String title;
    private String iconName;
    private String streamUrl;
    private long pubDate;
    private boolean customPlayer;
    private NowPlayingType type;

    public NowPlaying(int stationId,
            int serviceId,
            String title,
            String iconName,
            String streamUrl,
            boolean customPlayer,
            long pubDate,
            NowPlayingType type) {

        this.stationId = stationId;
        this.serviceId = serviceId;
        this.title = title;
        this.iconName = iconName;
        this.streamUrl = streamUrl;
        this.customPlayer = customPlayer;
        this.pubDate = pubDate;
        this.type = type;
    }

    /**
     * Service id, stream URL, custom flag and publish date come from Station's getters, so they
     * follow the selected sub-station; the station id, name and icon always come from the main
     * station. The type is LIVE when the selected entry's pubDate is 0, and PODCAST otherwise.
     */
    public static NowPlaying fromStation(Station station) {
        NowPlayingType type = station.isCurrentlyLive() ? NowPlayingType.LIVE : NowPlayingType.PODCAST;
        return new NowPlaying(
                station.stationId,
                station.getServiceId(),
                station.name,
                station.icon,
                station.getStreamUrl(),
                station.isCustomPlayer(),
                station.getPubDate(),
                type
        );
    }

    public String getIconName() {
        return iconName;
    }

    public int getStationId() {
        return stationId;
    }

    public long getPubDate() {
        return pubDate;
    }

    /**
     * pubDate is in seconds, so it is multiplied by 1000 to get the milliseconds the formatter
     * needs; for example, 60 becomes 60000.
     */
    public String getFormattedPubDate() {
        return AppUtils.formatDate(pubDate * 1000, "d-MMM hh:mma");
    }

    public int getServiceId() {
        return serviceId;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getTitle() {
        return title;
    }

    public NowPlayingType getType() {
        return type;
    }

    public boolean isCustomPlayer() {
        return customPlayer;
    }

    /**
     * A zero publish date marks a live stream, the same rule as Station.isCurrentlyLive.
     */
    public boolean hasNoPubDate() {
        return pubDate == 0;
    }

    public boolean isOffline() {
        return type == NowPlayingType.DOWNLOADED_PODCAST || type == NowPlayingType.RECORD;
    }

    /**
     * OLDER_PODCAST counts as neither offline nor streamable under these two checks.
     */
    public boolean isStreamable() {
        return type == NowPlayingType.LIVE || type == NowPlayingType.PODCAST;
    }
}
