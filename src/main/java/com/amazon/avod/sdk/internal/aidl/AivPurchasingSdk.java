/*
 * Sends a purchase request for a title's offer from the SDK to the service over Binder and
 * registers a callback for its answer. The SDK's Proxy writes the token, titleId, offerId and the
 * callback's binder, then waits on a two-way transaction. On the service side, Stub.onTransact
 * reads the same fields in the same order and calls purchaseV2, with the callback wrapped by
 * AivPurchasingResponse.Stub.asInterface. The answer arrives later through that callback, not
 * through the reply parcel.
 */
package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the Amazon Video service's purchasing. The SDK calls it through {@link Stub#asInterface};
 * the service answers through the given {@link AivPurchasingResponse}.
 */
public interface AivPurchasingSdk extends IInterface {
    /**
     * Asks the service to purchase an offer of a title.
     *
     * @param response told of the result; may be null
     */
    void purchaseV2(String titleId, String offerId, AivPurchasingResponse response) throws RemoteException;

    /**
     * The receiving side (the service's), and {@link #asInterface} for the calling side.
     */
    abstract class Stub extends Binder implements AivPurchasingSdk {
        static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.AivPurchasingSdk";
        static final int TRANSACTION_purchaseV2 = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the service runs in the caller's process; otherwise it
         * wraps the binder in a Proxy, and a null binder gives null.
         */
        public static AivPurchasingSdk asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AivPurchasingSdk) {
                return (AivPurchasingSdk) local;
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
                case TRANSACTION_purchaseV2:
                    data.enforceInterface(DESCRIPTOR);
                    // The read order must mirror the proxy's writes: titleId, then offerId, then
                    // the callback binder. A null binder becomes a null response.
                    purchaseV2(data.readString(), data.readString(),
                            AivPurchasingResponse.Stub.asInterface(data.readStrongBinder()));
                    // This marks the reply as free of exceptions, which the proxy's readException
                    // needs in order to return normally.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The calling side, over the service's binder.
         */
        private static class Proxy implements AivPurchasingSdk {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void purchaseV2(final String titleId, final String offerId, final AivPurchasingResponse response)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(titleId);
                    data.writeString(offerId);
                    // A null response is sent as a null binder, which the stub turns back into
                    // null.
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    mRemote.transact(TRANSACTION_purchaseV2, data, reply, 0);
                    // Any exception the service wrote into the reply is rethrown here on the
                    // calling side.
                    reply.readException();
                } finally {
                    reply.recycle();
                    // Both pooled parcels are recycled even when transact throws.
                    data.recycle();
                }
            }
        }
    }
}
