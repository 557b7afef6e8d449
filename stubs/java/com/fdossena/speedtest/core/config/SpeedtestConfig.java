// Stand-in for the LibreSpeed Android core (com.fdossena.speedtest.core, not served): the test settings it uses
// (LibreSpeed's keys and defaults; chunk sizes in MB, times in seconds).
package com.fdossena.speedtest.core.config;

import org.json.JSONObject;

public class SpeedtestConfig {
    public final int dlCkSize, ulCkSize, countPing, timeDlMax, timeUlMax;
    public final String testOrder;

    public SpeedtestConfig() {
        this(new JSONObject());
    }

    public SpeedtestConfig(JSONObject json) {
        dlCkSize = json.optInt("dl_ckSize", 100);
        ulCkSize = json.optInt("ul_ckSize", 20);
        countPing = json.optInt("count_ping", 10);
        timeDlMax = json.optInt("time_dl_max", 15);
        timeUlMax = json.optInt("time_ul_max", 15);
        testOrder = json.optString("test_order", "IP_D_U");
    }
}
