// Stand-in for Outline's gomobile tun2socks library (not served): a running tunnel.
package tun2socks;

public interface Tunnel {
    boolean isConnected();

    void disconnect();
}
