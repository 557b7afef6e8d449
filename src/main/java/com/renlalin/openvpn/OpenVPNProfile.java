/*
 * Holds the server settings of a Shadowsocks profile, built either from separate values or from
 * JSON through Gson, with the DNS fields inherited from DnsConfig.
 */
package com.renlalin.openvpn;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OpenVPNProfile extends DnsConfig implements Serializable {

    @SerializedName("serverPort")
    String serverPort;
    @SerializedName("cipher")
    String cipher;
    @SerializedName("password")
    String password;

    public OpenVPNProfile(String serverAddress, String serverPort, String cipher, String password) {
        // The password argument packs several values joined by "&&&": password, dns1, dns2, and
        // optionally dohHost, dohPath and dnsIp. Example: "pw&&&a&&&b" gives password pw, dns1 a
        // and dns2 b. Fewer than three parts throws, and more than three parts needs all six.
        String[] credentials = password.split("&&&");
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.cipher = cipher;
        this.password = credentials[0];
        this.dns1 = credentials[1];
        this.dns2 = credentials[2];
        if (credentials.length > 3) {
            this.dohHost = credentials[3];
            this.dohPath = credentials[4];
            this.dnsIp = credentials[5];
        }
    }

    /**
     * Gson sets the fields directly from the JSON keys, so the password is kept whole with no
     * splitting.
     */
    public static OpenVPNProfile fromJson(String cfg) {
        Gson gs = new Gson();
        return gs.fromJson(cfg, OpenVPNProfile.class);
    }
}
