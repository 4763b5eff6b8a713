/*
 * Gson wrapper that maps the "_data" array to a list of Country entries.
 */
package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;

public class CountryResponse extends ApiResponse {

    @SerializedName("_data")
    public Country[] countries;
}
