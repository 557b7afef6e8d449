/*
 * Holds the login session, API key and VPN status, and talks to the REST service through Retrofit.
 * It controls tunnels by broadcasting commands to a running OpenVPNService or through Android's
 * provisioned VPN profiles. init must run first: it stores the context and key, derives the
 * package-scoped broadcast actions, and registers the status and traffic receivers. Status arrives
 * as broadcasts on statusAction, which statusReceiver turns into the status field and a listener
 * call. Most account calls need a completed login, obtain a token through session.ensureToken,
 * sign the key with signApiKey and route the reply through handleResponse into a small
 * ResultCallback adapter.
 */
package com.renlalin.vpnsdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Ikev2VpnProfile;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlalin.openvpn.OpenVPNService;
import com.renlalin.vpnsdk.rest.VpnApiClient;
import com.renlalin.vpnsdk.rest.ApiService;
import com.renlalin.vpnsdk.rest.model.BaseResponse;
import com.renlalin.vpnsdk.rest.model.Endpoint;
import com.renlalin.vpnsdk.rest.model.GeoResponse;
import com.renlalin.vpnsdk.rest.model.SecurityFlag;
import com.renlalin.vpnsdk.rest.model.UpdateInfo;
import com.renlalin.vpnsdk.rest.model.VpnServer;

import callbacks.CompletionCallback;
import callbacks.AuthResultCallback;
import callbacks.EndpointListCallback;
import callbacks.ProductListCallback;
import callbacks.StringResultCallback;
import callbacks.ServerListResultCallback;
import callbacks.SimpleCallback;
import callbacks.VpnStateListener;
import listeners.TrafficListener;
import listeners.VpnCheckListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class VpnCore {
    public Context context;
    /**
     * Starts as UNKNOWN. It is overwritten by statusReceiver, updateVpnStatus, stop and the IPsec
     * check, and isConnected reads it through its code.
     */
    public VpnState status = VpnState.UNKNOWN;

    public String customConfig;
    /**
     * An empty string means no key. fetchProducts, changePlan, createTicket, register and
     * resetPassword refuse to send anything while it is "". login clears it until its own call
     * succeeds.
     */
    public String apiKey = "";

    public VpnStateListener listener;

    public TrafficListener trafficListener = null;
    /**
     * Null until a login succeeds. Most account methods dereference it without a null check, so
     * they need a completed login first; only isLoggedIn and hasNoSession tolerate null.
     */
    public AuthSession session = null;
    /**
     * Kept so that a later init can unregister the callback it registered before.
     */
    private NetworkChangeCallback networkCallback;

    /**
     * Built by init from the package name plus a fixed suffix, for example
     * "com.example.app.VPN_STATUS". These are null before init, so receiver registration and
     * broadcasts depend on init running first.
     */
    public String statusAction;
    public String bytecountAction;
    public String serviceAction;

    /**
     * Last traffic totals and the time they arrived, used by trafficReceiver as the base for the
     * next speed calculation. startVpn resets the byte totals to zero, and getBytesIn, getBytesOut
     * and getLastTimestamp expose them.
     */
    public long previousBytesIn;
    public long previousBytesOut;
    public long lastTimestamp;

    /**
     * Set by every constructor call, so it points to the most recently created core. The static
     * NetworkChangeCallback reaches a core only through it.
     */
    public static VpnCore instance;

    public VpnCore() {
        instance = this;
    }

    // Receives VPN status broadcasts
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives a null name, which is handed to VpnState.fromName as is.
            String statusName = intent.getStringExtra("status");
            VpnState newStatus = VpnState.fromName(statusName);
            // The field is set before the listener is notified, so a listener that calls
            // isConnected sees the new state.
            status = newStatus;
            if (listener != null) {
                listener.onStatusChanged(status);
            }
        }
    };


    // Receives traffic counter broadcasts and derives the transfer speed
    public final BroadcastReceiver trafficReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras are cumulative counters; an absent extra counts as 0.
            long newBytesIn = intent.getLongExtra("bytesIn", 0);
            long newBytesOut = intent.getLongExtra("bytesOut", 0);

            long currentTimestamp = System.currentTimeMillis();
            // Before any broadcast lastTimestamp is 0, so the first interval spans the whole epoch
            // and yields a speed near zero.
            long timeElapsedMs = currentTimestamp - lastTimestamp;

            // After startVpn resets the previous totals to zero, the first delta equals the full
            // totals.
            long bytesInDelta = newBytesIn - previousBytesIn;
            long bytesOutDelta = newBytesOut - previousBytesOut;

            previousBytesIn = newBytesIn;
            previousBytesOut = newBytesOut;
            lastTimestamp = currentTimestamp;

            long speedBytesPerSecondIn = 0;
            long speedBytesPerSecondOut = 0;
            // Two broadcasts within the same millisecond would divide by zero, so the speeds stay
            // 0 in that case. Example: totals of 10000 and then 30000 bytes in, 500 ms apart, give
            // (20000 * 1000) / 500 = 40000 bytes per second.
            if (timeElapsedMs != 0) {
                speedBytesPerSecondIn = (bytesInDelta * 1000) / timeElapsedMs;
                speedBytesPerSecondOut = (bytesOutDelta * 1000) / timeElapsedMs;
            }

            if (trafficListener != null) {
                trafficListener.onTrafficUpdate(newBytesIn, newBytesOut, speedBytesPerSecondIn, speedBytesPerSecondOut);
            }
        }
    };

    /**
     * Registered by init as the default network callback on Android 11 and later.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            // Each capability change of the default network recomputes the status on the static
            // instance with vpnType 1.
            instance.updateVpnStatus(1);
        }
    }

    /**
     * Returns the command's standard output with every line ending in "\n". An IOException while
     * starting or reading is swallowed, and whatever was read so far, possibly "", is returned.
     * Standard error is not captured and the exit code is not checked.
     */
    public String runCommand(String... command) {
        final StringBuilder sb = new StringBuilder();

        try {
            final ProcessBuilder builder = new ProcessBuilder(command);

            final Process process = builder.start();
            final InputStream stdout = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stdout));
            String line = reader.readLine();
            while (line != null) {
                sb.append(line).append("\n");
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
        }

        return sb.toString();
    }

    /**
     * Contract between handleResponse and the adapter classes. onSuccess receives the body only
     * when its status is "success"; onError receives the server message or "".
     */
    public interface ResultCallback {
        void onError(String message);

        void onSuccess(BaseResponse response);
    }

    /**
     * Appends "\n" after each line, so non-empty output always ends with a newline and "\r\n"
     * endings come out as "\n". Closing the reader also closes the stream.
     */
    public static String readStream(InputStream input) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        StringBuilder s = new StringBuilder();
        String line = "";
        while ((line = reader.readLine()) != null) {
            s.append(line).append("\n");
        }
        reader.close();

        return s.toString();
    }

    /**
     * Returns the whole file through readStream. A missing file throws FileNotFoundException to
     * the caller.
     */
    public static String readFile(String file) throws Exception {
        File fx = new File(file);
        FileInputStream input = new FileInputStream(fx);
        String data = readStream(input);
        input.close();
        return data;
    }

    /**
     * Runs cat on /proc/cpuinfo and reads its output in 1024-byte chunks, decoding each chunk on
     * its own with the platform charset. An IOException yields whatever was read so far, possibly
     * "".
     */
    public String readCpuInfo() {
        final StringBuilder sb = new StringBuilder();

        try {
            final ProcessBuilder builder = new ProcessBuilder("/system/bin/cat", "/proc/cpuinfo");

            final java.io.InputStream stdout = builder.start().getInputStream();
            final int size = 1024;
            final byte[] buffer = new byte[size];

            int read;
            while ((read = stdout.read(buffer)) != -1) {
                final String name = new String(buffer, 0, read);
                sb.append(name);
            }
            stdout.close();
        } catch (IOException e) {
        }

        return sb.toString();
    }

    /**
     * Returns a three-slot array: [0] is the second field of the slash-separated round-trip
     * summary (the average in standard ping output), [1] is the whole summary, and [2] is the
     * packet-loss percentage as digits. A slot stays null when its pattern is not found, and all
     * three stay null when ping prints nothing.
     */
    public String[] ping(String host) {
        String[] results = new String[3];

        String streamReader = runCommand("/system/bin/ping",
                "-c " + 4, host);

        // Matches a whitespace-delimited token with four slash-separated parts. The loop keeps the
        // last match, so a "min/avg/max/mdev" label earlier on the same line gives way to the
        // numbers that follow it.
        Pattern pattern = Pattern.compile("\\s\\S+/\\S+/\\S+/\\S+\\s");
        Pattern lossPattern = Pattern.compile("\\d+%\\spacket\\sloss");
        Pattern filterPattern = Pattern.compile("\\d+");
        String ipPingResult;
        Matcher matcher;

        if (!TextUtils.isEmpty(streamReader)) {
            matcher = pattern.matcher(streamReader);
            ipPingResult = "";
            while (matcher.find()) {
                ipPingResult = matcher.group();
            }

            if (!TextUtils.isEmpty(ipPingResult)) {
                results[1] = ipPingResult.trim();
                // Example: " 1.2/3.4/5.6/0.7 " splits into " 1.2", "3.4", "5.6" and "0.7 ", so
                // results[0] is "3.4" and results[1] is "1.2/3.4/5.6/0.7".
                String[] split = ipPingResult.split("/");
                if (split.length > 2) results[0] = split[1];
            }

            matcher = lossPattern.matcher(streamReader);
            ipPingResult = "";
            while (matcher.find()) {
                ipPingResult = matcher.group();
            }

            if (!TextUtils.isEmpty(ipPingResult)) {
                // From a match such as "25% packet loss", the last digit run, "25", becomes
                // results[2].
                matcher = filterPattern.matcher(ipPingResult);
                ipPingResult = "";
                while (matcher.find()) {
                    ipPingResult = matcher.group();
                }

                if (!TextUtils.isEmpty(ipPingResult)) {
                    results[2] = ipPingResult;
                }
            }
        }

        return results;
    }

    /**
     * Needs a non-empty apiKey and a logged-in session; the session field must already be set,
     * because isLoggedIn is called on it without a null check. The request is built inside
     * ensureToken's callback, so the key is signed at send time. ProductsCallback then hands the
     * list to the listener.
     */
    public void fetchProducts(ProductListCallback listener) {
        if ("".equals(apiKey)) {
            if (listener != null) {
                listener.onError("No API key provided");
            }
            return;
        }
        if (session.isLoggedIn()) {
            session.ensureToken((token) -> {
                HashMap<String, Object> req = new HashMap<>();
                req.put("apikey", signApiKey(apiKey));

                handleResponse(VpnApiClient.createApiService().getProducts(token, req), new ProductsCallback(this, listener));
            });

        } else {
            if (listener != null) {
                listener.onError("User is not logged in");
            }
        }


    }

    /**
     * Enqueues the call and reduces every outcome to exactly one ResultCallback call. onSuccess
     * fires only for an HTTP success whose body is a BaseResponse with status "success". Every
     * other case calls onError with the body's message, the "message" field of a JSON error body,
     * or "".
     */
    public final <T> void handleResponse(Call<T> call, ResultCallback callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
                callback.onError("");
            }

            @Override
            public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
                Object body = response.body();
                // A successful reply whose body is not a BaseResponse falls through to the
                // error-body branch. Retrofit gives no error body for successes, so this ends as
                // onError("").
                if (response.isSuccessful() && (body instanceof BaseResponse)) {
                    BaseResponse rs = (BaseResponse) body;
                    if ("success".equals(rs.getStatus())) callback.onSuccess(rs);
                    else
                        callback.onError(rs.getMessage());
                    return;
                }
                // try-with-resources closes the error body after it has been read.
                try (ResponseBody resp = response.errorBody()) {
                    if (resp == null) {
                        callback.onError("");
                    } else {
                        // Example: an error body {"message":"Invalid token"} gives
                        // onError("Invalid token"). Malformed JSON or a missing field throws and
                        // ends as onError("").
                        JSONObject obj = new JSONObject(resp.string());
                        callback.onError(obj.getString("message"));
                    }
                } catch (Exception ex) {
                    callback.onError("");
                }
            }
        });
    }

    // Inserts the GMT day and hour into the key at the offset given by the hour and returns its MD5 hex digest
    public final String signApiKey(String apikey) {
        // Both fields use GMT, so the signature changes every hour and is the same in any device
        // time zone during that hour.
        DateFormat df = new SimpleDateFormat("dd", Locale.getDefault());
        df.setTimeZone(TimeZone.getTimeZone("gmt"));
        String day = df.format(new Date());

        df = new SimpleDateFormat("HH", Locale.getDefault());
        df.setTimeZone(TimeZone.getTimeZone("gmt"));
        String hour = df.format(new Date());

        // Worked example: key "abcdefghij", GMT day "17" and hour "07" give offset 7 and tmp
        // "abcdefg" + "17" + "07" + "hij" = "abcdefg1707hij", whose MD5 is returned. Offsets run
        // from 0 to 23, so a key shorter than the current hour throws
        // StringIndexOutOfBoundsException, which is not caught here.
        String key = Integer.parseInt(hour) + "";
        String tmp = apikey.substring(0, Integer.parseInt(key)) + day + hour + apikey.substring(Integer.parseInt(key));

        String hashKey = "";
        try {
            // A digest failure is swallowed and "" is returned.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(tmp.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();

            for (byte b : array) {
                // "%02x" keeps leading zeros, so each of the 16 digest bytes gives exactly two
                // lowercase hex digits, 32 characters in all.
                sb.append(String.format("%02x", b));
            }
            hashKey = sb.toString();
        } catch (Exception e) {
        }

        return hashKey;
    }

    /**
     * Requires a logged-in session and routes the result through CountriesCallback. Unlike
     * fetchProducts, it does not check apiKey first, so an empty key is still signed and sent.
     */
    public void closeAccount(CompletionCallback listener) {
        if (session.isLoggedIn()) {
            session.ensureToken((token) -> {
                HashMap<String, Object> req = new HashMap<>();
                req.put("apikey", signApiKey(apiKey));

                handleResponse(VpnApiClient.createApiService().closeClient(token, req), new CountriesCallback(this, listener));
            });

        } else {
            if (listener != null) {
                listener.onError("User is not logged in");
            }
        }
    }

    /**
     * Sends only the token, with no signed key; UserInfoCallback extracts the string result.
     */
    public void fetchUserInfo(StringResultCallback listener) {
        if (session.isLoggedIn()) {
            session.ensureToken((token) -> {
                handleResponse(VpnApiClient.createApiService().getAdBlock(token), new UserInfoCallback(this, listener));

            });
        } else {
            if (listener != null) {
                listener.onError("User is not logged in");
            }

        }
    }

    /**
     * Needs the action strings set by init. RECEIVER_NOT_EXPORTED, available from Android 13,
     * accepts only broadcasts from this app, which matches broadcastStatus restricting its intent
     * to the own package.
     */
    public void registerReceivers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(statusReceiver, new IntentFilter(statusAction), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(trafficReceiver, new IntentFilter(bytecountAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(statusReceiver, new IntentFilter(statusAction));
            context.registerReceiver(trafficReceiver, new IntentFilter(bytecountAction));
        }
    }

    /**
     * Each receiver is unregistered in its own try, so one that was never registered only logs and
     * does not stop the other. A null context is not guarded against here, unlike in
     * unregisterAll.
     */
    public void unregisterReceivers() {
        try {
            context.unregisterReceiver(statusReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("VPNSDK", "Receiver not registered");
        }

        try {
            context.unregisterReceiver(trafficReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("VPNSDK", "Receiver not registered");
        }
    }

    /**
     * Matches by fully qualified class name against every service ActivityManager reports, with no
     * limit on their count.
     */
    public final boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcasts the integer command in the "CMD" extra on serviceAction. The code uses 1 from
     * stop and 2 from updateVpnStatus, and sends both only while OpenVPNService is running.
     */
    public final void sendCommand(int command) {
        Intent intent = new Intent(serviceAction);
        intent.putExtra("CMD", command);
        context.sendBroadcast(intent);
    }

    /**
     * The intent is limited to this package and sent on statusAction, so it reaches
     * statusReceiver. statusReceiver converts the name with VpnState.fromName and notifies the
     * listener; startVpn uses this path for "CONNECTING" and "FINISHED".
     */
    public final void broadcastStatus(String status) {
        Intent intent = new Intent();
        intent.setAction(statusAction);
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }


    /**
     * With OpenVPNService running, it only broadcasts command 2 and leaves status and listener
     * untouched here. Otherwise it sets CONNECTED only on Android 11 and later, when vpnType
     * equals VPNSDK.VpnTypes.IPSEC and a VPN network is up, and sets UNKNOWN in every other case.
     * It then notifies the listener and always returns null.
     */
    public String updateVpnStatus(int vpnType) {
        if (isServiceRunning(OpenVPNService.class)) {
            sendCommand(2);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (vpnType == VPNSDK.VpnTypes.IPSEC) && isVpnNetworkUp()) {
                status = VpnState.CONNECTED;
            } else {
                status = VpnState.UNKNOWN;
            }
            if (listener != null) {
                listener.onStatusChanged(status);
            }
        }
        return null;
    }

    /**
     * Builds the profile for the given server address, using the connection's username as identity
     * and username/password authentication with no server root certificate. Needs a set session
     * whose getConnectionInfo is non-null.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public Ikev2VpnProfile buildIkev2Profile(String server) {
        VpnConnector connector = session.getConnectionInfo();

        Ikev2VpnProfile.Builder builder = new Ikev2VpnProfile.Builder(server, connector.getUsername());

        builder.setAuthUsernamePassword(connector.getUsername(), connector.getPassword(), null);

        return builder.build();
    }



    /**
     * Uses the older NetworkInfo API; no active network counts as disconnected.
     */
    public final boolean isNetworkConnected(ConnectivityManager cm) {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Needs Android 11 for getOwnerUid. stop and updateVpnStatus use it to decide whether a tunnel
     * is up.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    public final boolean isVpnNetworkUp() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Iterate all active networks, look for something without
        // NET_CAPABILITY_NOT_VPN - if found, VPN is up.
        for (Network net : cm.getAllNetworks()) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(net);
            if (null != nc && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                int ownerUid = nc.getOwnerUid();
                // A positive owner UID is required, so a VPN network whose owner is not reported
                // to this app does not count.
                if (ownerUid > 0) {
                    Log.d("NETWORK_CAP", "VPN network up detected. Owner " + ownerUid);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true only when the active network runs over Wi-Fi, cellular, Ethernet or Bluetooth.
     * No active network or no capabilities gives false. It checks transports, not whether internet
     * access is validated.
     */
    public boolean hasActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network curNetwork = cm.getActiveNetwork();
        if (curNetwork == null) return false;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(curNetwork);
        if (capabilities == null) return false;

        boolean hasInternetConnection = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);

        return hasInternetConnection;
    }

    /**
     * After 2000 ms it asks the service whether the request arrived secured, and reports
     * isSecured. A failed request or an empty body reports false. The no-argument Handler posts to
     * the calling thread's Looper, so the caller must have one.
     */
    public final void checkVpnConnected(VpnCheckListener callback) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                VpnApiClient.createApiService().getServerHost().enqueue(new Callback<SecurityFlag>() {
                    @Override
                    public void onFailure(Call<SecurityFlag> call, Throwable t) {
                        Log.e("VPNCheck", "Response is failed");
                        callback.onResult(false);
                    }

                    @Override
                    public void onResponse(Call<SecurityFlag> call, Response<SecurityFlag> response) {
                        SecurityFlag serverHost = response.body();
                        if (serverHost == null) {
                            Log.e("VPNCheck", "Response is null");
                            callback.onResult(false);
                            return;
                        }
                        Log.i("VPNCheck", "Response is " + serverHost.isSecured());
                        callback.onResult(serverHost.isSecured());

                    }
                });
            }
        }, 2000);
    }

    /**
     * Latest cumulative totals from traffic broadcasts; startVpn resets them to zero.
     */
    public long getBytesIn() { return previousBytesIn; }

    public long getBytesOut() { return previousBytesOut; }

    /**
     * Opens a blocking TCP connection and closes it at once. Any exception gives false, including
     * an unknown host, a refused connection, or Android's main-thread network exception.
     */
    public boolean isHostReachable(String url, int port) {
        try (Socket socket = new Socket(url, port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressLint("HardwareIds")
    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads openvpn.log from the app's cache directory. A null context, a missing file or a read
     * error gives "".
     */
    public String readVpnLog() {
        if (context != null) {
            String logPathname = context.getCacheDir().getAbsolutePath() + File.separator + "openvpn.log";
            if ((new File(logPathname).exists())) {
                try {
                    String data = readFile(logPathname);
                    return data;
                } catch (Exception ex) {

                }
            }
        }
        return "";
    }


    public long getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * The account getters need a non-null session. getVpnUsername and getVpnPassword return ""
     * when logged out, while getAccountType and getExpirationDate read the account without that
     * check.
     */
    public Account getAccount() {
        return session.getAccount();
    }

    public String getVpnUsername() {
        return session.isLoggedIn() ? session.getAccount().username : "";
    }

    public String getVpnPassword() {
        return session.isLoggedIn() ? session.getAccount().password : "";
    }

    public String getAccountType() {
        return session.getAccount().isFree() ? "free" : "premium";
    }

    public String getExpirationDate() {
        return session.getAccount().getNextDueDate();
    }

    /**
     * Must run before anything that uses context or the action strings. Package "com.example.app"
     * gives "com.example.app.VPN_STATUS", "com.example.app.BYTECOUNT" and
     * "com.example.app.VPNSERVICE". Receiver registration errors are swallowed, and the method
     * always returns null.
     */
    public String init(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;

        String packageName = context.getPackageName();

        statusAction = packageName + ".VPN_STATUS";
        bytecountAction = packageName + ".BYTECOUNT";
        serviceAction = packageName + ".VPNSERVICE";

        try {
            registerReceivers();
        } catch (Exception ignored) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The previous init's callback is replaced, so callbacks don't pile up.
            if (networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback);
            // A fresh callback is created on each init and stored for the next replacement.
            NetworkChangeCallback callback = new NetworkChangeCallback();
            connectivityManager.registerDefaultNetworkCallback(callback);
            networkCallback = callback;
        }

        return null;
    }

    /**
     * Any occurrence of "aes" in lower-cased /proc/cpuinfo counts, including inside a longer word.
     * Unreadable cpuinfo gives "" and therefore false.
     */
    public boolean supportsAes() {
        String cpuStr = readCpuInfo();
        cpuStr = cpuStr.toLowerCase();
        return cpuStr.contains("aes");
    }

    public void setStatusListener(VpnStateListener listener) {
        this.listener = listener;
    }

    public void setTrafficListener(TrafficListener listener) {
        this.trafficListener = listener;
    }

    /**
     * Null-safe, unlike the methods that call session.isLoggedIn directly.
     */
    public boolean isLoggedIn() {
        return session != null && session.isLoggedIn();
    }

    public boolean hasNoSession() {
        return session == null;
    }

    /**
     * Returns true for any VpnState whose code is positive.
     */
    public boolean isConnected() {
        return status.getCode() > 0;
    }

    /**
     * With OpenVPNService running, it broadcasts command 1 and leaves the status unchanged here.
     * Otherwise, on Android 11 and later, a live VPN network causes the provisioned profile to be
     * stopped and deleted. The status then becomes UNKNOWN and the listener is told.
     */
    public void stop() {
        if (isServiceRunning(OpenVPNService.class)) {
            Log.d("SDKCore", "Sending stop to service");
            sendCommand(1);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isVpnNetworkUp()) {
                VpnManager vpnManager = (VpnManager) context.getSystemService(Context.VPN_MANAGEMENT_SERVICE);
                vpnManager.stopProvisionedVpnProfile();
                vpnManager.deleteProvisionedVpnProfile();
            }
            status = VpnState.UNKNOWN;
            if (listener != null) {
                listener.onStatusChanged(status);
            }
        }
    }

    // Starts the VPN with the given server, protocol and port
    public void startVpn(String serverIp, String protocol, String port, VpnStateListener listener) {
        // This listener receives this start's status changes and all later ones.
        this.listener = listener;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Any exception while stopping the old profile is only logged, and the start
            // continues.
            try {
                VpnManager vpnManager = (VpnManager) context.getSystemService(Context.VPN_MANAGEMENT_SERVICE);
                vpnManager.stopProvisionedVpnProfile();
                // An IPsec start uses the profile provisioned just before, so it is kept.
                if (!"ipsec".equals(protocol)) vpnManager.deleteProvisionedVpnProfile();
            } catch (Exception ex) {
                Log.d("VPN", "Can't stop IKEv2");
            }
        }

        // session must be set. A null connector ends the call silently, with no status broadcast.
        VpnConnector connector = session.getConnectionInfo();

        if (connector != null) {
            // Byte totals restart at zero so the first traffic broadcast measures only the new
            // session.
            previousBytesIn = 0;
            previousBytesOut = 0;

            if (!session.isLoggedIn()) {
                broadcastStatus("FINISHED");
                return;
            }

            // An account whose productId is -1 is turned away with "FINISHED".
            if (session.getAccount().productId == -1) {
                broadcastStatus("FINISHED");
                return;
            }

            // On Android 11 and later, IPsec starts the already provisioned profile (as a session
            // on Android 13 and later) and returns without broadcasting "CONNECTING". On older
            // versions it falls through to connector.connect with protocol "ipsec".
            if ("ipsec".equals(protocol)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    VpnManager vpnManager = (VpnManager) context.getSystemService(Context.VPN_MANAGEMENT_SERVICE);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            vpnManager.startProvisionedVpnProfileSession();
                        } else
                            vpnManager.startProvisionedVpnProfile();
                    } catch (Exception ex) {
                        // A start failure is reported as "FINISHED" through statusReceiver.
                        broadcastStatus("FINISHED");
                    }
                    return;
                }
            }

            // serverIp, protocol and port are all required; any null ends with "FINISHED".
            if ((port != null) && (serverIp != null) && (protocol != null)) {
                broadcastStatus("CONNECTING");
                // customConfig is null unless setCustomConfig was called.
                connector.connect(context, session, this.getAndroidId(), serverIp, protocol, port, customConfig);
            } else {
                broadcastStatus("FINISHED");
            }

        }
    }

    /**
     * Delivers the server list through the listener's onSuccess or onError. Without ztOnly it
     * chooses premium or non-premium endpoints and keeps a per-account cache in RegistryDbHelper.
     * With ztOnly it fetches the token-protected list through ServerListCallback and caches
     * nothing. premium and ztOnly are unboxed, so neither may be null.
     */
    public void refreshServers(Boolean premium, Boolean ztOnly, ServerListResultCallback listener) {
        ApiService client = VpnApiClient.createApiService();

        if (!ztOnly) {
            Call<UpdateInfo> stamp;
            Call<List<VpnServer>> serverListCall;
            String suffix = "";

            if (premium) {
                stamp = client.getTimestamp();
                serverListCall = client.getServerList();
                suffix = "";
            } else {
                stamp = client.getNonPremiumTimestamp();
                serverListCall = client.getNonPremiumServerList();
                suffix = "_NP";
            }

            // The cached list is used unless the server reports a newer timestamp than the cached one
            try (RegistryDbHelper db = new RegistryDbHelper(context)) {
                // Example: account name "a.b" without premium gives key "_NP__a__b", stored as
                // "SERVER_LIST_TS_NP__a__b" and "SERVER_LIST_NP__a__b"; premium drops the "_NP".
                String key = suffix + "__" + session.accountName.replace(".", "__");
                // Read once before the request; a missing entry counts as timestamp 0.
                String cachedTS = db.getValue("SERVER_LIST_TS" + key);

                stamp.enqueue(new Callback<UpdateInfo>() {
                    @Override
                    public void onFailure(@NonNull Call<UpdateInfo> call, @NonNull Throwable t) {
                        // When the timestamp request fails, the cached list is served, and onError
                        // is called only if nothing is cached.
                        if (listener != null) {
                            String listCached = db.getValue("SERVER_LIST" + key);
                            if (listCached == null) listener.onError();
                            else {
                                Type typeB = new TypeToken<ArrayList<VpnServer>>() {
                                }.getType();
                                List<VpnServer> list = new Gson().fromJson(listCached, typeB);
                                listener.onSuccess(list);
                            }
                        }
                    }

                    @Override
                    public void onResponse(

                            @NonNull Call<UpdateInfo> call,

                            @NonNull Response<UpdateInfo> response) {

                        long cachedTSnum = 0;
                        if (cachedTS != null) cachedTSnum = Long.parseLong(cachedTS);
                        UpdateInfo obj;

                        if (response.isSuccessful() && response.code() == 200) {
                            obj = response.body();
                        } else
                            obj = null;

                        long timestamp = 0;
                        if (obj != null) timestamp = obj.lastUpdate;

                        // Refetches when the timestamp could not be read or is newer. Example: a
                        // cached "100" with a server lastUpdate of 120 refetches and stores 120,
                        // while a server value of 100 serves the cache. A failed read stores 0, so
                        // the next positive timestamp triggers a refetch.
                        if ((obj == null) || (timestamp > cachedTSnum)) {
                            long finalTimestamp = timestamp;
                            serverListCall.enqueue(new Callback<List<VpnServer>>() {
                                @Override
                                public void onFailure(@NonNull Call<List<VpnServer>> call, @NonNull Throwable t) {
                                    if (listener != null) {
                                        listener.onError();
                                    }
                                }

                                @Override
                                public void onResponse(

                                        @NonNull Call<List<VpnServer>> call,

                                        @NonNull Response<List<VpnServer>> response) {

                                    if (response.isSuccessful()) {
                                        List<VpnServer> result = response.body();
                                        // Timestamp and list are written only after a successful
                                        // list fetch, so a failed fetch leaves the previous cache
                                        // in place.
                                        db.putValue("SERVER_LIST_TS" + key, Long.toString(finalTimestamp));
                                        db.putValue("SERVER_LIST" + key, new Gson().toJson(result));

                                        if (listener != null) {
                                            listener.onSuccess(result);
                                        }
                                    } else {

                                        if (listener != null) {
                                            listener.onError();
                                        }
                                    }
                                }
                            });

                        } else {
                            // Same cache fallback as the timestamp failure path above.
                            if (listener != null) {
                                String listCached = db.getValue("SERVER_LIST" + key);
                                if (listCached == null) listener.onError();
                                else {
                                    Type typeB = new TypeToken<ArrayList<VpnServer>>() {
                                    }.getType();
                                    List<VpnServer> list = new Gson().fromJson(listCached, typeB);
                                    listener.onSuccess(list);
                                }
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                // Exceptions raised before the requests run, such as opening the database or
                // reading the cached timestamp, end as onError.
                if (listener != null) listener.onError();
            }
        } else {
            if (session.isLoggedIn()) {
                session.ensureToken((token) -> {
                    // The ZT list needs a token, so it is requested inside ensureToken's callback.
                    client.getZtServerList(token).enqueue(new ServerListCallback(this, listener));

                });
            } else {
                if (listener != null) {
                    listener.onError();
                }
            }
        }
    }

    /**
     * Delegates to the session, which must already be set.
     */
    public void createAccount(String username, String password, String captchaAnswer, AuthResultCallback listener) {
        session.request(username, password, captchaAnswer, listener);
    }

    /**
     * Points the API client at the user and sends signApiKey(password) to install, so the password
     * acts as the API key. On success a new AuthSession is created, and the endpoints of all geo
     * recommendations are passed on in their order.
     */
    public void login(String username, String password, EndpointListCallback listener) {
        VpnApiClient.initialize(context, username);

        // Cleared before the request, so until the reply arrives isLoggedIn is false and the
        // key-checking methods answer "No API key provided".
        apiKey = "";
        session = null;


        Log.d("VPNSDK", "Preparing auth call");

        VpnApiClient.createApiService().install(signApiKey(password)).enqueue(new Callback<GeoResponse>() {
            @Override
            public void onResponse(@NonNull Call<GeoResponse> call, @NonNull Response<GeoResponse> response) {

                Log.d("VPNSDK", "AuthCall response");
                if (response.isSuccessful()) {
                    GeoResponse obj = response.body();
                    Log.d("VPNSDK", "Call success");
                    if ((obj != null) && obj.isSuccess()) {
                        Log.d("VPNSDK", "Call success for sure");
                        // The password becomes the API key only after the server accepts it.
                        apiKey = password;
                        session = new AuthSession(username, context);
                        List<Endpoint> list = new ArrayList<Endpoint>();

                        for (GeoResponse.GeoRecommendation rec : obj.geoRecommendations) {
                            list.add(rec.getEndpoint());
                        }

                        Log.d("VPNSDK", "Call success parse");
                        listener.onSuccess(list);
                    } else {
                        if (obj == null) {
                            // A successful reply without a body reports the "Real-Url" header
                            // value if present, otherwise "No Url".
                            String url = response.headers().get("Real-Url");
                            if (url == null) listener.onError("No Url");
                            else {
                                listener.onError(url);
                            }
                        } else listener.onError(obj.getStatus());
                    }
                } else {
                    try (ResponseBody resp = response.errorBody()) {
                        if (resp == null) {
                            listener.onError("Unknown error");
                        } else {
                            // The error body is parsed as a GeoResponse. A parse failure, or an
                            // empty body that parses to null, throws and lands in the catch, which
                            // reports the header value or "No url".
                            GeoResponse obj = new Gson().fromJson(resp.string(), GeoResponse.class);
                            listener.onError(obj.getMessage());
                        }
                    } catch (Exception ex) {
                        String url = response.headers().get("Real-Url");
                        if (url == null) listener.onError("No url");
                        else listener.onError(url);
                    }
                }
            }

            @Override
            public void onFailure(

                    @NonNull Call<GeoResponse> call,

                    @NonNull Throwable t) {
                // Transport failures pass the exception message, which can be null.
                listener.onError(t.getMessage());
            }
        });
    }

    /**
     * Delegates to the session, which must be set.
     */
    public void updateProfile(String username, String password, SimpleCallback listener) {
        session.updateAccount(username, password, listener);
    }

    /**
     * Sends the key under "set" with only the token and no signed API key; SettingCallback reports
     * null on success.
     */
    public void setOption(String key, StringResultCallback listener) {
        if (session.isLoggedIn()) {
            session.ensureToken(

                    (token) -> {
                        HashMap<String, Object> req = new HashMap<>();
                        req.put("set", key);

                        handleResponse(VpnApiClient.createApiService().setAdBlock(token, req), new SettingCallback(this, listener));
                    });

        } else {
            if (listener != null) {
                listener.onError("User is not logged in");
            }
        }
    }

    /**
     * Delegates to the session, which must be set.
     */
    public void logout(SimpleCallback listener) {
        session.logout(listener);
    }

    /**
     * Needs a non-empty apiKey and a login. It sends the account's product id, the requested plan
     * given as server, and the signed key.
     */
    public void changePlan(String server, CompletionCallback listener) {
        if ("".equals(apiKey)) {
            if (listener != null) {
                listener.onError("No API key provided");
            }
            return;
        } else {
            if (session.isLoggedIn()) {
                session.ensureToken((token) -> {
                    HashMap<String, Object> req = new HashMap<>();
                    // The product id is read inside the token callback, so it reflects the account
                    // at send time.
                    req.put("product_id", session.getAccount().getProductId());
                    req.put("new_product_plan", server);
                    req.put("apikey", signApiKey(apiKey));
                    handleResponse(VpnApiClient.createApiService().upgradeProduct(token, req), new PlanChangeCallback(this, listener));

                });
            } else {
                if (listener != null) {
                    listener.onError("User is not logged in");
                }
            }
        }
    }

    /**
     * Has no apiKey check, and a null server is sent as type "other".
     */
    public void reportIssue(String server, CompletionCallback listener) {
        if (session.isLoggedIn()) {
            session.ensureToken((token) -> {
                HashMap<String, Object> req = new HashMap<>();
                req.put("apikey", signApiKey(apiKey));
                if (server == null) {
                    req.put("type", "other");
                } else req.put("type", server);

                handleResponse(VpnApiClient.createApiService().cancelRequest(token, req), new ReportCallback(this, listener));

            });
        } else {
            if (listener != null) {
                listener.onError("User is not logged in");
            }
        }
    }

    /**
     * Needs a non-empty apiKey and a login; server goes into "type" unchanged.
     */
    public void createTicket(String server, CompletionCallback listener) {
        if ("".equals(apiKey)) {
            if (listener != null) {
                listener.onError("No API key provided");
            }
            return;
        } else {
            if (session.isLoggedIn()) {
                session.ensureToken((token) -> {
                    HashMap<String, Object> req = new HashMap<>();
                    req.put("type", server);
                    req.put("apikey", signApiKey(apiKey));
                    handleResponse(VpnApiClient.createApiService().newProduct(token, req), new SuccessCallback(this, listener));

                });
            } else {
                if (listener != null) {
                    listener.onError("User is not logged in");
                }
            }
        }
    }

    /**
     * Passed to connector.connect on the next startVpn; null is allowed.
     */
    public void setCustomConfig(String customConfig) {
        this.customConfig = customConfig;
    }

    /**
     * Needs no login, only a non-empty apiKey. email, password, country, type and the signed key
     * are always sent, while the optional names are sent only when non-null. auto_terminate is
     * sent only when autoKill is TRUE, so null counts as false.
     */
    public void register(String email, String password, String type, String country, String firstName, String lastName, String company, Boolean autoKill, CompletionCallback listener) {
        if ("".equals(apiKey)) {
            if (listener != null) {
                listener.onError("No API key provided");
            }
            return;
        }

        HashMap<String, Object> req = new HashMap<>();
        req.put("email", email);
        req.put("password", password);
        req.put("country", country);
        req.put("type", type);
        req.put("apikey", signApiKey(apiKey));
        req.put("use_insecured_passwords", 1);

        if ((autoKill != null) && autoKill) req.put("auto_terminate", 1);
        if (firstName != null) req.put("first_name", firstName);
        if (lastName != null) req.put("last_name", lastName);
        if (company != null) req.put("company_name", company);

        handleResponse(VpnApiClient.createApiService().addClient(req), new ResultCallback() {
            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onError(message);
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                if (listener != null) {
                    listener.onSuccess();
                }

            }
        });
    }

    /**
     * Unlike unregisterReceivers, it skips a null context and ignores receivers that were never
     * registered, without logging.
     */
    public void unregisterAll() {
        unregisterSafely(statusReceiver);
        unregisterSafely(trafficReceiver);
    }

    public final void unregisterSafely(BroadcastReceiver receiver) {
        try {
            // A local copy means the null check and the call use the same reference.
            Context current = context;
            if (current != null) {
                current.unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    public void setDebugMode(boolean flag) {
        VpnApiClient.setDebugMode(flag);
    }

    /**
     * Needs only a non-empty apiKey. The reply is handled here rather than by handleResponse, so
     * error bodies are not read and every HTTP or transport failure becomes "". A body with status
     * "success" gives onSuccess, and any other status gives the body's message.
     */
    public void resetPassword(String email, CompletionCallback listener) {
        Log.d("VPNSDK", "Api key is set: " + !"".equals(apiKey));
        if ("".equals(apiKey)) {
            if (listener != null) {
                listener.onError("No API key provided");
            }
            return;
        }
        HashMap<String, Object> req = new HashMap<>();
        req.put("email", email);
        req.put("apikey", signApiKey(apiKey));

        VpnApiClient.createApiService().resetPassword(req).enqueue(new Callback<BaseResponse>() {

            @Override
            public void onResponse(

                    @NonNull Call<BaseResponse> call,

                    @NonNull Response<BaseResponse> response) {

                if (response.isSuccessful() && (response.body() != null)) {
                    if (response.body().getStatus().equals("success")) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(response.body().getMessage());
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError("");
                    }
                }

            }

            @Override
            public void onFailure(

                    @NonNull Call<BaseResponse> call,

                    @NonNull Throwable t) {
                if (listener != null) {
                    listener.onError("");
                }
            }
        });
    }

    /**
     * Reports "" when not logged in. Otherwise, after a token is obtained, AccountCallback
     * delivers the deletion URL. AccountCallback calls the listener without a null check, so the
     * listener must be non-null.
     */
    public void deleteAccount(StringResultCallback listener) {
        if (!session.isLoggedIn()) {
            if (listener != null) {
                listener.onError("");
            }
            return;
        }
        session.ensureToken((token) -> {
            VpnApiClient.createApiService().deleteAccount(token).enqueue(new AccountCallback(this, listener));

        });
    }
}
