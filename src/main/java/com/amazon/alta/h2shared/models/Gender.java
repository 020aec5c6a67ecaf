/*
 * Two gender values, parcelled as the constant's name string and read back through valueOf, so
 * renaming a constant changes the parcel format.
 */
package com.amazon.alta.h2shared.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The gender a household member gave. Parcelled by name.
 */
public enum Gender implements Parcelable {
    MALE, FEMALE;

    public static final Creator<Gender> CREATOR = new Creator<Gender>() {
        @Override
        public Gender createFromParcel(final Parcel in) {
            // valueOf throws IllegalArgumentException for a string that matches no constant, and
            // NullPointerException for a null string.
            return Gender.valueOf(in.readString());
        }

        @Override
        public Gender[] newArray(final int size) {
            return new Gender[size];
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
