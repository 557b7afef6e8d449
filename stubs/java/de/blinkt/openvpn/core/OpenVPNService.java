// Stand-in for ics-openvpn (de.blinkt.openvpn.core, not served): the VpnService that runs a profile. In place
// of the OpenVPN process a thread reads the config's remote (remote host [port [proto]], with the port and
// proto options as defaults, 1194 udp otherwise) and reaches that server: a TCP connect, or over UDP a
// datagram that must be answered. The core's states follow on the main looper: VPN_GENERATE_CONFIG, WAIT,
// then AUTH and CONNECTED SUCCESS while the link stays open; a config without a remote (OpenVPN's options
// error) or a server that does not answer ends as NOPROCESS "No process running.", as stopVPN does.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNService extends VpnService implements VpnStatus.StateListener {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String EXTRA_USERNAME = "de.blinkt.openvpn.USERNAME";
    static final String EXTRA_PASSWORD = "de.blinkt.openvpn.PASSWORD";
    static final String EXTRA_CONFIG = "de.blinkt.openvpn.CONFIG";

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OpenVPNManagement management;

    @Override
    public IBinder onBind(Intent intent) {
        if (START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getStringExtra(EXTRA_CONFIG) == null) {
            return START_NOT_STICKY;
        }
        VpnStatus.addStateListener(this);
        if (management != null) {
            management.stopVPN(true);
        }
        Connection connection = new Connection();
        management = connection;
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", 0, VpnStatus.ConnectionStatus.LEVEL_START);
        String config = intent.getStringExtra(EXTRA_CONFIG);
        new Thread(() -> connection.run(config), "OpenVPNProcess").start();
        return START_STICKY;
    }

    /** The running "process": its states reach VpnStatus only while it is the current connection. */
    private class Connection implements OpenVPNManagement {
        private volatile Closeable link;

        void run(String config) {
            String port = "1194";
            String proto = "udp";
            String[] remote = null;
            for (String line : config.split("\n")) {
                String[] words = line.trim().split("\\s+");
                if (words.length < 2) continue;
                if (words[0].equals("port")) port = words[1];
                if (words[0].equals("proto")) proto = words[1];
                if (words[0].equals("remote") && remote == null) remote = words;
            }
            if (remote == null) {
                post("NOPROCESS", "No process running.", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                return;
            }
            String host = remote[1];
            port = remote.length > 2 ? remote[2] : port;
            proto = remote.length > 3 ? remote[3] : proto;
            post("WAIT", "", VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            try {
                InetSocketAddress server = new InetSocketAddress(host, Integer.parseInt(port));
                if (proto.startsWith("tcp")) {
                    Socket socket = new Socket();
                    link = socket;
                    socket.connect(server, 2000);
                } else {
                    DatagramSocket socket = new DatagramSocket();
                    link = socket;
                    socket.setSoTimeout(2000);
                    socket.connect(server);
                    byte[] hello = new byte[14];
                    hello[0] = 0x38;
                    socket.send(new DatagramPacket(hello, hello.length));
                    socket.receive(new DatagramPacket(new byte[2048], 2048));
                }
            } catch (Exception e) {
                closeLink();
                post("NOPROCESS", "No process running.", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                return;
            }
            post("AUTH", "", VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
            post("CONNECTED", "SUCCESS", VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        }

        private void post(String state, String message, VpnStatus.ConnectionStatus level) {
            handler.post(() -> {
                if (management != this) return;
                if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) management = null; // the process has ended
                VpnStatus.updateStateString(state, message, 0, level);
            });
        }

        private void closeLink() {
            try {
                if (link != null) link.close();
            } catch (Exception ignored) {
            }
        }

        @Override
        public boolean stopVPN(boolean replaceConnection) {
            management = null;
            closeLink();
            VpnStatus.updateStateString("NOPROCESS", "No process running.", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        }
    }

    public OpenVPNManagement getManagement() {
        return management;
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
    }

    @Override
    public void onDestroy() {
        if (management != null) {
            management.stopVPN(false);
        }
        VpnStatus.removeStateListener(this);
        super.onDestroy();
    }
}
