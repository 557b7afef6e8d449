/*
 * Describes a recommended protocol with an optional server and fallback flag, and maps protocol
 * codes to labels.
 */
package com.calnetia

data class Recommendation(
    val proto: String,
    val server: String = "",
    val fallback: Boolean = true,
) {
    /**
     * An unknown code, e.g. "ikev2", yields the text "openvpn".
     */
    val displayName: String
        get() =
            when (proto) {
                "openvpn" -> "OpenVPN"
                "openvpn443" -> "OpenVPN (TLS Crypt)"
                "wg" -> "WireGuard"
                "ss2" -> "Stealth Mode"
                "np" -> "StealthUP"
                else -> "openvpn"
            }
}
