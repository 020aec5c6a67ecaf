package com.amazon.avod.core.purchase;

import com.amazon.avod.core.constants.ContentType;

import javax.annotation.Nonnull;

/**
 * An implementation of {@link ContentOfferFetcher} that always returns
 * {@link PurchaseData#NO_PURCHASE_DATA}. This is the backup plan
 * for scenarios when there is not a fetcher available.
 */
public class NoOpContentOfferFetcher implements ContentOfferFetcher {
    
    /**
     * Every argument, including requestFreshOffers, is ignored.
     */
    @Override
    @Nonnull
    public PurchaseData getContentOffers( @Nonnull final String titleId, @Nonnull final ContentType contentType, final boolean requestFreshOffers ) {
        // Always the same shared constant, so callers can compare against NO_PURCHASE_DATA to
        // detect that nothing was fetched.
        return PurchaseData.NO_PURCHASE_DATA;
    }
}
