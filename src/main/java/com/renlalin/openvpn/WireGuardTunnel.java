/*
 * Implements the WireGuard backend's Tunnel interface as a thin adapter: state changes go to an
 * optional callback, and the tunnel always reports the same fixed name.
 */
package com.renlalin.openvpn;

import androidx.annotation.NonNull;

import com.wireguard.android.backend.Tunnel;

public class WireGuardTunnel implements Tunnel {

    public interface StateCallback {
        void onStateChanged(Tunnel.State newState);
    }

    public final StateCallback callback;

    public WireGuardTunnel(StateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onStateChange(@NonNull Tunnel.State state) {
        // A null callback is allowed, and state changes are then dropped.
        if (callback != null)
            callback.onStateChanged(state);
    }

    @Override
    public @NonNull String getName() {
        return "Acme_Tunnel";
    }
}
