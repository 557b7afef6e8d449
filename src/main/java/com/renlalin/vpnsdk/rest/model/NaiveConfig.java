/*
 * Gson model of a proxy configuration with a status, a username and password pair, and two pairs
 * of DNS servers. It also holds DNS-over-HTTPS settings: a host, a list of IPs and a map of paths.
 * getNaiveAuth joins the pair as username:password for a single credential string.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class NaiveConfig {
    @SerializedName("status")
    String status;

    @SerializedName("naive_username")
    String naiveUsername;

    @SerializedName("naive_password")
    String naivePassword;

    @SerializedName("dns_1")
    String dns1;

    @SerializedName("dns_2")
    String dns2;

    @SerializedName("special_dns_1")
    String specialDns1;

    @SerializedName("special_dns_2")
    String specialDns2;

    @SerializedName("doh_host")
    String dohHost;

    @SerializedName("doh_ip")
    ArrayList<String> dohIp;

    @SerializedName("doh_path")
    HashMap<String, String> dohPath;

    public String getDns1() {
        return dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public String getDohHost() {
        return dohHost;
    }

    public ArrayList<String> getDohIps() {
        return dohIp;
    }

    /**
     * Returns an empty string when the map is absent or lacks the key, so a missing path never
     * yields null from the map check.
     */
    public String getDohPath(String key) {
        if(dohPath != null && dohPath.containsKey(key))
            return dohPath.get(key);

        return "";
    }

    public String getNaiveAuth() {
        return naiveUsername + ":" + naivePassword;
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
