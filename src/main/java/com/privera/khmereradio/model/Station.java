/*
 * Gson model of a station that may carry sub-stations, plus local UI state: a starred flag and a
 * selected index. Index 0 selects the main station's own fields, and index n selects
 * subStations[n-1]. City, service id, short name, publish date, stream URL and custom-player flag
 * are all read through that index. A publish date of 0 marks a live stream and a positive one
 * marks a podcast; hasLiveStream, hasPodcasts and isCurrentlyLive depend on that rule.
 */
package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;

public class Station {

    @SerializedName("_id")
    public int stationId;
    @SerializedName("_sid")
    public int serviceId;
    @SerializedName("_name")
    public String name;
    @SerializedName("_name_short")
    public String shortName;
    @SerializedName("_icon")
    public String icon;
    @SerializedName("_pub_date")
    public long pubDate;
    @SerializedName("_stream_url")
    public String streamUrl;
    @SerializedName("_custom_player")
    public boolean customPlayer;
    @SerializedName("_city")
    public int cityId;
    @SerializedName("_subs")
    public SubStation[] subStations;

    private boolean starred;
    /**
     * Must stay between 0 and getSubStationCount(). With two sub-stations, index 2 reads
     * subStations[1]; any non-zero index fails when subStations is null.
     */
    private int selectedIndex;

    public int getCityId() {
        return selectedIndex == 0 ? cityId : subStations[selectedIndex - 1].cityId;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public boolean isCustomPlayer() {
        return (selectedIndex == 0 ? customPlayer
                : subStations[selectedIndex - 1].customPlayer);
    }

    public String getShortName() {
        return selectedIndex == 0 ? shortName : subStations[selectedIndex - 1].shortName;
    }

    /**
     * Starred stations get a "* " prefix, so "Radio One" shows as "* Radio One".
     */
    public String getDisplayName() {
        return (starred ? "* " + name : name);
    }

    public long getPubDate() {
        return selectedIndex == 0 ? pubDate : subStations[selectedIndex - 1].pubDate;
    }

    public int getServiceId() {
        return selectedIndex == 0 ? serviceId : subStations[selectedIndex - 1].serviceId;
    }

    public String getStreamUrl() {
        return selectedIndex == 0 ? streamUrl : subStations[selectedIndex - 1].streamUrl;
    }

    public int getSubStationCount() {
        return subStations == null ? 0 : subStations.length;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Checks the main station and every sub-station, not only the selected one, and returns true
     * if any has publish date 0.
     */
    public boolean hasLiveStream() {
        if (pubDate == 0) {
            return true;
        }
        if (subStations != null) {
            for (SubStation ss : subStations) {
                if (ss.pubDate == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as hasLiveStream but looks for pubDate > 0, so one station can return true from
     * both methods.
     */
    public boolean hasPodcasts() {
        if (pubDate > 0) {
            return true;
        }
        if (subStations != null) {
            for (SubStation ss : subStations) {
                if (ss.pubDate > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isStarred() {
        return starred;
    }

    /**
     * Unlike hasLiveStream, this looks only at the currently selected entry.
     */
    public boolean isCurrentlyLive() {
        return getPubDate() == 0;
    }
}
