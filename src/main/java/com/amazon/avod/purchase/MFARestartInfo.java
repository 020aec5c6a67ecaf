package com.amazon.avod.purchase;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * All relevant info that is passed between activities via the implicit intent to restart
 * playback for a purchase.
 */
@Immutable
public class MFARestartInfo implements Parcelable {
    /** Required Parcelable object for sending this object between activities via an intent. */
    public static final Parcelable.Creator<MFARestartInfo> CREATOR = new ParcelableCreator();

    private final String mTitleId;
    private final String mOfferId;
    private final String mOrderToken;
    private final long mPurchaseId;
    private final boolean mIsInAppMFASupported;

    /**
     * @param titleId the id of the title that should be played
     * @param offerId the offer id of the task you should resume / restart after multi-factor authentication
     * @param orderToken the order token associated for the task data
     * @param purchaseId the purchase id associated for the task data
     * @param isInAppMFASupported flag indicating whether device supports showing MFA challenge within the app.
     */
    public MFARestartInfo(@Nonnull final String titleId, @Nonnull final String offerId, @Nonnull final String orderToken,
                          @Nonnegative final long purchaseId, final boolean isInAppMFASupported) {
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mOfferId = Preconditions.checkNotNull(offerId, "offerId");
        mOrderToken = Preconditions.checkNotNull(orderToken, "orderToken");
        // A negative purchase id is rejected here, including when the object is rebuilt from a
        // parcel, so getPurchaseId never returns less than zero.
        mPurchaseId = Preconditions2.checkNonNegative(purchaseId, "purchaseId");
        mIsInAppMFASupported = isInAppMFASupported;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so no content flags are reported.
        return 0;
    }

    /** @return the offer id */
    @Nonnull
    public String getOfferId() {
        return mOfferId;
    }

    /** @return the order token */
    @Nonnull
    public String getOrderToken() {
        return mOrderToken;
    }

    /** @return the purchase id */
    @Nonnegative
    public long getPurchaseId() {
        return mPurchaseId;
    }

    /** @return the title id */
    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    /** @return true if InApp MFA device should be allowed to be used. */
    public boolean isInAppMFASupported() {
        return mIsInAppMFASupported;
    }

    @Override
    public void writeToParcel(@Nonnull final Parcel parcel, final int flags) {
        // The order of these must be identical to the order in which they are made available in the constructor.
        parcel.writeString(mTitleId);
        parcel.writeString(mOfferId);
        parcel.writeString(mOrderToken);
        parcel.writeLong(mPurchaseId);
        // The flag is written as one byte, 1 for true and 0 for false.
        parcel.writeByte((byte) (mIsInAppMFASupported ? 1 : 0));
    }

    /** The CREATOR field that implements the Parcelable 'CREATOR' interface. */
    private static class ParcelableCreator implements Parcelable.Creator<MFARestartInfo> {
        @Nonnull
        @Override
        public MFARestartInfo createFromParcel(@Nonnull final Parcel parcel) {
            // The order of these must be identical to the order in which they are made available via the parcelable object sent in
            // writeToParcel() above.
            final String titleId = parcel.readString();
            final String offerId = parcel.readString();
            final String orderToken = parcel.readString();
            final long purchaseId = parcel.readLong();
            // Any nonzero byte reads as true, matching the 1 written for true.
            final boolean isInAppMFASupported = parcel.readByte() != 0;

            // Rebuilding through the constructor repeats the null and sign checks, so a parcel
            // whose strings read back as null fails here with an exception instead of yielding a
            // partly filled object.
            return new MFARestartInfo(titleId, offerId, orderToken, purchaseId, isInAppMFASupported);
        }

        @Nonnull
        @Override
        public MFARestartInfo[] newArray(final int size) {
            // Slots start out null; the creator fills none of them.
            return new MFARestartInfo[size];
        }
    }
}
