/*
 * Gson model of one alternative stream under a Station, with its own service id, short name,
 * publish date, stream URL, custom-player flag and city. It also has a display name that is set
 * locally. Station reads these fields when its selected index points at this entry.
 */
package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;
import com.privera.khmereradio.utility.AppUtils;

public class SubStation {

    @SerializedName("_sid")
    public int serviceId;

    @SerializedName("_name_short")
    public String shortName;

    @SerializedName("_pub_date")
    public long pubDate;

    @SerializedName("_stream_url")
    public String streamUrl;

    @SerializedName("_custom_player")
    public boolean customPlayer;

    @SerializedName("_city")
    public int cityId;

    private String displayName;

    /**
     * serviceId takes station.stationId. customPlayer is not copied and stays false, and
     * displayName stays null.
     */
    public static SubStation fromStation(Station station) {
        SubStation subStation = new SubStation();
        subStation.serviceId = station.stationId;
        subStation.shortName = station.shortName;
        subStation.pubDate = station.pubDate;
        subStation.streamUrl = station.streamUrl;
        subStation.cityId = station.cityId;

        return subStation;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Multiplies the publish date in seconds by 1000 before formatting; isLive uses the same
     * zero-means-live rule as Station.
     */
    public String getFormattedPubDate() {
        return AppUtils.formatDate(pubDate * 1000, "d-MMM hh:mma");
    }

    public boolean isLive() {
        return pubDate == 0;
    }
}
