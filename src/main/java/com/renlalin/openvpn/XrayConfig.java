/*
 * Carries an Xray configuration template together with the server address and the DNS settings
 * inherited from DnsConfig. It is built either field by field or from JSON with Gson.
 */
package com.renlalin.openvpn;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class XrayConfig extends DnsConfig implements Serializable {

    /**
     * Raw template text; XrayRunner passes it to XrayConfigWriter, which fills in its
     * placeholders.
     */
    @SerializedName("config")
    String config;

    public XrayConfig(String serverAddress, String config, String dns1, String dns2, String dnsIp, String dohHost, String dohPath) {
        this.config = config;
        this.dns1 = dns1;
        this.dns2 = dns2;
        this.dnsIp = dnsIp;
        this.dohHost = dohHost;
        this.dohPath = dohPath;
        this.serverAddress = serverAddress;
    }

    public static XrayConfig fromJson(String wgCfg) {
        Gson gs = new Gson();
        return gs.fromJson(wgCfg, XrayConfig.class);
    }
}
