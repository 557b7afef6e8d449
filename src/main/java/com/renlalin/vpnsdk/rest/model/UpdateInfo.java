/*
 * Holds the last_update number; an absent key leaves it at zero.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class UpdateInfo {

    @SerializedName("last_update")
    public long lastUpdate;
}
