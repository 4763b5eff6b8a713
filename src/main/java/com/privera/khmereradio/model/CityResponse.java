/*
 * Gson model for a cities reply: a data object holding a version number and an array of City
 * entries, each read from its underscore-prefixed JSON key.
 */
package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;

public class CityResponse {

    @SerializedName("_data")
    public CityData data;

    public class CityData {
        @SerializedName("_version")
        public int version;

        @SerializedName("_cities")
        public City[] cities;
    }
}
