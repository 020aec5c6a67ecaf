/*
 * Defines a Binder IPC contract for household user and shared-benefit operations. A server-side
 * Stub decodes incoming transactions, and a client-side Proxy encodes calls into Parcels. Callers
 * get an IH2ClientService from Stub.asInterface, which returns the local object when caller and
 * service share a process and a Proxy otherwise. Each Proxy method writes the interface token, its
 * arguments in a fixed order and a callback binder, then sends a one-way transaction.
 * Stub.onTransact reads the same values in the same order and calls the matching abstract method,
 * and every result travels back through the callback object rather than a reply parcel.
 */
package com.amazon.alta.h2shared.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.amazon.alta.h2shared.aidl.genericaidl.IStatusIPCCallback;
import com.amazon.alta.h2shared.aidl.getsharedbenefits.IGetSharedBenefitsIPCCallback;
import com.amazon.alta.h2shared.aidl.getuser.IUserIPCCallback;
import com.amazon.alta.h2shared.aidl.getusers.IGetUsersIPCCallback;
import com.amazon.alta.h2shared.models.AmazonUser;
import com.amazon.alta.h2shared.models.Beneficiary;
import com.amazon.alta.h2shared.models.HouseholdRole;
import com.amazon.alta.h2shared.models.TokenType;
import com.amazon.alta.h2shared.models.UserMetadata;
import com.amazon.alta.h2shared.models.UserState;

import java.util.List;

/**
 * Every method returns void and takes a callback as its last argument; because the Proxy sends
 * each call one-way, an implementation reports its outcome only by invoking that callback, and a
 * caller must not expect anything to be ready when the call returns.
 */
public interface IH2ClientService extends IInterface {

    /**
     * Sent as transaction 14: cmsCustomerId, then a presence int followed by the AmazonUser fields
     * when the user is non-null (or a lone 0 when it is null), then the callback binder.
     */
    void addAndroidAccount(String cmsCustomerId, AmazonUser amazonUser, IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 9; the three strings travel in declaration order ahead of the callback
     * binder, the same layout as addWarmUser, peekHousehold and registerPendingUser.
     */
    void addCloudAdultToDevice(String cmsCustomerId, String amazonHouseholdId,
                               String partialAmazonUserAuthorizationToken,
                               final IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 8 with two strings followed by the callback binder.
     */
    void addCloudUserToDevice(final String cmsCustomerId, final String amazonUserId, final IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 3; newUserMetadata may be null, which goes over the wire as a single 0
     * int and is rebuilt as null by the Stub.
     */
    void addUser(String cmsCustomerId, UserMetadata newUserMetadata, final IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 5; its wire layout (three strings, then the callback) matches several
     * other methods, so only the transaction code tells them apart and a wrong code would silently
     * run a different operation.
     */
    void addWarmUser(String cmsCustomerId, String amazonHouseholdId, String partialAmazonUserAuthorizationToken,
                     IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 24, carrying nothing but the interface token and the callback binder.
     */
    void downloadAvatars(IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 17 and encoded exactly like getUsers, with each filter sent as a
     * presence int plus its fields, so either filter may reach the implementation as null.
     */
    void getPeekResult(UserState userState, HouseholdRole householdRole, final IGetUsersIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 20; this is the only method whose result goes to an
     * IGetSharedBenefitsIPCCallback.
     */
    void getSharedBenefits(IGetSharedBenefitsIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 1; amazonId goes through writeString, so a null id reaches the
     * implementation as null.
     */
    void getUserByAmazonId(String amazonId, final IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 2; androidId is written as a raw int, so there is no null case to
     * handle.
     */
    void getUserByAndroidId(int androidId, final IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 7; userState and householdRole each carry their own presence flag, so
     * each is independently optional on the wire.
     */
    void getUsers(UserState userState, HouseholdRole householdRole, final IGetUsersIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 23; no argument other than the callback is passed.
     */
    void leaveHousehold(final IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 18; the Stub reads three strings and then the callback, so reordering
     * these parameters requires changing both the Proxy writes and the Stub reads together.
     */
    void peekHousehold(String cmsCustomerId, String amazonHouseholdId, String partialAmazonUserAuthorizationToken,
                       final IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 12 as three strings followed by the callback binder.
     */
    void registerPendingUser(String cmsCustomerId, String amazonUserId, String partialAmazonUserAuthorizationToken,
                             IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 13; tokenType is optional and follows the two strings as a presence int
     * plus its fields.
     */
    void registerPendingUserWithToken(String cmsCustomerId, String partialAmazonUserAuthorizationToken,
                                      TokenType tokenType, IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 16; it is the only method whose optional parcelable sits between two
     * strings, so both sides must handle cmsCustomerId, the flag and AmazonUser, and then the
     * token string in exactly that order.
     */
    void registerUserWithExistingAndroidId(String cmsCustomerId, AmazonUser amazonUser,
                                           String partialAmazonUserAuthorizationToken, IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 15 with the same layout as addAndroidAccount: a string, an optional
     * AmazonUser and the callback.
     */
    void removeAndroidAccount(String cmsCustomerId, AmazonUser amazonUser, IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 22; beneficiaries travel as a typed list, and a null list is written as
     * a count of -1 and comes back to the implementation as null.
     */
    void removeSharedBenefits(String cmsCustomerId, List<Beneficiary> beneficiaries, IStatusIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 10; the boolean goes over the wire as int 1 or 0, and the Stub treats
     * any non-zero int as true.
     */
    void removeUserFromDevice(String cmsCustomerId, boolean removeAndroidAccount, IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 11 with two strings followed by the callback binder.
     */
    void removeUserFromHousehold(String cmsCustomerId, String amazonUserAuthorizationToken,
                                 IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 21 with the same layout as removeSharedBenefits, so only the code
     * distinguishes setting from removing.
     */
    void setSharingBenefits(String cmsCustomerId, List<Beneficiary> beneficiaries, IStatusIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 6; the outcome is reported through an IStatusIPCCallback.
     */
    void syncHouseholdFromCloud(String cmsCustomerId, IStatusIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 19 with the same layout as syncHouseholdFromCloud.
     */
    void syncSharedBenefits(String cmsCustomerId, IStatusIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Sent as transaction 4; the AmazonUser is optional and uses the same presence-int scheme as
     * the metadata in addUser.
     */
    void updateUser(String cmsCustomerId, AmazonUser amazonUser, IUserIPCCallback ipcCallback)
            throws RemoteException;

    /**
     * Server-side base class: a service subclasses it and implements the interface methods, and
     * the Binder framework hands each incoming transaction for this object to onTransact.
     */
    abstract class Stub extends Binder implements IH2ClientService {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * every Stub case, so both ends must carry the identical string; it is also the key that
         * attachInterface registers and queryLocalInterface matches.
         */
        private static final String DESCRIPTOR = "com.amazon.alta.h2shared.aidl.IH2ClientService";

        /**
         * Transaction codes shared by Stub and Proxy; each must be unique and identical on both
         * ends, since a peer using a different numbering would dispatch calls to the wrong method.
         * Numbering starts at 1, the value of Binder's first user call code.
         */
        static final int TRANSACTION_getUserByAmazonId = 1;
        static final int TRANSACTION_getUserByAndroidId = 2;

        static final int TRANSACTION_addUser = 3;

        static final int TRANSACTION_updateUser = 4;

        static final int TRANSACTION_addWarmUser = 5;

        static final int TRANSACTION_syncHouseholdFromCloud = 6;

        static final int TRANSACTION_getUsers = 7;
        static final int TRANSACTION_addCloudUserToDevice = 8;
        static final int TRANSACTION_addCloudAdultToDevice = 9;
        static final int TRANSACTION_removeUserFromDevice = 10;
        static final int TRANSACTION_removeUserFromHousehold = 11;
        static final int TRANSACTION_registerPendingUser = 12;
        static final int TRANSACTION_registerPendingUserWithToken = 13;
        static final int TRANSACTION_addAndroidAccount = 14;
        static final int TRANSACTION_removeAndroidAccount = 15;
        static final int TRANSACTION_registerUserWithExistingAndroidId = 16;
        static final int TRANSACTION_getPeekResult = 17;
        static final int TRANSACTION_peekHousehold = 18;
        static final int TRANSACTION_syncSharedBenefits = 19;
        static final int TRANSACTION_getSharedBenefits = 20;
        static final int TRANSACTION_setSharingBenefits = 21;
        static final int TRANSACTION_removeSharedBenefits = 22;
        static final int TRANSACTION_leaveHousehold = 23;
        static final int TRANSACTION_downloadAvatars = 24;

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface returns it for
         * callers in the same process, which lets asInterface hand back the object itself instead
         * of a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder belongs to an
         * IH2ClientService in this process, and otherwise a new Proxy that marshals every call
         * across the process boundary.
         */
        public static IH2ClientService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Yields a non-null result only for a binder created in this process with a matching
            // descriptor; a binder from another process gives null here, which leads to the Proxy
            // branch.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IH2ClientService)) {
                return new Proxy(obj);
            }
            return (IH2ClientService) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a Binder thread for each incoming call. For every known code it verifies the
         * token, reads the arguments in the exact order the Proxy wrote them, invokes the abstract
         * method and returns true; the implementation's own work therefore runs on that Binder
         * thread unless it hands off elsewhere.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query from the framework; this is the only case that writes
                // to reply, since every interface call arrives one-way.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_getUserByAmazonId:
                    // Throws SecurityException when the parcel's interface token does not equal
                    // DESCRIPTOR, so a parcel built for another interface is rejected before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.getUserByAmazonId(data.readString(),
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_getUserByAndroidId:
                    data.enforceInterface(DESCRIPTOR);
                    this.getUserByAndroidId(data.readInt(),
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_addUser:
                    data.enforceInterface(DESCRIPTOR);
                    final String cmsCustomerIdForUserToAdd = data.readString();
                    final UserMetadata metadata;
                    // Reads the presence flag the Proxy wrote: 0 means metadata was null, and any
                    // other value means its fields follow. For a Proxy call with null metadata the
                    // parcel holds string, 0, binder, so this reads 0, sets null, and the next
                    // read gets the binder.
                    if (data.readInt() != 0) {
                        metadata = UserMetadata.CREATOR.createFromParcel(data);
                    } else {
                        metadata = null;
                    }

                    this.addUser(cmsCustomerIdForUserToAdd, metadata,
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_updateUser:
                    data.enforceInterface(DESCRIPTOR);
                    final String cmsCustomerId = data.readString();
                    final AmazonUser user;
                    if (data.readInt() != 0) {
                        user = AmazonUser.CREATOR.createFromParcel(data);
                    } else {
                        user = null;
                    }

                    this.updateUser(cmsCustomerId, user,
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_addWarmUser:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the three readString calls
                    // consume the strings in the order the Proxy wrote them.
                    this.addWarmUser(data.readString(), data.readString(), data.readString(),
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_syncHouseholdFromCloud:
                    data.enforceInterface(DESCRIPTOR);
                    this.syncHouseholdFromCloud(data.readString(),
                            IStatusIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_getUsers:
                    data.enforceInterface(DESCRIPTOR);
                    final UserState userState;
                    // Each filter has its own flag; with a state given and no role the parcel
                    // holds 1, the state's fields, 0, then the binder, so this yields a UserState
                    // and the role branch yields null.
                    if (data.readInt() != 0) {
                        userState = UserState.CREATOR.createFromParcel(data);
                    } else {
                        userState = null;
                    }
                    final HouseholdRole role;
                    if (data.readInt() != 0) {
                        role = HouseholdRole.CREATOR.createFromParcel(data);
                    } else {
                        role = null;
                    }

                    this.getUsers(userState, role, IGetUsersIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_addCloudUserToDevice:
                    data.enforceInterface(DESCRIPTOR);
                    this.addCloudUserToDevice(data.readString(), data.readString(),
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_addCloudAdultToDevice:
                    data.enforceInterface(DESCRIPTOR);
                    this.addCloudAdultToDevice(data.readString(), data.readString(), data.readString(),
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_removeUserFromDevice:
                    data.enforceInterface(DESCRIPTOR);
                    // Turns the Proxy's 1 or 0 back into a boolean by comparing with zero.
                    this.removeUserFromDevice(data.readString(), data.readInt() != 0,
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_removeUserFromHousehold:
                    data.enforceInterface(DESCRIPTOR);
                    this.removeUserFromHousehold(data.readString(), data.readString(),
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_registerPendingUser:
                    data.enforceInterface(DESCRIPTOR);
                    this.registerPendingUser(data.readString(), data.readString(), data.readString(),
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_registerPendingUserWithToken:
                    data.enforceInterface(DESCRIPTOR);
                    // The inline ternary reads the flag before TokenType.createFromParcel and
                    // after both strings; left-to-right argument evaluation keeps that order
                    // aligned with the Proxy's writes.
                    this.registerPendingUserWithToken(
                            data.readString(), // cmsCustomerId
                            data.readString(), // partialAmazonUserAuthorizationToken
                            data.readInt() != 0 ? TokenType.CREATOR.createFromParcel(data) : null, // tokenType
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()) // ipcCallback
                    );
                    return true;

                case TRANSACTION_addAndroidAccount:
                    data.enforceInterface(DESCRIPTOR);
                    this.addAndroidAccount(
                            data.readString(), // cmsCustomerId
                            data.readInt() != 0 ? AmazonUser.CREATOR.createFromParcel(data) : null, // amazonUser
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()) // ipcCallback
                    );
                    return true;

                case TRANSACTION_removeAndroidAccount:
                    data.enforceInterface(DESCRIPTOR);
                    this.removeAndroidAccount(
                            data.readString(), // cmsCustomerId
                            data.readInt() != 0 ? AmazonUser.CREATOR.createFromParcel(data) : null, // amazonUser
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()) // ipcCallback
                    );
                    return true;

                case TRANSACTION_registerUserWithExistingAndroidId:
                    data.enforceInterface(DESCRIPTOR);
                    // Read order here is string, flag with optional AmazonUser, string, binder;
                    // reading the token string before the AmazonUser would shift every later value
                    // and hand the method the wrong data.
                    this.registerUserWithExistingAndroidId(
                            data.readString(), // cmsCustomerId
                            data.readInt() != 0 ? AmazonUser.CREATOR.createFromParcel(data) : null, // amazonUser
                            data.readString(), // partialAmazonUserAuthorizationToken
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()) // ipcCallback
                    );
                    return true;

                case TRANSACTION_getPeekResult:
                    data.enforceInterface(DESCRIPTOR);
                    // Decoded with the same two presence flags as getUsers, state first and then
                    // role.
                    final UserState getPeekResultUserState;
                    if (data.readInt() != 0) {
                        getPeekResultUserState = UserState.CREATOR.createFromParcel(data);
                    } else {
                        getPeekResultUserState = null;
                    }

                    final HouseholdRole getPeekResultRole;
                    if (data.readInt() != 0) {
                        getPeekResultRole = HouseholdRole.CREATOR.createFromParcel(data);
                    } else {
                        getPeekResultRole = null;
                    }

                    this.getPeekResult(getPeekResultUserState, getPeekResultRole,
                            IGetUsersIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_peekHousehold:
                    data.enforceInterface(DESCRIPTOR);
                    this.peekHousehold(data.readString(), data.readString(), data.readString(),
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_syncSharedBenefits:
                    data.enforceInterface(DESCRIPTOR);

                    this.syncSharedBenefits(data.readString(),
                            IStatusIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_getSharedBenefits:
                    data.enforceInterface(DESCRIPTOR);

                    this.getSharedBenefits(
                            IGetSharedBenefitsIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_setSharingBenefits:
                    data.enforceInterface(DESCRIPTOR);

                    // Rebuilds the list written by writeTypedList, creating each element through
                    // Beneficiary.CREATOR; a list sent as null comes back as null.
                    this.setSharingBenefits(data.readString(), data.createTypedArrayList(Beneficiary.CREATOR),
                            IStatusIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_removeSharedBenefits:
                    data.enforceInterface(DESCRIPTOR);

                    this.removeSharedBenefits(data.readString(), data.createTypedArrayList(Beneficiary.CREATOR),
                            IStatusIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_leaveHousehold:
                    data.enforceInterface(DESCRIPTOR);

                    this.leaveHousehold(
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_downloadAvatars:
                    data.enforceInterface(DESCRIPTOR);

                    this.downloadAvatars(
                            IUserIPCCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
            }
            // Codes not matched above go to Binder's default handler, which returns false for
            // codes it does not recognize.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation used when the service lives in another process; each method
         * packs its arguments into a pooled Parcel and sends them one-way through mRemote, and
         * none of them wait for the service to finish.
         */
        private static class Proxy implements IH2ClientService {
            /**
             * The remote service's binder; every call goes through it, and asBinder returns it so
             * the framework can identify the remote object.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Reports the same DESCRIPTOR that each call writes as its interface token.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void getUserByAmazonId(String amazonId, IUserIPCCallback ipcCallback) throws RemoteException {
                // Parcels come from a pool; the finally block recycles this one even when transact
                // throws, and no reply parcel is obtained because the call is one-way.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(amazonId);
                    // A null callback is written as a null binder; otherwise the callback's binder
                    // is sent so the service can call back into this process.
                    _data.writeStrongBinder((ipcCallback != null) ? ipcCallback.asBinder() : null);
                    // FLAG_ONEWAY makes transact return without waiting for the service to run the
                    // method, so results arrive only via the callback and the null reply parcel is
                    // never filled.
                    mRemote.transact(Stub.TRANSACTION_getUserByAmazonId, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void getUserByAndroidId(int androidId, IUserIPCCallback ipcCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as a plain int, matching the Stub's single readInt for this code.
                    _data.writeInt(androidId);
                    _data.writeStrongBinder((ipcCallback != null) ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getUserByAndroidId, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void addUser(String cmsCustomerIdForUserToAdd, UserMetadata metadata, IUserIPCCallback ipcCallback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cmsCustomerIdForUserToAdd);
                    // Writes 1 followed by the metadata's fields, or only 0 when metadata is null;
                    // the Stub's readInt makes the same choice when decoding.
                    if (metadata != null) {
                        _data.writeInt(1);
                        // Flags of 0 request an ordinary write rather than the return-value
                        // variant.
                        metadata.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((ipcCallback != null) ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_addUser, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void updateUser(String cmsCustomerId, AmazonUser amazonUser, IUserIPCCallback ipcCallback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cmsCustomerId);
                    // Same presence-int scheme as addUser; dropping the flag would make the Stub
                    // read the first AmazonUser field as the flag.
                    if (amazonUser != null) {
                        _data.writeInt(1);
                        amazonUser.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((ipcCallback != null) ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_updateUser, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void addWarmUser(String cmsCustomerId, String amazonHouseholdId,
                                    String partialAmazonUserAuthorizationToken,
                                    IUserIPCCallback ipcCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // The three strings must stay in this order, since the Stub reads them
                    // positionally.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cmsCustomerId);
                    _data.writeString(amazonHouseholdId);
                    _data.writeString(partialAmazonUserAuthorizationToken);
                    _data.writeStrongBinder((ipcCallback != null) ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_addWarmUser, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void syncHouseholdFromCloud(String cmsCustomerId, IStatusIPCCallback ipcCallback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cmsCustomerId);
                    _data.writeStrongBinder((ipcCallback != null) ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_syncHouseholdFromCloud, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void getUsers(UserState userState, HouseholdRole role, IGetUsersIPCCallback ipcCallback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Two independent presence flags, state first and then role, matching the
                    // Stub's read order for transaction 7.
                    if (userState != null) {
                        _data.writeInt(1);
                        userState.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (role != null) {
                        _data.writeInt(1);
                        role.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((ipcCallback != null) ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getUsers, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void addCloudUserToDevice(final String cmsCustomerId, final String amazonUserId,
                                             final IUserIPCCallback ipcCallback) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Two strings and the callback, read back positionally by the Stub.
                    data.writeString(cmsCustomerId);
                    data.writeString(amazonUserId);
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_addCloudUserToDevice, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void addCloudAdultToDevice(String cmsCustomerId, String amazonHouseholdId,
                                              String partialAmazonUserAuthorizationToken,
                                              final IUserIPCCallback ipcCallback)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmsCustomerId);
                    data.writeString(amazonHouseholdId);
                    data.writeString(partialAmazonUserAuthorizationToken);
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_addCloudAdultToDevice, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void removeUserFromDevice(String userMaestroId,
                                             boolean removeAndroidAccount,
                                             IUserIPCCallback ipcCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // userMaestroId is written in the slot the Stub reads as the method's first
                    // string argument.
                    data.writeString(userMaestroId);
                    // Encodes the boolean as 1 or 0 for the Stub's non-zero check.
                    data.writeInt(removeAndroidAccount ? 1 : 0);
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removeUserFromDevice, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void removeUserFromHousehold(final String cmsCustomerId,
                                                final String amazonUserAuthorizationToken,
                                                final IUserIPCCallback ipcCallback)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmsCustomerId);
                    // The token string goes second, where the Stub reads the second argument.
                    data.writeString(amazonUserAuthorizationToken);
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removeUserFromHousehold, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void registerPendingUser(final String cmsCustomerId,
                                            final String amazonHouseholdId,
                                            final String partialAmazonUserAuthorizationToken,
                                            final IUserIPCCallback ipcCallback)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Three strings in positional order; the Stub hands the second one to the
                    // implementation as the method's second argument.
                    data.writeString(cmsCustomerId);
                    data.writeString(amazonHouseholdId);
                    data.writeString(partialAmazonUserAuthorizationToken);
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerPendingUser, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void registerPendingUserWithToken(String cmsCustomerId, String partialAmazonUserAuthorizationToken,
                                                     TokenType tokenType, IUserIPCCallback ipcCallback)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmsCustomerId);
                    data.writeString(partialAmazonUserAuthorizationToken);
                    // tokenType follows both strings as a presence int plus its fields, matching
                    // the Stub's ternary read.
                    if (tokenType != null) {
                        data.writeInt(1);
                        tokenType.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerPendingUserWithToken, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void addAndroidAccount(String cmsCustomerId,
                                          AmazonUser amazonUser,
                                          IUserIPCCallback ipcCallback) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmsCustomerId);
                    // Same optional-AmazonUser encoding as updateUser and removeAndroidAccount.
                    if (amazonUser != null) {
                        data.writeInt(1);
                        amazonUser.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_addAndroidAccount, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void removeAndroidAccount(String cmsCustomerId,
                                             AmazonUser amazonUser,
                                             IUserIPCCallback ipcCallback) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmsCustomerId);
                    // Same optional-AmazonUser encoding as addAndroidAccount.
                    if (amazonUser != null) {
                        data.writeInt(1);
                        amazonUser.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removeAndroidAccount, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void registerUserWithExistingAndroidId(String cmsCustomerId, AmazonUser userMetadata,
                                                          String partialAmazonUserAuthorizationToken, IUserIPCCallback ipcCallback)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmsCustomerId);
                    // userMetadata is an AmazonUser here; it is written between the two strings
                    // with its presence flag, matching the Stub's read order for transaction 16.
                    if (userMetadata != null) {
                        data.writeInt(1);
                        userMetadata.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The token string must come after the optional AmazonUser, not before, or the
                    // Stub would misread both.
                    data.writeString(partialAmazonUserAuthorizationToken);
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerUserWithExistingAndroidId, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getPeekResult(UserState userState, HouseholdRole role, final IGetUsersIPCCallback ipcCallback)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded exactly like getUsers, with separate flags for state and role.
                    if (userState != null) {
                        data.writeInt(1);
                        userState.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (role != null) {
                        data.writeInt(1);
                        role.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getPeekResult, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void peekHousehold(String cmsCustomerId, String amazonHouseholdId,
                                      String partialAmazonUserAuthorizationToken,
                                      final IUserIPCCallback ipcCallback)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same three-string layout as addWarmUser; only the transaction code
                    // distinguishes the two.
                    data.writeString(cmsCustomerId);
                    data.writeString(amazonHouseholdId);
                    data.writeString(partialAmazonUserAuthorizationToken);
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_peekHousehold, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void syncSharedBenefits(String cmsCustomerId, IStatusIPCCallback ipcCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One string and the callback, the same layout as syncHouseholdFromCloud.
                    data.writeString(cmsCustomerId);
                    data.writeStrongBinder((ipcCallback != null) ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_syncSharedBenefits, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void getSharedBenefits(IGetSharedBenefitsIPCCallback ipcCallback) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    // Only the token and the callback binder are sent.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((ipcCallback != null) ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getSharedBenefits, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void setSharingBenefits(final String cmsCustomerId,
                                           List<Beneficiary> beneficiaries,
                                           final IStatusIPCCallback ipcCallback) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmsCustomerId);
                    // writeTypedList writes the element count and then each Beneficiary's fields;
                    // a null list is written as a count of -1.
                    data.writeTypedList(beneficiaries);
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_setSharingBenefits, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void removeSharedBenefits(String cmsCustomerId, List<Beneficiary> beneficiaries,
                                             IStatusIPCCallback ipcCallback) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmsCustomerId);
                    // Same typed-list encoding as setSharingBenefits.
                    data.writeTypedList(beneficiaries);
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removeSharedBenefits, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void leaveHousehold(IUserIPCCallback ipcCallback) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token and the callback binder are sent for transaction 23.
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_leaveHousehold, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void downloadAvatars(IUserIPCCallback ipcCallback) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token and the callback binder are sent for transaction 24.
                    data.writeStrongBinder(ipcCallback != null ? ipcCallback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_downloadAvatars, data, null, Binder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
