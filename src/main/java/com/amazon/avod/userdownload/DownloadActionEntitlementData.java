/*
 * Turns an entitlement type string and an optional window end into a download type plus an expiry,
 * and enforces which types need an expiry. The public constructor maps the string to a type and
 * calls checkRequirements to demand a window end for time-limited types. It then keeps the expiry
 * for those types, drops it for purchases and rejects any other type. Equality and hashing look at
 * the expiry only for rentals. Parcel support writes the type's persistence name and the expiry as
 * a nullable value, and reads them back in the same order.
 */
package com.amazon.avod.userdownload;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents parsed entitlement data (entitlement type, optional expiration).  These are pieces
 * of entitlement data that are related, e.g., you would not have an expiration time for a Purchase entitlement.
 */
public class DownloadActionEntitlementData implements Parcelable, Serializable {
    private final UserDownloadType mUserDownloadType;
    /**
     * Absent for purchases; present for every other accepted type.
     */
    private final Optional<Long> mExpiryInMs;

    /**
     * Creates an instance given an expiry time and entitlement type string.
     *
     * @param windowEnd the end time for the entitlement in millis since epoch.
     * @param entitlementType the entitlement type string.
     */
    public DownloadActionEntitlementData(@Nonnull final String entitlementType, @Nullable final Long windowEnd)
            throws DownloadActionException {
        this.mUserDownloadType = UserDownloadType.fromDetailPageATFServiceResponse(Preconditions.checkNotNull(entitlementType,
                                                                                                               "entitlementType"));
        // Must run after mUserDownloadType is set, since checkRequirements reads it. It also
        // ensures windowEnd is non-null before Optional.of below.
        checkRequirements(windowEnd);
        // A purchase keeps no expiry even if a windowEnd was supplied.
        if (UserDownloadType.isPurchase(mUserDownloadType)) {
            mExpiryInMs = Optional.absent();
        } else if (UserDownloadType.isRental(mUserDownloadType)
                || UserDownloadType.isPrime(mUserDownloadType)
                || UserDownloadType.isFree(mUserDownloadType)
                || UserDownloadType.is3PSub(mUserDownloadType)
                || UserDownloadType.isAmazonForKids(mUserDownloadType)) {
            mExpiryInMs = Optional.of(windowEnd);
        } else {
            // Types outside these lists pass checkRequirements but are rejected here.
            throw new DownloadActionException("Unknown content type");
        }
    }

    private DownloadActionEntitlementData(@Nonnull final Parcel in) {
        Preconditions.checkNotNull(in, "in");
        this.mUserDownloadType = UserDownloadType.fromPersistenceName(in.readString());
        // readValue returns the boxed Long or null, so an absent expiry comes back as absent.
        mExpiryInMs = Optional.fromNullable((Long) in.readValue(DownloadActionEntitlementData.class.getClassLoader()));
    }

    @Override
    @Nonnegative public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DownloadActionEntitlementData)) {
            return false;
        }
        // Expiry matters only for rentals, so two entries of the same non-rental type with
        // different expiries compare equal.
        final DownloadActionEntitlementData rhs = (DownloadActionEntitlementData) obj;

        // Expiration is only compared for rentals.
        final boolean isExpirationEqual = mUserDownloadType == UserDownloadType.RENTAL ?
                Objects.equal(mExpiryInMs, rhs.mExpiryInMs) :
                true;

        // The type check still runs, so a rental never equals a non-rental.
        return isExpirationEqual
                && Objects.equal(mUserDownloadType, rhs.mUserDownloadType);
    }

    @Nonnull
    public UserDownloadType getEntitlementType() {
        return  mUserDownloadType;
    }

    @Nonnull
    public Optional<Long> getExpiryInMs() {
        return mExpiryInMs;
    }

    @Override
    public int hashCode() {
        // Hashes the expiry only for rentals, so objects that are equal under equals also share a
        // hash code.
        return Objects.hashCode(mUserDownloadType == UserDownloadType.RENTAL ? mExpiryInMs : null, mUserDownloadType);
    }

    @Override
    public void writeToParcel(@Nonnull final Parcel out, final int flags) {
        // Written in the order the Parcel constructor reads it: the persistence name first, then
        // the nullable expiry.
        out.writeString(mUserDownloadType.getPersistenceName());
        out.writeValue(mExpiryInMs.orNull());
    }

    public static final Creator<DownloadActionEntitlementData> CREATOR = new Creator<DownloadActionEntitlementData>() {
        @Override
        public DownloadActionEntitlementData createFromParcel(final Parcel source) {
            return new DownloadActionEntitlementData(source);
        }

        @Override
        public DownloadActionEntitlementData[] newArray(@Nonnegative final int size) {
            Preconditions2.checkNonNegative(size, "size");
            return new DownloadActionEntitlementData[size];
        }
    };

    /**
     * Throws when a time-limited type has no windowEnd. Purchases and unrecognised types pass, and
     * the constructor then rejects the unrecognised ones.
     */
    private void checkRequirements(@Nullable final Long windowEnd) throws DownloadActionException {
        // checkNotNull throws NullPointerException if this is called before the type field is
        // assigned.
        Preconditions.checkNotNull(mUserDownloadType, "set mUserDownloadType before calling");

        if (!UserDownloadType.isPurchase(mUserDownloadType)) {
            if (UserDownloadType.isRental(mUserDownloadType)
                    || UserDownloadType.isPrime(mUserDownloadType)
                    || UserDownloadType.isFree(mUserDownloadType)
                    || UserDownloadType.is3PSub(mUserDownloadType)
                    || UserDownloadType.isAmazonForKids(mUserDownloadType)) {
                if (windowEnd == null) {
                    throw new DownloadActionException(String.format("%s entitlement data missing windowEnd",
                                                                    mUserDownloadType.getPersistenceName()));
                }
            }
        }
    }
}
