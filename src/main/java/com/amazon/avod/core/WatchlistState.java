/*
 * Parcelable watchlist state of an item, including the in-progress Adding and Removing states,
 * parceled by ordinal.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

/** Enumeration for tracking the watchlist state of an item */
public enum WatchlistState implements Parcelable {
    In,
    NotIn,
    Adding,
    Removing;

    public static final Parcelable.Creator<WatchlistState> CREATOR = new Parcelable.Creator<WatchlistState>() {
        @Override
        public WatchlistState createFromParcel(Parcel source) {
            // Reads the ordinal written by writeToParcel, so reordering the constants would make
            // parcels decode as a different state.
            return WatchlistState.values()[source.readInt()];
        }

        @Override
        public WatchlistState[] newArray(int size) {
            return new WatchlistState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }
}
