/*
 * Gson model of a token response: a status, the long and short tokens with their expiry
 * timestamps, and the last product change time. It uses the same JSON keys as AccountDetails.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class TokenResponse {
    @SerializedName("status")
    public String status;

    @SerializedName("last_product_change_ts")
    public long lastProductChangeTs;

    @SerializedName("long_token")
    public String longToken;

    @SerializedName("short_token")
    public String shortToken;

    @SerializedName("short_token_expire_ts")
    public long shortTokenExpireTs;

    @SerializedName("long_token_expire_ts")
    public long longTokenExpireTs;
}
