/*
 * Gson response model carrying two username and password pairs, one plain and one under vpn_ keys.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class Credentials extends BaseResponse {
    @SerializedName("username")
    String username;

    @SerializedName("password")
    String password;

    @SerializedName("vpn_username")
    String vpnUsername;

    @SerializedName("vpn_password")
    String vpnPassword;
}
