/*
 * Holds the DNS settings for a tunnel and turns them into JSON with Gson. The JSON keys are the
 * names given in the SerializedName annotations, so dnsIp is written as "dnsIP".
 */
package com.renlalin.openvpn;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DnsConfig implements Serializable {
    @SerializedName("serverAddress")
    String serverAddress;
    @SerializedName("dns1")
    String dns1;
    @SerializedName("dns2")
    String dns2;
    @SerializedName("dnsIP")
    String dnsIp;
    @SerializedName("dohHost")
    String dohHost;
    @SerializedName("dohPath")
    String dohPath;

    public String toJson() {
        return new Gson().toJson(this);
    }
}
