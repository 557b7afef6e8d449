/*
 * Gson model of a connection response with a status, private and public addresses, IPv4 and IPv6,
 * and two pairs of DNS servers. getIp and getPrivateAddress turn null into an empty string.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class ConnectionInfo {
    @SerializedName("status")
    String status;

    @SerializedName("private")
    String privateAddress;

    @SerializedName("ip")
    String ip;

    @SerializedName("ipv6")
    String ipv6;

    @SerializedName("dns_1")
    String dns1;

    @SerializedName("dns_2")
    String dns2;

    @SerializedName("special_dns_1")
    String specialDns1;

    @SerializedName("special_dns_2")
    String specialDns2;

    public String getDns1() {
        return dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public String formatAddress(String ipv6prefix) {

        StringBuilder result = new StringBuilder();

        if(ip != null) {
            result.append(ip);
        }

        if (ipv6prefix != null && ipv6 != null) {
            result.append(", ");
            result.append(ipv6prefix);
            result.append(ipv6);
        }

        return result.toString();
    }

    public String getIp() {
        return ip == null ? "" : ip;
    }

    public String getIpv6() {
        return ipv6;
    }

    public String getPrivateAddress() {
        return privateAddress == null ? "" : privateAddress;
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
