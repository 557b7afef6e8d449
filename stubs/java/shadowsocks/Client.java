// Stand-in for Outline's gomobile shadowsocks library (not served): a client for one server.
package shadowsocks;

public class Client {
    final Config config;

    public Client(Config config) {
        this.config = config;
    }
}
