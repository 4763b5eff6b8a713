/*
 * Gson model for a country with a name and a code3 value; toString returns the name, so widgets
 * that show objects through toString display it.
 */
package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;

public class Country {
    @SerializedName("_name")
    public String name;
    @SerializedName("_code3")
    public String code3;

    @Override
    public String toString() {
        return name;
    }
}
