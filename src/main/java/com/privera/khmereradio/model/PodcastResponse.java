/*
 * Gson wrapper that maps the "_data" array to a list of Podcast episodes.
 */
package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;

public class PodcastResponse extends ApiResponse {

    @SerializedName("_data")
    public Podcast[] podcasts;
}
