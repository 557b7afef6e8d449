/*
 * Loads VPN settings and credentials either from a launching Intent, in which case they are saved,
 * or from stored preferences when there is no Intent. Storage is EncryptedSharedPreferences with a
 * Keystore master key, falling back to plain private preferences under a different file name, so
 * values saved in one store are not seen in the other.
 */
package com.renlalin.openvpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

public class VpnSettings {

  public final String config;
  public final String protocol;
  public final String disallowedPackages;
  public final Credentials credentials;

  public VpnSettings(Context context, Intent intent) {
    SharedPreferences pf;
    try {
      final String alias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
      pf = EncryptedSharedPreferences.create("VPNServiceCfgManagerS",
          alias, context, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    } catch (NoClassDefFoundError | Exception e) {
      try {
        pf = context.getSharedPreferences("VPNServiceCfgManager", Context.MODE_PRIVATE);
      } catch (Exception ex) {
        ex.printStackTrace();
        // Final fields must all be assigned before returning, so every field is null when no
        // preferences can be opened.
        config = null;
        protocol = null;
        disallowedPackages = null;
        credentials = null;
        return;
      }
    }
    if (intent == null) {
      credentials = new Credentials(pf);
      config = pf.getString("config", null);
      protocol = pf.getString("protocol", null);
      disallowedPackages = pf.getString("disallowed_packages", null);
    } else {
      credentials = new Credentials(intent);
      config = intent.getStringExtra("config");
      protocol = intent.getStringExtra("protocol");
      disallowedPackages = intent.hasExtra("disallowed_packages") ?
          intent.getStringExtra("disallowed_packages") : null;
      // Writes every field, nulls included. In SharedPreferences a null string removes the key, so
      // an Intent without credentials clears any saved ones. commit() writes synchronously before
      // the constructor returns.
      pf.edit()
          .putString("config", config)
          .putString("protocol", protocol)
          .putString("disallowed_packages", disallowedPackages)
          .putString("username", credentials.get("USERNAME"))
          .putString("password", credentials.get("PASSWORD"))
          .commit();
    }
  }

  public Credentials getCredentials() {
    return credentials;
  }

  public String getConfig() {
    return config;
  }

  public String getDisallowedPackages() {
    return disallowedPackages;
  }

  public String getProtocol() {
    return protocol;
  }
}
