/*
 * Reads the integer secured key; any nonzero value counts as secured, and an absent key reads as
 * zero.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class SecurityFlag {
    @SerializedName("secured")
    int secured;

    public boolean isSecured() {
        return secured != 0;
    }

}
