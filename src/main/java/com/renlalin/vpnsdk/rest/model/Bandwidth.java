/*
 * Gson wrapper holding a single bandwidth string read from the bw key.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class Bandwidth {
    @SerializedName("bw")
    String bandwidth;

    public String getBandwidth() {
        return bandwidth;
    }
}
