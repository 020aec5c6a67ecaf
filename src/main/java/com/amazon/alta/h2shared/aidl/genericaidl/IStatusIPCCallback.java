/*
 * Carries a household response across processes through Binder IPC. The Stub is the receiving
 * side: it reads each incoming transaction, checks the interface token and passes the rebuilt
 * H2Response to onResult. The Proxy is the sending side: it writes the token, a presence flag and
 * the response into a parcel, then makes a one-way call. asInterface picks between the two, so
 * callers never build a Proxy themselves.
 */
package com.amazon.alta.h2shared.aidl.genericaidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.amazon.alta.h2shared.models.H2Response;

/**
 * Callback hook for getting the {@link H2Response}.
 */
public interface IStatusIPCCallback extends IInterface {

    void onResult(H2Response response) throws RemoteException;

    public static abstract class Stub extends Binder implements IStatusIPCCallback {

        /**
         * Both sides must use the same descriptor, because enforceInterface rejects any token that
         * differs from the one writeInterfaceToken wrote.
         */
        private static final String DESCRIPTOR = "com.amazon.alta.h2shared.aidl.genericaidl"
                + ".IStatusIPCCallback";
        static final int TRANSACTION_onResult = Binder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering itself lets queryLocalInterface find this object, so asInterface in the
            // same process returns it directly without parcelling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IStatusIPCCallback asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IStatusIPCCallback) {
                return (IStatusIPCCallback) iin;
            }
            // No local interface means the binder lives in another process, so calls go through a
            // Proxy.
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
                // Answers callers asking which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading 0 means the sender passed null, and then no H2Response body
                    // follows.
                    H2Response arg0 = (0 != data.readInt()) ? H2Response.CREATOR
                            .createFromParcel(data) : null;
                    onResult(arg0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IStatusIPCCallback {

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
            public void onResult(H2Response response) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (response != null) {
                        // The 1 flag tells Stub.onTransact that a response body follows.
                        data.writeInt(1);
                        response.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the remote onResult,
                    // so no reply parcel is needed.
                    mRemote.transact(Stub.TRANSACTION_onResult, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // This runs in finally, so the parcel goes back to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
