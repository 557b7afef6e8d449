/*
 * Maps OpenVPN connection levels to three status strings, either with or without regard to the
 * previous level.
 */
package com.calnetia;

import de.blinkt.openvpn.core.VpnStatus;

class Utils {
    final static String DISCONNECTED = "DISCONNECTED";
    final static String CONNECTED = "CONNECTED";
    final static String CONNECTING = "CONNECTING";

    /**
     * Connected maps to CONNECTED, and the not-connected and auth-failed levels map to
     * DISCONNECTED. Any other level is reported as CONNECTED when oldStatus was LEVEL_CONNECTED,
     * and as CONNECTING otherwise.
     */
    static String convertStatus(VpnStatus.ConnectionStatus newStatus, VpnStatus.ConnectionStatus oldStatus) {
        switch (newStatus) {
            case LEVEL_CONNECTED:
                return CONNECTED;
            case LEVEL_NOTCONNECTED: case LEVEL_AUTH_FAILED:
                return DISCONNECTED;
            default:
                return oldStatus == VpnStatus.ConnectionStatus.LEVEL_CONNECTED ? CONNECTED : CONNECTING;
        }
    }

    /**
     * Same mapping with no history, so every other level becomes CONNECTING.
     */
    static String convertStatus(VpnStatus.ConnectionStatus newStatus) {
        switch (newStatus) {
            case LEVEL_CONNECTED:
                return CONNECTED;
            case LEVEL_NOTCONNECTED: case LEVEL_AUTH_FAILED:
                return DISCONNECTED;
            default:
                return CONNECTING;
        }
    }
}
