package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A minimal parcelable wrapper around {@link TitleOffers} that tells whether a title may be played.
 */
public class Entitlement implements Parcelable {
    /**
     * The creator hands the parcel to the private constructor, which reads the single field that
     * writeToParcel writes.
     */
    public static final Parcelable.Creator<Entitlement> CREATOR = new Parcelable.Creator<Entitlement>() {

        @Override
        public Entitlement createFromParcel(final Parcel source) {
            return new Entitlement(source);
        }

        @Override
        public Entitlement[] newArray(final int size) {
            return new Entitlement[size];
        }
    };

    private final TitleOffers mTitleOffers;

    public Entitlement(@Nonnull final TitleOffers titleOffers) {
        mTitleOffers = Preconditions.checkNotNull(titleOffers, "TitleOffers cannot be null");
    }

    private Entitlement(final Parcel in) {
        mTitleOffers = in.readParcelable(TitleOffers.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Checks the {@code Entitlement} for any of the following offers:
     * <ul>
     * <li>{@code BestOwnedBoughtOffer}
     * <li>{@code BestOwnedViaAmazonSubsOffer}
     * <li>{@code BestOwnedViaAvodOffer}
     * <li>{@code BestOwnedViaFvodOffer}
     * <li>{@code BestOwnedThirdPartySubscriptionOffer}
     * </ul>
     *
     * @return {@code true} if any of the above checks return true; {@code false} otherwise
     */
    public boolean isEntitledToPlay() {
        // Returns true as soon as any one best-owned offer is non-null, and evaluation stops at
        // the first hit. If all five are null, the title is not entitled to play.
        return mTitleOffers.getBestOwnedBoughtOffer() != null
                || mTitleOffers.getBestOwnedViaAmazonSubsOffer() != null
                || mTitleOffers.getBestOwnedViaAvodOffer() != null
                || mTitleOffers.getBestOwnedViaFvodOffer() != null
                || mTitleOffers.getBestOwnedThirdPartySubscriptionOffer() != null;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(mTitleOffers, 0);
    }
}
