/*
 * Collects an optional username and password from Intent extras or from SharedPreferences into a
 * map keyed "USERNAME" and "PASSWORD".
 */
package com.renlalin.openvpn;

import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

public class Credentials {

  /**
   * A key is present only when the source had the matching lowercase entry, "username" or
   * "password".
   */
  public final HashMap<String, String> credentials;

  public Credentials(Intent intent) {
    credentials = new HashMap<>();
    if (intent.hasExtra("username"))
      credentials.put("USERNAME", intent.getStringExtra("username"));
    if (intent.hasExtra("password"))
      credentials.put("PASSWORD", intent.getStringExtra("password"));
  }

  public Credentials(SharedPreferences pf) {
    credentials = new HashMap<>();
    if (pf.contains("username"))
      credentials.put("USERNAME", pf.getString("username", null));
    if (pf.contains("password"))
      credentials.put("PASSWORD", pf.getString("password", null));
  }

  /**
   * Returns null both for a missing key and for a key stored with a null value.
   */
  public String get(String key) {
    if (credentials.containsKey(key)) {
      return credentials.get(key);
    }
    return null;
  }
}
