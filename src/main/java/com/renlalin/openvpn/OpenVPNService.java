/*
 * Runs a foreground Android VPN service that starts one of several tunnel engines, chosen by a
 * protocol string, and reports status and byte counts through package-scoped broadcasts and an
 * ongoing notification. onStartCommand passes settings to startAsync, which picks a start method
 * on a background thread. Most start methods replace the shared static management socket and
 * runner and rebuild the route config that openTunnelBlocking turns into the tun interface. The
 * WireGuard path instead drives a GoBackend tunnel and polls its statistics with a timer.
 * setStatus and broadcastByteCount update the fields that updateForegroundNotification reads to
 * build the title and speed line.
 */
package com.renlalin.openvpn;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Extends the WireGuard library's VpnService so the same service can host a GoBackend tunnel, and
 * implements the binder interface that the binder field exposes to clients.
 */
public class OpenVPNService extends GoBackend.VpnService implements OpenVPNServiceInternal {

    /**
     * The same id is used to create the channel in initNotifications and to build each
     * notification, so the two must stay equal.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "openvpn_notify";

    /**
     * onStartCommand starts with the intent's own settings only when the intent carries this
     * action and a component in this package.
     */
    public static final String ACTION_CONNECT = "OPENVPN_SERVICE_CONNECT";

    public static final String STATE_CONNECTING = "CONNECTING";

    /**
     * Static, so it is shared by every instance. initNotifications sets it true and stopService
     * sets it false, and updateForegroundNotification returns at once while it is false.
     */
    public static boolean running = true;

    /**
     * These are set in onCreate to the package name plus a suffix, so they stay null until the
     * first instance is created.
     */
    public static String vpnStatusAction;
    public static String serviceStatusAction;

    public static String byteCountAction;

    /**
     * Static and shared; startIpsec and startOpenVpn replace it, and the other non-WireGuard start
     * paths stop it and set it to null.
     */
    public static ManagementServer managementSocket;

    /**
     * Every start path except WireGuard stops this runner if it is running and replaces it, so at
     * most one runner is current.
     */
    public static VpnRunner vpnInstance;

    /**
     * Rebuilt by the start paths and read by openTunnelBlocking, which dereferences it, so a start
     * path must set it before a tunnel is opened.
     */
    public VpnConfig routeBuilder;

    public static WireGuardTunnel wgTunnel;

    public static GoBackend wgBackend;

    /**
     * Polls WireGuard statistics once a second. It is cancelled and nulled when the tunnel goes
     * DOWN or before a new one is scheduled.
     */
    public static Timer statsTimer;

    /**
     * Last WireGuard state, written by the tunnel callback and by restart.
     */
    public Tunnel.State wgState;

    public ConfigHolder profile;

    public Credentials credentials;

    /**
     * Holds the pieces of the semicolon-separated disallowed-packages setting; for example "a;b"
     * gives [a, b], and a null setting gives null. startOpenVpn receives it as its disallow list.
     */
    public List<String> extraRoutes;

    /**
     * Names are added and removed from different threads, so a concurrent set is used. Duplicate
     * names count once, and the service stops when the set becomes empty.
     */
    public final Set<String> activeThreads = new CopyOnWriteArraySet<>();

    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing CMD extra yields -1, which falls to the default branch and is ignored.
            int command = intent.getIntExtra("CMD", -1);
            Log.d("OpenVPNService", "Command received " + command);
            switch (command) {
                case 1: shutdown();
                break;
                case 2: restart();
                break;
                default:
                    // Do nothing
            }
        }
    };

    public String vpnAddress;

    public static final String STATE_FAILED = "FAILED";

    /**
     * Stops the pieces in order: the runner, the management socket's listener, then the WireGuard
     * tunnel. Then it reports FINISHED and leaves the foreground. The WireGuard statics are
     * cleared only when setState succeeds; on an exception they keep their values.
     */
    @Override
    public void shutdown() {
        Log.e("OpenVPN", "Trying to stop");
        if (vpnInstance != null) {
            Log.d("OpenVPN", "Stopping VPN Instance");
            vpnInstance.stop();
            vpnInstance = null;
            Log.d("OpenVPN", "VPN instance set to null");
        }
        if (managementSocket != null) {
            Log.d("OpenVPN", "Stopping VPN Management");
            managementSocket.stopListening();
        }
        if (wgBackend != null && wgTunnel != null) {
            try {
                Log.d("OpenVPN", "Trying to stop backend");
                wgBackend.setState(wgTunnel, Tunnel.State.DOWN, null);
                wgBackend = null;
                wgTunnel = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // setStatus also refreshes the notification while running is still true, and
        // stopForeground(true) then removes it.
        setStatus("FINISHED");

        Log.d("OpenVPN", "Trying to stop foreground service");
        stopForeground(true);
        stopSelf();
    }

    public final void addLocalAddresses() throws SocketException {
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        for (NetworkInterface netint : Collections.list(nets)) {
            List<InterfaceAddress> iaddrs = netint.getInterfaceAddresses();
            for (InterfaceAddress iaddr : iaddrs) {
                if (iaddr.getAddress() instanceof Inet4Address) {
                    // Any address whose text starts with "127." is treated as loopback and left
                    // out.
                    if (!iaddr.getAddress().getHostAddress().startsWith("127.")) {
                        routeBuilder.addRoute(iaddr.getAddress().getHostAddress(), iaddr.getNetworkPrefixLength());
                    }
                }
            }
        }
    }

    /**
     * Creates the channel with IMPORTANCE_NONE and then posts the foreground notification.
     * Creating a channel again with an existing id does not add a second channel, so repeated
     * calls from onStartCommand and startAsync are harmless.
     */
    public final void initNotifications() {

        // Must come before updateForegroundNotification, which returns early while running is
        // false.
        running = true;

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel nc = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "openvpn", NotificationManager.IMPORTANCE_NONE);
        nc.setLightColor(Color.RED);
        nc.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(nc);

        updateForegroundNotification();

        Log.d("OpenVPN", "SERVICE STARTED INSTANCE "+ this.hashCode());
    }

    /**
     * Draws the drawable at its intrinsic size onto a new ARGB bitmap. The drawable must report
     * positive intrinsic width and height, because Bitmap.createBitmap rejects sizes that are not
     * positive.
     */
    public final Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public String getVpnAddress() {
        return vpnAddress;
    }

    public String getBeforeCloseMode() {
        return "OPEN_BEFORE_CLOSE";
    }

    @Override
    public void restart() {
        // Starts no new connection; it only re-reports the current state. With an active
        // management socket its connections are asked for their state. A ready OpenVPNBackend or
        // ProxyTunnel reports CONNECTED or CONNECTING, a WireGuard tunnel reports its queried
        // state, and anything else reports EXITING.
        if (managementSocket != null && managementSocket.isRunning()) {
            managementSocket.requestState();
            return;
        }

        if (vpnInstance != null && (vpnInstance instanceof OpenVPNBackend || vpnInstance instanceof ProxyTunnel)
                && vpnInstance.isReady()) {
            if (vpnInstance.isRunning()) {
                setStatus("CONNECTED");
                return;
            } else {
                setStatus("CONNECTING");
                return;
            }
        }
        if (wgBackend != null && wgTunnel != null) {
            wgState = wgBackend.getState(wgTunnel);
            updateWgState(wgState);
            return;
        }

        setStatus("EXITING");
    }

    /**
     * Returns the default for a null bundle or for a missing or empty value; for example, a
     * missing "VPN_NOTIFICATION_ICON" leaves "ic_stat_name".
     */
    public final String getBundleString(Bundle b, String key, String defaultValue) {
        String s = b == null ? "" : b.getString(key, "");
        return "".equals(s) ? defaultValue : s;
    }

    /**
     * Maps the tunnel state to a status string: UP gives CONNECTED, DOWN gives FINISHED and TOGGLE
     * gives CONNECTING. Each result is broadcast through setStatus.
     */
    public final void updateWgState(Tunnel.State wgState) {
        switch (wgState) {
            case UP: setStatus("CONNECTED");
                break;
            case DOWN: setStatus("FINISHED");
                break;
            case TOGGLE: setStatus("CONNECTING");
                break;
        }
    }


    /**
     * Opens the interface in the builder's default non-blocking mode.
     */
    public ParcelFileDescriptor openTunnel() {
        return openTunnelBlocking(false);
    }

    /**
     * Adds the local-network routes and applies the route config to a fresh VpnService.Builder. It
     * then names the session and establishes the interface. A failure to list interfaces is logged
     * and the tunnel is still opened. establish returns null when the app has not been prepared
     * for VPN, and any exception is logged, so callers must handle a null result.
     */
    public ParcelFileDescriptor openTunnelBlocking(boolean blocking) {
        try {
            addLocalAddresses();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        Builder b = routeBuilder.applyToBuilder(new Builder());
        if (blocking) {
            b = b.setBlocking(blocking);
        }
        // When applyToBuilder gives no builder, no interface is opened and null is returned.
        if (b == null)
            return null;

        b.setSession("OpenVPNSession");

        try {
            return b.establish();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("OPENTUN", e.getMessage());
        }
        return null;
    }

    /**
     * For example, 5,000,000 becomes 4882 KB after one division and then 4 MB after a second.
     */
    public final String formatBytes(long totalSize) {
        return formatScaled(totalSize, "B", new String[]{"KB", "MB", "GB", "TB"});
    }

    /**
     * Divides by 1024 while the value is strictly greater than 1024, moving one unit up each time,
     * and truncates through integer division. So 1024 stays "1024 B", 1536 becomes "1 KB", and
     * anything past the last unit stays in that unit.
     */
    public final String formatScaled(long downloadSpeed, String dev, String[] scales) {
        for (String scale : scales) {
            if (downloadSpeed > 1024) {
                downloadSpeed /= 1024;
                dev = scale;
            } else {
                break;
            }
        }
        return downloadSpeed + " " + dev;
    }

    /**
     * Registering a name already in the set has no effect, so one unregister call removes it
     * however many times it was registered.
     */
    public void registerThread(String threadName) {
        Log.d("OpenVPN", "Thread registered: " + threadName);
        activeThreads.add(threadName);
    }

    /**
     * Running totals from the most recent byte count; startAsync resets them before each start.
     */
    public long bytesIn = 0;
    public long bytesOut = 0;

    /**
     * Snapshot of the totals taken at the previous notification refresh, used to work out the
     * speed since then.
     */
    public long lastBytesIn = 0;

    public long lastBytesOut = 0;

    /**
     * Time of the previous notification refresh in epoch milliseconds; startAsync sets it to the
     * start time.
     */
    public long lastStatsTime = 0;

    /**
     * Stores the totals before refreshing the notification, so the speed line is measured against
     * the previous snapshot. The broadcast reaches only receivers that hold ACCESS_NETWORK_STATE.
     */
    public void broadcastByteCount(long bytesIn, long bytesOut) {
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;

        updateForegroundNotification();

        final Intent intent = new Intent();
        intent.setAction(byteCountAction);
        intent.putExtra("bytesIn", bytesIn);
        intent.putExtra("bytesOut", bytesOut);
        sendBroadcast(intent, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * Unlike setStatus, this sends on the service-status action and leaves the notification as it
     * is.
     */
    public void broadcastStatus(String status) {
        connectionStatus = status;

        final Intent intent = new Intent();
        intent.setAction(serviceStatusAction);
        intent.putExtra("status", status);
        sendBroadcast(intent, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * updateForegroundNotification reads this through VpnState.forName to choose the notification
     * title.
     */
    public String connectionStatus = "DISCONNECTED";
    /**
     * Shown in the "Connected" title; startAsync sets it for each protocol.
     */
    public String protocolName = "OpenVPN";

    public void setStatus(String status) {
        setStatusWithMessage(status, null);
    }

    /**
     * Adds the message extra only when it is non-null. The status field is set first, so the
     * notification refresh after the broadcast shows the new state.
     */
    public void setStatusWithMessage(String status, String message) {
        connectionStatus = status;

        final Intent intent = new Intent();
        intent.setAction(vpnStatusAction);
        Log.d("Status", status);
        if (message != null) {
            intent.putExtra("message", message);
        }
        intent.putExtra("status", status);
        sendBroadcast(intent, Manifest.permission.ACCESS_NETWORK_STATE);

        updateForegroundNotification();
    }

    public void setVpnAddress(String address) {
        vpnAddress = address;
    }

    /**
     * Builds and posts the ongoing notification. It resolves the icon and launch activity from
     * manifest meta-data and picks a title from the status level. It also computes the speed since
     * the last refresh, which means each call advances the speed snapshot.
     */
    public final void updateForegroundNotification() {
        if (!running) return;

        String packageName = getApplicationContext().getPackageName();
        Resources res = getApplicationContext().getResources();

        // Defaults, overridable through the application's manifest meta-data
        String notifyIconDefault = "ic_stat_name";
        String intentPackage = packageName;
        String intentActivity = ".MainActivity";
        String pendingIntentExtraName = Intent.ACTION_MAIN;

        try {
            // Meta-data can override the icon, the launch activity and the launch intent action; a
            // NameNotFoundException keeps the defaults.
            Bundle bundle = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            notifyIconDefault = getBundleString(bundle, "VPN_NOTIFICATION_ICON", notifyIconDefault);
            intentActivity = getBundleString(bundle, "VPN_PENDING_INTENT_ACTIVITY", intentActivity);
            pendingIntentExtraName = getBundleString(bundle, "VPN_PENDING_INTENT", pendingIntentExtraName);
        } catch (PackageManager.NameNotFoundException nnfe) {
        }

        int notifyIcon = res.getIdentifier(notifyIconDefault, "drawable", packageName);
        Drawable drawable = ResourcesCompat.getDrawable(res, notifyIcon, null);
        // When no drawable is returned for the configured icon name, nothing is posted.
        if (drawable == null) {
            return;
        }

        Bitmap icon = drawableToBitmap(getPackageManager().getApplicationIcon(getApplicationInfo()));
        Intent launchIntent = new Intent(pendingIntentExtraName);
        StringBuilder b = new StringBuilder();
        // An activity name starting with "." is relative to the package; for example,
        // ".MainActivity" in com.example.app becomes com.example.app.MainActivity.
        if (intentActivity.startsWith(".")) {
            b.append(packageName);
        }
        b.append(intentActivity);
        launchIntent.setComponent(new ComponentName(intentPackage, b.toString()));
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder tb = TaskStackBuilder.create(this);
        tb.addNextIntentWithParentStack(launchIntent);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases, and
        // FLAG_UPDATE_CURRENT makes the existing PendingIntent take the new intent's extras.
        PendingIntent pendingIntent = tb.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        // Level 3 gives the connected title, levels 1 and 2 give "Connecting", and any other level
        // gives "Disconnected".
        VpnState state = VpnState.forName(connectionStatus);
        switch (state.getLevel()) {
            case 3:
                builder.setContentTitle("Connected: " + protocolName);
                break;
            case 1:
            case 2:
                builder.setContentTitle("Connecting");
                break;
            default:
                builder.setContentTitle("Disconnected");
        }

        long downloadSpeed = bytesIn - lastBytesIn;
        long uploadSpeed = bytesOut - lastBytesOut;

        long newTime = new Date().getTime();
        long timeSpent = newTime - lastStatsTime;
        // The time is updated on every refresh, including refreshes caused by status changes, so
        // the interval measures from the previous refresh of any kind.
        lastStatsTime = newTime;

        double inSpeed = 0;
        double outSpeed = 0;
        if (timeSpent > 0) {
            // Multiplying by 8 converts bytes to bits and by 1000 converts the millisecond
            // interval to seconds; for example, 125,000 bytes in 1000 ms gives 1,000,000 bit/s,
            // shown as "976 kbit/s".
            inSpeed = downloadSpeed * 8000d / timeSpent;
            outSpeed = uploadSpeed * 8000d / timeSpent;
        }
        lastBytesOut = bytesOut;
        lastBytesIn = bytesIn;

        String[] stateScale = new String[]{"kbit/s", "Mbit/s", "Gbit/s", "Tbit/s"};
        // Produces text such as "↓ 976 kbit/s 4 MB - ↑ 12 kbit/s 300 KB", with the speed first and
        // the total after it for each direction.
        String line = "\u2193 " + formatScaled(Math.round(inSpeed), "bit/s", stateScale)
                + " " + formatBytes(bytesIn) + " - \u2191 " +
                formatScaled(Math.round(outSpeed), "bit/s", stateScale)
                + " " + formatBytes(bytesOut);

        builder.setContentText(line);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        builder.setLargeIcon(icon);
        builder.setSmallIcon(notifyIcon);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentIntent(pendingIntent);
        final Notification notification = builder.build();

        // From Android 14 a foreground service type must be passed. Exceptions from
        // startForeground are swallowed on both branches, so a failed promotion does not interrupt
        // the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // The fixed id 101 makes each call replace the same notification.
                startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            } catch (Exception ignored) {
            }
        } else {
            try {
                startForeground(101, notification);
            } catch (Exception ignored) {
            }
        }
    }


    @Override
    public IBinder asBinder() {
        return binder;
    }

    /**
     * Replaces the management socket with a new one and stops any running runner before creating
     * the IKEv2 runner. The socket listens only when the runner is ready. A new route config is
     * made and the runner started only when listening succeeds. Otherwise it reports EXITING and
     * leaves the previous route config in place.
     */
    public void startIpsec(ConfigHolder profile, Credentials credentials) throws IOException {
        if (managementSocket == null) {
            OpenVPNService.managementSocket = new ManagementServer(getApplicationContext().getCacheDir().getAbsolutePath(), this, credentials, "isocket");
        } else {
            managementSocket.stopListening();
            OpenVPNService.managementSocket = new ManagementServer(getApplicationContext().getCacheDir().getAbsolutePath(), this, credentials, "isocket");
        }
        if (vpnInstance != null) {
            if (vpnInstance.isRunning()) {
                vpnInstance.stop();
            }
        }
        vpnInstance = new IkeV2Runner(getApplicationContext(), this);
        if (vpnInstance.isReady()) {
            managementSocket.startListening();
            if (managementSocket.isRunning()) {
                routeBuilder = new VpnConfig();
                vpnInstance.start2(profile, OpenVPNService.managementSocket.getSocketPath());
            } else {
                setStatus("EXITING");
            }
        } else {
            setStatus("EXITING");
        }

    }

    public void startNp(ConfigHolder profile) throws IOException {
        if (managementSocket != null) {
            managementSocket.stopListening();
            managementSocket = null;
        }
        if (vpnInstance != null) {
            if (vpnInstance.isRunning()) {
                vpnInstance.stop();
            }
        }
        vpnInstance = new NaiveRunner(getApplicationContext(), this);
        routeBuilder = new VpnConfig();
        DnsConfig config = profile.getProxyConfig();
        // The cast requires that NaiveRunner is a ProxyTunnel; otherwise a ClassCastException ends
        // the start.
        routeBuilder.parseIfconfig(((ProxyTunnel) vpnInstance).pickTunAddress());
        routeBuilder.addRouteWithMask("0.0.0.0 0.0.0.0");
        routeBuilder.addRoute(config.serverAddress, 32);
        routeBuilder.addDnsServer(config.dns1);
        routeBuilder.addDnsServer(config.dns2);
        vpnInstance.start2(profile, null);
    }

    /**
     * Follows the same route setup as startNp but uses OpenVPNBackend, which supplies the local
     * interface address through buildLocalRoute.
     */
    public void startStealth(ConfigHolder profile) throws IOException {
        if (managementSocket != null) {
            managementSocket.stopListening();
            managementSocket = null;
        }
        if (vpnInstance != null) {
            if (vpnInstance.isRunning()) {
                vpnInstance.stop();
            }
        }
        vpnInstance = new OpenVPNBackend(this);
        routeBuilder = new VpnConfig();
        DnsConfig connectionConfig = profile.getProxyConfig();
        routeBuilder.parseIfconfig(((OpenVPNBackend) vpnInstance).buildLocalRoute());
        routeBuilder.addRouteWithMask("0.0.0.0 0.0.0.0");
        routeBuilder.addRoute(connectionConfig.serverAddress, 32);
        routeBuilder.addDnsServer(connectionConfig.dns1);
        routeBuilder.addDnsServer(connectionConfig.dns2);
        vpnInstance.start2(profile, null);
    }


    /**
     * Replaces the management socket and any running runner as startIpsec does. A null disallow
     * list gives the default route config; otherwise the list goes to the VpnConfig constructor.
     * Readiness or listening failures report EXITING.
     */
    public void startOpenVpn(ConfigHolder profile, Credentials credentials, List<String> disallow) throws IOException {
        if (managementSocket == null) {
            OpenVPNService.managementSocket = new ManagementServer(getApplicationContext().getCacheDir().getAbsolutePath(), this, credentials);
        } else {
            managementSocket.stopListening();
            OpenVPNService.managementSocket = new ManagementServer(getApplicationContext().getCacheDir().getAbsolutePath(), this, credentials);
        }

        if (vpnInstance != null) {
            if (vpnInstance.isRunning()) {
                vpnInstance.stop();
            }
        }

        vpnInstance = new OpenVpnRunner(getApplicationContext(), this);
        if (vpnInstance.isReady()) {
            managementSocket.startListening();
            if (managementSocket.isRunning()) {
                if (disallow == null) {
                    routeBuilder = new VpnConfig();
                } else {
                    routeBuilder = new VpnConfig(disallow);
                }
                if (vpnInstance != null) {
                    vpnInstance.start2(profile, OpenVPNService.managementSocket.getSocketPath());
                } else {
                    setStatus("EXITING");
                }
            } else {
                setStatus("EXITING");
            }
        } else {
            setStatus("EXITING");
        }
        if (vpnInstance != null) {
            Log.d("OpenVPN", "VPN Instance is not null");
        } else {
            Log.d("OpenVPN", "VPN Instance is null");
        }
    }


    /**
     * Does the start on a tracked thread named "VPN Starter", so the start methods and their
     * blocking work run off the calling thread. It resets the byte counters and chooses a start
     * method by protocol string. An unrecognised or null protocol falls through to OpenVPN.
     */
    public final void startAsync(VpnSettings state) {
        new TrackedThread(() -> {
            try {
                profile = new ConfigHolder(state.getConfig());
                credentials = state.getCredentials();
                String disallowed = state.getDisallowedPackages();
                if (disallowed == null) {
                    extraRoutes = null;
                } else {
                    extraRoutes = Arrays.asList(disallowed.split(";"));
                }

                final String vpnProtocol = state.getProtocol();

                Log.d("VPNService", "Starting with protocol: " + vpnProtocol);

                bytesIn = 0;
                bytesOut = 0;
                lastBytesIn = 0;
                lastBytesOut = 0;
                // Setting the time to now makes the first speed figure cover only the time since
                // this start.
                lastStatsTime = new Date().getTime();

                if ("ipsec".equals(vpnProtocol)) {
                    protocolName = "IKEv2";
                    startIpsec(profile, credentials);
                } else if ("ss2".equals(vpnProtocol)) {
                    protocolName = "Stealth Mode";
                    startStealth(profile);
                } else if ("np".equals(vpnProtocol)) {
                    protocolName = "StealthUP Mode";
                    startNp(profile);
                } else if ("xr".equals(vpnProtocol)) {
                    protocolName = "XRay Mode";
                    startXray(profile);
                } else if ("wg".equals(vpnProtocol)) {
                    protocolName = "WireGuard";
                    startWireguard(profile);
                } else {
                    protocolName = "OpenVPN";
                    startOpenVpn(profile, credentials, extraRoutes);
                }
            } catch (IOException e) {
                Log.e("VPNService", "Start failed", e);
                setStatus("FINISHED");
            }
            // Runs after every start attempt, including one that failed with an IOException above.
            initNotifications();
        }, "VPN Starter").start();
    }

    /**
     * Registers "WG" so the service stays alive until the tunnel reports DOWN and reports
     * CONNECTING. It creates the tunnel, whose callback clears the shared WireGuard state on DOWN.
     * It then parses the profile text as a WireGuard config and raises the tunnel on a separate
     * thread. A parse failure reports FINISHED and unregisters "WG", which stops the service if no
     * other name is registered.
     */
    public void startWireguard(ConfigHolder profile) {
        registerThread("WG");

        Log.d("WG", "Connecting...");
        setStatus("CONNECTING");

        wgState = Tunnel.State.DOWN;

        OpenVPNService svc = this;

        wgTunnel = new WireGuardTunnel(newState -> {
            wgState = newState;
            updateWgState(newState);
            // On DOWN the timer is cancelled before the tunnel and backend statics are cleared,
            // and unregistering the last name stops the service.
            if (newState == Tunnel.State.DOWN) {
                unregisterThread("WG");
                if (statsTimer != null) {
                    statsTimer.cancel();
                    statsTimer = null;
                }
                wgTunnel = null;
                wgBackend = null;
            }
            Log.d("WG", "State changed");
        });

        wgBackend = new GoBackend(this);

        GoBackend.setAlwaysOnCallback(() -> Log.d("WG", "always on triggered"));

        super.onStartCommand(null, 0, 0);

        ByteArrayInputStream cis = new ByteArrayInputStream(profile.getConfig().getBytes(StandardCharsets.UTF_8));

        Config config;

        try {
            config = Config.parse(cis);
        } catch (BadConfigException | IOException e) {
            Log.d("WG", profile.getConfig());
            Log.d("WG", "Bad config");
            setStatus("FINISHED");
            unregisterThread("WG");
            return;
        }

        // With a count of 5, the first attempt can be followed by up to five retries, 2 seconds
        // apart.
        new TrackedThread(() -> svc.setWgState(config, 5), "WG_UP").start();
    }

    /**
     * Follows the same route setup as startNp but takes the server and DNS settings from
     * getXrayConfig.
     */
    public void startXray(ConfigHolder config) throws IOException {
        if (managementSocket != null) {
            managementSocket.stopListening();
            managementSocket = null;
        }
        if (vpnInstance != null) {
            if (vpnInstance.isRunning()) {
                vpnInstance.stop();
            }
        }
        vpnInstance = new XrayRunner(getApplicationContext(), this);
        routeBuilder = new VpnConfig();
        DnsConfig proxyConfig = config.getXrayConfig();
        routeBuilder.parseIfconfig(((ProxyTunnel) vpnInstance).pickTunAddress());
        routeBuilder.addRouteWithMask("0.0.0.0 0.0.0.0");
        routeBuilder.addRoute(proxyConfig.serverAddress, 32);
        routeBuilder.addDnsServer(proxyConfig.dns1);
        routeBuilder.addDnsServer(proxyConfig.dns2);
        vpnInstance.start2(config, null);
    }


    /**
     * Forwards the three remote calls to this service instance's own methods.
     */
    public final IBinder binder = new OpenVPNServiceInternal.Stub() {

        @Override
        public void shutdown() throws RemoteException {
            OpenVPNService.this.shutdown();
        }

        @Override
        public void restart() throws RemoteException {
            OpenVPNService.this.restart();
        }

        @Override
        public void onRevoke() throws RemoteException {
            OpenVPNService.this.onRevoke();
        }
    };

    /**
     * Clears running first so that later notification refreshes do not bring the service back to
     * the foreground.
     */
    public void stopService() {
        Log.d("OpenVPN", "STOP SERVICE INVOKED FROM INSTANCE " + this.hashCode());
        running = false;
        stopForeground(true);
        stopSelf();
    }

    /**
     * Stops the service when the set becomes empty; for example, with only "WG" registered,
     * removing it stops the service.
     */
    public void unregisterThread(String threadName) {
        Log.d("OpenVPN", "Thread unregistered: " + threadName);
        activeThreads.remove(threadName);
        Log.d("OpenVPN", "Threads running: " + activeThreads);

        if (activeThreads.isEmpty()) {
            stopService();
        }
    }

    /**
     * Raises the tunnel, then starts a timer that broadcasts the tunnel's rx and tx totals after 1
     * second and every second after that. When the failure reason is UNABLE_TO_START_VPN, it waits
     * 2 seconds and calls itself with one retry fewer. Any other failure, or a failure with no
     * retries left, unregisters "WG" and reports FINISHED.
     */
    public final void setWgState(Config config, int retryCount) {
        try {
            wgBackend.setState(wgTunnel, Tunnel.State.UP, config);
            // Cancelling the previous timer first keeps only one timer polling statistics.
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }
            statsTimer = new Timer();
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        Statistics statistics = getWgBackend().getStatistics(getWgTunnel());
                        broadcastByteCount(statistics.totalRx(), statistics.totalTx());
                    } catch (Exception e) {
                        // Any exception while polling cancels the timer, so polling stops.
                        getStatsTimer().cancel();
                    }
                }
            }, 1000, 1000);
        } catch (BackendException e) {
            if (e.getReason().equals(BackendException.Reason.UNABLE_TO_START_VPN) && retryCount > 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ee) {
                    // do nothing
                }
                setWgState(config, retryCount - 1);
            } else {
                Log.d("WG", "Set state failed");
                unregisterThread("WG");
                setStatus("FINISHED");
            }
        } catch (Exception e) {
            Log.d("WG", e.toString());
            Log.d("WG", "Set state failed");
            unregisterThread("WG");
            setStatus("FINISHED");
        }
    }

    public static Timer getStatsTimer() {
        return statsTimer;
    }

    public static WireGuardTunnel getWgTunnel() {
        return wgTunnel;
    }

    public static GoBackend getWgBackend() {
        return wgBackend;
    }

    /**
     * A bind with VpnService.SERVICE_INTERFACE gets the superclass binder the system uses to
     * manage the VPN. Every other bind, including one with a null intent, gets this service's own
     * binder.
     */
    @Override
    public IBinder onBind(Intent intent) {

        String action = intent != null ? intent.getAction() : null;
        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        }

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String packageName = getApplicationContext().getPackageName();

        // The three actions are scoped to the package name; for example, com.example.app gives
        // com.example.app.VPN_STATUS.
        vpnStatusAction = packageName + ".VPN_STATUS";
        serviceStatusAction = packageName + ".SERVICE_STATUS";
        byteCountAction = packageName + ".BYTECOUNT";

        // From Android 13 the receiver is registered as not exported. Older releases instead
        // require senders to hold the package's permission, so outside apps cannot send commands
        // either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, new IntentFilter(packageName + ".VPNSERVICE"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, new IntentFilter(packageName + ".VPNSERVICE"),
                    packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onDestroy() {
        Log.d("OpenVPN", "DESTROY INVOKED");
        // Pairs with the registration in onCreate; an unregistered receiver would leak past the
        // service.
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    /**
     * Called when the system revokes the VPN; shutdown releases the tunnels before the superclass
     * handles the revocation.
     */
    @Override
    public void onRevoke() {
        shutdown();
        super.onRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("VPNService", "onStartCommand");
        // Posts the foreground notification before any start work.
        initNotifications();

        // A null intent, or one with no component or another package's component, starts from
        // stored settings. An own-package intent with ACTION_CONNECT starts from the intent. Any
        // other intent starts nothing.
        if (intent == null || intent.getComponent() == null || !intent.getComponent().getPackageName().equals(this.getPackageName())) {
            Log.d("VPNService", "Intent is NULL");
            startAsync(new VpnSettings(this, null));
        } else if (ACTION_CONNECT.equals(intent.getAction())) {
            Log.d("VPNService", "CONNECT ACTION");
            startAsync(new VpnSettings(this, intent));
        } else {
            Log.d("VPNService", "INTENT IS NOT NULL");
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

}
