/*
 * Defines the binder protocol of the download service, with one transaction code per method. On
 * the service side, Stub.onTransact checks the caller's interface token, unpacks the arguments
 * from the data parcel, calls the implementation and writes the result into the reply. On the
 * calling side, Proxy writes the token and arguments through call(), sends the transaction, blocks
 * until the reply comes, and reads the result back. Both sides must agree on each code and on the
 * order and layout of every parcel: a bundle is a flag int (1 for present, 0 for null) followed by
 * its contents.
 */
package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the Amazon Video service's downloads for SDK clients. Requests and answers travel as
 * bundles. The SDK calls it through {@link Stub#asInterface}.
 */
public interface AivDownloadSdk extends IInterface {
    boolean canPlayHd() throws RemoteException;

    boolean disableDownloadQueue() throws RemoteException;

    boolean enableDownloadQueue() throws RemoteException;

    /**
     * @param request the marshalled download request
     * @return the result, holding the new download's key or an error
     */
    Bundle enqueue(Bundle request) throws RemoteException;

    int getBitrateForKey(String bitrateKey) throws RemoteException;

    Bundle getDownloadDetails(Bundle filter) throws RemoteException;

    Bundle getDownloadabilityState(Bundle query) throws RemoteException;

    int getPreferredBitrate(String videoFormat) throws RemoteException;

    Bundle query(List<String> downloadKeys) throws RemoteException;

    Bundle remove(List<String> downloadKeys) throws RemoteException;

    /**
     * Registers a listener told of the caller's downloads.
     */
    void attachDownloadEventListener(SdkDownloadEventListener listener) throws RemoteException;

    /**
     * The receiving side (the service's), and {@link #asInterface} for the calling side.
     */
    abstract class Stub extends Binder implements AivDownloadSdk {
        static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.AivDownloadSdk";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order, so there are 11 codes,
         * ending at FIRST_CALL_TRANSACTION + 10. The range check in onTransact needs canPlayHd to
         * stay lowest and attachDownloadEventListener to stay highest.
         */
        static final int TRANSACTION_canPlayHd = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_disableDownloadQueue = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_enableDownloadQueue = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_enqueue = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getBitrateForKey = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getDownloadDetails = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getDownloadabilityState = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getPreferredBitrate = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_query = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_remove = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_attachDownloadEventListener = IBinder.FIRST_CALL_TRANSACTION + 10;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it when caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static AivDownloadSdk asInterface(final IBinder binder) {
            // A null binder, such as one from no connection, yields null rather than a proxy.
            if (binder == null) {
                return null;
            }
            // In the same process the Stub itself is returned, so calls are plain Java calls with
            // no parceling.
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AivDownloadSdk) {
                return (AivDownloadSdk) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads the flag written by writeBundle: 0 means the bundle was null, and any other value
         * means its contents follow.
         */
        static Bundle readBundle(final Parcel parcel) {
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        /**
         * The leading flag lets a null request or null answer cross the binder as null instead of
         * as an empty bundle.
         */
        static void writeBundle(final Parcel parcel, final Bundle bundle) {
            if (bundle != null) {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        @Override
        protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            // The framework's interface query is answered with the descriptor, without checking a
            // token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 11 handled here, for example FIRST_CALL_TRANSACTION + 11, are passed
            // to Binder's default handling.
            if (code < TRANSACTION_canPlayHd || code > TRANSACTION_attachDownloadEventListener) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checks that the data parcel starts with the token Proxy.call writes, and rejects the
            // transaction if it does not.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_canPlayHd:
                    final boolean canPlayHd = canPlayHd();
                    reply.writeNoException();
                    // Booleans travel as ints. callForBoolean reads any non-zero value as true.
                    reply.writeInt(canPlayHd ? 1 : 0);
                    return true;
                case TRANSACTION_disableDownloadQueue:
                    final boolean disabled = disableDownloadQueue();
                    reply.writeNoException();
                    reply.writeInt(disabled ? 1 : 0);
                    return true;
                case TRANSACTION_enableDownloadQueue:
                    final boolean enabled = enableDownloadQueue();
                    reply.writeNoException();
                    reply.writeInt(enabled ? 1 : 0);
                    return true;
                case TRANSACTION_enqueue:
                    // The argument is read in the same form Proxy's bundleArgument wrote it, flag
                    // first.
                    final Bundle enqueued = enqueue(readBundle(data));
                    reply.writeNoException();
                    writeBundle(reply, enqueued);
                    return true;
                case TRANSACTION_getBitrateForKey:
                    final int bitrate = getBitrateForKey(data.readString());
                    reply.writeNoException();
                    reply.writeInt(bitrate);
                    return true;
                case TRANSACTION_getDownloadDetails:
                    final Bundle details = getDownloadDetails(readBundle(data));
                    reply.writeNoException();
                    writeBundle(reply, details);
                    return true;
                case TRANSACTION_getDownloadabilityState:
                    final Bundle downloadability = getDownloadabilityState(readBundle(data));
                    reply.writeNoException();
                    writeBundle(reply, downloadability);
                    return true;
                case TRANSACTION_getPreferredBitrate:
                    final int preferred = getPreferredBitrate(data.readString());
                    reply.writeNoException();
                    reply.writeInt(preferred);
                    return true;
                case TRANSACTION_query:
                    // createStringArrayList is the reading counterpart of writeStringList in
                    // listArgument.
                    final Bundle status = query(data.createStringArrayList());
                    reply.writeNoException();
                    writeBundle(reply, status);
                    return true;
                case TRANSACTION_remove:
                    final Bundle removed = remove(data.createStringArrayList());
                    reply.writeNoException();
                    writeBundle(reply, removed);
                    return true;
                // Only attachDownloadEventListener reaches here, because the range check and the
                // cases above handle every other code. The reply carries only the no-exception
                // marker.
                default:
                    attachDownloadEventListener(SdkDownloadEventListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
            }
        }

        /**
         * The calling side, over the service's binder.
         */
        private static class Proxy implements AivDownloadSdk {
            /**
             * The service's binder. Every call goes out through its transact.
             */
            private final IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends a call whose arguments {@code writer} writes and returns the reply, exception checked; the
             * caller recycles it. A null writer sends no arguments.
             */
            private Parcel call(final int code, final ArgumentWriter writer) throws RemoteException {
                // data is always recycled in the finally block. reply is recycled here only on
                // failure; on success it passes to the caller, which must recycle it after
                // reading.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // The token must come before the arguments, because the service's
                    // enforceInterface reads it first.
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (writer != null) {
                        writer.write(data);
                    }
                    // Flags of 0 make the call synchronous: the thread blocks until the service
                    // has written its reply.
                    mRemote.transact(code, data, reply, 0);
                    // Throws again any exception the service wrote in place of writeNoException;
                    // otherwise the reply is left positioned at the result.
                    reply.readException();
                    return reply;
                } catch (final RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private boolean callForBoolean(final int code) throws RemoteException {
                // With a null writer only the interface token is sent, which suits the
                // argument-less queue and HD calls.
                final Parcel reply = call(code, null);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            private int callForInt(final int code, final String argument) throws RemoteException {
                // The argument is written after the token, matching data.readString() in
                // onTransact.
                final Parcel reply = call(code, new ArgumentWriter() {
                    @Override
                    public void write(final Parcel data) {
                        data.writeString(argument);
                    }
                });
                try {
                    // The int is returned unchanged; the service gives the value for both bitrate
                    // calls.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private Bundle callForBundle(final int code, final ArgumentWriter writer) throws RemoteException {
                // The result is null when the service answered with a null bundle, that is, with
                // flag 0.
                final Parcel reply = call(code, writer);
                try {
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                }
            }

            /**
             * The bundle is captured now and written only when call() runs the writer, after the
             * token.
             */
            private static ArgumentWriter bundleArgument(final Bundle bundle) {
                return new ArgumentWriter() {
                    @Override
                    public void write(final Parcel data) {
                        writeBundle(data, bundle);
                    }
                };
            }

            /**
             * A null list is written as the parcel's null list, which createStringArrayList reads
             * back as null.
             */
            private static ArgumentWriter listArgument(final List<String> list) {
                return new ArgumentWriter() {
                    @Override
                    public void write(final Parcel data) {
                        data.writeStringList(list);
                    }
                };
            }

            @Override
            public boolean canPlayHd() throws RemoteException {
                return callForBoolean(TRANSACTION_canPlayHd);
            }

            @Override
            public boolean disableDownloadQueue() throws RemoteException {
                return callForBoolean(TRANSACTION_disableDownloadQueue);
            }

            @Override
            public boolean enableDownloadQueue() throws RemoteException {
                return callForBoolean(TRANSACTION_enableDownloadQueue);
            }

            @Override
            public Bundle enqueue(final Bundle request) throws RemoteException {
                return callForBundle(TRANSACTION_enqueue, bundleArgument(request));
            }

            @Override
            public int getBitrateForKey(final String bitrateKey) throws RemoteException {
                return callForInt(TRANSACTION_getBitrateForKey, bitrateKey);
            }

            @Override
            public Bundle getDownloadDetails(final Bundle filter) throws RemoteException {
                return callForBundle(TRANSACTION_getDownloadDetails, bundleArgument(filter));
            }

            @Override
            public Bundle getDownloadabilityState(final Bundle query) throws RemoteException {
                return callForBundle(TRANSACTION_getDownloadabilityState, bundleArgument(query));
            }

            @Override
            public int getPreferredBitrate(final String videoFormat) throws RemoteException {
                return callForInt(TRANSACTION_getPreferredBitrate, videoFormat);
            }

            @Override
            public Bundle query(final List<String> downloadKeys) throws RemoteException {
                return callForBundle(TRANSACTION_query, listArgument(downloadKeys));
            }

            @Override
            public Bundle remove(final List<String> downloadKeys) throws RemoteException {
                return callForBundle(TRANSACTION_remove, listArgument(downloadKeys));
            }

            @Override
            public void attachDownloadEventListener(final SdkDownloadEventListener listener) throws RemoteException {
                // The reply holds no value, so it is recycled at once. A null listener is sent as
                // a null binder.
                call(TRANSACTION_attachDownloadEventListener, new ArgumentWriter() {
                    @Override
                    public void write(final Parcel data) {
                        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    }
                }).recycle();
            }
        }

        /**
         * Writes the arguments of one call.
         */
        private interface ArgumentWriter {
            /**
             * Runs once per call, after the interface token and before transact, and must write
             * exactly what onTransact reads for that code.
             */
            void write(Parcel data);
        }
    }
}
