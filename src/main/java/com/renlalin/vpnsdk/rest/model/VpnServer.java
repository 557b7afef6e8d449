package com.renlalin.vpnsdk.rest.model;

import java.util.Map;

/**
 * Server entry. Ports and coordinates are kept as strings and are not parsed or checked here.
 */
public class VpnServer {
    @T6.c_2("name")
    String name;

    @T6.c_2("ip")
    String ip;

    @T6.c_2("hostname")
    String hostname;

    @T6.c_2("country")
    String country;

    @T6.c_2("flag")
    String flag;

    @T6.c_2("lat")
    String lat;

    @T6.c_2("lon")
    String lon;

    /**
     * distance and ipv6Enabled are boxed and may be null, and unboxing them without a check
     * throws.
     */
    @T6.c_2("distance")
    Double distance;

    @T6.c_2("ipv6_enabled")
    Boolean ipv6Enabled;

    @T6.c_2("wg_port")
    String wgPort;

    @T6.c_2("ipv6_prefix")
    String ipv6Prefix;

    @T6.c_2("cipher")
    String[] ciphers;

    @T6.c_2("cipher_tcp_ports")
    String[] tcpPorts;

    @T6.c_2("cipher_udp_ports")
    String[] udpPorts;

    /**
     * Primitive, so xor reads false whenever it was never set.
     */
    @T6.c_2("xor")
    boolean xor;

    @T6.c_2("xor_ports")
    String[] xorPorts;

    @T6.c_2("non_comp_port")
    String[] nonCompPorts;

    @T6.c_2("wg_public")
    String wgPublic;

    @T6.c_2("smart_dns_id")
    String smartDnsId;

    @T6.c_2("protocols")
    Map<String,Boolean> protocols;

    /**
     * Array getters return the stored arrays themselves, so writes by a caller change this server.
     */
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
     * Gives only the name, which is null when the name is unset.
     */
    @Override
    public String toString() {
        return name;
    }
}
