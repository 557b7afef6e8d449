/*
 * Sets up a proxy tunnel that runs the naive executable, without the engine, as a local SOCKS
 * proxy forwarding to the HTTPS server named in the profile.
 */
package com.renlalin.openvpn;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NaiveRunner extends ProxyTunnel {

  public NaiveRunner(Context context, OpenVPNService service) {
    super(context, service);
  }

  @Override
  public Boolean useEngine() {
    return false;
  }

  @Override
  public String getBinaryName() {
    return "libnaive.so";
  }

  @Override
  public DnsConfig loadConfig(ConfigHolder config) {
    return config.getProxyConfig();
  }

  @Override
  public List<String> buildCommand(DnsConfig dnsConfig) {
    // The cast needs the OpenVPNProfile returned by loadConfig; any other DnsConfig throws
    // ClassCastException.
    final OpenVPNProfile config = (OpenVPNProfile)dnsConfig;
    final List<String> command = new ArrayList<>();
    command.add(executablePath);
    // Listens for SOCKS on loopback port 26001. The proxy URL puts the profile password before the
    // @ and the server address after it.
    command.add("--listen=socks://127.0.0.1:26001");
    command.add("--proxy="+"https://"+config.password+"@"+config.serverAddress);
    return command;
  }
}
