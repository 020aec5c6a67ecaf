package com.amazon.avod.connectivity;

import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import javax.annotation.Nonnull;

/**
 * Enumerates the different classes of mobile networks, according to their mobile technology to
 * understand the link's capacity. Note that telephony companies use their own naming schemes for
 * technology generations, therefore this class should serve more as an aid to categorize data
 * rates than should be regarded as an agreement upon the naming of technology generations.
 */
public enum MobileNetworkClass implements Parcelable {
    TWO_G("2G"),
    THREE_G("3G"),
    FOUR_G("4G"),
    UNKNOWN("Unknown"),
    NONE("None");

    /**
     * The parcel carries the constant name, so renaming a constant changes what can be read back.
     * valueOf throws on an unknown name.
     */
    public static final Parcelable.Creator<MobileNetworkClass> CREATOR =
            new Parcelable.Creator<MobileNetworkClass>() {

                @Override
                public MobileNetworkClass createFromParcel(final Parcel source) {
                    return MobileNetworkClass.valueOf(source.readString());
                }

                @Override
                public MobileNetworkClass[] newArray(final int size) {
                    return new MobileNetworkClass[size];
                }
            };

    /**
     * The short name is for display only. Parcels use name().
     */
    private final String shortName;

    MobileNetworkClass(final String shortName) {
        this.shortName = shortName;
    }

    /**
     * Derives the MobileNetworkClass of the current network connection via the {@link NetworkInfo}
     * provided.
     */
    @Nonnull
    public static MobileNetworkClass getClassByNetworkInfo(final NetworkInfo networkInfo) {
        // A null NetworkInfo yields UNKNOWN, not NONE. NONE is what DetailedNetworkInfo assigns to
        // non-WAN connections.
        if (networkInfo == null) {
            return UNKNOWN;
        } else {
            return getClassByNetworkType(networkInfo.getSubtype());
        }
    }

    /**
     * Maps from the {@link TelephonyManager} network type of the current mobile network
     * connection to one of the {@link MobileNetworkClass}.
     */
    @Nonnull
    public static MobileNetworkClass getClassByNetworkType(final int androidNetworkType) {
        switch (androidNetworkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return TWO_G;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return THREE_G;

            case TelephonyManager.NETWORK_TYPE_LTE:
                return FOUR_G;

            // Any type not listed above, including types newer than LTE, maps to UNKNOWN.
            default:
                return UNKNOWN;
        }
    }

    /** Derives the MobileNetworkClass of the current network via the provided {@link TelephonyManager} instance. */
    @Nonnull
    public static MobileNetworkClass getClassByTelephonyManager(
            final TelephonyManager telephonyManager) {
        // A null manager yields UNKNOWN, the same as an unrecognised network type.
        if (telephonyManager == null) {
            return UNKNOWN;
        }
        return getClassByNetworkType(telephonyManager.getNetworkType());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return the short name for the enum, e.g. "4G", "3G" or "2G"
     */
    @Nonnull
    public String getShortName() {
        return shortName;
    }

    /**
     * Writes name() rather than the short name, because CREATOR reads it back with valueOf.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name());
    }
}
