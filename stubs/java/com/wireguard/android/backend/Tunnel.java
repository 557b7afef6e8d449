// Stand-in for WireGuard's tunnel library (com.wireguard.android:tunnel, not served): the members called here.
package com.wireguard.android.backend;

public interface Tunnel {
    enum State { DOWN, TOGGLE, UP }

    String getName();

    void onStateChange(State newState);
}
