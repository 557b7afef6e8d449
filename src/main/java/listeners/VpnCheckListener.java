/*
 * Receives one boolean that says whether the connection counts as secured.
 */
package listeners;

public interface VpnCheckListener {
    void onResult(boolean secured);
}
