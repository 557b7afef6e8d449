/*
 * Plays the Android system around OpenVPNService under Robolectric. step() is called repeatedly:
 * it sets the native library folder and ANDROID_ID, drains the main looper, delivers at most one
 * queued OpenVPNService start to a single controller, and destroys the service once it has stopped
 * itself. About 300 ms after a tun is established, step() also reports a VPN network to the
 * registered callbacks. State sits in static fields and resets when a new Application appears. The
 * nested shadows back LocalSocket with JVM Unix domain sockets and VpnService.Builder with a FIFO
 * tun.
 */
package com.renlalin.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Robolectric plays the Android host of OpenVPNService. step() does what the system does: runs the
 * main looper, starts the service the code asked for (and lists it as running), destroys it once it
 * stopped itself, and shortly after a tun interface was established tells the default-network
 * callbacks that the network changed. The shadows below (registered in robolectric.properties) give
 * the platform parts Robolectric lacks; the app's native library folder is stubs/native, where the
 * stand-in executables are.
 */
public final class VpnServiceHost {
    /**
     * The Application seen by the last step. It is compared by identity to notice that a new test
     * has begun.
     */
    static Application app;
    static ServiceController<OpenVPNService> service;
    /**
     * Written by establish(), which may run on a thread other than step()'s, hence volatile. Zero
     * means no pending network change.
     */
    static volatile long establishedAt;
    /**
     * Never reset between tests, so every start delivered in the JVM gets a new, higher id.
     */
    static int startId;

    private VpnServiceHost() {
    }

    public static void step() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != VpnServiceHost.app) { // a new test
            VpnServiceHost.app = app;
            service = null;
            establishedAt = 0;
        }
        // Set on every step, so the service's lookups in its native library folder resolve to
        // stubs/native under the JVM's working directory.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.nativeLibraryDir =
                new File("stubs/native").getAbsolutePath();
        // Written only when absent, so a value a test has set is kept.
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        // Idle first, so starts queued by pending main-thread work are visible to the peek below.
        shadowOf(Looper.getMainLooper()).idle();
        // Peek rather than take, so a start for another service stays queued. Only one
        // OpenVPNService start is consumed per step.
        Intent started = shadowOf(app).peekNextStartedService();
        if (started != null && OpenVPNService.class.getName().equals(started.getComponent().getClassName())) {
            shadowOf(app).getNextStartedService();
            // Reuses the controller after the first start, so later starts reach the same
            // instance, as they would a running service.
            service = service == null ? Robolectric.buildService(OpenVPNService.class, started).create() : service.withIntent(started);
            service.startCommand(0, ++startId);
            // The ActivityManager shadow now lists exactly this service as running.
            listRunning(app, true);
        }
        // After stopSelf the service is destroyed and dropped, so the next start creates a new
        // instance.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            listRunning(app, false);
        }
        // A single read, so the check and the reset use the same value.
        long at = establishedAt;
        // 300,000,000 ns is 300 ms after establish() recorded its time.
        if (at != 0 && System.nanoTime() - at > 300_000_000L) {
            establishedAt = 0;
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            // Capabilities carrying only the VPN transport.
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            // Every registered callback gets the change, with the shadow's active network.
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
                cb.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
    }

    /**
     * Replaces the whole running list: either just OpenVPNService or nothing.
     */
    private static void listRunning(Application app, boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, OpenVPNService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running ? List.of(info) : List.of());
    }

    /** Android's filesystem-namespace LocalSocket on the JVM's Unix domain sockets; no descriptors travel. */
    @Implements(LocalSocket.class)
    public static class LocalSocketShadow {
        /**
         * Maps the descriptor bind() creates to its server channel, so the
         * LocalServerSocket(FileDescriptor) constructor can find it. Weak keys drop entries once a
         * descriptor is unreachable, and the synchronized wrapper allows access from several
         * threads.
         */
        static final Map<FileDescriptor, ServerSocketChannel> BOUND = Collections.synchronizedMap(new WeakHashMap<>());
        ServerSocketChannel server;
        SocketChannel channel;
        /**
         * A new FileDescriptor object that serves only as the key in BOUND.
         */
        FileDescriptor fd;

        @Implementation
        protected void bind(LocalSocketAddress address) throws IOException {
            // The socket name is used as a filesystem path.
            Path path = Path.of(address.getName());
            Files.deleteIfExists(path); // as Android does before binding a filesystem name
            server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(UnixDomainSocketAddress.of(path));
            fd = new FileDescriptor();
            BOUND.put(fd, server);
        }

        @Implementation
        protected boolean isBound() {
            return server != null;
        }

        @Implementation
        protected FileDescriptor getFileDescriptor() {
            return fd;
        }

        /**
         * Both streams use channel, which only accept() sets, so they work only on sockets
         * returned by accept().
         */
        @Implementation
        protected InputStream getInputStream() {
            return new InputStream() {
                public int read(byte[] b, int off, int len) throws IOException {
                    return channel.read(ByteBuffer.wrap(b, off, len));
                }

                public int read() throws IOException {
                    byte[] one = new byte[1];
                    // Masks to 0..255, so a 0xFF byte reads as 255 instead of -1, which would
                    // signal end of stream.
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }
            };
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                public void write(byte[] b, int off, int len) throws IOException {
                    ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                    while (buf.hasRemaining()) channel.write(buf);
                }

                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }
            };
        }

        @Implementation
        protected FileDescriptor[] getAncillaryFileDescriptors() {
            return null;
        }

        @Implementation
        protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        }

        @Implementation
        protected void close() throws IOException {
            // An accepted socket closes only its channel; a bound socket also closes its server
            // channel.
            if (channel != null) channel.close();
            if (server != null) server.close();
        }
    }

    @Implements(LocalServerSocket.class)
    public static class LocalServerSocketShadow {
        ServerSocketChannel server;

        @Implementation
        protected void __constructor__(FileDescriptor fd) {
            server = LocalSocketShadow.BOUND.get(fd);
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            if (server == null) throw new IOException("not bound");
            LocalSocket socket = new LocalSocket();
            ((LocalSocketShadow) Shadow.extract(socket)).channel = server.accept();
            return socket;
        }

        @Implementation
        protected void close() throws IOException {
            // This is the same channel the bound LocalSocket holds, so closing either end closes
            // it.
            if (server != null) server.close();
        }
    }

    /**
     * VpnService.Builder as the platform's: addresses are checked, and establish() gives a stand-in
     * tun (a FIFO open for reading and writing) into which the host writes a small packet every
     * 100 ms while anything holds it open.
     */
    @Implements(VpnService.Builder.class)
    public static class VpnBuilderShadow {
        /**
         * A 40-byte array that is never filled, written as-is on each tick.
         */
        static final byte[] PACKET = new byte[40];
        @RealObject
        VpnService.Builder real;

        static void check(String address, int prefix) throws IOException {
            if (!address.matches("[0-9a-fA-F:.]+")) throw new IllegalArgumentException("Bad address");
            if (prefix < 0 || prefix > (InetAddress.getByName(address).getAddress().length * 8))
                throw new IllegalArgumentException("Bad prefix length");
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) throws IOException {
            check(address, prefix);
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) throws IOException {
            check(address, prefix);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            // A DNS server is checked with prefix 0, which always fits, so only the address format
            // matters.
            check(address, 0);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // Creating and then deleting a temp file reserves a unique name for mkfifo, which must
            // be on the PATH.
            File fifo = File.createTempFile("tun", null);
            fifo.delete();
            new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
            // Opened for reading and writing, so the open need not wait for another end as a
            // read-only FIFO open would.
            ParcelFileDescriptor tun = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
            Thread traffic = new Thread(() -> {
                // The writer loops until a write fails or the thread is interrupted, then deletes
                // the FIFO.
                try (FileOutputStream out = new FileOutputStream(fifo)) {
                    while (true) {
                        out.write(PACKET);
                        Thread.sleep(100);
                    }
                } catch (Exception ignored) {
                }
                fifo.delete();
            }, "tun-traffic");
            // A daemon thread, so it does not keep the JVM alive after the tests.
            traffic.setDaemon(true);
            traffic.start();
            // Recorded only after the tun is open. This starts the 300 ms wait that step() checks
            // before it reports the network change.
            establishedAt = System.nanoTime();
            return tun;
        }
    }
}
