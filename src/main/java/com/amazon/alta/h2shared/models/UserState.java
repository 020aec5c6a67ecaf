package com.amazon.alta.h2shared.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a household member on this device. Parcelled, and stored in settings, by name.
 */
public enum UserState implements Parcelable {
    /** Known to the household but not set up on this device yet. */
    PENDING,
    /** Set up on this device. */
    REGISTERED,
    /** Taken off this device. */
    REMOVED;

    public static final Creator<UserState> CREATOR = new Creator<UserState>() {
        @Override
        public UserState createFromParcel(final Parcel in) {
            return UserState.valueOf(in.readString());
        }

        @Override
        public UserState[] newArray(final int size) {
            return new UserState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name());
    }
}
