/*
 * Listens on a filesystem Unix socket at socketDirectory/socketTag, with "msocket" as the default
 * tag, for a management client. startListening binds the socket, then a background thread accepts
 * one client and hands it to a new ManagementConnection on its own thread. The connection stays in
 * connections while its readResponses runs. stopListening stops each connection in turn and closes
 * the server socket, and requestState sends a state query to every live connection.
 */
package com.renlalin.openvpn;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ManagementServer {
   public final Credentials credentialStore;
   /**
    * A copy-on-write list, so requestState and stopListening can iterate it while connection
    * threads add and remove entries.
    */
   public final List<ManagementConnection> connections;
   /**
    * This unbound socket is bound in openServerSocket, and its descriptor then backs the
    * LocalServerSocket.
    */
   public final LocalSocket localSocket;
   public LocalServerSocket serverSocket;
   public final String socketDirectory;
   public final String socketTag;
   public final OpenVPNService vpnService;
   public boolean running;

   public ManagementServer(String socketDirectory, OpenVPNService vpnService, Credentials credentials) {
      this(socketDirectory, vpnService, credentials, "msocket");
   }

   public ManagementServer(String socketDirectory, OpenVPNService vpnService, Credentials credentials, String socketTag) {
      this.socketDirectory = socketDirectory;
      this.vpnService = vpnService;
      this.credentialStore = credentials;
      this.socketTag = socketTag;
      this.running = false;
      this.localSocket = new LocalSocket();
      this.connections = new CopyOnWriteArrayList<>();
   }

   public boolean isRunning() {
      return this.running;
   }

   /**
    * Tries to bind up to 10 times, 400 ms apart, so it waits about 4 seconds at most, and stops
    * once the socket is bound. The LocalServerSocket is then built from the socket's descriptor;
    * an IOException from that step goes to the caller.
    */
   public final void openServerSocket() throws IOException {
      String socketPath = this.getSocketPath();
      Log.d("OpenVPN", "Trying to connect to socket " + socketPath);

      for(int attempts = 10; attempts > 0 && !this.localSocket.isBound(); --attempts) {
         try {
            this.localSocket.bind(new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
         } catch (IOException e) {
            try {
               Thread.sleep(400L);
            } catch (InterruptedException ie) {
            }
         }
      }

      this.serverSocket = new LocalServerSocket(this.localSocket.getFileDescriptor());
   }

   /**
    * Sets running first, then resets it to false if the server socket could not be created. An
    * IOException from openServerSocket is swallowed and is only visible through that flag.
    */
   public void startListening() {
      Log.d("OpenVPNManagement", "Management started");
      this.running = true;

      try {
         this.openServerSocket();
      } catch (IOException e) {
      }

      if (this.serverSocket == null) {
         this.running = false;
      } else {
         (new TrackedThread(new Runnable() {
            public void run() {
               try {
                  if (ManagementServer.this.serverSocket == null) {
                     ManagementServer.this.vpnService.broadcastStatus("FAILED");
                  }

                  // Blocks until a client connects. Only one client is accepted per startListening
                  // call.
                  LocalSocket clientSocket = ManagementServer.this.serverSocket.accept();
                  (new TrackedThread(new Runnable() {
                     public void run() {
                        try {
                           ManagementServer.this.vpnService.broadcastStatus("CONNECTING");
                           ManagementConnection connection = new ManagementConnection(clientSocket, ManagementServer.this.vpnService, ManagementServer.this.credentialStore);
                           synchronized(this) {
                              ManagementServer.this.connections.add(connection);
                           }

                           // Blocks for the whole life of the connection; the connection is
                           // removed from the list when it returns.
                           connection.readResponses();
                           synchronized(this) {
                              ManagementServer.this.connections.remove(connection);
                           }
                        } catch (IOException e) {
                        }

                     }
                  }, "OpenVPNManagementInner")).start();
               } catch (Exception e) {
               }

            }
         }, "OpenVPNManagement")).start();
      }
   }

   public String getSocketPath() {
      return this.socketDirectory + "/" + this.socketTag;
   }

   /**
    * Runs on its own thread, so the caller is not blocked. Each connection is stopped and waited
    * for before the next one. running is cleared and the server socket closed only after all of
    * them have finished.
    */
   public void stopListening() {
      (new TrackedThread(new Runnable() {
         public void run() {
            synchronized(this) {
               Iterator connectionIterator = ManagementServer.this.connections.iterator();

               while(connectionIterator.hasNext()) {
                  ManagementConnection connection = (ManagementConnection)connectionIterator.next();
                  connection.requestStop();
                  connection.awaitStop();
               }

               ManagementServer.this.running = false;
            }

            if (ManagementServer.this.serverSocket != null) {
               try {
                  ManagementServer.this.serverSocket.close();
                  ManagementServer.this.serverSocket = null;
               } catch (Exception e) {
               }
            }

         }
      }, "VPNManagementSTOP")).start();
   }

   /**
    * Returns false when no connection exists. Otherwise every connection gets a state query and it
    * returns true.
    */
   public boolean requestState() {
      if (!this.connections.isEmpty()) {
         Iterator connectionIterator = this.connections.iterator();

         while(connectionIterator.hasNext()) {
            ManagementConnection connection = (ManagementConnection)connectionIterator.next();
            connection.requestStateUpdate();
         }

         return true;
      } else {
         return false;
      }
   }
}
