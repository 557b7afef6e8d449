/*
 * Runs the Xray binary as a ProxyTunnel. loadConfig takes the Xray settings from the holder, and
 * buildCommand writes the filled template to the app cache directory and returns the command line
 * that starts the binary with that file.
 */
package com.renlalin.openvpn;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class XrayRunner extends ProxyTunnel {
    private final static String configPath = "xr.conf";
    public XrayRunner(Context context, OpenVPNService service) {
        super(context, service);
    }

    @Override
    public String getBinaryName() {
        return "libxray.so";
    }
    @Override
    public Boolean useEngine() {
        return true;
    }

    @Override
    public List<String> buildCommand(DnsConfig c) {
        // The cast expects the XrayConfig that loadConfig returns; any other DnsConfig subclass
        // throws ClassCastException.
        XrayConfig cfg = (XrayConfig) c;
        XrayConfigWriter w = new XrayConfigWriter(cfg.config);
        List<String> command = new ArrayList<>();
        final String cfgPath = context.getCacheDir() + "/" + configPath;
        // If the file cannot be written, the list stays empty and no command is built.
        if (w.writeConfig(cfgPath)) {
            command.add(executablePath);
            command.add("-config=" + cfgPath);
            command.add("-format=json");
        }
        return command;
    }

    @Override
    public DnsConfig loadConfig(ConfigHolder h) {
        return h.getXrayConfig();
    }
}
