// Stand-in for Outline's gomobile tun2socks library (not served). connectShadowsocksTunnel takes the tun
// descriptor and the Shadowsocks client and returns a tunnel that stays connected until disconnect();
// no packets are relayed, so the counter gets no bytes.
package tun2socks;

import shadowsocks.Client;

public final class Tun2socks {
    public static Tunnel connectShadowsocksTunnel(long fd, Client client, boolean udp, ByteCounter counter) throws Exception {
        if (fd < 0 || client == null) throw new Exception("invalid tun descriptor or client");
        return new Tunnel() {
            volatile boolean connected = true;

            public boolean isConnected() {
                return connected;
            }

            public void disconnect() {
                connected = false;
            }
        };
    }
}
