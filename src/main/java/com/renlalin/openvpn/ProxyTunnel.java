package com.renlalin.openvpn;

import SimpleTun2Socks.SimpleTun2Socks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import engine.Engine;
import engine.Key;
import engine.StatCollector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ProxyTunnel implements VpnRunner {
    /**
     * Serves both as the byte size of each tun read and as the last field of the string
     * pickTunAddress returns.
     */
    public static final Integer BUFFER_SIZE = 1500;
    public final OpenVPNService service;
    public Process process;
    public boolean running;
    /**
     * Counts bytes read from the tun device by the SimpleTun2Socks loop, while TunPacketWriter
     * advances bytesWritten; the stats timer reports these two only when useEngine() is false.
     */
    public long bytesRead;
    public long bytesWritten;
    public ParcelFileDescriptor tunFd;
    /**
     * Computed once in the constructor and null when the package lookup fails; it supplies only
     * the LD_LIBRARY_PATH directory, since the command itself comes from buildCommand.
     */
    public String executablePath;
    public Context context;
    public Timer statsTimer;

    public ProxyTunnel(Context context, OpenVPNService service) {
        this.context = context;
        this.running = false;
        this.service = service;
        this.executablePath = buildExecutablePath();
    }

    /**
     * Joins nativeLibraryDir and getBinaryName() with a slash, so a binary name "x" gives
     * "<nativeLibraryDir>/x"; returns null when the package info or its ApplicationInfo is null or
     * the lookup throws NameNotFoundException.
     */
    private String buildExecutablePath() {
        String name;
        name = null;
        try {
            String packageName = this.context.getPackageName();
            PackageInfo info = this.context.getPackageManager().getPackageInfo(packageName, 0);
            if (info == null) {
                return name;
            }
            ApplicationInfo applicationInfo = info.applicationInfo;
            if (applicationInfo == null) {
                return name;
            }
            name = applicationInfo.nativeLibraryDir ;
            name = name + "/" + this.getBinaryName();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return name;
    }

    public abstract String getBinaryName();

    @Override
    public void start2(ConfigHolder holder, final String managementPipePath) throws IOException {
        this.bytesRead = 0;
        this.bytesWritten = 0;

        // A timer left from an earlier start is cancelled first, so only one timer broadcasts at a
        // time.
        if (this.statsTimer != null) {
            this.statsTimer.cancel();
            this.statsTimer = null;
        }

        this.statsTimer = new Timer();
        // Runs first after 1000 ms, then every 1000 ms until stop() cancels it; the engine path
        // takes totals from Engine, the other path reads the two counter fields.
        this.statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (useEngine()) {
                    Engine.currentTotalStats(new StatCollector() {
                        @Override
                        public void onStats(long up, long down) {
                            ProxyTunnel.this.service.broadcastByteCount(down, up);
                        }
                    });
                } else {
                    ProxyTunnel.this.service.broadcastByteCount(ProxyTunnel.this.bytesRead, ProxyTunnel.this.bytesWritten);
                }
            }
        }, 1000, 1000);

        DnsConfig dnsConfig = this.loadConfig(holder);

        this.service.setStatus("CONNECTING");

        final List<String> command = buildCommand(dnsConfig);

        // An empty command ends here with FINISHED, and neither the process nor a tunnel thread is
        // started.
        if (command.isEmpty()) {
            this.service.setStatus("FINISHED");
            return;
        }

        Thread mainThread = new TrackedThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("NP", "Executable path: " + ProxyTunnel.this.executablePath);
                    ProcessBuilder builder = new ProcessBuilder(command);
                    File executableFile = new File(ProxyTunnel.this.executablePath);
                    Log.d("NP", "LD_LIBRARY_PATH = " + executableFile.getParent());
                    // The binary's own directory becomes LD_LIBRARY_PATH so it can load shared
                    // libraries stored beside it; the cache directory is its working directory.
                    builder.environment().put("LD_LIBRARY_PATH", executableFile.getParent());
                    builder.directory(context.getCacheDir());
                    ProxyTunnel.this.process = builder.start();

                    ProxyTunnel.this.service.registerThread("proxyinstance");

                    // stderr is logged while the process runs, so a full pipe can't block it; the
                    // read ends when the process exits.
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(ProxyTunnel.this.process.getErrorStream()));

                    String line;
                    while ((line = errorReader.readLine()) != null) {
                        Log.d("PROXY", line);
                    }
                    ProxyTunnel.this.process.waitFor();
                    // exitValue() throws IllegalThreadStateException while the process is alive;
                    // the loop then sleeps 500 ms and asks again, leaving through the break once a
                    // code is logged.
                    while (true) {
                        try {
                            Log.d("PROXY", "Exit code " + ProxyTunnel.this.process.exitValue());
                        } catch (IllegalThreadStateException e) {
                            Thread.sleep(500);
                            continue;
                        }

                        // Cleared before the check below, so a later stop() does not call
                        // destroy() on a process that has already exited.
                        ProxyTunnel.this.process = null;

                        synchronized (this) {
                            // A flag that is still true means stop() did not ask for this exit, so
                            // the service is shut down, set to EXITING with its VPN address, and
                            // FAILED is broadcast.
                            if (ProxyTunnel.this.running) {
                                ProxyTunnel.this.service.shutdown();
                                ProxyTunnel.this.service.setStatusWithMessage("EXITING", ProxyTunnel.this.service.getVpnAddress());
                                ProxyTunnel.this.service.broadcastStatus("FAILED");
                            }
                        }
                        break;
                    }

                    ProxyTunnel.this.service.unregisterThread("proxyinstance");


                } catch (IOException | InterruptedException e) {
                    ProxyTunnel.this.service.setStatus("FINISHED");
                }

            }
        }, "PROXY");


        // The tunnel thread is picked by useEngine() and started right after the process thread;
        // nothing orders the process start against the tunnel opening.
        Thread socksThread = this.useEngine() ? this.newEngineThread() : this.newTunThread(dnsConfig);
        mainThread.start();
        socksThread.start();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    public abstract DnsConfig loadConfig(ConfigHolder holder);

    public abstract List<String> buildCommand(DnsConfig dnsConfig);

    public abstract Boolean useEngine();

    public final Thread newEngineThread() {
        Thread socksThread = new TrackedThread(() -> {
            tunFd = this.service.openTunnel();

            Key proxyKey = new Key();
            proxyKey.setMark(0);
            proxyKey.setMTU(0);
            proxyKey.setDevice("fd://" + this.tunFd.getFd());
            proxyKey.setInterface("");
            proxyKey.setLogLevel("error");
            proxyKey.setProxy("socks5://127.0.0.1:26001");
            proxyKey.setRestAPI("");
            proxyKey.setTCPSendBufferSize("");
            proxyKey.setTCPReceiveBufferSize("");
            proxyKey.setTCPModerateReceiveBuffer(false);
            Engine.insert(proxyKey);

            // Set once the key is in place and before Engine.start(); a process exit after this
            // counts as a failure unless stop() clears the flag.
            running = true;

            this.service.registerThread("socksproxy");

            boolean success = Engine.start();
            if (success) {
                this.service.setStatus("CONNECTED");
            } else {
                this.service.setStatus("FINISHED");
            }

        }, "SOCKS");

        return socksThread;
    }

    public String pickTunAddress() {
        Map<Integer, String> availAddresses = new HashMap();
        availAddresses.put(10, "10.111.222.0");
        availAddresses.put(172, "172.16.9.1");
        availAddresses.put(192, "192.168.20.1");
        availAddresses.put(169, "169.254.19.0");

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();

                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();

                    // Skip loopback addresses
                    if (!address.isLoopbackAddress()) {
                        byte[] byteAddress = address.getAddress();
                        int firstByte = byteAddress[0] & 0xFF; // Convert to unsigned byte

                        // Remove detected networks to avoid conflicts
                        Integer addressInt = firstByte;
                        if (availAddresses.containsKey(addressInt)) {
                            availAddresses.remove(addressInt);
                        }
                    }
                }
            }

        } catch (SocketException e) {
            // Keep the candidates left so far
        }

        Log.d("SS2", availAddresses.toString());

        // HashMap iteration order is unspecified, so when several candidates remain, insertion
        // order does not decide which one comes first.
        String[] tunAddresses = availAddresses.values().toArray(new String[0]);

        if (tunAddresses.length > 0) {
            return tunAddresses[0] + " 255.255.255.255 " + BUFFER_SIZE;
        }

        return "";
    }

    /**
     * Starts SimpleTun2Socks against the proxy address with the DoH host, path and DNS IP from
     * dnsConfig, then feeds it packets read from the tun device. Packets going the other way reach
     * the device through TunPacketWriter on the same descriptor.
     */
    public final Thread newTunThread(DnsConfig dnsConfig) {
        Thread socksThread = new TrackedThread(() -> {
            tunFd = this.service.openTunnel();

            running = true;

            this.service.registerThread("socksproxy");

            final FileInputStream in = new FileInputStream(tunFd.getFileDescriptor());
            final FileOutputStream out = new FileOutputStream(tunFd.getFileDescriptor());

            TunPacketWriter writer = new TunPacketWriter(this, out);

            try {
                Log.d("ProxyConfig", dnsConfig.toJson());

                SimpleTun2Socks.startSocksWithDoH(writer, "127.0.0.1", 26001, dnsConfig.dohHost, dnsConfig.dohPath, dnsConfig.dnsIp);

            } catch (Exception ex) {
                // If startup throws, the streams and the descriptor are closed and the status is
                // set to FINISHED without entering the loop.
                try {
                    in.close();
                    out.close();
                    tunFd.close();
                } catch (Exception e2) {
                    // do nothing
                }

                this.service.setStatus("FINISHED");
                return;
            }

            ByteBuffer packet = ByteBuffer.allocate(BUFFER_SIZE);
            int length;
            // Ends when stop() clears running, or when a read or inputPacket throws, for example
            // once the descriptor is closed.
            while (running) {
                try {

                    length = in.read(packet.array(), 0, BUFFER_SIZE);
                    bytesRead += length;

                    if (length > 0) {
                        ((Buffer) packet).limit(length);
                        SimpleTun2Socks.inputPacket(packet.array());
                        ((Buffer) packet).clear();
                    } else {
                        // A read of zero or fewer bytes waits 10 ms before the next try instead of
                        // looping at once.
                        Thread.sleep(10);
                    }

                } catch (Exception e) {
                    // graceful exit
                    break;
                }
            }

            // Cleared here as well, so a process exit after the loop ends is not reported as a
            // failure.
            running = false;

            Log.d("THREAD", "Interrupted");

            this.service.unregisterThread("socksproxy");

            this.service.setStatus("FINISHED");

            // stop() may already have closed tunFd and set it to null; this catch swallows either
            // error.
            try {
                in.close();
                out.close();
                tunFd.close();
            } catch (Exception ex) {
                // do nothing
            }

        }, "SOCKS");

        return socksThread;
    }

    @Override
    public void stop() {
        Log.d("SS2", "Trying to stop");
        // Cleared first, so the proxy thread sees the exit below as a stop, not a failure.
        this.running = false;
        if (this.useEngine()) {
            Engine.stop();
        }

        if (process != null) {
            process.destroy();
        }

        if (tunFd != null) {
            try {
                tunFd.close();
            } catch (Exception ignore) {
            }

            tunFd = null;
        }

        // The field is nulled so the next start2 builds a fresh timer instead of reusing a
        // cancelled one.
        if (this.statsTimer != null) {
            Log.d("SS2", "Cancelling timer");
            statsTimer.cancel();
            statsTimer.purge();
            statsTimer = null;
        }
    }
}
