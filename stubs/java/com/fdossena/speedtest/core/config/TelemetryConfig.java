// Stand-in for the LibreSpeed Android core (com.fdossena.speedtest.core, not served): telemetry settings; results are
// never sent here, so only the level is kept.
package com.fdossena.speedtest.core.config;

import org.json.JSONObject;

public class TelemetryConfig {
    public final String telemetryLevel;

    public TelemetryConfig(JSONObject json) {
        telemetryLevel = json.optString("telemetryLevel", "disabled");
    }
}
