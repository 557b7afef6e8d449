/*
 * Turns a configuration template into a file: every %%log%% and %%inbound%% placeholder is
 * replaced with generated JSON, and the result is written to the given path.
 */
package com.renlalin.openvpn;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class XrayConfigWriter {
    public final String template;

    public XrayConfigWriter(String template) {
        this.template = template;
    }

    public final JSONObject createInbound() throws JSONException {
        // A local SOCKS listener on loopback port 26001 with UDP enabled; the port is stored as a
        // string.
        JSONObject inbound = new JSONObject();
        inbound.put("listen", "127.0.0.1");
        inbound.put("port", "26001");
        inbound.put("protocol", "socks");
        inbound.put("settings", new JSONObject("{ \"udp\": true }"));
        return inbound;
    }
    public final JSONObject createLog() throws JSONException {
        JSONObject log = new JSONObject();
        log.put("loglevel", "info");
        return log;
    }

    public boolean writeConfig(String path) {
        try {
            // String.replace swaps every occurrence, so {"log": %%log%%} becomes
            // {"log":{"loglevel":"info"}}. A template without the placeholder is written unchanged
            // in that spot.
            String configString = template.replace("%%log%%", createLog().toString());
            configString = configString.replace("%%inbound%%", createInbound().toString());
            try (Writer w = new BufferedWriter(new FileWriter(path))) {
                w.write(configString);
            }
            return true;
        } catch (JSONException | IOException e) {
            return false;
        }
    }
}
