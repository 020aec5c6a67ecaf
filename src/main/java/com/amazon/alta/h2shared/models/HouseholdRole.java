package com.amazon.alta.h2shared.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The role of a member in the household. Parcelled, and stored in settings, by name.
 */
public enum HouseholdRole implements Parcelable {
    ADULT,
    CHILD,
    /**
     * An adult who was invited but has not joined yet; known by a pending id.
     */
    PENDING_ADULT;

    public static final Creator<HouseholdRole> CREATOR = new Creator<HouseholdRole>() {
        @Override
        public HouseholdRole createFromParcel(final Parcel in) {
            return HouseholdRole.valueOf(in.readString());
        }

        @Override
        public HouseholdRole[] newArray(final int size) {
            return new HouseholdRole[size];
        }
    };

    /**
     * @return true for adults, whether they joined or are still pending
     */
    public boolean isAdult() {
        return this == ADULT || this == PENDING_ADULT;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name());
    }
}
