/*
 * Receives packets from SimpleTun2Socks through PacketFlow and writes each one to the tun output
 * stream, adding its length to the tunnel's bytesWritten; a failed write is logged and the packet
 * is dropped.
 */
package com.renlalin.openvpn;

import SimpleTun2Socks.PacketFlow;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class TunPacketWriter implements PacketFlow {
    private final ProxyTunnel tunnel;
    private final FileOutputStream output;

    public TunPacketWriter(final ProxyTunnel tunnel, final FileOutputStream output) {
        this.tunnel = tunnel;
        this.output = output;
    }

    @Override
    public void log(String s) {
        Log.d("NP", s);
    }

    @Override
    public void writePacket(byte[] packet) {
        try {
            this.output.write(packet);
            this.tunnel.bytesWritten += packet.length;
        } catch (IOException ex) {
            Log.d("NP", "Stream is closed");
        }

    }
}
