/*
 * Contract for a tunnel runner: check isReady, start with a config and a management path, query
 * isRunning and stop.
 */
package com.renlalin.openvpn;

import java.io.IOException;

public interface VpnRunner {

  public boolean isReady();

  public void start2(ConfigHolder config, String managementPipePath) throws IOException;

  public boolean isRunning();

  public void stop();
}
