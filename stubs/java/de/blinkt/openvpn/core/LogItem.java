// Stand-in for ics-openvpn (de.blinkt.openvpn.core, not served): one log line with its level.
package de.blinkt.openvpn.core;

public class LogItem {
    private final VpnStatus.LogLevel level;
    private final String message;

    public LogItem(VpnStatus.LogLevel level, String message) {
        this.level = level;
        this.message = message;
    }

    public VpnStatus.LogLevel getLogLevel() {
        return level;
    }

    @Override
    public String toString() {
        return message;
    }
}
