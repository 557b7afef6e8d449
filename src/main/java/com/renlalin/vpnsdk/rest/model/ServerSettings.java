/*
 * Gson model of a server settings response with a status string, two pairs of DNS servers and a
 * password. Its plain getters return null for any key missing from the JSON.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class ServerSettings {
    @SerializedName("status")
    String status;

    @SerializedName("dns_1")
    String dns1;

    @SerializedName("dns_2")
    String dns2;

    @SerializedName("special_dns_1")
    String specialDns1;

    @SerializedName("special_dns_2")
    String specialDns2;

    @SerializedName("password")
    String password;

    public String getDns1() {
        return dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public String getPassword() {
        return password;
    }

    public String getSpecialDns1() {
        return specialDns1;
    }

    public String getSpecialDns2() {
        return specialDns2;
    }

    public String getStatus() {
        return status;
    }

}
