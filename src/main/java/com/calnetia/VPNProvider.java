package com.calnetia;

/**
 * One VPN backend (OpenVPN or WireGuard) as VpnManager and VPNWidget drive it.
 */
public interface VPNProvider {
    enum VPNStatus { CONNECTED, CONNECTING, DISCONNECTED }

    interface VPNStateListener {
        void onStateChange(VPNStatus status, String errorMessage);

        void onNetworkAvailabilityChange(boolean availability);
    }

    void connect(String username, String password, String config);

    void disconnect();

    void setOnStateChangeListener(VPNStateListener listener);

    VPNStatus getStatus();
}
