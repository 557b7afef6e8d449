/*
 * Holds the settings for one VPN connection and moves them between a React Native options map, the
 * constructor and a private SharedPreferences file named vpn_credentials. save writes the current
 * fields, getLastSavedConfig rebuilds a config from what was last written, and clearSavedConfig
 * erases the file. The protocol is stored as its string name and turned back into an enum by
 * VPNProtocol.byName.
 */
package com.calnetia;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.ReadableMap;

public class VPNConfig {
    private String username;
    private String password;
    private String serverName;
    private String config;
    private boolean isFreeServer;
    private VPNProtocol protocol;

    /**
     * The server name comes from the map key "name"; the other keys match the field names.
     */
    public static VPNConfig buildWithReadableMap(ReadableMap options) {
        return new VPNConfig(
            options.getString("username"),
            options.getString("password"),
            options.getString("name"),
            options.getString("config"),
            options.getBoolean("isFreeServer"),
            options.getString("protocol")
        );
    }

    public VPNConfig(String username, String password, String serverName, String config, boolean isFreeServer, String protocol) {
        this.username = username;
        this.password = password;

        this.serverName = serverName;
        this.config = config;

        this.isFreeServer = isFreeServer;
        // VPNProtocol.byName switches on the string, so a null protocol throws
        // NullPointerException here.
        this.protocol = VPNProtocol.byName(protocol);
    }

    public void save(Context context) {
        SharedPreferences storage = context.getSharedPreferences("vpn_credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        editor.putString("username", this.username);
        editor.putString("password", this.password);
        // The server name is stored under the key localizedCountry, which getLastSavedConfig reads
        // back.
        editor.putString("localizedCountry", this.serverName);
        editor.putString("config", this.config);
        editor.putString("protocol", this.protocol.getName());
        editor.putBoolean("isFreeServer", this.isFreeServer);

        // apply updates the in-memory preferences at once, writes to disk in the background, and
        // reports no failure.
        editor.apply();
    }

    public static VPNConfig getLastSavedConfig(Context context) {
        SharedPreferences storage = context.getSharedPreferences("vpn_credentials", Context.MODE_PRIVATE);

        // When nothing was saved, the protocol reads back as null and the constructor throws. The
        // catch turns that into a null result, which callers treat as having no config.
        try {
            return new VPNConfig(
                storage.getString("username", null),
                storage.getString("password", null),
                storage.getString("localizedCountry", null),
                storage.getString("config", null),
                storage.getBoolean("isFreeServer", false),
                storage.getString("protocol", null)
            );
        } catch (Exception ex) {
            return null;
        }
    }

    public static void clearSavedConfig(Context context) {
        SharedPreferences storage = context.getSharedPreferences("vpn_credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        // Removes every key in vpn_credentials, not only the ones save writes.
        editor.clear();

        editor.apply();
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public VPNProtocol getProtocol() {
        return protocol;
    }

    public String getConfig() {
        return config;
    }

    public boolean isFreeServer() {
        return isFreeServer;
    }

    public String getServerName() {
        return serverName;
    }
}
