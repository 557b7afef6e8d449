/*
 * Continues a connect after the first requestConfig. On success with a config it starts the VPN
 * service; without one it calls verifyAccess, then requestConfig again, and starts the service
 * only if that second request leaves a config. Every failure, and a second success that still has
 * no config, broadcasts "FINISHED" on the connector's status action.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.Intent;

import callback.ResultCallback;

class ConnectCallback implements ResultCallback {
	private final VpnConnector connector;
	private final Context context;
	private final String longToken;
	private final String token;

	public ConnectCallback(final VpnConnector connector, final Context context, final String longToken, final String token) {
		this.connector = connector;
		this.context = context;
		this.longToken = longToken;
		this.token = token;
	}

	@Override
	public void onSuccess() {
		// A null config on success comes from requestConfig's 404 "Service not found" reply, which
		// still reports success.
		if (this.connector.config != null) {
			Intent serviceIntent = this.connector.buildIntent(this.context);
			this.connector.startServiceSafely(this.context, serviceIntent);
		} else {
			// verify access by calling api
			this.connector.verifyAccess(this.longToken, this.token, new ResultCallback() {
				@Override
				public void onSuccess() {
					// The second requestConfig overwrites config, so a repeated "Service not
					// found" reply ends in the FINISHED broadcast below.
					connector.requestConfig(longToken, token, new ResultCallback() {
						@Override
						public void onSuccess() {
							if (connector.config != null) {
								Intent serviceIntent = connector.buildIntent(context);
								connector.startServiceSafely(context, serviceIntent);
							} else {
								Intent statusIntent = new Intent();
								statusIntent.setAction(connector.statusAction);
								statusIntent.putExtra("message", "FINISHED");

								context.sendBroadcast(statusIntent);
							}
						}

						@Override
						public void onFailure() {
							Intent statusIntent = new Intent();
							statusIntent.setAction(connector.statusAction);
							statusIntent.putExtra("message", "FINISHED");

							context.sendBroadcast(statusIntent);
						}
					});
				}

				@Override
				public void onFailure() {
					Intent statusIntent = new Intent();
					statusIntent.setAction(connector.statusAction);
					statusIntent.putExtra("message", "FINISHED");

					context.sendBroadcast(statusIntent);
				}
			});
		}
	}

	@Override
	public void onFailure() {
		Intent statusIntent = new Intent();
		statusIntent.setAction(this.connector.statusAction);
		statusIntent.putExtra("message", "FINISHED");

		this.context.sendBroadcast(statusIntent);
	}
}
