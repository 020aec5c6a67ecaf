/*
 * Returns a GetUsersResponse to whoever registered this callback, using Binder one-way
 * transactions. The receiving side subclasses Stub and implements onResult. The sending side wraps
 * the receiver's IBinder with Stub.asInterface, which yields a Proxy across processes or the Stub
 * itself within the same process. Data moves only from Proxy to Stub, and no reply is written for
 * onResult.
 */
package com.amazon.alta.h2shared.aidl.getusers;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback hook for getting the {@link GetUsersResponse}.
 */
public interface IGetUsersIPCCallback extends IInterface {

    void onResult(GetUsersResponse response) throws RemoteException;

    public static abstract class Stub extends Binder implements IGetUsersIPCCallback {

        private static final String DESCRIPTOR = "com.amazon.alta.h2shared.aidl.getusers"
                + ".IGetUsersIPCCallback";
        static final int TRANSACTION_onResult = Binder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IGetUsersIPCCallback asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object is returned directly only when it really implements this interface;
            // anything else is reached through a Proxy.
            if (iin != null && iin instanceof IGetUsersIPCCallback) {
                return (IGetUsersIPCCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onResult:
                    data.enforceInterface(DESCRIPTOR);
                    // The presence flag must be read before createFromParcel, since the response's
                    // fields start after it; a 0 yields null without reading further.
                    GetUsersResponse arg0 = (0 != data.readInt()) ? GetUsersResponse.CREATOR
                            .createFromParcel(data) : null;
                    onResult(arg0);
                    // Returning true reports the code as handled.
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IGetUsersIPCCallback {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onResult(GetUsersResponse response) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (response != null) {
                        data.writeInt(1);
                        // writeToParcel writes the superclass fields before the member list,
                        // matching the order in which the Parcel constructor reads them back.
                        response.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onResult, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
