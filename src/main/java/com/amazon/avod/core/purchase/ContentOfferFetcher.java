package com.amazon.avod.core.purchase;

import com.amazon.avod.core.constants.ContentType;

import javax.annotation.Nonnull;

/**
 * Source of offers for one title. Implementations return non-null data; NoOpContentOfferFetcher is
 * the fallback when no real source exists.
 */
public interface ContentOfferFetcher {
    
    /**
     * Fetches the content offers available for the given content.
     * @param titleId The content Id to get the offers for.
     * @param contentType The type it is.
     * @param requestFreshOffers If this method should request fresh offers.
     * @return The {@link PurchaseData} for the content.
     */
    @Nonnull
    PurchaseData getContentOffers( @Nonnull String titleId, @Nonnull ContentType contentType, boolean requestFreshOffers );
}
