/*
 * Gson model of one VPN server. It holds name, address and hostname, country and flag, coordinates
 * and distance, IPv6 support and prefix, cipher and port lists, a xor flag with its ports, a wg
 * port and public key, a smart DNS id and a map of protocol flags. The getters return the stored
 * values as they are, including null for absent keys and the arrays and map themselves. toString
 * returns only the name.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class VpnServer {
    @SerializedName("name")
    String name;

    @SerializedName("ip")
    String ip;

    @SerializedName("hostname")
    String hostname;

    @SerializedName("country")
    String country;

    @SerializedName("flag")
    String flag;

    /**
     * Latitude and longitude are kept as strings, so callers must parse them before doing any
     * arithmetic.
     */
    @SerializedName("lat")
    String lat;

    @SerializedName("lon")
    String lon;

    /**
     * The boxed Double and Boolean stay null when their key is missing, unlike the primitive xor
     * below, which defaults to false.
     */
    @SerializedName("distance")
    Double distance;

    @SerializedName("ipv6_enabled")
    Boolean ipv6Enabled;

    /**
     * The wg port is a string here, unlike the int ports held by Endpoint.
     */
    @SerializedName("wg_port")
    String wgPort;

    @SerializedName("ipv6_prefix")
    String ipv6Prefix;

    @SerializedName("cipher")
    String[] ciphers;

    @SerializedName("cipher_tcp_ports")
    String[] tcpPorts;

    @SerializedName("cipher_udp_ports")
    String[] udpPorts;

    @SerializedName("xor")
    boolean xor;

    @SerializedName("xor_ports")
    String[] xorPorts;

    @SerializedName("non_comp_port")
    String[] nonCompPorts;

    @SerializedName("wg_public")
    String wgPublic;

    @SerializedName("smart_dns_id")
    String smartDnsId;

    /**
     * Maps string keys to Boolean flags, and a flag read from a JSON null stays null.
     */
    @SerializedName("protocols")
    Map<String,Boolean> protocols;

    public String[] getCiphers() {
        return ciphers;
    }

    public String getCountry() {
        return country;
    }

    public Double getDistance() {
        return distance;
    }

    public String getFlag() {
        return flag;
    }

    public String getHostname() {
        return hostname;
    }

    public Boolean getIpv6Enabled() {
        return ipv6Enabled;
    }

    public String getIpv6Prefix() {
        return ipv6Prefix;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String[] getNonCompPorts() {
        return nonCompPorts;
    }

    public Map<String, Boolean> getProtocols() {
        return protocols;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public String getSmartDnsId() {
        return smartDnsId;
    }

    public String[] getTcpPorts() {
        return tcpPorts;
    }

    public String[] getUdpPorts() {
        return udpPorts;
    }

    public String getWgPort() {
        return wgPort;
    }

    public String getWgPublic() {
        return wgPublic;
    }

    public String[] getXorPorts() {
        return xorPorts;
    }

    public boolean isXor(){
        return xor;
    }

    /**
     * Returns null when the name key was absent from the JSON.
     */
    @Override
    public String toString() {
        return name;
    }
}
