package com.amazon.alta.h2shared.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The experience a user gets on the device: the standard one or the kids' one (KFT). Parcelled, and
 * stored in settings, by name.
 */
public enum UserExperience implements Parcelable {
    STANDARD,
    KFT;

    public static final Creator<UserExperience> CREATOR = new Creator<UserExperience>() {
        @Override
        public UserExperience createFromParcel(final Parcel in) {
            return UserExperience.valueOf(in.readString());
        }

        @Override
        public UserExperience[] newArray(final int size) {
            return new UserExperience[size];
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
