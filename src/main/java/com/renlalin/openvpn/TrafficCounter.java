/*
 * Adapts tun2socks byte-count callbacks to the backend: each update adds its count to the
 * backend's running totals through the static adders.
 */
package com.renlalin.openvpn;

import tun2socks.ByteCounter;

public class TrafficCounter implements ByteCounter {
    public final OpenVPNBackend backend;
    public TrafficCounter(final OpenVPNBackend backend) {
        this.backend = backend;
    }

    @Override
    public void updateBytesIn(long l) {
        OpenVPNBackend.addBytesIn(backend, l);
    }

    @Override
    public void updateBytesOut(long l) {
        OpenVPNBackend.addBytesOut(backend, l);
    }
}
