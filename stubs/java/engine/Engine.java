// Stand-in for the gomobile tun2socks engine library (not served). start() accepts the inserted key as
// tun2socks does (device "fd://N", proxy "socks5://host:port") and runs until stop(); no packets are
// relayed, so the totals stay 0.
package engine;

public final class Engine {
    private static Key key;
    private static boolean running;

    public static synchronized void insert(Key k) {
        key = k;
    }

    public static synchronized boolean start() {
        running = key != null && key.device != null && key.device.matches("fd://\\d+")
                && key.proxy != null && key.proxy.matches("socks5://[^:/]+:\\d+");
        return running;
    }

    public static synchronized void stop() {
        running = false;
    }

    public static void currentTotalStats(StatCollector collector) {
        collector.onStats(0, 0);
    }
}
