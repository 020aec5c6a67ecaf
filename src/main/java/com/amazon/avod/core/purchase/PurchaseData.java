package com.amazon.avod.core.purchase;

import com.amazon.avod.contentrestriction.Restrictions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Container for all purchase-relevant data on a title.
 */
public class PurchaseData {
    /**
     * Shared placeholder for a title with no purchase data: no offers, undetermined restrictions
     * and a creation time of 0.
     */
    public static final PurchaseData NO_PURCHASE_DATA = new PurchaseData(ImmutableList.of(),
            Restrictions.UNDETERMINED_RESTRICTIONS, 0);

    private final ImmutableList<ContentOffer> mContentOffers;
    private final Restrictions mRestrictions;
    private final long mClientCreationTime;

    public PurchaseData(@Nonnull final ImmutableList<ContentOffer> contentOffers,
                        @Nonnull final Restrictions restrictions,
                        final long clientCreationTime) {
        // Null offers or restrictions fail here. clientCreationTime is not checked and may be any
        // value, including the 0 used by NO_PURCHASE_DATA.
        mContentOffers = Preconditions.checkNotNull(contentOffers, "contentOffers");
        mRestrictions = Preconditions.checkNotNull(restrictions, "restrictions");
        mClientCreationTime = clientCreationTime;
    }

    /**
     * Returns the client-side creation time of this purchase data.
     */
    public long getClientCreationTime() {
        return mClientCreationTime;
    }

    /**
     * Returns the content offers attached to this title. Note that the collection may be empty.
     */
    public ImmutableList<ContentOffer> getContentOffers() {
        return mContentOffers;
    }

    /**
     * Returns the content restrictions attached to this title.
     */
    public Restrictions getRestrictions() {
        return mRestrictions;
    }
}
