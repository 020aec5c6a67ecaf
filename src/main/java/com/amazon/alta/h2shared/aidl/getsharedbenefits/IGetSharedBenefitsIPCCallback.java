/*
 * Carries a GetSharedBenefitsResponse across a Binder boundary as a one-way callback.
 * Stub.asInterface turns an IBinder into this interface: across processes the Proxy flattens the
 * response into a Parcel and transacts it, and the receiving Stub's onTransact rebuilds the
 * response and passes it to the implementation's onResult. Both sides must keep the same layout:
 * interface token, then a 1 or 0 presence flag, then the response's own fields.
 */
package com.amazon.alta.h2shared.aidl.getsharedbenefits;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGetSharedBenefitsIPCCallback extends IInterface {

    void onResult(GetSharedBenefitsResponse response) throws RemoteException;

    public static abstract class Stub extends Binder implements IGetSharedBenefitsIPCCallback {

        private static final String DESCRIPTOR = "com.amazon.alta.h2shared.aidl.getsharedbenefits.IGetSharedBenefitsIPCCallback";
        /**
         * The Proxy sends this code and onTransact matches on it; it is the first code Binder
         * leaves free for user calls.
         */
        static final int TRANSACTION_onResult = Binder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IGetSharedBenefitsIPCCallback interface,
         * generating a proxy if needed.
         */
        public static IGetSharedBenefitsIPCCallback asInterface(final IBinder obj) {
            // A null binder yields a null interface rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds an object only when the binder is a Stub attached in this
            // process, so local callers reach onResult directly with no parceling.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IGetSharedBenefitsIPCCallback) {
                return (IGetSharedBenefitsIPCCallback) iin;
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int mirrors the Proxy's presence flag: 0 means the sender passed
                    // null, no fields follow, and onResult receives null.
                    GetSharedBenefitsResponse arg0 = (0 != data.readInt()) ? GetSharedBenefitsResponse.CREATOR
                            .createFromParcel(data) : null;
                    onResult(arg0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IGetSharedBenefitsIPCCallback {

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
            public void onResult(GetSharedBenefitsResponse response) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (response != null) {
                        data.writeInt(1);
                        response.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, which is
                    // why no reply parcel is passed.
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
