/*
 * Carries a purchase answer and user notifications from the service back to the SDK over Binder.
 * The service side holds a Proxy obtained from asInterface. Its send writes the interface token
 * and an optional bundle into a parcel and fires a one-way transaction. In the SDK's process,
 * Stub.onTransact checks the token, rebuilds the bundle with readBundle and calls the matching
 * method. send and readBundle share one layout, a presence int followed by the bundle, so either
 * may change only together with the other.
 */
package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the Amazon Video service answers a purchase request. The SDK implements
 * {@link Stub}; the service calls it through a proxy.
 */
public interface AivPurchasingResponse extends IInterface {
    /**
     * @param bundle the response: "type" (a response code), and on failure "title", "message", "errorCode" and
     *               "errorActionType".
     */
    void onPurchaseResponse(Bundle bundle) throws RemoteException;

    /**
     * @param bundle a message for the user: "title" and "message".
     */
    void onOutOfBandNotification(Bundle bundle) throws RemoteException;

    /**
     * The receiving side: turns incoming transactions into calls of the two methods.
     */
    abstract class Stub extends Binder implements AivPurchasingResponse {
        /**
         * Every proxied call writes this token first, and enforceInterface checks it on receipt,
         * so both ends must use the same string.
         */
        static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse";
        /**
         * The receiving side picks the method by these codes, so proxy and stub must agree on each
         * number.
         */
        static final int TRANSACTION_onPurchaseResponse = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onOutOfBandNotification = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * When the binder lives in this process, this returns the object itself, found through the
         * attachInterface call in the constructor, and calls then skip parceling. A null binder
         * gives null, and any other binder is wrapped in a Proxy.
         */
        public static AivPurchasingResponse asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AivPurchasingResponse) {
                return (AivPurchasingResponse) local;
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
                case TRANSACTION_onPurchaseResponse:
                    data.enforceInterface(DESCRIPTOR);
                    // One-way calls carry no reply, so nothing is written to it here.
                    onPurchaseResponse(readBundle(data));
                    return true;
                case TRANSACTION_onOutOfBandNotification:
                    data.enforceInterface(DESCRIPTOR);
                    onOutOfBandNotification(readBundle(data));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static Bundle readBundle(final Parcel data) {
            // A zero flag means the sender had a null bundle, and the method then receives null.
            return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        }

        /**
         * The calling side, over a remote binder. Calls are one-way.
         */
        private static class Proxy implements AivPurchasingResponse {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onPurchaseResponse(final Bundle bundle) throws RemoteException {
                send(TRANSACTION_onPurchaseResponse, bundle);
            }

            @Override
            public void onOutOfBandNotification(final Bundle bundle) throws RemoteException {
                send(TRANSACTION_onOutOfBandNotification, bundle);
            }

            private void send(final int code, final Bundle bundle) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY returns without waiting for the callee and passes no reply
                    // parcel, so no remote exception is read back.
                    mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel is recycled in finally, so it returns to the pool even when
                    // transact throws.
                    data.recycle();
                }
            }
        }
    }
}
