/*
 * Serializable holder of four byte counts mapped to the JSON keys up, down, up_total and
 * down_total; the empty constructor leaves all four at zero.
 */
package com.renlalin.openvpn;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class TrafficStats implements Serializable {
    @SerializedName("up")
    long upload;
    @SerializedName("down")
    long download;

    @SerializedName("up_total")
    long uploadTotal;

    @SerializedName("down_total")
    long downloadTotal;

    public TrafficStats() {
    }
}
