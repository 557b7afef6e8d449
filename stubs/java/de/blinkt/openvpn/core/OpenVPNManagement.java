// Stand-in for ics-openvpn (de.blinkt.openvpn.core, not served): control of the running OpenVPN process.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {
    boolean stopVPN(boolean replaceConnection);
}
