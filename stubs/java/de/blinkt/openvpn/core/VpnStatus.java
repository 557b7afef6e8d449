// Stand-in for ics-openvpn (de.blinkt.openvpn.core, not served): the process-wide connection state and log, with their listeners.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_START,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL
    }

    public enum LogLevel { INFO, ERROR, WARNING, VERBOSE, DEBUG }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<LogListener> logListeners = new CopyOnWriteArrayList<>();
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String lastState = "NOPROCESS";
    private static String lastStateMessage = "";

    /**
     * Unlike ics-openvpn, which at once sends a newly added listener the last state, this stub
     * only stores it.
     */
    public static void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    public static ConnectionStatus getStatus() {
        return lastLevel;
    }

    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_AUTH_FAILED && lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    /**
     * The context is ignored; ics-openvpn builds a localized prefix from it, but this returns the
     * raw state.
     */
    public static String getLastCleanLogMessage(Context context) {
        return lastStateMessage.isEmpty() ? lastState : lastState + " " + lastStateMessage;
    }

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        lastState = state;
        lastStateMessage = msg;
        lastLevel = level;
        for (StateListener listener : stateListeners) {
            listener.updateState(state, msg, resid, level);
        }
    }
}
