/*
 * Defines a Binder interface with three calls, shutdown, onRevoke and restart, none of which takes
 * arguments or returns a value. Stub is the receiving side: a service subclasses it to implement
 * the calls, and onTransact routes incoming transaction codes to them. asInterface gives a caller
 * either the local Stub object, when the binder is in the same process, or a Proxy2 that marshals
 * each call into Parcels and sends it through transact. Both sides identify the interface by
 * DESCRIPTOR and the calls by the TRANSACTION_ constants.
 */
package com.renlalin.openvpn;

public interface OpenVPNServiceInternal extends android.os.IInterface {
  /**
   * Interface token that Proxy2 writes and Stub checks; the two sides must use the same string, or
   * calls in the call range are rejected.
   */
  String DESCRIPTOR = "com.renlalin.openvpn.IOpenVPNServiceInternal";

  /** Local-side IPC implementation stub class. */
  abstract class Stub extends android.os.Binder implements OpenVPNServiceInternal {

    public Stub() {
      // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the object
      // directly.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an OpenVPNServiceInternal interface, generating a proxy if needed.
     */
    public static OpenVPNServiceInternal asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      // A non-null local interface means caller and service share a process, so calls go straight
      // to the object without marshalling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof OpenVPNServiceInternal))) {
        return ((OpenVPNServiceInternal) iin);
      }
      return new Proxy2(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
        int flags) throws android.os.RemoteException {
      // Only codes in the user call range carry an interface token; system codes such as
      // INTERFACE_TRANSACTION skip the check.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION
          && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      if (code == android.os.IBinder.INTERFACE_TRANSACTION) {
        // Answers the system's query for the interface name with DESCRIPTOR.
        reply.writeString(DESCRIPTOR);
        return true;
      }
      switch (code) {
        case TRANSACTION_shutdown:
          shutdown();
          // writeNoException marks success, so the proxy's readException returns normally.
          reply.writeNoException();
          break;
        case TRANSACTION_onRevoke:
          onRevoke();
          reply.writeNoException();
          break;
        case TRANSACTION_restart:
          restart();
          reply.writeNoException();
          break;
        default:
          // Unknown codes fall through to Binder's default handling.
          return super.onTransact(code, data, reply, flags);
      }
      return true;
    }

    public static class Proxy2 implements OpenVPNServiceInternal {
      public android.os.IBinder mRemote;

      public Proxy2(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void shutdown() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          // The token goes first, as Stub's enforceInterface expects. Flags 0 make transact wait
          // for the reply, and readException rethrows any exception the remote side wrote.
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_shutdown, _data, _reply, 0);
          _reply.readException();
        } finally {
          // Recycled in finally, so the pooled Parcels are returned even when transact or
          // readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onRevoke() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_onRevoke, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void restart() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_restart, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION. Stub and Proxy2 both read these constants, so
     * the two sides must agree on every number.
     */
    public static final int TRANSACTION_shutdown = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static final int TRANSACTION_onRevoke = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    public static final int TRANSACTION_restart = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
  }

  public void shutdown() throws android.os.RemoteException;

  public void onRevoke() throws android.os.RemoteException;

  public void restart() throws android.os.RemoteException;

  /** Default implementation for OpenVPNServiceInternal. */
  class DefaultImpl implements OpenVPNServiceInternal {
    /**
     * Every call in this implementation does nothing.
     */
    @Override
    public void shutdown() throws android.os.RemoteException {
    }

    @Override
    public void onRevoke() throws android.os.RemoteException {
    }

    @Override
    public void restart() throws android.os.RemoteException {
    }

    @Override
    public android.os.IBinder asBinder() {
      // Returns null, so this object has no Binder behind it.
      return null;
    }
  }
}
