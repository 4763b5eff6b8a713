/*
 * Gson model of the stations reply, carrying the event block, an icon directory string and the
 * array of Station entries.
 */
package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;

public class StationsResponse {

    @SerializedName("_event")
    public EventInfo event;

    @SerializedName("_icon_directory")
    public String iconDirectory;

    @SerializedName("_data")
    public Station[] stations;
}
