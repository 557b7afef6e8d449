/*
 * Lists the supported VPN protocols together with the string names used to store and pass them.
 */
package com.calnetia;

enum VPNProtocol {
    OPENVPN("openvpn"),
    OPENVPN_8080_TCP("openvpn_8080_tcp"),
    OPENVPN_8080_UDP("openvpn_8080_udp"),
    WIREGUARD("wireguard");

    private String name;
    VPNProtocol(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Maps a stored name back to its constant, and any unknown string falls back to OPENVPN. A
     * null name throws, because a switch on a String dereferences it.
     */
    static VPNProtocol byName(String name) {
        switch (name) {
            case "openvpn": return VPNProtocol.OPENVPN;
            case "openvpn_8080_tcp": return VPNProtocol.OPENVPN_8080_TCP;
            case "openvpn_8080_udp": return VPNProtocol.OPENVPN_8080_UDP;
            case "wireguard": return VPNProtocol.WIREGUARD;
            default: return name.contentEquals("wireguard") ? VPNProtocol.WIREGUARD : VPNProtocol.OPENVPN;
        }
    }
}
