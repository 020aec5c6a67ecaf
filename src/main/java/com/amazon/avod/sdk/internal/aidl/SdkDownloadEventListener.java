/*
 * Delivers download progress and state changes from the download service to an SDK client over
 * Binder. The service holds a Proxy that asInterface builds over the client's binder. Each event
 * goes out as a one-way transaction carrying the interface token and one bundle. In the client's
 * process, Stub.onTransact checks the token and uses the transaction code to pick the matching
 * method. Bundles are written and read through AivDownloadSdk.Stub's writeBundle and readBundle,
 * so this interface's encoding follows that pair.
 */
package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the download service tells an SDK client about its downloads. The client
 * implements {@link Stub}; the service calls it through a proxy.
 */
public interface SdkDownloadEventListener extends IInterface {
    /**
     * @param data "downloadKey", "downloadState" and "progress".
     */
    void onDownloadProgressChange(Bundle data) throws RemoteException;

    /**
     * @param data "downloadKey", "downloadState", "errorCode" and "unavailableReason".
     */
    void onDownloadStateChange(Bundle data) throws RemoteException;

    /**
     * The receiving side, and {@link #asInterface} for the calling side.
     */
    abstract class Stub extends Binder implements SdkDownloadEventListener {
        static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.SdkDownloadEventListener";
        /**
         * Progress uses code FIRST_CALL_TRANSACTION and state uses FIRST_CALL_TRANSACTION + 1, and
         * sender and receiver must number them alike.
         */
        static final int TRANSACTION_onDownloadProgressChange = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onDownloadStateChange = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Inside the listener's own process this returns the listener itself, so events become
         * plain method calls; elsewhere a Proxy wraps the binder.
         */
        public static SdkDownloadEventListener asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof SdkDownloadEventListener) {
                return (SdkDownloadEventListener) local;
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
                case TRANSACTION_onDownloadProgressChange:
                    // A parcel whose leading token is not this DESCRIPTOR is rejected before any
                    // bundle is read.
                    data.enforceInterface(DESCRIPTOR);
                    onDownloadProgressChange(AivDownloadSdk.Stub.readBundle(data));
                    return true;
                case TRANSACTION_onDownloadStateChange:
                    data.enforceInterface(DESCRIPTOR);
                    onDownloadStateChange(AivDownloadSdk.Stub.readBundle(data));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The calling side, over a client's binder. Calls are one-way.
         */
        private static class Proxy implements SdkDownloadEventListener {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onDownloadProgressChange(final Bundle data) throws RemoteException {
                // The event goes out as the progress transaction, which the stub hands to
                // onDownloadProgressChange.
                send(TRANSACTION_onDownloadProgressChange, data);
            }

            @Override
            public void onDownloadStateChange(final Bundle data) throws RemoteException {
                send(TRANSACTION_onDownloadStateChange, data);
            }

            private void send(final int code, final Bundle bundle) throws RemoteException {
                final Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    AivDownloadSdk.Stub.writeBundle(parcel, bundle);
                    // The call is one-way, so the service does not wait for the client to handle
                    // the event and passes no reply parcel.
                    mRemote.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel is recycled in finally, so the pooled parcel returns even when
                    // transact throws, for instance when the client's process has died.
                    parcel.recycle();
                }
            }
        }
    }
}
