/*
 * Returns a new platform IKEv2 VPN profile builder for the given server address and identity, with
 * nothing else configured.
 */
package com.renlalin.vpnsdk;

import android.net.Ikev2VpnProfile;

/**
 * Creates an {@link android.net.Ikev2VpnProfile.Builder}.
 */
public final class Ikev2ProfileFactory {
    public static Ikev2VpnProfile.Builder createProfileBuilder(String gateway, String identity) {
        return new Ikev2VpnProfile.Builder(gateway, identity);
    }
}
