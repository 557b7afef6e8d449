/*
 * Gson model of a configuration response with a status, a uuid, two pairs of DNS servers and
 * DNS-over-HTTPS settings: a host, a list of IPs and a map of paths. It matches NaiveConfig except
 * that a single uuid takes the place of the username and password pair.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class XrayConfig {
    @SerializedName("status")
    String status;

    @SerializedName("xray_uuid")
    String xrayUuid;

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
     * Returns an empty string when the map is missing or has no such key, so callers need no null
     * check for either case.
     */
    public String getDohPath(String key) {
        if(dohPath != null && dohPath.containsKey(key))
            return dohPath.get(key);

        return "";
    }

    public String getXrayUuid() {
        return xrayUuid;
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
