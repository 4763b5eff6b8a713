/*
 * Gson model for one podcast episode, with a stream URL and a publish date in seconds. toString
 * shows the date after scaling it to milliseconds. DownloadedPodcast extends this class and reuses
 * getFormattedDate.
 */
package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;
import com.privera.khmereradio.utility.AppUtils;

public class Podcast {

    @SerializedName("_stream_url")
    public String streamUrl;

    @SerializedName("_pub_date")
    public long pubDate;

    protected String getFormattedDate() {
        String dateFormat = "d-MMM (hh:mm a)";
        return AppUtils.formatDate(pubDate * 1000, dateFormat);
    }

    @Override
    public String toString() {
        return getFormattedDate();
    }
}
