/*
 * Holds one offer as an immutable offer id, type and format plus a preferred flag, with equality
 * and hashing based on the offer id alone.
 */
package com.amazon.avod.userdownload.internal;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * An offerId paired with its offerType and offerFormat.
 */
@Immutable
public class OfferId {
    /**
     * Named value for the isPreferredId constructor argument, so call sites can read as
     * OfferId(id, type, format, IS_PREFERRED_ID).
     */
    public static final boolean IS_PREFERRED_ID = true;

    private final String mOfferId;
    private final String mOfferType;
    private final String mOfferFormat;
    private final boolean mIsPreferredId; //if we have multiple offerIds, determine which is the preferred one

    public OfferId(@Nonnull final String offerId, @Nonnull final String offerType,
                       @Nonnull final String offerFormat, final boolean isPreferredId) {
        mOfferId = Preconditions.checkNotNull(offerId, "offerId");
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        mOfferFormat = Preconditions.checkNotNull(offerFormat, "offerFormats");
        mIsPreferredId = isPreferredId;
    }

    //note: object is only equal if the offerId matches
    @Override
    public boolean equals(final Object another) {
        if (this == another) {
            return true;
        }

        if (!(another instanceof OfferId)) {
            return false;
        }

        OfferId otherOfferId = (OfferId) another;
        // Type, format and preferred flag are ignored, so two offers with the same id but
        // different formats collapse into one entry in a HashSet.
        return mOfferId.equals(otherOfferId.mOfferId);
    }

    @Nonnull
    public String getOfferFormat() {
        return mOfferFormat;
    }

    @Nonnull
    public String getOfferId() {
        return mOfferId;
    }

    @Nonnull
    public String getOfferType() {
        return mOfferType;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals; the constructor's null checks mean neither method
        // can meet a null id.
        return mOfferId.hashCode();
    }

    public boolean isPreferredId() {
        return mIsPreferredId;
    }
}
