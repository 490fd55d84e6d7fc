/*
 * Declares a binder interface with two remote calls, one returning an identifier string and one
 * returning a tracking-limited flag. Stub.asInterface hands back the local object when the binder
 * lives in the same process, and otherwise wraps it in a Proxy that sends each call across the
 * binder. Transaction code 1 carries getIdentifier and code 2 carries isTrackingLimited.
 * Stub.onTransact on the serving side and Proxy on the calling side must use the same codes and
 * descriptor string, since the proxy writes that descriptor as the interface token and the stub
 * checks it.
 */
package com.a.a.identifier;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IdentifierService extends IInterface {
  String getIdentifier() throws RemoteException;

  boolean isTrackingLimited() throws RemoteException;

  abstract class Stub extends Binder implements IdentifierService {
    /**
     * A null binder gives null. The descriptor lookup only succeeds in the binder's own process,
     * so any other caller gets a Proxy.
     */
    public static IdentifierService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface iInterface = binder.queryLocalInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
      if (iInterface != null && iInterface instanceof IdentifierService) {
        return (IdentifierService) iInterface;
      }
      return new Proxy(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Code 1 falls through to getIdentifier at the bottom and code 2 goes to isTrackingLimited.
      // INTERFACE_TRANSACTION answers with the descriptor, and any other code is left to Binder.
      if (code != 1) {
        if (code != 2) {
          if (code != INTERFACE_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
          }
          reply.writeString("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
          return true;
        }
        data.enforceInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
        boolean trackingLimited = isTrackingLimited();
        reply.writeNoException();
        // The boolean travels as an int, 1 or 0, which Proxy.isTrackingLimited reads back as
        // nonzero.
        reply.writeInt(trackingLimited ? 1 : 0);
        return true;
      }
      data.enforceInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
      String identifier = getIdentifier();
      reply.writeNoException();
      reply.writeString(identifier);
      return true;
    }

    private static class Proxy implements IdentifierService {
      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public String getIdentifier() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
          // Flags 0 makes this a blocking call that waits for the reply parcel.
          remote.transact(1, data, reply, 0);
          reply.readException();
          return reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean isTrackingLimited() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
          remote.transact(2, data, reply, 0);
          reply.readException();
          // readException rethrows any exception the service wrote before the result is read.
          return reply.readInt() != 0;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }
    }
  }
}
