package com.renlalin.vpnsdk.rest.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Same DNS and DoH layout as NaiveConfig, with a UUID in place of the username and password pair.
 */
public class XrayConfig {
    @T6.c_2("status")
    String status;

    @T6.c_2("xray_uuid")
    String xrayUuid;

    @T6.c_2("dns_1")
    String dns1;

    @T6.c_2("dns_2")
    String dns2;

    @T6.c_2("special_dns_1")
    String specialDns1;

    @T6.c_2("special_dns_2")
    String specialDns2;

    @T6.c_2("doh_host")
    String dohHost;

    @T6.c_2("doh_ip")
    ArrayList<String> dohIp;

    @T6.c_2("doh_path")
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

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<String> getDohIps() {
        return dohIp;
    }

    /**
     * Returns an empty string when the map is missing or lacks the key. A key mapped to null still
     * returns null.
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
