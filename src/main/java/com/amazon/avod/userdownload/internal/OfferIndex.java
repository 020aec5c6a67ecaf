package com.amazon.avod.userdownload.internal;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * The offers of one content type of a download, with the master ASIN they are stored under.
 */
class OfferIndex {
    /** The offers sharing the title. */
    final ImmutableSet<OfferId> mOffers;
    /** The master ASIN the offers are stored under. */
    final String mTitleId;

    OfferIndex(@Nonnull final ImmutableSet<OfferId> offers, @Nonnull final String titleId) {
        mOffers = Preconditions.checkNotNull(offers, "offers");
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("titleId", mTitleId).add("offers", mOffers).toString();
    }
}
