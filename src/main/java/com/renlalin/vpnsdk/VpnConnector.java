/*
 * Gets a server config from the REST API and starts OpenVPNService with it as a foreground
 * service. connect records the chosen server, waits for a long token from AuthSession, then calls
 * requestConfig with a ConnectCallback that may run verifyAccess and requestConfig again. The
 * config field is the handoff: requestConfig sets or clears it, and buildIntent reads it through
 * fillConfigTemplate. Each failure path ends in a "FINISHED" broadcast on statusAction.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import callback.ResultCallback;

import com.renlalin.openvpn.OpenVPNService;
import com.renlalin.vpnsdk.rest.VpnApiClient;
import com.renlalin.vpnsdk.rest.model.BaseResponse;

import java.io.File;
import java.io.IOException;

import androidx.annotation.NonNull;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VpnConnector {
	public final String username;
	public final String password;
	public final String statusAction;
	public String serverName;
	public String serverPort;
	public String protocol;
	public String disallowedPackages;
	/**
	 * Stays null until a request returns 200 with a body; every other outcome of requestConfig
	 * sets it back to null.
	 */
	public String config = null;

	public VpnConnector(String username, String password, String packageName) {
		this.username = username;
		this.password = password;
		// For a package "com.example.app" this gives "com.example.app.VPN_STATUS", the action used
		// by each FINISHED broadcast.
		statusAction = packageName + ".VPN_STATUS";
	}

	/**
	 * These fields are stored before the token is requested because requestConfig and buildIntent
	 * read them later; clientId is passed on as the hard token.
	 */
	public void connect(final Context context, AuthSession session, final String clientId, final String serverName, final String protocol, final String serverPort, final String disallowedPackages) {
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.protocol = protocol;
		this.disallowedPackages = disallowedPackages;

		session.ensureToken(longToken -> requestConfig(longToken, clientId, new ConnectCallback(this, context, longToken, clientId)
		));
	}

	public String getUsername() {
		return username;
	}

	public String getServerName() {
		return serverName;
	}

	public String getServerPort() {
		return serverPort;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Requires a non-null config, because fillConfigTemplate and the length log both dereference
	 * it.
	 */
	public Intent buildIntent(Context context) {
		Intent intent = new Intent(context, OpenVPNService.class);

		intent.setAction("OPENVPN_SERVICE_CONNECT");
		intent.putExtra("protocol", this.protocol);
		intent.putExtra("config", fillConfigTemplate(context));
		intent.putExtra("username", this.username);
		intent.putExtra("password", this.password);
		intent.putExtra("disallowed_packages", this.disallowedPackages);
		Log.d("SDK", "Attempt to connect to protocol: " + this.protocol);
		Log.d("SDK", "Config: " + this.config.length() + " characters");
		return intent;
	}

	/**
	 * Maps a protocol code to the name sent to addKey, e.g. "np" to "naive"; any other code, null
	 * included, gives "", and verifyAccess then fails without a request.
	 */
	public final String getApiProtocol() {
		if ("wg".equals(this.protocol)) {
			return "wg";
		} else if ("np".equals(this.protocol)) {
			return "naive";
		} else if ("xr".equals(this.protocol)) {
			return "xray";
		} else if ("ss2".equals(this.protocol)) {
			return "ss2";
		}

		return "";
	}

	public final void verifyAccess(String longToken, String hardToken, final ResultCallback callback) {
		String apiProtocol = this.getApiProtocol();

		if (apiProtocol.isEmpty()) {
			callback.onFailure();
			return;
		}

		VpnApiClient.createApiService().addKey(apiProtocol, hardToken, longToken).enqueue(new Callback<BaseResponse>() {
			@Override
			public void onResponse(@NonNull Call<BaseResponse> call, @NonNull Response<BaseResponse> response) {
				BaseResponse body = response.body();

				// Retrofit gives a null body for a non-2xx reply, so that reply fails here just
				// like any status other than "success".
				if (body != null && "success".equals(body.status)) {
					callback.onSuccess();
				} else {
					callback.onFailure();
				}
			}

			@Override
			public void onFailure(@NonNull Call<BaseResponse> call, @NonNull Throwable t) {
				callback.onFailure();
			}
		});
	}

	/**
	 * Unlike getApiProtocol, this maps "np" to "naive_proxy", and any other code, null included,
	 * to "openvpn".
	 */
	public final String getProtocolName() {
		if ("wg".equals(this.protocol)) {
			return "wg";
		} else if ("np".equals(this.protocol)) {
			return "naive_proxy";
		} else if ("xr".equals(this.protocol)) {
			return "xray";
		} else if ("ss2".equals(this.protocol)) {
			return "ss2";
		}

		return "openvpn";
	}

	/**
	 * Replaces every %%server-status%% and %%server-log%% in the config with a file path in the
	 * cache directory, e.g. "<cacheDir>/openvpn.log" for the log.
	 */
	public final String fillConfigTemplate(Context context) {
		String statusFile = context.getCacheDir().getAbsolutePath() + File.separator + "openvpn_status.log";
		String logFile = context.getCacheDir().getAbsolutePath() + File.separator + "openvpn.log";

		return this.config
				.replace("%%server-status%%", statusFile)
				.replace("%%server-log%%", logFile);
	}

	/**
	 * config is set only when response.code() is 200 and a body is present; every other outcome
	 * leaves it null. A 404 whose error body contains "Service not found" still calls onSuccess,
	 * with config null.
	 */
	public final void requestConfig(String longToken, String hardToken, final ResultCallback callback) {
		VpnApiClient.createApiService().getServerConfig(longToken, this.serverName, getProtocolName(), hardToken, this.serverPort, this.protocol).enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
				if (response.isSuccessful() && response.code() == 200) {
					// try-with-resources closes the body after string() reads all of it.
					try (ResponseBody resp = response.body()) {
						if (resp != null) {
							config = resp.string();
							callback.onSuccess();
						} else {
							config = null;
							callback.onFailure();
						}
					} catch (IOException e) {
						config = null;
						callback.onFailure();
					}
				} else {
					config = null;
					if (response.code() == 404) {
						try (ResponseBody resp = response.errorBody()) {
							if (resp != null && resp.string().contains("Service not found")) {
								callback.onSuccess();
							} else {
								callback.onFailure();
							}
						} catch (IOException e) {
							callback.onFailure();
						}
					} else {
						callback.onFailure();
					}
				}

			}

			@Override
			public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
				config = null;
				callback.onFailure();
			}
		});
	}

	/**
	 * Any exception from startForegroundService becomes a FINISHED broadcast instead of reaching
	 * the caller.
	 */
	public final void startServiceSafely(Context context, Intent intent) {
		try {
			context.startForegroundService(intent);
		} catch (Exception e) {
			Intent statusIntent = new Intent();
			statusIntent.setAction(this.statusAction);
			statusIntent.putExtra("message", "FINISHED");
			context.sendBroadcast(statusIntent);
		}
	}
}
