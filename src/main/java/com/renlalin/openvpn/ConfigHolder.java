/*
 * Wraps one configuration string, which is parsed on demand into a proxy profile or an Xray
 * config, or written out as a config file after placeholder substitution.
 */
package com.renlalin.openvpn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

public class ConfigHolder {

  public final String config;

  public ConfigHolder(String config) {
    this.config = config;
  }

  public OpenVPNProfile getProxyConfig() {
    return OpenVPNProfile.fromJson(config);
  }

  public String getConfig() {
    return config;
  }

  public XrayConfig getXrayConfig() {
    return XrayConfig.fromJson(config);
  }

  public void writeConfigFile(File file, String mgmtSocketName, Context context) {
    // Any exception from opening or writing the file is caught and dropped, so the caller gets no
    // sign of a failed or partial write.
    try {
      FileOutputStream out = new FileOutputStream(file);
      // Each %%management%% becomes the socket name plus " unix", so "mgmt" gives "mgmt unix";
      // each %%tmp-dir%% becomes the app's cache directory path.
      final String cfg = config
          .replace("%%management%%", mgmtSocketName+" unix")
          .replace("%%tmp-dir%%", context.getCacheDir().toString())
      ;
      out.write(cfg.getBytes());
      out.close();
    } catch (Exception ignored) {
    }
  }
}
