package listeners;

/** Byte counts and speeds (bytes per second) from the VPN service's traffic broadcasts. */
public interface TrafficListener {
    void onTrafficUpdate(long bytesIn, long bytesOut, long speedIn, long speedOut);
}
