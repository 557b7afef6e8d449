// Stand-in for the gomobile tun2socks engine library (not served): receives byte totals.
package engine;

public interface StatCollector {
    void onStats(long up, long down);
}
