package com.amazon.avod.connectivity;

import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.Nonnull;

/**
 * Describes the state of network connectivity.  Distinct from network type.
 */
public enum NetworkState implements Parcelable {

    /**
     * Full network access is available.
     */
    FULL_ACCESS,

    /**
     * A network connection exists but its access is limited.
     */
    LIMITED_ACCESS,

    /**
     * No network connection exists.
     */
    NO_ACCESS;

    /**
     * Values are parcelled by name. Renaming a constant makes valueOf throw
     * IllegalArgumentException for parcels written with the old name.
     */
    public static final Creator<NetworkState> CREATOR = new Creator<NetworkState>() {
        public NetworkState createFromParcel(final Parcel in) {
            return valueOf(in.readString());
        }

        public NetworkState[] newArray(final int size) {
            return new NetworkState[size];
        }
    };

    public static NetworkState getStateByNetworkInfo(@Nonnull final NetworkInfo networkInfo) {
        // Only CONNECTED maps to FULL_ACCESS, and every other detailed state, including
        // CONNECTING, maps to NO_ACCESS. LIMITED_ACCESS is never produced here.
        if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            return FULL_ACCESS;
        } else {
            return NO_ACCESS;
        }
    }

    /**
     * @return Returns 0
     */
    public int describeContents() {
        return 0;
    }

    public boolean isFullNetworkAccessState() {
        return this == FULL_ACCESS;
    }

    public boolean isLimitedAccessState() {
        return this == LIMITED_ACCESS;
    }

    public boolean isNoAccessState() {
        return this == NO_ACCESS;
    }

    /**
     * Write this object onto the given parcel.
     */
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name());
    }
}
