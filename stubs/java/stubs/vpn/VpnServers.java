// Stand-in for the VPN provider's tunnel servers (can't be had): on each server address of
// stubs/api-data.json it answers on the ports the server configs name, TCP (cipher_tcp_ports, ss2_port,
// xr_port, 443 for NaiveProxy) by echoing what comes, UDP (cipher_udp_ports, ipsec_port, wg_port) by
// echoing each datagram. A port that can't be bound (taken, or privileged) is left out. start() is
// idempotent across Robolectric sandboxes (its state is kept in the system properties); stop() closes
// all, so the servers become unreachable.
package stubs.vpn;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every bound socket and every accepted connection goes into one shared copy-on-write list, and
 * the Runnable stored under the system-property key closes them all, so stop() must remove that
 * key before a later start() can bind afresh. Each listener and each echo loop runs on its own
 * daemon thread, which ends quietly once its socket is closed.
 */
public final class VpnServers {
    private static final String KEY = "stubs.vpn.servers";

    private VpnServers() {
    }

    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(KEY) != null) return;
            List<Closeable> open = new CopyOnWriteArrayList<>();
            try {
                String path = System.getProperty("stubs.api.data", "stubs/api-data.json");
                JsonObject data = JsonParser.parseString(Files.readString(Paths.get(path))).getAsJsonObject();
                for (JsonElement e : data.getAsJsonArray("servers")) {
                    JsonObject s = e.getAsJsonObject();
                    InetAddress ip = InetAddress.getByName(s.get("ip").getAsString());
                    for (String p : ports(s, "cipher_tcp_ports", "ss2_port", "xr_port")) tcp(ip, p, open);
                    tcp(ip, "443", open);
                    for (String p : ports(s, "cipher_udp_ports", "ipsec_port", "wg_port")) udp(ip, p, open);
                }
            } catch (Exception e) {
                throw new IllegalStateException("VPN server stand-ins did not start", e);
            }
            System.getProperties().put(KEY, (Runnable) () -> open.forEach(c -> {
                try {
                    c.close();
                } catch (Exception ignored) {
                }
            }));
        }
    }

    public static void stop() {
        Object stop = System.getProperties().remove(KEY);
        if (stop instanceof Runnable) ((Runnable) stop).run();
    }

    private static List<String> ports(JsonObject server, String... keys) {
        List<String> ports = new ArrayList<>();
        for (String key : keys) {
            JsonElement v = server.get(key);
            if (v != null && v.isJsonArray()) v.getAsJsonArray().forEach(p -> ports.add(p.getAsString()));
            else if (v != null) ports.add(v.getAsString());
        }
        return ports;
    }

    private static void tcp(InetAddress ip, String port, List<Closeable> open) {
        ServerSocket server;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(ip, Integer.parseInt(port)));
        } catch (Exception e) {
            return;
        }
        open.add(server);
        daemon(() -> {
            while (true) {
                Socket client = server.accept();
                open.add(client);
                daemon(() -> {
                    try (InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
                        in.transferTo(out);
                    }
                });
            }
        });
    }

    private static void udp(InetAddress ip, String port, List<Closeable> open) {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(ip, Integer.parseInt(port)));
        } catch (Exception e) {
            return;
        }
        open.add(socket);
        daemon(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            while (true) {
                packet.setLength(2048);
                socket.receive(packet);
                socket.send(packet);
            }
        });
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
            }
        }, "vpn-server-stand-in");
        t.setDaemon(true);
        t.start();
    }
}
