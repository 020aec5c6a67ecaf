/*
 * Immutable, parcelable snapshot of a network connection: its type, mobile network class, access
 * state and extra info. The public constructor normalizes its inputs: a no-access state forces
 * type NO_CONNECTION and empty extra info, and any type other than WAN forces the mobile class to
 * NONE. createFromNetworkInfo derives the type, class and state from an Android NetworkInfo and
 * passes them through that same constructor. equalsIgnoreState compares everything except the
 * state, so one network can be matched while its access level changes.
 */
package com.amazon.avod.connectivity;

import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** This class encapsulates the details of an active network connection. */
public class DetailedNetworkInfo implements Parcelable {

    /** Used to denote no extra information. */
    private static final String DEFAULT_EXTRA_INFO = "";

    /**
     * Parcelable requires this creator; it delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<DetailedNetworkInfo> CREATOR =
            new Parcelable.Creator<DetailedNetworkInfo>() {

                @Override
                public DetailedNetworkInfo createFromParcel(final Parcel source) {
                    return new DetailedNetworkInfo(source);
                }

                @Override
                public DetailedNetworkInfo[] newArray(final int size) {
                    return new DetailedNetworkInfo[size];
                }
            };

    /**
     * Always NO_CONNECTION when built by the public constructor with a no-access state.
     */
    private final NetworkType mNetworkType;

    /**
     * The class of the device's connection to the cellular network.
     * Always MobileNetworkClass.NONE unless the NetworkType is WAN.
     */
    private final MobileNetworkClass mMobileNetworkClass;

    private final NetworkState mNetworkState;

    /**
     * Never null when built by the public constructors: a missing value, or any no-access state,
     * becomes the empty string.
     */
    private final String mExtraInfo;

    /**
     * Reads fields in exactly the order writeToParcel writes them (type, class, state, extra) and
     * does not normalize them again.
     */
    private DetailedNetworkInfo(@Nonnull final Parcel source) {
        mNetworkType = source.readParcelable(NetworkType.class.getClassLoader());
        mMobileNetworkClass = source.readParcelable(MobileNetworkClass.class.getClassLoader());
        mNetworkState = source.readParcelable(NetworkState.class.getClassLoader());
        mExtraInfo = source.readString();
    }

    /** Create a new DetailedNetworkInfo instance with the provided values and a default instance of extra info. */
    public DetailedNetworkInfo(@Nonnull final NetworkType networkType,
                               @Nonnull final MobileNetworkClass mobileNetworkClass,
                               @Nonnull final NetworkState networkState) {
        // The null extra info is turned into the empty string by the delegated constructor.
        this(networkType, mobileNetworkClass, networkState, null);
    }

    /** Create a new DetailedNetworkInfo instance with the provided values. */
    public DetailedNetworkInfo(@Nonnull final NetworkType networkType,
                               @Nonnull final MobileNetworkClass mobileNetworkClass,
                               @Nonnull final NetworkState networkState,
                               @Nullable final String extraInfo) {
        Preconditions.checkNotNull(networkType, "networkType");
        Preconditions.checkNotNull(mobileNetworkClass, "mobileNetworkClass");
        Preconditions.checkNotNull(networkState, "networkState");

        // The state is assigned first because both the type and the extra info depend on it.
        mNetworkState = networkState;

        // If the provided NetworkState has no access, the NetworkType becomes NO_CONNECTION
        // and the default extra info is used.
        if (mNetworkState.isNoAccessState()) {
            mNetworkType = NetworkType.NO_CONNECTION;
            mExtraInfo = DEFAULT_EXTRA_INFO;
        } else {
            mNetworkType = networkType;
            // Turning null into the empty string lets equals and hashCode use mExtraInfo without
            // null checks.
            mExtraInfo = (extraInfo == null) ? DEFAULT_EXTRA_INFO : extraInfo;
        }

        // Validate the provided MobileNetworkClass instance with the determined or given NetworkType.
        if (mNetworkType != NetworkType.WAN) {
            // This runs after the no-access rule, so WAN with FOUR_G and a no-access state ends up
            // NO_CONNECTION with NONE; WIFI with FOUR_G also ends up NONE.
            mMobileNetworkClass = MobileNetworkClass.NONE;
        } else {
            mMobileNetworkClass = mobileNetworkClass;
        }
    }

    /** Create a DetailedNetworkInfo from the given network info. */
    public static DetailedNetworkInfo createFromNetworkInfo(@Nonnull final NetworkInfo networkInfo) {
        Preconditions.checkNotNull(networkInfo, "networkInfo");

        // The three parts are derived separately; the constructor then applies its normalization
        // to them.
        final NetworkType networkType = NetworkType.getTypeByNetworkInfo(networkInfo);
        final MobileNetworkClass mobileNetworkClass = MobileNetworkClass.getClassByNetworkInfo(
                networkInfo);
        final NetworkState networkState = NetworkState.getStateByNetworkInfo(networkInfo);

        // A null extra info from NetworkInfo is accepted here and becomes the empty string.
        return new DetailedNetworkInfo(networkType, mobileNetworkClass, networkState, networkInfo
                .getExtraInfo());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof DetailedNetworkInfo)) {
            return false;
        }

        final DetailedNetworkInfo otherNetworkInfo = (DetailedNetworkInfo) other;

        // All four fields are compared.
        return mNetworkType.equals(otherNetworkInfo.mNetworkType) &&
               mMobileNetworkClass.equals(otherNetworkInfo.mMobileNetworkClass) &&
               mNetworkState.equals(otherNetworkInfo.mNetworkState) &&
               mExtraInfo.equals(otherNetworkInfo.mExtraInfo);
    }

    /** Compare two DetailedNetworkInfo instances ignoring their network state. */
    public boolean equalsIgnoreState(final Object other) {
        // A null argument fails the instanceof test and returns false. Example: WIFI with
        // FULL_ACCESS and WIFI with LIMITED_ACCESS (same extra info) match, but a no-access
        // instance never matches one with access, since its type and extra info were forced.
        if (this == other) {
            return true;
        }

        if (!(other instanceof DetailedNetworkInfo)) {
            return false;
        }

        final DetailedNetworkInfo otherNetworkInfo = (DetailedNetworkInfo) other;

        return mNetworkType.equals(otherNetworkInfo.mNetworkType) &&
               mMobileNetworkClass.equals(otherNetworkInfo.mMobileNetworkClass) &&
               mExtraInfo.equals(otherNetworkInfo.mExtraInfo);
    }

    @Nonnull
    public String getExtraInfo() {
        return mExtraInfo;
    }

    @Nonnull
    public MobileNetworkClass getMobileNetworkClass() {
        return mMobileNetworkClass;
    }

    @Nonnull
    public NetworkState getNetworkState() {
        return mNetworkState;
    }

    @Nonnull
    public NetworkType getNetworkType() {
        return mNetworkType;
    }

    public boolean hasEthernetConnection() {
        return mNetworkType == NetworkType.ETHERNET;
    }

    public boolean hasFullNetworkAccess() {
        return mNetworkState == NetworkState.FULL_ACCESS;
    }

    public boolean hasLimitedNetworkAccess() {
        return mNetworkState == NetworkState.LIMITED_ACCESS;
    }

    public boolean hasNoNetworkAccess() {
        return mNetworkState == NetworkState.NO_ACCESS;
    }

    public boolean hasWanConnection() {
        return mNetworkType == NetworkType.WAN;
    }

    public boolean hasWifiConnection() {
        return mNetworkType == NetworkType.WIFI;
    }

    @Override
    public int hashCode() {
        // The hash covers the same four fields that equals compares.
        return Arrays.hashCode(new Object[] {
                mNetworkType, mMobileNetworkClass, mNetworkState, mExtraInfo
        });
    }

    @Override
    public String toString() {
        // Only the hash code of the extra info is printed, so the string itself does not appear in
        // the output.
        return String.format("DetailedNetworkInfo[type=%s, class=%s, state=%s, extra=%s]",
                             mNetworkType, mMobileNetworkClass, mNetworkState, mExtraInfo.hashCode());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the order the Parcel constructor reads.
        dest.writeParcelable(mNetworkType, flags);
        dest.writeParcelable(mMobileNetworkClass, flags);
        dest.writeParcelable(mNetworkState, flags);
        dest.writeString(mExtraInfo);
    }

}
