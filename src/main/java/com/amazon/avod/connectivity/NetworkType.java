/*
 * Maps the platform's integer network type to one of five constants, and sends a constant through
 * an Android Parcel by its name. getTypeByNetworkInfo looks the type up in a map filled once by
 * the static block. CREATOR reads the name back with valueOf, so renaming a constant breaks
 * parcels written under the old name.
 */
package com.amazon.avod.connectivity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Describes the type of network connectivity the device is associated with.  Distinct from network state.
 */
public enum NetworkType implements Parcelable {

    /**
     * getTypeByNetworkInfo never returns this, since it has no map entry.
     */
    NO_CONNECTION,

    WIFI,

    WAN,

    ETHERNET,

    OTHER;

    private static final Map<Integer, NetworkType> NETWORK_TYPE_MAP = new HashMap<Integer, NetworkType>();
    static {
        NETWORK_TYPE_MAP.put(ConnectivityManager.TYPE_WIFI, WIFI);
        NETWORK_TYPE_MAP.put(ConnectivityManager.TYPE_MOBILE, WAN);
        NETWORK_TYPE_MAP.put(ConnectivityManager.TYPE_ETHERNET, ETHERNET);
    }

    public static final Creator<NetworkType> CREATOR = new Creator<NetworkType>() {
        public NetworkType createFromParcel(final Parcel in) {
            // valueOf throws IllegalArgumentException if the string matches no constant name.
            return valueOf(in.readString());
        }

        public NetworkType[] newArray(final int size) {
            return new NetworkType[size];
        }
    };

    public static NetworkType getTypeByNetworkInfo(@Nonnull final NetworkInfo networkInfo) {
        final int type = networkInfo.getType();
        // A type outside the three keys, such as ConnectivityManager.TYPE_BLUETOOTH, yields OTHER
        // rather than null.
        return NETWORK_TYPE_MAP.containsKey(type) ? NETWORK_TYPE_MAP.get(type) : OTHER;
    }

    /**
     * @return Returns 0
     */
    public int describeContents() {
        return 0;
    }

    public boolean isEthernetType() {
        return this == ETHERNET;
    }

    public boolean isNoConnectionType() {
        return this == NO_CONNECTION;
    }

    public boolean isOtherType() {
        return this == OTHER;
    }

    public boolean isWanType() {
        return this == WAN;
    }

    public boolean isWifiType() {
        return this == WIFI;
    }

    /**
     * Write this object onto the given parcel.
     */
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name());
    }
}
