package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the Amazon Video service answers a playback request, or reports
 * playback state events to a registered listener. The SDK implements {@link Stub}; the service calls it
 * through a proxy.
 */
public interface AivPlaybackResponse extends IInterface {
    /**
     * @param bundle the response or event; see {@link com.amazon.avod.sdk.ParameterKeys}.
     */
    void onResponse(Bundle bundle) throws RemoteException;

    /**
     * The receiving side: turns incoming transactions into calls of {@link #onResponse}.
     */
    abstract class Stub extends Binder implements AivPlaybackResponse {
        static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.AivPlaybackResponse";
        static final int TRANSACTION_onResponse = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AivPlaybackResponse asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AivPlaybackResponse) {
                return (AivPlaybackResponse) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onResponse:
                    data.enforceInterface(DESCRIPTOR);
                    onResponse(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The calling side, over a remote binder. Calls are one-way.
         */
        private static class Proxy implements AivPlaybackResponse {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResponse(final Bundle bundle) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onResponse, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
