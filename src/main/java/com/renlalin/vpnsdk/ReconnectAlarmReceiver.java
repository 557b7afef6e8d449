/*
 * Handles a reconnect broadcast only when the SDK is instantiated. Call 5 must succeed with a map
 * whose VPN_Status is the Integer 2. Call 3 then runs from call 4's callback with the intent's
 * server name, protocol and port, and ipv6_leak and killSwitch default to 1.
 */
package com.renlalin.vpnsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

public class ReconnectAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("RECONNECT", "Reconnect intent received. Server is " + intent.getStringExtra("serverName"));

		if (!VPNSDK.isInstantiated()) {
			return;
		}

		Log.d("RECONNECT", "SDK Initialized");

		// Check that the VPN status is 2; otherwise abandon the reconnect
		VPNSDK.invoke(5, (apiStep, status, data) -> {
			if (status != 0) {
				return;
			}
			if (!(data instanceof Map)) {
				return;
			}

			Map m = (Map) data;
			if (!m.containsKey("VPN_Status")) {
				return;
			}

			Object value = m.get("VPN_Status");
			if (!(value instanceof Integer)) {
				return;
			}

			if (((Integer) value).intValue() != 2) {
				return;
			}

			// Call 3 runs from call 4's callback whatever status that call reports, and is given
			// no callback of its own.
			VPNSDK.invoke(4, (apiStep1, status1, data1) -> {
				VPNSDK.invoke(3, null,
						intent.getStringExtra("serverName"),
						intent.getStringExtra("serverProtocol"),
						intent.getStringExtra("serverPort"),
						intent.getIntExtra("ipv6_leak", 1),
						intent.getIntExtra("killSwitch", 1)
				);
			});
		});
	}
}
