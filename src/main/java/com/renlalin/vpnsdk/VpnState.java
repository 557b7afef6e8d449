/*
 * Maps connection state names to coarse integer codes and hands out one shared VpnState per known
 * name. fromName checks a name-keyed registry first and otherwise builds the state from
 * STATE_TABLE. Each constructor call registers its instance in that registry, so later lookups of
 * the same name return the same instance.
 */
package com.renlalin.vpnsdk;

import android.util.Log;

import java.util.HashMap;

import androidx.annotation.NonNull;

public class VpnState {
    public static final int CODE_AUTH = 0;
    public static final int CODE_WAIT = 1;
    public static final int CODE_CONNECTING = 2;
    public static final int CODE_CONNECTED = 3;
    public static final int CODE_RECONNECTING = 4;

    // Known state names and the code each one maps to.
    public static final Object[][] STATE_TABLE = {
            new Object[]{"AUTH", CODE_WAIT},
            new Object[]{"WAIT", CODE_WAIT},
            new Object[]{"CONNECTING", CODE_WAIT},
            new Object[]{"ADD_ROUTES", CODE_CONNECTING},
            new Object[]{"ASSIGN_IP", CODE_CONNECTING},
            new Object[]{"TCP_CONNECT", CODE_CONNECTING},
            new Object[]{"GET_CONFIG", CODE_CONNECTING},
            new Object[]{"CONNECTED", CODE_CONNECTED},
            new Object[]{"RECONNECTING", CODE_RECONNECTING},
            new Object[]{"EXITING", CODE_AUTH},
            new Object[]{"FINISHED", CODE_AUTH},
    };

    /**
     * Has no initializer, so the map that the UNKNOWN constructor creates during class loading is
     * not reset afterwards.
     */
    public static HashMap<String, VpnState> STATES_BY_NAME;

    /**
     * Registered under the empty name, so fromName("") returns it without logging.
     */
    public final static VpnState UNKNOWN = new VpnState("", CODE_AUTH);
    public final static VpnState CONNECTED = fromName("CONNECTED");

    public final String name;
    public final int code;

    public VpnState(final String name, final int code) {
        this.name = name;
        this.code = code;

        if (STATES_BY_NAME == null) {
            STATES_BY_NAME = new HashMap<>();
        }

        STATES_BY_NAME.put(name, this);
    }

    /**
     * Example: fromName("TCP_CONNECT") finds the table row and returns a state with code 2. A name
     * found in neither place, null included, is logged and yields UNKNOWN with code 0.
     */
    public static VpnState fromName(final String name) {
        if (STATES_BY_NAME != null && STATES_BY_NAME.containsKey(name)) {
            return STATES_BY_NAME.get(name);
        }

        for (Object[] raw_state : STATE_TABLE) {
            if (raw_state[0].toString().equals(name)) {
                return new VpnState(raw_state[0].toString(), (Integer) raw_state[1]);
            }
        }

        Log.e("VPN State", "Unknown state " + name);
        return UNKNOWN;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    @Override
    public String toString() {
        return name;
    }
}
