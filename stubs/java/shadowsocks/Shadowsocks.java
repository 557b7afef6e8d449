// Stand-in for Outline's gomobile shadowsocks library (not served). checkConnectivity opens a TCP
// connection to the client's server and answers with Outline's codes: 0 reachable, 5 unreachable.
package shadowsocks;

import java.net.InetSocketAddress;
import java.net.Socket;

public final class Shadowsocks {
    public static final long NO_ERROR = 0, UNREACHABLE = 5;

    public static long checkConnectivity(Client client, boolean tcp, String url, long timeoutSeconds, long attempts) throws Exception {
        for (long i = 0; i < Math.max(attempts, 1); i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(client.config.host, (int) client.config.port), (int) timeoutSeconds * 1000);
                return NO_ERROR;
            } catch (java.io.IOException ignored) {
            }
        }
        return UNREACHABLE;
    }
}
