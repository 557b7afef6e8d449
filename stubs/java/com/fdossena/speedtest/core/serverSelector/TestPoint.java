// Stand-in for the LibreSpeed Android core (com.fdossena.speedtest.core, not served): a test server; URLs are
// relative to "server".
package com.fdossena.speedtest.core.serverSelector;

import org.json.JSONException;
import org.json.JSONObject;

public class TestPoint {
    public final String name, server, dlURL, ulURL, pingURL, getIpURL;

    public TestPoint(JSONObject json) throws JSONException {
        name = json.getString("name");
        server = json.getString("server");
        dlURL = json.getString("dlURL");
        ulURL = json.getString("ulURL");
        pingURL = json.getString("pingURL");
        getIpURL = json.getString("getIpURL");
    }

    @Override
    public String toString() {
        return name + " (" + server + ")";
    }
}
