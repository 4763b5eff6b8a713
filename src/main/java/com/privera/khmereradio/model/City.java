package com.privera.khmereradio.model;

import com.google.gson.annotations.SerializedName;

/**
 * A region of the chosen country; lists show it by its name.
 */
public class City {
    /**
     * The JSON field names carry a leading underscore.
     */
    @SerializedName("_id")
    public int id;
    @SerializedName("_name")
    public String name;

    public City(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Lists that render items through toString show the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
