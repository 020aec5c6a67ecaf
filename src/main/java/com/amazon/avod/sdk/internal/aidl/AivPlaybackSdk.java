package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the Amazon Video service's playback. The SDK calls it through {@link Stub#asInterface};
 * each call names a request, carries its arguments in a bundle, and the service answers through the given
 * {@link AivPlaybackResponse}.
 */
public interface AivPlaybackSdk extends IInterface {
    /** Starts playback of the title described by the arguments. */
    String REQUEST_PLAY = "play";
    /** Prepares (pre-downloads) a title on the service side. */
    String REQUEST_PREPARE_VIDEO = "prepareVideo";
    /** Frees what {@link #REQUEST_PREPARE_VIDEO} prepared. */
    String REQUEST_TEARDOWN_PREPARED_VIDEO = "teardownPreparedVideo";
    /** Caches a list of titles at a given level. */
    String REQUEST_CACHE_CONTENT = "cacheContent";
    /** Asks which client-side features the service supports. */
    String REQUEST_QUERY_FEATURE_SUPPORT = "queryFeatureSupport";
    /** Asks whether the device supports and sustains playback. */
    String REQUEST_QUERY_PLAYBACK_SUPPORT = "queryPlaybackSupport";
    /** Registers the response as a listener of playback state events. */
    String REQUEST_ATTACH_PLAYBACK_STATE_LISTENER = "attachPlaybackStateListener";

    /**
     * @param request one of the {@code REQUEST_} names
     * @param arguments the request's arguments
     * @param response told of the result; may be null
     */
    void call(String request, Bundle arguments, AivPlaybackResponse response) throws RemoteException;

    /**
     * The receiving side (the service's), and {@link #asInterface} for the calling side.
     */
    abstract class Stub extends Binder implements AivPlaybackSdk {
        static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.AivPlaybackSdk";
        static final int TRANSACTION_call = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AivPlaybackSdk asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AivPlaybackSdk) {
                return (AivPlaybackSdk) local;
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
                case TRANSACTION_call:
                    data.enforceInterface(DESCRIPTOR);
                    final String request = data.readString();
                    final Bundle arguments = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    call(request, arguments, AivPlaybackResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The calling side, over the service's binder.
         */
        private static class Proxy implements AivPlaybackSdk {
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void call(final String request, final Bundle arguments, final AivPlaybackResponse response)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(request);
                    if (arguments != null) {
                        data.writeInt(1);
                        arguments.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    mRemote.transact(TRANSACTION_call, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
