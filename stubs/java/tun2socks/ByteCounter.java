// Stand-in for Outline's gomobile tun2socks library (not served): receives the tunnel's byte counts.
package tun2socks;

public interface ByteCounter {
    void updateBytesIn(long bytes);

    void updateBytesOut(long bytes);
}
