/*
 * Exposes a VPN client as numbered actions: invoke() or invokeJson() hands an action code and its
 * parameters to handleAction() on a new thread, which checks for a session, pulls the named
 * parameters through runAction() and calls into the VpnCore held in client. Results come back in
 * three ways: at once from a handler, later from the callback classes, or from the shared
 * stateListener. Each one goes through notifyResult(), which posts it to the main looper and hands
 * it to the JSON callback, the listener and any one-shot subscribers waiting on that result id.
 * Connection actions store their target in the shared fields serverIp, serverPort, protocol and
 * configPath. When the system still needs VPN consent they open VPNActivity, whose result
 * re-enters the matching connect method on a new thread. initWithListener() or initWithCallback()
 * supply the Context that permission checks, activity launches and looper selection read.
 */
package com.renlalin.vpnsdk;

import com.google.gson.Gson;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renlalin.vpnsdk.rest.VpnApiClient;
import com.renlalin.vpnsdk.rest.model.Endpoint;
import com.renlalin.vpnsdk.rest.model.ProductEntry;
import com.renlalin.vpnsdk.rest.model.VpnServer;

import callbacks.AuthResultCallback;
import callbacks.CompletionCallback;
import callbacks.EndpointListCallback;
import callbacks.ProductListCallback;
import callbacks.ServerListResultCallback;
import callbacks.SimpleCallback;
import callbacks.StringResultCallback;
import callbacks.VpnStateListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public class VPNSDK {
    /**
     * Single VpnCore that every action and connect method delegates to; the static isConnected()
     * and shutdown() reach it through instance.
     */
    public final VpnCore client = new VpnCore();

    /**
     * Request codes used both as the VPN intent extra and as startActivityForResult codes for
     * VPNActivity; each one selects which connect method runs once consent is granted, so 995
     * leads to connectWireguard(). defaultRequest is also what VPNActivity assumes when the extra
     * is absent.
     */
    public static final int defaultRequest = 999;
    public static final int vpnPermissionRequest = 998;
    public static final int vpnApiRequest = 997;

    public static final int nativeRequest = 994;

    public static final int ssRequest = 993;

    public static final int configRequest = 996;
    /**
     * Set by initialize(); receives every result that notifyResult() delivers, in addition to any
     * per-call subscribers.
     */
    public ResultListener listener;
    /**
     * Set by startWithCallback(); receives every result, success or not, as a JSON string with
     * keys code (the result id), err (the result code) and data, always through its onError
     * method.
     */
    public JsonCallback callback;
    public static final int wireguardRequest = 995;

    /**
     * Set by the LOGIN_CHECK action just before client.updateVpnStatus(); while true,
     * stateListener treats the next state change as the reply to that check, reports it as a
     * VPN_Status number and clears the flag.
     */
    public boolean loggingIn = false;
    /**
     * Singleton that every static entry point, stateListener and VPNActivity work through.
     */
    public final static VPNSDK instance = new VPNSDK();
    /**
     * One-shot listeners registered by invoke(); access is synchronized on the list itself because
     * invoke() adds from caller threads while notifyResult() reads and removes on the main thread.
     */
    public final List<Subscriber> subscribers = new ArrayList<>();
    /**
     * Stored by the init methods and read by VpnService.prepare, activity launches, the VpnManager
     * system service lookup and the looper choice in notifyResult().
     */
    public Context context;
    /**
     * Target of the current or next connection, written by the connect actions before a possible
     * consent round trip so the connect methods can read it later on another thread; TRAFFIC_STATS
     * reports these fields back.
     */
    public String serverIp;
    public String serverPort;
    public String protocol;
    /**
     * File path supplied by CONNECT_WITH_CONFIG and read by connectFromConfig().
     */
    public String configPath;
    /**
     * Selects the branch taken by CONNECT and CONNECT_BY_NAME; changed by SET_VPN_TYPE, reset to
     * DEFAULT by CONNECT_WITH_CONFIG and passed to client.updateVpnStatus() by LOGIN_CHECK.
     */
    public int vpnType = VpnTypes.DEFAULT;
    /**
     * Registered with the client at init and passed to every startVpn call; turns client state
     * changes into results. It is static and reads the singleton, so it reports through instance
     * whichever object registered it.
     */
    public final static VpnStateListener stateListener = state -> {
        Log.d("VPNSDK", "State changed: " + state.toString());
        VPNSDK sdk = VPNSDK.instance;
        if (sdk.loggingIn) {
            // Maps the state to a status number: code 0 gives 0, code 3 gives 2, otherwise the
            // state's name decides (AUTH 5, ASSIGN_IP 6, GET_CONFIG 7) and anything else stays 1.
            // For example a state with code 3 is reported as {VPN_Status: 2} under PING_TCP, the
            // id a LOGIN_CHECK subscriber waits on.
            int status = 1;
            if (state.getCode() == 0)
                status = 0;
            else if (state.getCode() == 3)
                status = 2;
            else if ("AUTH".equals(state.toString()))
                status = 5;
            else if ("ASSIGN_IP".equals(state.toString()))
                status = 6;
            else if ("GET_CONFIG".equals(state.toString()))
                status = 7;
            sdk.notifyResult(RequestCodes.PING_TCP, ResultCodes.SUCCESS, sdk.singleEntryMap("VPN_Status", status));
            // Clearing here means only the first state change after a check is answered; later
            // changes fall through to the normal switch below.
            sdk.loggingIn = false;
            return;
        }
        // Outside a status check only codes 0 to 3 produce a result; other codes are just logged.
        // Code 0 reports on LOGIN_CHECK, codes 1 and 2 on CONNECT and code 3 on DISCONNECT, all
        // ids that the connect actions' subscribers wait on.
        switch (state.getCode()) {
            case 0:
                sdk.notifyResult(RequestCodes.LOGIN_CHECK, ResultCodes.SUCCESS, null);
                break;
            case 1:
            case 2:
                sdk.notifyResult(RequestCodes.CONNECT, ResultCodes.SUCCESS, null);
                break;
            case 3:
                sdk.notifyResult(RequestCodes.DISCONNECT, ResultCodes.SUCCESS, null);
                break;
        }
    };

    /**
     * Runs an action asynchronously. Action codes missing from actionSpecs are ignored entirely:
     * no subscriber is added, no thread starts and the listener is never called. A non-null
     * listener becomes a one-shot subscriber for the action's result ids, so it fires once, for
     * the first result carrying any of those ids, whichever call produced it.
     */
    public static void invoke(int action, ResultListener listener, Object... params) {
        Map<String, Object> paramsMap = new HashMap<>();
        if (actionSpecs.containsKey(action)) {
            ActionSpec spec = actionSpecs.get(action);
            if (listener != null && spec != null) {
                synchronized (instance.subscribers) {
                    instance.subscribers.add(new Subscriber(listener, spec.ids));
                }
            }
            // Positional params are named by the spec's paramNames; extra params are dropped and
            // missing ones simply leave the key out, which runAction later reports as
            // INVALID_ARGUMENT unless that name is optional. E.g. invoke(EventCodes.PING_TCP, l,
            // host, "tcp", 443) builds {ip_addr: host, proto: "tcp", port: 443}.
            if (spec != null && spec.paramNames != null && params != null) {
                for (int i = 0; i < spec.paramNames.length; i++) {
                    if (i < params.length)
                        paramsMap.put(spec.paramNames[i], params[i]);
                }
            }

            // The work runs on its own thread so blocking client calls stay off the caller's
            // thread; results return through notifyResult() on the main looper.
            Thread t = new Thread(() -> instance.handleAction(action, paramsMap));
            t.start();
        }
    }

    /**
     * Parses and runs a JSON request on a new thread. No subscriber is registered, so results
     * reach only the init-time listener and JSON callback. Action codes with no ActionSpec, such
     * as 98, can be reached only this way.
     */
    public static void invokeJson(String json) {
        Thread t = new Thread(() -> instance.handleJsonAction(json));
        t.start();
    }

    /**
     * Only unregisters the client's receivers; listener, callback and pending subscribers stay as
     * they are.
     */
    public static void shutdown() {
        instance.client.unregisterReceivers();
    }

    /**
     * Stores the listener and context through initialize() and returns 0 in every case; an init
     * error is reported asynchronously as a STATE result instead.
     */
    public static int initWithListener(ResultListener listener, Context context) {
        instance.initialize(listener, context);
        return 0;
    }

    /**
     * Stores the JSON callback and context through startWithCallback() and returns 0 in every
     * case; init errors arrive as a STATE result.
     */
    public static int initWithCallback(JsonCallback callback, Context context) {
        instance.startWithCallback(callback, context);
        return 0;
    }

    public static VPNSDK getInstance() {
        return instance;
    }

    /**
     * Result ids: the event argument of notifyResult(), the ids subscribers wait on and the code
     * field of JSON results. They are a separate numbering from the action codes in EventCodes
     * even where names match.
     */
    public static class RequestCodes {
        public final static int STATE = 0;
        public final static int CREATE_ACCOUNT = 1;
        public final static int CONNECT = 3;
        public final static int DISCONNECT = 4;
        public final static int LOGIN_CHECK = 5;
        public final static int CHECK_CONNECTED = 6;
        public final static int DEVICE_ID = 7;
        public final static int PING_TCP = 8;
        public final static int LOGIN = 9;
        public final static int VPN_INFO = 10;
        public final static int PING_SERVER = 11;
        public final static int FETCH_SERVERS = 12;
        public final static int PING_IP = 14;
        public final static int AES_SUPPORT = 15;
        public final static int ACCOUNT_STATUS = 18;
        public final static int TRAFFIC_STATS = 19;
        public final static int STATUS_MAP = 21;
        public final static int ACCOUNT_TYPE = 22;
        public final static int ACCOUNT_INFO = 23;
        public final static int SERVER_LIST = 24;
        public final static int REGISTER = 25;
        public final static int FETCH_COUNTRIES = 26;
        public final static int CHECK_EMAIL = 27;

        public final static int SERVER_LIST_RESULT = 29;
        public final static int SERVER_LIST_FILTERED = 30;

        public final static int SET_RECEIVERS = 56;
        public final static int SET_STATUS = 35;
        public final static int BYTECOUNT = 52;


        public final static int PACKAGES = 55;
        public final static int PLANS = 46;
        public final static int CHANGE_PLAN = 50;


        public final static int PRODUCTS = 57;
        public final static int SET_VPN_TYPE = 51;
        public final static int UPDATE_PROFILE = 62;

        public final static int CREATE_TICKET = 59;
        public final static int REPORT_ISSUE = 58;

        public final static int SET_ADBLOCK = 81;

        public final static int ADBLOCK_STATUS = 82;
    }

    /**
     * Action codes accepted by invoke(), invokeJson() and handleAction(), and the keys of
     * actionSpecs. A name here need not match the result id its action reports under;
     * ACCOUNT_INFO, for instance, reports under RequestCodes.CHECK_EMAIL.
     */
    public static class EventCodes {
        public final static int STATE = 0;
        public final static int CREATE_ACCOUNT = 1;
        public final static int CONNECT = 3;
        public final static int DISCONNECT = 4;
        public final static int LOGIN_CHECK = 5;
        public final static int CHECK_CONNECTED = 6;
        public final static int DEVICE_ID = 7;
        public final static int PING_TCP = 8;
        public final static int LOGIN = 9;

        public final static int VPN_INFO = 11;
        public final static int FETCH_SERVERS = 12;

        public final static int TRAFFIC_MONITOR = 15;

        public final static int TRAFFIC_STATS = 17;
        public final static int ACCOUNT_STATUS = 18;

        public final static int STATUS_ITEM = 19;
        public final static int STATUS_MAP = 20;
        public final static int STATUS_VALUE = 21;
        public final static int ACCOUNT_TYPE = 22;
        public final static int ACCOUNT_INFO = 23;
        public final static int SERVER_LIST = 24;
        public final static int REGISTER = 25;

        public final static int STATUS_SET = 33;

        public final static int SET_RECEIVERS = 28;
        public final static int BYTECOUNT = 34;

        public final static int PACKAGES = 42;
        public final static int PLANS = 38;
        public final static int CONNECT_BY_NAME = 41;

        public final static int CHANGE_TYPE = 50;
        public final static int SET_VPN_TYPE = 51;
        public final static int CONNECT_WITH_CONFIG = 61;
        public final static int SET_PROFILE = 62;
        public final static int PRODUCTS = 57;

        public final static int TICKET = 59;
        public final static int ISSUE = 58;
        public final static int ADBLOCK = 81;
        public final static int ADBLOCK_STATUS = 82;

    }

    /**
     * Outcome codes passed as the code argument of onResult and as err in JSON results.
     */
    public static class ResultCodes {
        public static final int SUCCESS = 0;
        public static final int INVALID_ARGUMENT = 1;
        public static final int FAILURE = 2;
        public static final int CONNECTING = 3;
        public static final int LOGIN_FAILED = 4;
        public static final int NOT_CONNECTED = 5;
        public static final int HOST_UNREACHABLE = 7;
        public static final int NO_ACTIVE_PLAN = 11;
        public static final int REGISTRATION_FAILED = 9;
        public static final int DEVICE_STATE =10;
        public static final int NO_PERMISSION = 99;
        public static final int ERROR_MESSAGE = 80;
        public static final int CAPTCHA_REQUIRED = 90;
    }

    public static class ServerStates {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 1;
        public static final int ERROR = 2;
        public static final int CONNECTING = 5;
        public static final int AUTHENTICATING = 6;
        public static final int READY = 7;
    }

    /**
     * instance is a static final field assigned during class initialisation, so once the class is
     * loaded this returns true.
     */
    public static boolean isInstantiated() {
        return instance != null;
    }

    public static boolean isConnected() {
        return instance != null && instance.client != null && instance.client.isConnected();
    }

    /**
     * Values for vpnType as set through SET_VPN_TYPE; each selects a connect method and the
     * protocol string it passes to startVpn.
     */
    public static class VpnTypes {

        public static final int DEFAULT = 0;
        public static final int IPSEC = 1;
        public static final int WIREGUARD = 2;
        public static final int SS2 = 3;
        public static final int NP = 4;
        public static final int XRAY = 5;
    }

    public static okhttp3.OkHttpClient getHttpClient() {
        return VpnApiClient.createHttpClient();
    }

    public static String encodeParam(String value) {
        return VpnApiClient.resolveUrl(value);
    }

    /**
     * Built once during class initialisation; invoke() consults it to name positional parameters
     * and to pick the result ids a subscriber waits for.
     */
    public static final Map<Integer, ActionSpec> actionSpecs = createActionSpecs();

    /**
     * Pairs each action code with the result ids that its handleAction branch, or a later state
     * change, may report under, and with the order of positional parameters for invoke(). Action
     * 98 has no entry.
     */
    public static Map<Integer, ActionSpec> createActionSpecs() {
        Map<Integer, ActionSpec> specs = new HashMap<>();

        specs.put(EventCodes.CREATE_ACCOUNT,
                new ActionSpec(new Integer[]{RequestCodes.CREATE_ACCOUNT}, new String[]{"username", "password", "hcaptcha"}));


        // Connect-style actions subscribe to several ids because their outcome may be an argument
        // error on CHECK_CONNECTED or a later state change that stateListener reports on CONNECT,
        // DISCONNECT or LOGIN_CHECK.
        specs.put(EventCodes.CONNECT_WITH_CONFIG,
                new ActionSpec(new Integer[]{RequestCodes.CONNECT, RequestCodes.DISCONNECT,
                        RequestCodes.CHECK_CONNECTED,
                        RequestCodes.LOGIN_CHECK,
                        RequestCodes.DEVICE_ID}, new String[]{"config"}));

        specs.put(EventCodes.CONNECT,
                new ActionSpec(new Integer[]{RequestCodes.CONNECT,
                        RequestCodes.DISCONNECT,
                        RequestCodes.CHECK_CONNECTED,
                        RequestCodes.LOGIN_CHECK,
                        RequestCodes.DEVICE_ID}, new String[]{"ip_addr", "proto", "port", "ipv6_leak", "kill_switch"}));

        specs.put(EventCodes.CONNECT_BY_NAME,
                new ActionSpec(new Integer[]{RequestCodes.CONNECT,
                        RequestCodes.DISCONNECT,
                        RequestCodes.CHECK_CONNECTED,
                        RequestCodes.LOGIN_CHECK,
                        RequestCodes.DEVICE_ID}, new String[]{"ip_addr", "server_name"}));


        // A disconnect replies only through stateListener; its subscriber waits for LOGIN_CHECK,
        // which stateListener emits for state code 0.
        specs.put(EventCodes.DISCONNECT,
                new ActionSpec(new Integer[]{RequestCodes.LOGIN_CHECK}, new String[]{}));


        specs.put(EventCodes.PLANS, new ActionSpec(new Integer[]{RequestCodes.PLANS}, new String[]{}));

        specs.put(EventCodes.LOGIN_CHECK,
                new ActionSpec(new Integer[]{RequestCodes.PING_TCP}, new String[]{}));

        specs.put(EventCodes.CHECK_CONNECTED,
                new ActionSpec(new Integer[]{RequestCodes.LOGIN}, new String[]{}));


        specs.put(EventCodes.DEVICE_ID,
                new ActionSpec(new Integer[]{RequestCodes.VPN_INFO}, new String[]{}));

        specs.put(EventCodes.PING_TCP,
                new ActionSpec(new Integer[]{RequestCodes.PING_SERVER}, new String[]{"ip_addr", "proto", "port"}));

        specs.put(EventCodes.LOGIN,
                new ActionSpec(new Integer[]{RequestCodes.FETCH_SERVERS}, new String[]{"api_domain", "csid"}));


        specs.put(EventCodes.VPN_INFO,
                new ActionSpec(new Integer[]{RequestCodes.PING_IP}, new String[]{"ip_addr"}));

        specs.put(EventCodes.FETCH_SERVERS,
                new ActionSpec(new Integer[]{RequestCodes.AES_SUPPORT}, new String[]{}));

        specs.put(EventCodes.TRAFFIC_MONITOR,
                new ActionSpec(new Integer[]{RequestCodes.ACCOUNT_STATUS}, new String[]{"status"}));

        specs.put(EventCodes.TRAFFIC_STATS,
                new ActionSpec(new Integer[]{RequestCodes.STATUS_MAP}, new String[]{}));

        specs.put(EventCodes.ACCOUNT_STATUS,
                new ActionSpec(new Integer[]{RequestCodes.ACCOUNT_TYPE}, new String[]{}));

        specs.put(EventCodes.STATUS_ITEM,
                new ActionSpec(new Integer[]{RequestCodes.ACCOUNT_INFO}, new String[]{}));

        specs.put(EventCodes.STATUS_MAP,
                new ActionSpec(new Integer[]{RequestCodes.SERVER_LIST}, new String[]{}));

        // The positional order here puts countrycode before type, unlike the member list in
        // handleAction; runAction looks parameters up by name, so only the key matters.
        specs.put(EventCodes.STATUS_VALUE,
                new ActionSpec(new Integer[]{RequestCodes.REGISTER}, new String[]{
                        "email", "password",
                        "countrycode", "type",
                        "first_name",
                        "last_name", "company_name", "auto_terminate"}));

        specs.put(EventCodes.ACCOUNT_TYPE,
                new ActionSpec(new Integer[]{RequestCodes.FETCH_COUNTRIES}, new String[]{}));

        specs.put(EventCodes.ACCOUNT_INFO,
                new ActionSpec(new Integer[]{RequestCodes.CHECK_EMAIL}, new String[]{
                        "email"}));

        // Only premium is positional; the zt flag that handleAction reads has no name here, so
        // through invoke() it always takes its default of false.
        specs.put(EventCodes.SERVER_LIST,
                new ActionSpec(new Integer[]{RequestCodes.SERVER_LIST_RESULT}, new String[]{"premium"}));

        specs.put(EventCodes.REGISTER,
                new ActionSpec(new Integer[]{RequestCodes.SERVER_LIST_FILTERED}, new String[]{"country", "premium"}));

        specs.put(EventCodes.STATUS_SET,
                new ActionSpec(new Integer[]{RequestCodes.SET_STATUS}, new String[]{"status"}));

        specs.put(EventCodes.SET_RECEIVERS,
                new ActionSpec(new Integer[]{RequestCodes.SET_RECEIVERS}, new String[]{"status"}));


        specs.put(EventCodes.BYTECOUNT,
                new ActionSpec(new Integer[]{RequestCodes.BYTECOUNT}, new String[]{}));

        specs.put(EventCodes.PACKAGES, new ActionSpec(new Integer[]{RequestCodes.PACKAGES},
                new String[]{"packages"}));

        specs.put(EventCodes.CHANGE_TYPE, new ActionSpec(new Integer[]{RequestCodes.CHANGE_PLAN},
                new String[]{"type"}));


        specs.put(EventCodes.SET_VPN_TYPE, new ActionSpec(new Integer[]{RequestCodes.SET_VPN_TYPE},
                new String[]{"vpn_type"}));


        specs.put(EventCodes.SET_PROFILE, new ActionSpec(new Integer[]{RequestCodes.UPDATE_PROFILE},
                new String[]{"user", "password"}));


        specs.put(EventCodes.TICKET, new ActionSpec(new Integer[]{RequestCodes.CREATE_TICKET},
                new String[]{"type"}));


        specs.put(EventCodes.PRODUCTS, new ActionSpec(new Integer[]{RequestCodes.PRODUCTS},
                new String[]{}));


        specs.put(EventCodes.ISSUE, new ActionSpec(new Integer[]{RequestCodes.REPORT_ISSUE},
                new String[]{"type"}));

        specs.put(EventCodes.ADBLOCK, new ActionSpec(new Integer[]{RequestCodes.SET_ADBLOCK},
                new String[]{"adblock"}));


        specs.put(EventCodes.ADBLOCK_STATUS, new ActionSpec(new Integer[]{RequestCodes.ADBLOCK_STATUS},
                new String[]{}));

        return specs;
    }

    /**
     * Returns the map value only when it is present, non-null and an instance of clazz, otherwise
     * the fallback. For example a premium value sent as the string "false" is not a Boolean, so
     * the fallback true is returned.
     */
    public static <T> T getOrDefault(Map<String, Object> map, @NonNull Class<T> clazz, @NonNull String objectName, @NonNull T elseTypedObj) {
        if (map == null || !map.containsKey(objectName))
            return elseTypedObj;
        Object value = map.get(objectName);
        if (value == null || !clazz.isInstance(value))
            return elseTypedObj;
        return clazz.cast(value);
    }

    /**
     * Accepts Double, the number type Gson produces, or Integer from invoke() callers, truncating
     * doubles so 443.9 becomes 443. Anything else goes through toString and parseInt, so "443"
     * works while "abc" or null throws, and handleAction's catch reports that.
     */
    public static int toInt(Object object) {
        if (object instanceof Double)
            return ((Double) object).intValue();
        if (object instanceof Integer)
            return (int) (Integer) object;
        return Integer.parseInt(object.toString());
    }

    /**
     * Executes one action on the calling worker thread. Without a session only LOGIN, DISCONNECT
     * and LOGIN_CHECK run; every other code reports STATE with ERROR_MESSAGE. Codes with no case
     * below do nothing and report nothing.
     */
    public final void handleAction(int code, Map<String, Object> map) {
        if (client.hasNoSession() && code != EventCodes.LOGIN && code != EventCodes.DISCONNECT && code != EventCodes.LOGIN_CHECK) {
            notifyResult(RequestCodes.STATE, ResultCodes.ERROR_MESSAGE, null);
            return;
        }
        // Casts on parameter values and toInt can throw; the catch turns any exception raised on
        // this thread into a STATE INVALID_ARGUMENT result rather than one under the action's own
        // id. Exceptions in threads or callbacks started from here do not reach it.
        try {
            switch (code) {
                case EventCodes.CREATE_ACCOUNT: {
                    // The leading * makes hcaptcha optional, so it reaches createAccount as null
                    // when absent; AuthCallback reports later under CREATE_ACCOUNT.
                    runAction(new String[]{"username", "password", "*hcaptcha"}, RequestCodes.CREATE_ACCOUNT, map, (c, a) -> {
                        client.createAccount((String) a[0], (String) a[1], (String) a[2], new AuthCallback(c));
                        return null;
                    });
                    break;
                }
                case EventCodes.CONNECT: {
                    // The parameters and the connection routine depend on the selected VPN type
                    switch (vpnType) {
                        case VpnTypes.DEFAULT:
                            // runAction requires all five names even though only ip_addr, proto
                            // and port are read.
                            runAction(new String[]{"ip_addr", "proto", "port", "ipv6_leak", "kill_switch"}, RequestCodes.CHECK_CONNECTED, map, (c, a) -> {
                                // Ports arrive as Double from JSON, Integer from invoke() or as
                                // text; each is normalised to digits, so 443.0 becomes "443". A
                                // null port throws and ends in the STATE INVALID_ARGUMENT catch.
                                String port = a[2] instanceof Double ? Integer.toString(((Double) a[2]).intValue())
                                        : a[2] instanceof Integer ? Integer.toString((Integer) a[2]) : a[2].toString();
                                serverIp = (String) a[0];
                                serverPort = port;
                                protocol = (String) a[1];
                                // A non-null intent from prepare means VPN consent is still
                                // needed. VPNActivity then opens without a VPN extra, falls back
                                // to defaultRequest and calls connectDefault() once consent is
                                // given. The handler returns null because the outcome arrives
                                // later through stateListener.
                                if (VpnService.prepare(context) != null) {
                                    startVpnActivity(VPNActivity.class);
                                } else
                                    connectDefault();
                                return null;
                            });
                            break;
                        case VpnTypes.IPSEC:
                            // The server name, not an address, is stored in serverIp and becomes
                            // the IKEv2 profile target. A key sent with a null value passes
                            // runAction and is rejected here.
                            runAction(new String[]{"server_name"}, RequestCodes.CHECK_CONNECTED, map, (c, a) -> {
                                if (a[0] == null)
                                    return new IpcMessages.Response(ResultCodes.INVALID_ARGUMENT);
                                serverIp = (String) a[0];
                                // From API 30 consent for the IKEv2 profile goes through
                                // VpnManager.provisionVpnProfile instead of VpnService.prepare; a
                                // null intent there means no user consent is needed.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    if (provisionVpnProfile() != null)
                                        startVpnActivity(VPNActivity.class, "VPN", vpnPermissionRequest);
                                    else
                                        connectIpsec();
                                } else if (VpnService.prepare(context) != null)
                                    startVpnActivity(VPNActivity.class, "VPN", vpnPermissionRequest);
                                else
                                    connectIpsec();
                                return null;
                            });
                            break;
                        case VpnTypes.WIREGUARD:
                            runAction(new String[]{"ip_addr", "port"}, RequestCodes.CHECK_CONNECTED, map, (c, a) -> {
                                serverIp = (String) a[0];
                                serverPort = a[1] instanceof Double ? Integer.toString(((Double) a[1]).intValue())
                                        : a[1] instanceof Integer ? Integer.toString((Integer) a[1]) : a[1].toString();
                                if (VpnService.prepare(context) != null)
                                    startVpnActivity(VPNActivity.class, "VPN", wireguardRequest);
                                else
                                    connectWireguard();
                                return null;
                            });
                            break;
                        case VpnTypes.SS2:
                            runAction(new String[]{"ip_addr", "port"}, RequestCodes.CHECK_CONNECTED, map, (c, a) -> {
                                serverIp = (String) a[0];
                                serverPort = a[1] instanceof Double ? Integer.toString(((Double) a[1]).intValue())
                                        : a[1] instanceof Integer ? Integer.toString((Integer) a[1]) : a[1].toString();
                                if (VpnService.prepare(context) != null)
                                    startVpnActivity(VPNActivity.class, "VPN", vpnApiRequest);
                                else
                                    connectSs2();
                                return null;
                            });
                            break;
                        case VpnTypes.NP:
                            runAction(new String[]{"ip_addr"}, RequestCodes.CHECK_CONNECTED, map, (c, a) -> {
                                serverIp = (String) a[0];
                                // This type uses port 443 and takes no port parameter.
                                serverPort = "443";
                                if (VpnService.prepare(context) != null)
                                    startVpnActivity(VPNActivity.class, "VPN", nativeRequest);
                                else
                                    connectNp();
                                return null;
                            });
                            break;
                        case VpnTypes.XRAY:
                            // Only the address is stored; serverPort keeps its previous value, and
                            // connectXray() passes "0" as the port.
                            runAction(new String[]{"ip_addr"}, RequestCodes.CHECK_CONNECTED, map, (c, a) -> {
                                serverIp = (String) a[0];
                                if (VpnService.prepare(context) != null)
                                    startVpnActivity(VPNActivity.class, "VPN", ssRequest);
                                else
                                    connectXray();
                                return null;
                            });
                            break;
                        default:
                            notifyResult(RequestCodes.CHECK_CONNECTED, ResultCodes.INVALID_ARGUMENT, singleEntryMap("error", "Unknown VPN type"));
                            break;
                    }
                    break;
                }
                case EventCodes.CONNECT_WITH_CONFIG: {
                    // The type is reset before parameter validation, so even a request without
                    // config leaves vpnType at DEFAULT.
                    vpnType = VpnTypes.DEFAULT;
                    runAction(new String[]{"config"}, RequestCodes.CHECK_CONNECTED, map, (c, a) -> {
                        // Address, port and protocol are cleared to empty strings, and
                        // connectFromConfig() passes these cleared values to startVpn.
                        serverIp = "";
                        serverPort = "";
                        protocol = "";
                        configPath = (String) a[0];
                        if (VpnService.prepare(context) != null) {
                            startVpnActivity(VPNActivity.class, "VPN", configRequest);
                        } else
                            connectFromConfig();
                        return null;
                    });
                    break;
                }
                case EventCodes.CONNECT_BY_NAME: {
                    runAction(new String[]{"ip_addr", "server_name"}, RequestCodes.CHECK_CONNECTED, map, (c, a) -> {
                        // Only the address is stored before stopping; the reconnect below reuses
                        // whatever serverPort and protocol an earlier connect left behind.
                        serverIp = (String) a[0];
                        client.stop();
                        // Wait for the current connection to close before reconnecting
                        Thread t = new Thread(() -> {
                            while (client.isConnected()) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // vpnType is read after the wait, so a SET_VPN_TYPE that lands
                            // meanwhile changes which method runs. Unlike CONNECT, only the IPSEC
                            // branch checks consent; the other types call their connect method
                            // directly.
                            switch (vpnType) {
                                case VpnTypes.DEFAULT:
                                    connectDefault();
                                    break;
                                case VpnTypes.IPSEC:
                                    // For IPSEC the server_name value replaces the address just
                                    // stored, because the IKEv2 profile is built from serverIp.
                                    serverIp = (String) a[1];
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        Intent intent = provisionVpnProfile();
                                        if (intent != null)
                                            startVpnActivity(VPNActivity.class, "VPN", vpnPermissionRequest);
                                        else
                                            connectIpsec();
                                    } else {
                                        Intent intent = VpnService.prepare(context);
                                        if (intent != null)
                                            startVpnActivity(VPNActivity.class, "VPN", vpnPermissionRequest);
                                        else
                                            connectIpsec();
                                    }
                                    break;
                                case VpnTypes.SS2:
                                    connectSs2();
                                    break;
                                case VpnTypes.NP:
                                    connectNp();
                                    break;
                                case VpnTypes.WIREGUARD:
                                    connectWireguard();
                                    break;
                                case VpnTypes.XRAY:
                                    connectXray();
                                    break;
                            }


                        });
                        t.start();
                        return null;
                    });
                    break;
                }
                case EventCodes.DISCONNECT: {
                    // This branch reports nothing itself; the result comes from stateListener when
                    // the client reports a state change.
                    client.stop();
                    break;
                }
                case EventCodes.LOGIN_CHECK: {
                    // Set before the call so a state change reported while the status is being
                    // fetched already counts as the reply. A non-null return is an error message;
                    // the flag is then cleared so a later state change is not taken as the reply.
                    loggingIn = true;
                    String error = client.updateVpnStatus(vpnType);
                    if (error != null) {
                        loggingIn = false;
                        notifyResult(RequestCodes.PING_TCP, ResultCodes.CONNECTING, singleEntryMap("error", error));
                    }
                    break;
                }
                case EventCodes.CHECK_CONNECTED: {
                    // Reported under LOGIN, the id the CHECK_CONNECTED spec waits on.
                    if (client.hasActiveNetwork())
                        notifyResult(RequestCodes.LOGIN, ResultCodes.SUCCESS, null);
                    else
                        notifyResult(RequestCodes.LOGIN, ResultCodes.NOT_CONNECTED, null);
                    break;
                }
                case EventCodes.DEVICE_ID: {
                    // Reported under VPN_INFO, the id the DEVICE_ID spec waits on, with the id
                    // under device_id.
                    notifyResult(RequestCodes.VPN_INFO, ResultCodes.SUCCESS, singleEntryMap("device_id", client.getAndroidId()));
                    break;
                }
                case EventCodes.PING_TCP: {
                    runAction(new String[]{"ip_addr", "port", "proto"}, RequestCodes.PING_SERVER, map, (c, a) -> {
                        // Only tcp is probed; any other protocol, including null, gets
                        // INVALID_ARGUMENT. The port goes through toInt, so 443, 443.0 and "443"
                        // all probe port 443.
                        if ("tcp".equals(a[2])) {
                            int port = toInt(a[1]);
                            if (client.isHostReachable((String) a[0], port))
                                return new IpcMessages.Response(ResultCodes.SUCCESS);
                            else
                                return new IpcMessages.Response(ResultCodes.HOST_UNREACHABLE);
                        }
                        return new IpcMessages.Response(ResultCodes.INVALID_ARGUMENT);
                    });
                    break;
                }
                case EventCodes.LOGIN: {
                    runAction(new String[]{"api_domain", "csid"}, RequestCodes.FETCH_SERVERS, map, (c, a) -> {
                        client.login((String) a[0], (String) a[1], new ActivityCallback());
                        return null;
                    });
                    break;
                }
                case EventCodes.VPN_INFO: {
                    runAction(new String[]{"ip_addr"}, RequestCodes.PING_IP, map, (c, a) -> {
                        // The first element of the array from client.ping is the time text; a null
                        // there means the ping failed. On success the reply echoes the address
                        // together with the time.
                        String[] pingData = client.ping((String) a[0]);
                        String pingResult = pingData[0];

                        if (pingResult == null) return new IpcMessages.Response(ResultCodes.FAILURE);
                        else {
                            Map<String, Object> resultMap = new HashMap<>();
                            resultMap.put("ip_addr", a[0]);
                            resultMap.put("time", pingResult);
                            return new IpcMessages.Response(ResultCodes.SUCCESS, resultMap);
                        }
                    });
                    break;
                }
                case EventCodes.FETCH_SERVERS: {
                    notifyResult(RequestCodes.AES_SUPPORT, ResultCodes.SUCCESS, singleEntryMap("AES_Support", client.supportsAes()));
                    break;
                }
                case EventCodes.TRAFFIC_MONITOR: {
                    runAction(new String[]{"status"}, RequestCodes.ACCOUNT_STATUS, map, (c, a) -> {
                        // true installs a traffic listener that pushes each update as a
                        // TRAFFIC_STATS result, false removes it. No ActionSpec lists
                        // TRAFFIC_STATS, so these pushes reach only the init-time listener and
                        // JSON callback, while the invoke subscriber gets just the SUCCESS reply
                        // under ACCOUNT_STATUS. A status that is not a Boolean throws into the
                        // catch.
                        if ((Boolean) a[0]) {
                            client.setTrafficListener((in, out, spdIn, spdOut) -> {
                                Map<String, Object> resultMap = new HashMap<>();
                                resultMap.put("data_in", in);
                                resultMap.put("speed_in", spdIn);
                                resultMap.put("data_out", out);
                                resultMap.put("speed_out", spdOut);
                                notifyResult(RequestCodes.TRAFFIC_STATS, ResultCodes.SUCCESS, resultMap);

                            });
                        } else {
                            client.setTrafficListener(null);
                        }
                        return new IpcMessages.Response(ResultCodes.SUCCESS);
                    });
                    break;
                }
                case EventCodes.TRAFFIC_STATS: {
                    // Reports the stored connection fields under STATUS_MAP only while connected;
                    // after a config connection they are the empty strings set by
                    // CONNECT_WITH_CONFIG.
                    if (client.isConnected()) {
                        Map<String, Object> resultMap = new HashMap<>();
                        resultMap.put("server_ip", serverIp);
                        resultMap.put("protocol", protocol);
                        resultMap.put("server_port", serverPort);
                        notifyResult(RequestCodes.STATUS_MAP, ResultCodes.SUCCESS, resultMap);
                    } else
                        notifyResult(RequestCodes.STATUS_MAP, ResultCodes.DEVICE_STATE, null);
                    break;
                }
                case EventCodes.ACCOUNT_STATUS: {
                    // Without a login the account type request fails with LOGIN_FAILED and no
                    // data.
                    if (client.isLoggedIn())
                        notifyResult(RequestCodes.ACCOUNT_TYPE, ResultCodes.SUCCESS, singleEntryMap("account_type", client.getAccountType()));
                    else
                        notifyResult(RequestCodes.ACCOUNT_TYPE, ResultCodes.LOGIN_FAILED, null);
                    break;
                }
                case EventCodes.STATUS_ITEM: {
                    // Reports the stored account's username and password under ACCOUNT_INFO, or
                    // LOGIN_FAILED when no login is present.
                    if (client.isLoggedIn()) {
                        Account account = client.getAccount();
                        Map<String, Object> resultMap = new HashMap<>();
                        resultMap.put("username", account.getUsername());
                        resultMap.put("password", account.getPassword());
                        notifyResult(RequestCodes.ACCOUNT_INFO, ResultCodes.SUCCESS, resultMap);
                    } else
                        notifyResult(RequestCodes.ACCOUNT_INFO, ResultCodes.LOGIN_FAILED, null);

                    break;
                }
                case EventCodes.STATUS_MAP: {
                    // The expiration date is sent under SERVER_LIST, the id the STATUS_MAP spec
                    // waits on.
                    if (client.isLoggedIn())
                        notifyResult(RequestCodes.SERVER_LIST, ResultCodes.SUCCESS, singleEntryMap("exp_date", client.getExpirationDate()));
                    else
                        notifyResult(RequestCodes.SERVER_LIST, ResultCodes.LOGIN_FAILED, null);
                    break;
                }
                case EventCodes.STATUS_VALUE: {
                    // runAction looks values up by name, so this member order fixes the positions
                    // passed to register: type is a[2] and countrycode a[3]. The four starred
                    // fields are optional and arrive as null when absent.
                    runAction(new String[]{"email", "password", "type", "countrycode", "*first_name", "*last_name", "*company_name", "*auto_terminate"}, RequestCodes.REGISTER, map, (c, a) -> {
                        client.register((String) a[0], (String) a[1], (String) a[2], (String) a[3], (String) a[4], (String) a[5], (String) a[6], (Boolean) a[7], new RegisterCallback(c));
                        return null;
                    });
                    break;
                }
                case EventCodes.ACCOUNT_TYPE: {
                    // With no members this runs even when data is null; CountriesCallback reports
                    // closeAccount's outcome under FETCH_COUNTRIES.
                    runAction(new String[]{}, RequestCodes.FETCH_COUNTRIES, map, (c, a) -> {
                        client.closeAccount(new CountriesCallback(c));
                        return null;
                    });
                    break;
                }
                case EventCodes.ACCOUNT_INFO: {
                    runAction(new String[]{"email"}, RequestCodes.CHECK_EMAIL, map, (c, a) -> {
                        client.resetPassword((String) a[0], new CheckEmailCallback(c));
                        return null;
                    });
                    break;
                }
                case EventCodes.SERVER_LIST: {
                    // Read without runAction, so a null map is accepted and both flags fall back
                    // to defaults: premium true, zt false. The unfiltered list is posted under
                    // SERVER_LIST_RESULT.
                    boolean premium = getOrDefault(map, Boolean.class, "premium", true);
                    boolean allowZeroTrust = getOrDefault(map, Boolean.class, "zt", false);
                    client.refreshServers(premium, allowZeroTrust, new ServerListResultCallback() {
                        @Override
                        public void onError() {
                            postResult(VPNSDK.this, RequestCodes.SERVER_LIST_RESULT, ResultCodes.FAILURE, null);
                        }

                        @Override
                        public void onSuccess(List<VpnServer> servers) {
                            postResult(VPNSDK.this, RequestCodes.SERVER_LIST_RESULT, ResultCodes.SUCCESS, servers);
                        }
                    });
                    break;
                }
                case EventCodes.REGISTER: {
                    boolean premium = getOrDefault(map, Boolean.class, "premium", true);
                    boolean allowZeroTrust = getOrDefault(map, Boolean.class, "zt", false);
                    // The flags are read outside runAction; only country is required, and
                    // filtering happens in ServerListCallback after the refresh.
                    runAction(new String[]{"country"}, RequestCodes.SERVER_LIST_FILTERED, map, (c, a) -> {
                        client.refreshServers(premium, allowZeroTrust, new ServerListCallback(a, c));
                        return null;
                    });
                    break;
                }
                case EventCodes.STATUS_SET: {
                    runAction(new String[]{"status"}, RequestCodes.SET_STATUS, map, (c, a) -> {
                        String result = (String) a[0];
                        // Only the exact strings enable and disable are accepted; anything else,
                        // including other capitalisation, gets INVALID_ARGUMENT.
                        if ("enable".equals(result) || "disable".equals(result)) {
                            client.setDebugMode("enable".equals(result));
                            return new IpcMessages.Response(ResultCodes.SUCCESS);
                        } else return new IpcMessages.Response(ResultCodes.INVALID_ARGUMENT);
                    });
                    break;
                }
                case EventCodes.SET_RECEIVERS: {
                    runAction(new String[]{"status"}, RequestCodes.SET_RECEIVERS, map, (c, a) -> {
                        // true unregisters the client's receivers and false registers them; a null
                        // or non-Boolean status throws into the catch.
                        boolean set = (Boolean) a[0];
                        if (set)
                            client.unregisterAll();
                        else client.registerReceivers();
                        return new IpcMessages.Response(ResultCodes.SUCCESS);
                    });
                    break;
                }
                case EventCodes.BYTECOUNT: {
                    // Reports the byte counters itself and returns null so runAction sends no
                    // second result.
                    runAction(new String[]{}, RequestCodes.BYTECOUNT, map, (c, a) -> {
                        Map<String, Object> bytecount = new HashMap<>();
                        bytecount.put("data_in", instance.client.getBytesIn());
                        bytecount.put("data_out", instance.client.getBytesOut());
                        notifyResult(RequestCodes.BYTECOUNT, ResultCodes.SUCCESS, bytecount);
                        return null;
                    });
                    break;
                }
                case EventCodes.PACKAGES: {
                    runAction(new String[]{"packages"}, RequestCodes.PACKAGES, map, (c, a) -> {
                        client.setCustomConfig((String) a[0]);
                        return new IpcMessages.Response(ResultCodes.SUCCESS);
                    });
                    break;
                }
                case EventCodes.PLANS: {
                    runAction(new String[]{}, RequestCodes.PLANS, map, (c, a) -> {
                        // ConnectCallback reports client.logout's outcome under PLANS, with no
                        // data in either case.
                        client.logout(new ConnectCallback(c));
                        return null;
                    });
                    break;
                }
                // Code 98 has no ActionSpec, so only invokeJson() reaches it; the reply under id
                // 98 carries the string returned by deleteAccount.
                case 98: {
                    client.deleteAccount(new StringResultCallback() {
                        @Override
                        public void onError(String error) {
                            postResult(VPNSDK.this, 98, ResultCodes.FAILURE, null);
                        }

                        @Override
                        public void onSuccess(String value) {
                            postResult(VPNSDK.this, 98, ResultCodes.SUCCESS, value);
                        }
                    });
                    break;
                }
                case EventCodes.CHANGE_TYPE: {
                    // PlanCallback reports the plan change under CHANGE_PLAN, with error text
                    // under message.
                    runAction(new String[]{"type"}, RequestCodes.CHANGE_PLAN, map, (c, a) -> {
                        client.changePlan((String) a[0], new PlanCallback(c));
                        return null;
                    });
                    break;
                }
                case EventCodes.SET_VPN_TYPE: {
                    // JSON numbers arrive as Double and are truncated, while an Integer is taken
                    // as is. The value is stored without a range check, so an unknown type makes
                    // the next CONNECT report Unknown VPN type.
                    runAction(new String[]{"vpn_type"}, RequestCodes.SET_VPN_TYPE, map, (c, a) -> {
                        if (a[0] instanceof Double)
                            vpnType = ((Double) a[0]).intValue();
                        else
                            vpnType = (Integer) a[0];
                        return new IpcMessages.Response(ResultCodes.SUCCESS);
                    });
                    break;
                }
                case EventCodes.PRODUCTS: {
                    runAction(new String[]{}, RequestCodes.PRODUCTS, map, (c, a) -> {
                        // ServersCallback reports the product list under PRODUCTS.
                        client.fetchProducts(new ServersCallback(c));
                        return null;
                    });
                    break;
                }
                case EventCodes.SET_PROFILE: {
                    // LogoutCallback reports under UPDATE_PROFILE by itself, so the c id is not
                    // passed on.
                    runAction(new String[]{"user", "password"}, RequestCodes.UPDATE_PROFILE, map, (c, a) -> {
                        String username = (String) a[0];
                        String password = (String) a[1];
                        client.updateProfile(username, password, new LogoutCallback());
                        return null;
                    });
                    break;
                }
                case EventCodes.ISSUE: {
                    // The type is optional: a missing or null type, other and immediate are
                    // forwarded to reportIssue, and any other value is refused with an explanatory
                    // err entry.
                    runAction(new String[]{"*type"}, RequestCodes.REPORT_ISSUE, map, (c, a) -> {
                        String issueType = (String) a[0];
                        if (issueType == null || "other".equals(issueType) || "immediate".equals(issueType))
                            client.reportIssue(issueType, new IssueCallback(c));
                        else
                            return new IpcMessages.Response(ResultCodes.INVALID_ARGUMENT, singleEntryMap("err", "Type could be immediate or other"));
                        return null;
                    });
                    break;
                }
                case EventCodes.TICKET: {
                    runAction(new String[]{"type"}, RequestCodes.CREATE_TICKET, map, (c, a) -> {
                        // TypeCallback reports the ticket outcome under CREATE_TICKET.
                        client.createTicket((String) a[0], new TypeCallback(c));
                        return null;
                    });
                    break;
                }
                case EventCodes.ADBLOCK: {
                    runAction(new String[]{"adblock"}, RequestCodes.SET_ADBLOCK, map, (c, a) -> {
                        // The adblock value is passed through as text; AdblockCallback reports
                        // success without data.
                        client.setOption((String) a[0], new AdblockCallback(c));
                        return null;
                    });
                    break;
                }
                case EventCodes.ADBLOCK_STATUS: {
                    runAction(new String[]{}, RequestCodes.ADBLOCK_STATUS, map, (c, a) -> {
                        // fetchUserInfo's string result is reported as the adblock status under
                        // ADBLOCK_STATUS.
                        client.fetchUserInfo(new AdblockStatusCallback(c));
                        return null;
                    });
                    break;
                }

            }
        } catch (Exception ex) {
            notifyResult(RequestCodes.STATE, ResultCodes.INVALID_ARGUMENT, null);
        }
    }

    /**
     * Parses the JSON into a request with cmd and data and runs it on the current thread.
     * Malformed JSON, or input that yields a null request, ends as a STATE INVALID_ARGUMENT
     * result. Gson turns JSON numbers inside a map of Objects into Double, which is why numeric
     * parameters are checked for Double elsewhere.
     */
    public final void handleJsonAction(String request) {
        try {
            IpcMessages.Request req = new Gson().fromJson(request, IpcMessages.Request.class);
            handleAction(req.cmd, req.data);
        } catch (Exception ex) {
            notifyResult(RequestCodes.STATE, ResultCodes.INVALID_ARGUMENT, null);
        }
    }

    /**
     * event is a RequestCodes id, code a ResultCodes value, and data is null, a map, a list or a
     * string depending on the action; calls arrive on the main looper.
     */
    public interface ResultListener {
        void onResult(int event, int code, Object data);
    }

    /**
     * Receives every result, successful or not, as JSON through onError.
     */
    public interface JsonCallback {
        void onError(String jsonError);
    }

    /**
     * A one-shot listener with the result ids it waits on; notifyResult() calls it for the first
     * matching id and then removes it.
     */
    public static class Subscriber {
        public ResultListener listener;
        public Integer[] ids;

        public Subscriber(ResultListener listener, Integer[] ids) {
            this.listener = listener;
            this.ids = ids;
        }
    }

    /**
     * Result ids to subscribe to and positional parameter names for one action code.
     */
    public static class ActionSpec {
        public Integer[] ids;
        public String[] paramNames;

        public ActionSpec(Integer[] ids, String[] paramNames) {
            this.ids = ids;
            this.paramNames = paramNames;
        }
    }

    /**
     * Stores listener and context, initialises the client with the context and an empty string,
     * and registers stateListener. The state listener is registered even when init returns an
     * error; that error is then reported as STATE CONNECTING with the message under error.
     */
    public final void initialize(ResultListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        String error = client.init(context, "");
        client.setStatusListener(stateListener);
        if (error != null)
            notifyResult(RequestCodes.STATE, ResultCodes.CONNECTING, singleEntryMap("error", error));
    }

    /**
     * Works like initialize() but stores the JSON callback; if both init methods run, both outputs
     * stay set and each result goes to both.
     */
    public final void startWithCallback(JsonCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
        String error = client.init(context, "");
        client.setStatusListener(stateListener);
        if (error != null)
            notifyResult(RequestCodes.STATE, ResultCodes.CONNECTING, singleEntryMap("error", error));
    }

    /**
     * Delivers one result on the main looper, so callers may be on any thread and receivers run on
     * the main thread. The order is JSON callback, then listener, then matching subscribers.
     */
    public final void notifyResult(int event, int code, Object data) {
        Runnable r = () -> {
            if (callback != null) {
                Map<String, Object> json = new HashMap<>();
                json.put("code", event);
                json.put("err", code);
                json.put("data", data);
                callback.onError(new Gson().toJson(json));
            }
            if (listener != null)
                listener.onResult(event, code, data);

            // Matches are collected first and delivered from the copy, so removing them does not
            // disturb the loop, nor does a receiver calling invoke() from within onResult, since
            // the lock is reentrant and the new subscriber goes only into the live list. A
            // subscriber whose ids never come up stays in the list.
            synchronized (subscribers) {
                List<Subscriber> currentSubscribers = new ArrayList<>();
                for (Subscriber sub : subscribers) {
                    for (Integer id : sub.ids) {
                        if (id == event) {
                            currentSubscribers.add(sub);
                            break;
                        }
                    }
                }
                for (Subscriber sub : currentSubscribers) {
                    sub.listener.onResult(event, code, data);
                    subscribers.remove(sub);
                }
            }
        };

        Handler handler;
        // Before init there is no context, so the process main looper is used; both choices post
        // to the main thread.
        if (context == null)
            handler = new Handler(Looper.getMainLooper());
        else
            handler = new Handler(context.getMainLooper());
        handler.post(r);
    }

    /**
     * Resolves named members from data into a positional array and calls the handler with the
     * result id. Names starting with * are optional and become null when absent. A missing
     * required name, or a null data map when any member is listed, reports INVALID_ARGUMENT under
     * eventCode and skips the handler; with no members the handler runs even if data is null.
     */
    public final void runAction(String[] members, int eventCode, Map<String, Object> data,
                           IpcMessages.MessageHandler handler) {
        if (data == null && members.length > 0) {
            notifyResult(eventCode, ResultCodes.INVALID_ARGUMENT, null);
            return;
        }
        Object[] list = new Object[members.length];
        for (int i = 0; i < members.length; i++) {
            // A leading '*' marks an optional parameter
            boolean optional = members[i].startsWith("*");
            String key = optional ? members[i].substring(1) : members[i];
            // containsKey, not a null test, decides presence, so a key sent with a null value
            // counts as supplied. E.g. members {"*type"} with data {} gives the list {null}.
            if (data.containsKey(key)) {
                list[i] = data.get(key);
            } else if (!optional) {
                notifyResult(eventCode, ResultCodes.INVALID_ARGUMENT, null);
                return;
            } else
                list[i] = null;
        }
        // A null response means the handler reports by itself, usually from a client callback;
        // otherwise its code and data are sent under eventCode.
        IpcMessages.Response response = handler.handle(eventCode, list);
        if (response != null)
            notifyResult(eventCode, response.getResult(), response.getData());
    }

    /**
     * Reports login results under FETCH_SERVERS, the id the LOGIN spec waits on. An empty endpoint
     * list is sent as SUCCESS with null data rather than an empty list; errors become
     * ERROR_MESSAGE with the text under message.
     */
    class ActivityCallback implements EndpointListCallback {
        @Override
        public void onError(String errorString) {
            postResult(VPNSDK.this, RequestCodes.FETCH_SERVERS, ResultCodes.ERROR_MESSAGE, wrapEntry(VPNSDK.this, "message", errorString));
        }

        @Override
        public void onSuccess(List<Endpoint> result) {
            if (result.isEmpty()) {
                postResult(VPNSDK.this, RequestCodes.FETCH_SERVERS, ResultCodes.SUCCESS, null);
                return;
            }
            postResult(VPNSDK.this, RequestCodes.FETCH_SERVERS, ResultCodes.SUCCESS, result);
        }
    }

    /**
     * Reports resetPassword's outcome under the given id; failure text goes under err.
     */
    class CheckEmailCallback implements CompletionCallback {
        private final int requestId;

        private CheckEmailCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onError(String errorString) {
            postResult(VPNSDK.this, requestId, ResultCodes.FAILURE, wrapEntry(VPNSDK.this, "err", errorString));
        }

        @Override
        public void onSuccess() {
            postResult(VPNSDK.this, requestId, ResultCodes.SUCCESS, null);
        }
    }

    /**
     * Registration failure uses REGISTRATION_FAILED rather than FAILURE, with the text under err.
     */
    class RegisterCallback implements CompletionCallback {
        private final int requestId;

        private RegisterCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onError(String errorString) {
            postResult(VPNSDK.this, requestId, ResultCodes.REGISTRATION_FAILED, wrapEntry(VPNSDK.this, "err", errorString));
        }

        @Override
        public void onSuccess() {
            postResult(VPNSDK.this, requestId, ResultCodes.SUCCESS, null);

        }
    }

    /**
     * Reports closeAccount's outcome under the given id, with FAILURE and an err entry on error.
     */
    class CountriesCallback implements CompletionCallback {
        private final int requestId;

        private CountriesCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onError(String errorString) {
            postResult(VPNSDK.this, requestId, ResultCodes.FAILURE, wrapEntry(VPNSDK.this, "err", errorString));
        }

        @Override
        public void onSuccess() {
            postResult(VPNSDK.this, requestId, ResultCodes.SUCCESS, null);

        }
    }

    /**
     * Keeps only servers whose country equals args[0], the country parameter, keyed by IP in a
     * LinkedHashMap so list order is kept. A repeated IP replaces the earlier server but keeps its
     * first position; no match yields an empty map with SUCCESS.
     */
    class ServerListCallback implements ServerListResultCallback {

        private final Object[] args;
        private final int requestId;

        public ServerListCallback(Object[] args, int requestId) {
            this.args = args;
            this.requestId = requestId;
        }

        @Override
        public void onError() {
            postResult(VPNSDK.this, requestId, ResultCodes.FAILURE, null);
        }

        @Override
        public void onSuccess(List<VpnServer> filteredList) {
            Map<String, VpnServer> map = new LinkedHashMap<>();
            for (VpnServer server : filteredList) {
                if (server.getCountry().equals(args[0])) {
                    map.put(server.getIp(), server);
                }
            }
            postResult(VPNSDK.this, requestId, ResultCodes.SUCCESS, map);

        }
    }

    /**
     * Maps account outcomes onto result codes: an account as its map, a token as {token}, a
     * captcha demand as CAPTCHA_REQUIRED with the hcaptcha value. onFailure posts only for its
     * three handled errors; any other value posts nothing.
     */
    class AuthCallback implements AuthResultCallback {
        private final int requestId;

        private AuthCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onAccount(Account account) {
            postResult(VPNSDK.this, requestId, ResultCodes.SUCCESS, account.toMap());
        }

        @Override
        public void onFailure(AuthResultCallback.AuthError authError) {
            switch (authError) {
                case LOGIN_FAILED:
                    postResult(VPNSDK.this, requestId, ResultCodes.LOGIN_FAILED, null);
                    break;
                case NO_ACTIVE_PLAN:
                    postResult(VPNSDK.this, requestId, ResultCodes.NO_ACTIVE_PLAN, null);
                    break;
                case NO_PERMISSION:
                    postResult(VPNSDK.this, requestId, ResultCodes.NO_PERMISSION, null);
                    break;
            }

        }

        @Override
        public void onCaptchaRequired(String hcaptcha) {
            postResult(VPNSDK.this, requestId, ResultCodes.CAPTCHA_REQUIRED, wrapEntry(VPNSDK.this, "hcaptcha", hcaptcha));
        }

        @Override
        public void onToken(String token) {
            postResult(VPNSDK.this, requestId, ResultCodes.SUCCESS, wrapEntry(VPNSDK.this, "token", token));
        }
    }

    /**
     * Fixed to UPDATE_PROFILE; an error becomes LOGIN_FAILED with no data.
     */
    class LogoutCallback implements SimpleCallback {

        @Override
        public void onError() {
            postResult(VPNSDK.this, RequestCodes.UPDATE_PROFILE, ResultCodes.LOGIN_FAILED, null);
        }

        @Override
        public void onSuccess() {
            postResult(VPNSDK.this, RequestCodes.UPDATE_PROFILE, ResultCodes.SUCCESS, null);
        }
    }

    /**
     * Reports changePlan's outcome; error text goes under message rather than err.
     */
    class PlanCallback implements CompletionCallback {
        private final int requestId;

        private PlanCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onError(String errorString) {
            postResult(VPNSDK.this, requestId, ResultCodes.FAILURE, singleEntryMap("message", errorString));
        }

        @Override
        public void onSuccess() {
            postResult(VPNSDK.this, requestId, ResultCodes.SUCCESS, null);
        }
    }

    /**
     * Success drops the returned string and sends null data.
     */
    class AdblockCallback implements StringResultCallback {
        private final int requestId;

        private AdblockCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onError(String errorString) {
            postResult(VPNSDK.this, requestId, ResultCodes.FAILURE, singleEntryMap("message", errorString));
        }

        @Override
        public void onSuccess(String adblock) {
            postResult(VPNSDK.this, requestId, ResultCodes.SUCCESS, null);
        }
    }

    /**
     * Sends the returned status under the adblock key.
     */
    class AdblockStatusCallback implements StringResultCallback {
        private final int requestId;

        private AdblockStatusCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onError(String errorString) {
            postResult(VPNSDK.this, requestId, ResultCodes.FAILURE, singleEntryMap("message", errorString));
        }

        @Override
        public void onSuccess(String status) {
            postResult(VPNSDK.this, requestId, ResultCodes.SUCCESS, singleEntryMap("adblock", status));
        }
    }

    /**
     * Reports createTicket's outcome; error text goes under message.
     */
    class TypeCallback implements CompletionCallback {
        private final int requestId;

        private TypeCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onError(String errorString) {
            postResult(VPNSDK.this, requestId, ResultCodes.FAILURE, singleEntryMap("message", errorString));
        }

        @Override
        public void onSuccess() {
            postResult(VPNSDK.this, requestId, ResultCodes.SUCCESS, null);
        }
    }

    /**
     * Passes the product list through as the data on success.
     */
    class ServersCallback implements ProductListCallback {
        private final int requestId;

        private ServersCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onError(String errorString) {
            postResult(VPNSDK.this, requestId, ResultCodes.FAILURE, singleEntryMap("message", errorString));
        }

        @Override
        public void onSuccess(List<ProductEntry> servers) {
            postResult(VPNSDK.this, requestId, ResultCodes.SUCCESS, servers);
        }
    }

    /**
     * Reports reportIssue's outcome; failure text goes under err.
     */
    class IssueCallback implements CompletionCallback {
        private final int requestId;

        private IssueCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onError(String errorString) {
            postResult(VPNSDK.this, requestId, ResultCodes.FAILURE, wrapEntry(VPNSDK.this, "err", errorString));
        }

        @Override
        public void onSuccess() {
            postResult(VPNSDK.this, requestId, ResultCodes.SUCCESS, null);

        }
    }

    /**
     * Reports only success or failure, with no data either way.
     */
    class ConnectCallback implements SimpleCallback {
        private final int requestId;

        private ConnectCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onError() {
            postResult(VPNSDK.this, requestId, ResultCodes.FAILURE, null);
        }

        @Override
        public void onSuccess() {
            postResult(VPNSDK.this, requestId, ResultCodes.SUCCESS, null);
        }
    }

    /**
     * Static forward to notifyResult(), used by the callback classes and VPNActivity.
     */
    public static void postResult(VPNSDK vpnsdk, int requestId, int resultCode, Object data) {
        vpnsdk.notifyResult(requestId, resultCode, data);
    }

    /**
     * Static forward to singleEntryMap(); the raw Map return type only loosens the declared type.
     */
    public static Map wrapEntry(VPNSDK vpnsdk, String key, Object value) {
        return vpnsdk.singleEntryMap(key, value);
    }

    /**
     * Builds an IKEv2 profile for serverIp through the client and provisions it with VpnManager;
     * the returned intent is non-null when the user must still consent, and null when no consent
     * is needed. Needs API 30 and a stored context.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public Intent provisionVpnProfile() {
        return ((VpnManager) context.getSystemService(Context.VPN_MANAGEMENT_SERVICE)).provisionVpnProfile(client.buildIkev2Profile(serverIp));
    }

    /**
     * Extras come as alternating key and value pairs, so an odd count throws on the missing value;
     * only Integer and String values are copied. E.g. ("VPN", 995) puts the extra VPN = 995.
     */
    public final void startVpnActivity(Class cls, Object... params) {

        Intent intent = new Intent(context, cls);
        for (int i = 0; i < params.length; i = i + 2) {
            Object key = params[i];
            Object value = params[i + 1];
            if (value instanceof Integer)
                intent.putExtra(key.toString(), (Integer) value);
            else if (value instanceof String)
                intent.putExtra(key.toString(), (String) value);

        }

        Log.d("VPNActivity", intent.toString());
        // Starting an activity from a non-Activity context, such as the application context,
        // requires FLAG_ACTIVITY_NEW_TASK; the second flag keeps the consent step out of the
        // recent tasks list.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        context.startActivity(intent);
    }

    /**
     * Consent step for VPN access: onStart asks the system for consent under the request code from
     * the VPN extra, and onActivityResult starts the matching connect method or reports
     * NO_PERMISSION.
     */
    public static class VPNActivity extends Activity {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the seven known request codes are handled; any other result is ignored and
            // leaves the activity open.
            switch (requestCode) {
                case defaultRequest:
                case vpnPermissionRequest:
                case vpnApiRequest:
                case wireguardRequest:
                case nativeRequest:
                case ssRequest:
                case configRequest:
                    // On consent the connect method runs on a new thread so client.startVpn is not
                    // called on the main thread; a refusal is reported as LOGIN_CHECK with
                    // NO_PERMISSION.
                    if (resultCode == Activity.RESULT_OK) {

                        switch (requestCode) {
                            case defaultRequest:
                                new Thread(() -> getInstance().connectDefault()).start();
                                break;
                            case vpnPermissionRequest:
                                new Thread(() -> getInstance().connectIpsec()).start();
                                break;
                            case vpnApiRequest:
                                new Thread(() -> getInstance().connectSs2()).start();
                                break;
                            case wireguardRequest:
                                new Thread(() -> getInstance().connectWireguard()).start();
                                break;
                            case nativeRequest:
                                new Thread(() -> getInstance().connectNp()).start();
                                break;
                            case ssRequest:
                                new Thread(() -> getInstance().connectXray()).start();
                                break;
                            case configRequest:
                                new Thread(() -> getInstance().connectFromConfig()).start();
                                break;
                        }

                    } else
                        new Thread(() -> {
                            VPNSDK.postResult(getInstance(), RequestCodes.LOGIN_CHECK, ResultCodes.NO_PERMISSION, null);
                        }).start();
                    // Finishing after either outcome closes the consent step.
                    finish();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStart() {
            super.onStart();

            // A missing VPN extra defaults to defaultRequest, the case used by the DEFAULT type,
            // which passes no extras.
            int requestCode = getIntent().getIntExtra("VPN", defaultRequest);
            // IPSEC consent on API 30 and later goes through the provisioned profile; when no
            // consent is needed the activity finishes without starting a connection.
            if (requestCode == vpnPermissionRequest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                Intent intent = getInstance().provisionVpnProfile();
                if (intent != null)
                    startActivityForResult(intent, requestCode);
                else finish();

            } else {
                // For every other code the standard VPN consent intent is used, and its answer
                // arrives in onActivityResult with the same request code; when no consent is
                // needed the activity just finishes.
                Intent intent = VpnService.prepare(this);
                if (intent != null) {
                    Log.d("VPNActivity", "Requested: " + requestCode);
                    startActivityForResult(intent, requestCode);
                } else finish();
            }


        }
    }

    /**
     * IPSEC passes protocol ipsec and port "0"; serverIp holds the server name here.
     */
    public void connectIpsec() {
        client.startVpn(serverIp, "ipsec", "0", stateListener);
    }

    /**
     * Uses protocol np with the stored port, which the NP branch sets to 443.
     */
    public void connectNp() {
        client.startVpn(serverIp, "np", serverPort, stateListener);
    }

    /**
     * Uses protocol ss2 with the port stored by the SS2 branch.
     */
    public void connectSs2() {
        client.startVpn(serverIp, "ss2", serverPort, stateListener);
    }

    /**
     * Passes the protocol and port taken from the CONNECT parameters unchanged.
     */
    public void connectDefault() {
        client.startVpn(serverIp, protocol, serverPort, stateListener);
    }

    /**
     * Reads the file at configPath into a buffer sized by available(), and only the byte count
     * decides the next step. A positive count starts the client with the stored fields, which
     * CONNECT_WITH_CONFIG cleared. A count of zero or less reports INVALID_ARGUMENT, and an
     * IOException such as a missing file reports LOGIN_FAILED, both under CHECK_CONNECTED.
     */
    public void connectFromConfig() {
        try {
            FileInputStream inputStream = new FileInputStream(configPath);
            byte[] buffer = new byte[inputStream.available()];
            int read = inputStream.read(buffer);
            inputStream.close();
            if (read > 0) {
                Log.d("VPNSDK", "Config read: " + read + " bytes");
                client.startVpn(serverIp, protocol, serverPort, stateListener);
            } else
                notifyResult(RequestCodes.CHECK_CONNECTED, ResultCodes.INVALID_ARGUMENT, null);
        } catch (IOException e) {
            notifyResult(RequestCodes.CHECK_CONNECTED, ResultCodes.LOGIN_FAILED, null);
        }
    }

    /**
     * Uses protocol wg with the port stored by the WIREGUARD branch.
     */
    public void connectWireguard() {
        client.startVpn(serverIp, "wg", serverPort, stateListener);
    }

    /**
     * Uses protocol xr and always passes port "0".
     */
    public void connectXray() {
        client.startVpn(serverIp, "xr", "0", stateListener);
    }

    /**
     * Builds a mutable one-entry map that many results use as their data.
     */
    public final Map<String, Object> singleEntryMap(String key, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(key, value);
        return data;
    }


}
