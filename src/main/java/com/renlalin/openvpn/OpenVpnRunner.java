/*
 * Runs a native VPN executable from the app's native library directory as a child process on a
 * background thread. start2 writes the config file into the cache directory, sets running and
 * calls startProcess. The thread logs the process output until it ends, then either starts the
 * process again or shuts the service down and reports failure. stop() clears running, so a later
 * exit is neither restarted nor reported. Subclasses choose the executable only through
 * resolveBinaryPath.
 */
package com.renlalin.openvpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OpenVpnRunner implements VpnRunner {

  /**
   * Values of service.getVpnAddress() for which a zero exit code counts as a failure instead of
   * triggering a restart.
   */
  public static final Set<String> ignoredStates = new HashSet<>(
      Arrays.asList(new String[]{"auth-failure", "init_instance"}));
  public final String binaryPath;
  public final Context context;
  public final OpenVPNService service;
  /**
   * Set by the worker thread when the process starts, and replaced on each restart.
   */
  public Process process;
  /**
   * isRunning, stop and the exit check read or clear this under this object's lock.
   */
  public boolean running;

  public OpenVpnRunner(Context context, OpenVPNService service) {
    this.context = context;
    this.running = false;
    this.service = service;
    binaryPath = computeBinaryPath();
  }

  @Override
  public void start2(ConfigHolder config, String mgmtPath) throws IOException {
    File cfgPath = new File(context.getCacheDir() + "/config.ovpn");
    Log.d("OpenVPN", "Config path: " + cfgPath.getAbsolutePath());
    // The file is written before running is set and the thread starts, since the executable is
    // given this path through --config.
    config.writeConfigFile(cfgPath, mgmtPath, context);
    running = true;
    startProcess(cfgPath.getAbsolutePath());
  }

  public String resolveBinaryPath(String libDir) {
    return libDir + "/libopenvpnexe.so";
  }

  /**
   * Called from the constructor, so an override of resolveBinaryPath runs before subclass fields
   * are set. Returns null when the package, its package info or its application info cannot be
   * found, and isReady then reports not ready.
   */
  public final String computeBinaryPath() {
    String nativeLibraryDir = null;
    try {
      final String packageName = context.getPackageName();
      final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
      if (packageInfo == null) return null;
      final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
      if (applicationInfo == null) return null;
      nativeLibraryDir = applicationInfo.nativeLibraryDir;
    } catch (PackageManager.NameNotFoundException ignored) {
      return null;
    }
    return resolveBinaryPath(nativeLibraryDir);
  }

  public final void startProcess(final String configPath) {
    new TrackedThread(new Runnable() {
      @Override
      public void run() {
        try {
          // With no path, the thread logs and ends without registering or reporting anything.
          if (binaryPath==null) {
            Log.e("OpenVPN","Cannot resolve executable path");
            return;
          }
          Log.d("OpenVPN", "Executable path: " + binaryPath);
          final ProcessBuilder builder = new ProcessBuilder(binaryPath, "--config", configPath);
          final File exec = new File(binaryPath);
          Log.d("OpenVPN", "LD_LIBRARY_PATH = " + exec.getParent());
          // Lets the dynamic linker find shared libraries placed beside the executable.
          builder.environment().put("LD_LIBRARY_PATH", exec.getParent());
          builder.directory(context.getCacheDir());
          process = builder.start();
          // Registered only after the process starts, and unregistered on both the exit path and
          // the exception path.
          service.registerThread("openvpninstance");
          final BufferedReader processReader =
              new BufferedReader(new InputStreamReader(process.getInputStream()));
          // Only standard output is read, line by line until end of stream; standard error is
          // neither merged nor read.
          while (true)
          {
            final String line = processReader.readLine();
            if (line == null) break;
            Log.d("OpenVPN", line);
          }
          processReader.close();
          process.waitFor();
          // exitValue throws IllegalThreadStateException while the process is alive, and the loop
          // then sleeps 500 ms before asking again.
          while (true) {
            int code;
            try {
              code = process.exitValue();
            } catch (IllegalThreadStateException e) {
              Thread.sleep(500);
              continue;
            }
            // The else belongs to the inner if, so with running false nothing is restarted or
            // reported. With running true, exit code 0 restarts unless getVpnAddress() is in
            // ignoredStates, while code 1, or getVpnAddress() returning "auth-failure", reports
            // failure. A restart runs on a new thread, and this thread goes on to unregister and
            // finish.
            synchronized (OpenVpnRunner.this) {
              if (running)
                if (code == 0 && !ignoredStates.contains(service.getVpnAddress())) {
                  // clean exit: start the process again
                  startProcess(configPath);
                } else {
                  reportFailedExit();
                }
            }
            service.unregisterThread("openvpninstance");
            return;
          }
        } catch (IOException | InterruptedException e) {
          // The executable could not start or its output could not be read: handled as a failed exit.
          reportFailedExit();
          service.unregisterThread("openvpninstance");
        }
      }
    }, "OpenVPNInstance").start();
  }

  /** Shuts the service down and reports the exit as FAILED, with the last exit message. */
  private void reportFailedExit() {
    service.shutdown();
    service.setStatusWithMessage("EXITING", service.getVpnAddress());
    service.broadcastStatus("FAILED");
  }

  @Override
  public boolean isReady() {
    // True once a path has been computed; whether the file exists is not checked.
    return binaryPath!=null;
  }

  @Override
  synchronized public boolean isRunning() {
    return running;
  }

  @Override
  synchronized public void stop() {
    // Only clears the flag; a running process keeps going until it exits on its own.
    running = false;
  }
}
