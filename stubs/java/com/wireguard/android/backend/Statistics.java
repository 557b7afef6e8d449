// Stand-in for WireGuard's tunnel library (com.wireguard.android:tunnel, not served): byte totals of a tunnel.
package com.wireguard.android.backend;

public class Statistics {
    private final long rx;
    private final long tx;

    Statistics(long rx, long tx) {
        this.rx = rx;
        this.tx = tx;
    }

    public long totalRx() {
        return rx;
    }

    public long totalTx() {
        return tx;
    }
}
