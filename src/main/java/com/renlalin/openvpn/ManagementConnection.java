/*
 * Speaks the OpenVPN management protocol over a local socket on behalf of OpenVPNService.
 * readResponses reads bytes, joins them into whole lines and passes them on: lines that start with
 * ">" go to handleCommand, and all other lines go to handleState. Commands answer hold, password
 * and need-ok requests through writeCommand, and send tunnel setup data to the service's
 * routeBuilder and openTunnel. State lines update connected, reconnectCount and holding; the
 * main-looper handler's releaseHoldTask and the UpdateState thread touch the same fields.
 * readerActive drives the read loop: requestStop and an EXITING state clear it, and once the
 * reader returns the socket is closed and the service shut down.
 */
package com.renlalin.openvpn;

import android.net.LocalSocket;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManagementConnection {
   public static final String LOG_TAG = "VPNManagementConnection";
   /**
    * Each name is wrapped in colons, so handleState's contains(":" + name + ":") matches whole
    * names only. For example, "CONNECT" is rejected because ":CONNECT:" is not a substring. AUTH
    * is not listed, so AUTH states are dropped before setStatus is called.
    */
   public static final String STATE_NAMES = ":CONNECTING::WAIT::GET_CONFIG::TCP_CONNECT::ASSIGN_IP::ADD_ROUTES::CONNECTED::RECONNECTING::EXITING::FINISHED:";
   public final Handler handler;
   public final Credentials credentials;
   public boolean connected;
   public boolean holding;
   public int reconnectCount;
   public boolean stateQueryPending;
   /**
    * Volatile because it is written by requestStop and handleState and read by the reader loop and
    * awaitStop, which may run on other threads.
    */
   public volatile Boolean readerActive;
   public LocalSocket socket;
   public final OpenVPNService vpnService;
   /**
    * Removes any other pending posts of itself first, so a release queued twice is sent once. It
    * then releases the hold, turns on state notifications and asks for byte counts every second.
    * Clearing holding lets a later >HOLD schedule a new release.
    */
   public final Runnable releaseHoldTask = new Runnable() {
      public void run() {
         ManagementConnection.this.handler.removeCallbacks(ManagementConnection.this.releaseHoldTask);
         ManagementConnection.this.writeCommand("hold release");
         ManagementConnection.this.writeCommand("state on");
         ManagementConnection.this.writeCommand("bytecount 1");
         ManagementConnection.this.holding = false;
      }
   };

   public ManagementConnection(LocalSocket socket, OpenVPNService vpnService, Credentials credentials) {
      this.socket = socket;
      this.handler = new Handler(vpnService.getMainLooper());
      this.vpnService = vpnService;
      this.credentials = credentials;
      this.readerActive = false;
      this.reconnectCount = 0;
      this.connected = false;
      this.holding = false;
      this.stateQueryPending = false;
   }

   /**
    * Reads the int behind a FileDescriptor through the hidden "getInt$" method by reflection. If
    * the method is missing or the call fails, it returns null, which protectTunnelFd treats as an
    * invalid descriptor.
    */
   public final Integer getFileDescriptorInt(FileDescriptor fileDescriptor) {
      try {
         Method getIntMethod = FileDescriptor.class.getDeclaredMethod("getInt$", (Class[])null);
         return (Integer)getIntMethod.invoke(fileDescriptor, (Object[])null);
      } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
         return null;
      }
   }

   /**
    * Expects the text after ">BYTECOUNT:" in the form "in,out". For example, "1024,2048" reports
    * 1024 bytes in and 2048 bytes out. Text that is not a number throws NumberFormatException to
    * the caller.
    */
   public final void handleByteCount(String str) {
      String[] split = str.split(",");
      this.vpnService.broadcastByteCount(Long.parseLong(split[0]), Long.parseLong(split[1]));
   }

   /**
    * arr is a line split on ":" into at most three parts. For example, ">HOLD:Waiting for hold
    * release:10" gives arr[1] = "Waiting for hold release" and arr[2] = "10". The first switch
    * maps the name to an index; an unknown name keeps -1 and reaches the logging default.
    */
   public final void handleCommand(String[] arr) {
      Log.d("VPNCommand", Arrays.toString(arr));
      String command = arr[0];
      byte index = -1;
      switch(command) {
         case ">NEED-OK":
            index = 0;
            break;
         case ">HOLD":
            index = 1;
            break;
         case ">PASSWORD":
            index = 2;
            break;
         case ">BYTECOUNT":
            index = 3;
            break;
         case ">STATE":
            index = 4;
            break;
      }

      switch(index) {
         case 0:
            this.handleNeedOk(arr[1], arr[2]);
            return;
         case 1:
            // While holding, a release is already scheduled. Otherwise arr[2], the wait in seconds,
            // is the delay before the release.
            if (!this.holding) {
               int holdDelay = Integer.parseInt(arr[2]);
               this.handler.postDelayed(this.releaseHoldTask, holdDelay * 1000L);
               return;
            }

            return;
         case 2:
            // Only the Auth username/password prompt gets an answer; any other password prompt is
            // ignored. Both values pass through quote, and because the lines contain "Auth",
            // writeCommand keeps them out of the log.
            if ("Need 'Auth' username/password".equals(arr[1])) {
               this.writeCommand("username \"Auth\" " + quote(this.credentials.get("USERNAME")));
               this.writeCommand("password \"Auth\" " + quote(this.credentials.get("PASSWORD")));
               return;
            }

            return;
         case 3:
            this.handleByteCount(arr[1]);
            return;
         case 4:
            this.handleState(arr[1]);
            return;
         default:
            Log.e("VPNManagementConnection", "Unknown command: " + arr[0]);
      }

   }

   /** A value in the management interface's quoted form: backslashes and quotes escaped. */
   private static String quote(String value) {
      // Backslashes are escaped before quotes, so the backslashes added for quotes are not
      // doubled. For example, a"b\ becomes "a\"b\\".
      return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
   }

   /**
    * The regex captures the text between single quotes and needs at least one character on each
    * side. For example, "Need 'ROUTE' info" yields ROUTE, and argument is the third
    * colon-separated field of the line. A message without a quoted name is only logged and gets no
    * reply.
    */
   public final void handleNeedOk(String message, String argument) {
      Matcher matcher = Pattern.compile(".+'(.+)'.+").matcher(message);
      if (!matcher.matches()) {
         Log.e("VPNManagementConnection", "Error match " + message);
      } else {
         String requestedCommand = matcher.group(1);
         Log.d("VPNManagementConnection", "Requested: " + requestedCommand);
         // The default reply is "ok". sendUpdate is cleared for OPENTUN because openTunInterface
         // sends its own reply with the descriptor attached. It is also cleared for unknown
         // requests, which get no reply at all.
         String writeFollowup = "ok";
         boolean sendUpdate = true;
         if (requestedCommand != null) {
            byte requestIndex = -1;
            switch(requestedCommand) {
            case "PROTECTFD":
               requestIndex = 0;
               break;
            case "IFCONFIG":
               requestIndex = 1;
               break;
            case "ROUTE6":
               requestIndex = 2;
               break;
            case "DNSSERVER":
               requestIndex = 3;
               break;
            case "OPENTUN":
               requestIndex = 4;
               break;
            case "ROUTE":
               requestIndex = 5;
               break;
            case "PERSIST_TUN_ACTION":
               requestIndex = 6;
               break;
            }

            switch(requestIndex) {
            case 0:
               // If the descriptor cannot be protected, the request is answered with "cancel"
               // instead of "ok".
               if (!this.protectTunnelFd()) {
                  writeFollowup = "cancel";
               }
               break;
            case 1:
               this.vpnService.routeBuilder.parseIfconfig(argument);
               break;
            case 2:
               this.vpnService.routeBuilder.addCidrRoute(argument);
               break;
            case 3:
               this.vpnService.routeBuilder.addDnsServer(argument);
               break;
            case 4:
               sendUpdate = false;
               this.openTunInterface();
               break;
            case 5:
               this.vpnService.routeBuilder.addRouteWithMask(argument);
               break;
            case 6:
               // For this request the reply word comes from the service instead of being the fixed
               // "ok".
               writeFollowup = this.vpnService.getBeforeCloseMode();
               break;
            default:
               Log.e("VPNManagementConnection", "Unknown request: " + message + " ---- " + argument);
               sendUpdate = false;
            }

            if (sendUpdate) {
               this.writeCommand("needok " + requestedCommand + " " + writeFollowup);
            }
         }

      }
   }

   /**
    * Receives either the part after ">STATE:" or a plain reply line to the "state" command, such
    * as "time,CONNECTED,...". The second comma field is the state name. Any call clears
    * stateQueryPending, even for short or unknown lines; such lines then return without changing
    * the status.
    */
   public final void handleState(String str) {
      String[] split = str.split(",");
      this.stateQueryPending = false;
      if (split.length < 2) {
         return;
      }

      if (!STATE_NAMES.contains(":" + split[1] + ":")) {
         return;
      }

      String state = split[1];
      byte stateIndex = -1;
      switch(state) {
      case "CONNECTED":
         stateIndex = 0;
         break;
      case "RECONNECTING":
         stateIndex = 1;
         break;
      case "EXITING":
         stateIndex = 2;
         break;
      }

      switch(stateIndex) {
      case 0:
         this.connected = true;
         break;
      case 1:
         // Reconnect handling starts on the sixth RECONNECTING. If the tunnel had connected
         // before, it holds the connection, resets the count and schedules releaseHoldTask 10
         // seconds later. Otherwise it stops the connection.
         ++this.reconnectCount;
         if (this.reconnectCount > 5) {
            if (this.connected) {
               this.holding = true;
               this.writeCommand("hold on");
               this.reconnectCount = 0;
               this.handler.postDelayed(this.releaseHoldTask, 10000L);
            } else {
               this.requestStop();
            }
         }
         break;
      case 2:
         // Clearing readerActive ends the read loop after the current chunk. The third field, when
         // present, goes to setVpnAddress; otherwise "SIGTERM" is used.
         this.readerActive = false;
         if (split.length >= 3) {
            this.vpnService.setVpnAddress(split[2]);
         } else {
            this.vpnService.setVpnAddress("SIGTERM");
         }
      }

      // Every accepted state is reported, including the ones without a case above.
      this.vpnService.setStatus(split[1]);
   }

   /**
    * Takes the first descriptor that arrived as ancillary data on the socket and asks the
    * VpnService to protect it, which keeps that socket's traffic out of the tunnel. It returns
    * false when the descriptor cannot be read or an IOException occurs.
    */
   public final boolean protectTunnelFd() {
      try {
         FileDescriptor[] fileDescriptors = this.socket.getAncillaryFileDescriptors();
         Integer fdInt = this.getFileDescriptorInt(fileDescriptors[0]);
         if (fdInt != null) {
            return this.vpnService.protect(fdInt);
         }

         Log.e("VPNManagementConnection", "File descriptor is invalid");
      } catch (IOException e) {
         Log.e("VPNManagementConnection", "Error while protecting file descriptor");
      }

      return false;
   }

   /**
    * The loop holds this object's monitor, so awaitStop, which also synchronizes on this, only
    * enters after the loop has ended. An IOException from read skips the cleanup at the end and
    * goes to the caller.
    */
   public void readResponses() throws IOException {
      synchronized(this) {
         byte[] buf = new byte[2048];
         // Holds the text after the last newline so that a line split across reads is completed by
         // the next chunk.
         String partialMsg = "";
         InputStream socketIn = this.socket.getInputStream();
         this.readerActive = true;
         // The current time in milliseconds keeps the thread name distinct between connections.
         // The same name unregisters the thread once the loop ends.
         final String threadName = "VPNManagement_" + (new Date()).getTime();
         this.vpnService.registerThread(threadName);

         while(this.readerActive) {
            int readCount = socketIn.read(buf);
            if (readCount == -1) {
               Log.d("VPNManagementConnection", "Input stream has terminated");
               break;
            }

            String part = new String(buf, 0, readCount, "UTF-8");
            Log.d("VPNManagementConnection", part);
            partialMsg = partialMsg + part;

            // Handles each complete line in turn. The split limit of 2 keeps the rest intact, and
            // \r?\n accepts CRLF endings. For example, "A\r\nB\nC" handles A, then B, and leaves
            // "C" waiting.
            while(partialMsg.contains("\n")) {
               String[] pieces = partialMsg.split("\r?\n", 2);
               if (pieces[0].startsWith(">")) {
                  // The limit of 3 keeps any colons inside the third field.
                  this.handleCommand(pieces[0].split(":", 3));
               } else {
                  this.handleState(pieces[0]);
               }

               if (pieces.length == 1) {
                  partialMsg = "";
               } else {
                  partialMsg = pieces[1];
               }
            }
         }

         this.vpnService.unregisterThread(threadName);
         this.readerActive = false;
      }

      // Runs however the loop ended, whether by end of stream or a cleared flag. The service is
      // shut down after the socket is closed.
      Log.d("VPNManagementConnection", "Management connection has terminated");
      if (this.socket != null) {
         this.socket.close();
         this.socket = null;
      }

      this.vpnService.shutdown();
   }

   /**
    * Sends one newline-terminated command and flushes it. Lines containing "Auth" are masked in
    * every log message. Nothing is sent once the socket is null, and write errors are only logged.
    */
   public final void writeCommand(String cmdText) {
      if (cmdText.contains("\"Auth\"")) {
         Log.d("VPNManagementConnection", "Sending auth command ");
      } else {
         Log.d("VPNManagementConnection", "Sending command " + cmdText);
      }

      if (this.socket != null) {
         try {
            OutputStream outputStream = this.socket.getOutputStream();
            outputStream.write((cmdText + "\n").getBytes());
            outputStream.flush();
         } catch (IOException e) {
            Log.e("VPNManagementConnection", "Sending command " + (cmdText.contains("\"Auth\"") ? "auth" : cmdText) + " failure");
         }
      }

   }

   /**
    * Asks the service for the tun interface and attaches its descriptor to the "needok OPENTUN ok"
    * write, so the peer receives the descriptor with the reply. The descriptor list is then
    * cleared so later commands do not carry it, and the local copy is closed. If no interface is
    * returned, the failure is reported and the connection stopped.
    */
   public final void openTunInterface() {
      try {
         ParcelFileDescriptor fd = this.vpnService.openTunnel();
         if (fd == null) {
            this.vpnService.setVpnAddress("Failed to create TUN interface");
            Log.e("VPNManagementConnection", "Failed to create TUN interface");
            this.requestStop();
         } else {
            FileDescriptor[] fdarr = new FileDescriptor[]{fd.getFileDescriptor()};
            this.socket.setFileDescriptorsForSend(fdarr);
            this.writeCommand("needok OPENTUN ok");
            this.socket.setFileDescriptorsForSend(null);
            fd.close();
         }
      } catch (IOException e) {
         Log.e("VPNManagementConnection", "Failed to send file descriptor");
      }

   }

   /**
    * Clears the read flag and sends SIGINT so that the peer begins shutting down.
    */
   public void requestStop() {
      Log.d("VPNManagementConnection", "Stop was requested");
      this.readerActive = false;
      this.writeCommand("signal SIGINT");
   }

   /**
    * Marks a query as pending and sends "state". Any state line that arrives within 1.5 seconds
    * clears the mark in handleState, before the watcher thread checks it.
    */
   public void requestStateUpdate() {
      ManagementConnection connection = this;
      this.stateQueryPending = true;
      this.writeCommand("state");
      (new TrackedThread(() -> {
         try {
            Thread.sleep(1500L);
         } catch (InterruptedException e) {
            Log.e("VPNManagementConnection", "Interrupted exception happened while updating state");
         }

         // No state reply arrived in time: treat the connection as gone.
         if (connection.stateQueryPending) {
            connection.stateQueryPending = false;
            connection.vpnService.setStatus("EXITING");
         }

      }, "UpdateState")).start();
   }

   /**
    * Polls every 100 ms. Because it synchronizes on this, it waits until readResponses has left
    * its loop.
    */
   public void awaitStop() {
      synchronized(this) {
         while(this.readerActive) {
            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
               Log.e("VPNManagementConnection", "Interrupted exception happened while waiting for stop");
            }
         }

      }
   }
}
