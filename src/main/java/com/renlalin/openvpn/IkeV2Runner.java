/*
 * Runs the IKEv2 executable through OpenVpnRunner's process handling; only the binary name
 * differs.
 */
package com.renlalin.openvpn;

import android.content.Context;

public class IkeV2Runner extends OpenVpnRunner {

  public IkeV2Runner(Context context, OpenVPNService service) {
    super(context, service);
  }

  @Override
  public String resolveBinaryPath(String libDir) {
    // Runs during the base constructor, so subclass fields are not yet set.
    return libDir + "/libikev2.so";
  }
}
