/*
 * Gson model for the event block of a stations reply: an image URL, a link, interval and duration
 * as plain ints, and a snowfall flag. EradioApp keeps it through setEvent.
 */
package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;

public class EventInfo {
    @SerializedName("_image")
    public String imageUrl;

    @SerializedName("_link")
    public String link;

    @SerializedName("_interval")
    public int interval;

    @SerializedName("_duration")
    public int duration;

    @SerializedName("_snowfall")
    public boolean snowfall;
}
