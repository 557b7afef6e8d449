/*
 * Holds one server's address, names, country, premium flag and per-protocol flags, which
 * isProtocolEnabled looks up by key.
 */
package com.calnetia

data class ServerInfo (
    val id: String,
    val ipAddr: String,
    val serverName: String,
    val openvpn: Boolean,
    val openvpn443: Boolean,
    val openvpn2: Boolean,
    val ss2: Boolean,
    val Wg: Boolean,
    val Np: Boolean,
    val Xr: Boolean,
    val WgPublic: String,
    val ipv6Enabled: Boolean,
    val ipv6Prefix: String?,
    val wgPort: String,
    val serverTitle: String,
    val country: String,
    val premium: Boolean
) {
    /**
     * Maps a protocol key to its flag. For example, "openvpntls2" reads openvpn2, and any unknown
     * key or different casing returns false.
     */
    fun isProtocolEnabled(proto: String): Boolean {
        return when (proto) {
            "wg" -> Wg
            "openvpn" -> openvpn
            "openvpntls2" -> openvpn2
            "ss2" -> ss2
            "xr" -> Xr
            "np" -> Np
            "openvpn443" -> openvpn443
            else -> false
        }
    }
}
