/*
 * Represents a purchasable offer for a purchase dialog and adds no state of its own, so all its
 * values live in ContentOffer. Instances come only from the nested Builder. Its build() runs the
 * shared ContentOffer validation and then passes the builder's collected fields to the private
 * constructor.
 */
package com.amazon.avod.core.purchase;

import com.amazon.avod.core.constants.ContentType;
import com.google.common.base.Optional;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Contains all relevant information of a purchasable offer, to be used when showing a purchase dialog
 */
@Immutable
public class PurchasableOffer extends ContentOffer implements Serializable {

    /**
     * Private so that every instance goes through Builder.build(), which validates first; each
     * argument is passed to the parent in the same order.
     */
    private PurchasableOffer(@Nonnull final String offerId,
                             @Nonnull final Format offerFormat,
                             @Nonnull final Type offerType,
                             @Nonnull final String titleId,
                             @Nonnull final ContentType contentType,
                             @Nonnull final Optional<String> purchaseButtonText,
                             @Nonnull final Optional<String> purchaseButtonDescription,
                             @Nonnull final Optional<String> currencyCode,
                             final double price,
                             @Nonnull final Optional<String> logoUrl) {
        super(offerId, offerFormat, offerType, titleId, contentType, purchaseButtonText, purchaseButtonDescription, currencyCode, price, logoUrl);
    }

    /**
     * Builder class for creating PurchasableOffer instances since this class it has a large number of constructor parameters.
     */
    public static final class Builder extends ContentOffer.Builder<PurchasableOffer, Builder> {

        /**
         * Private so that callers start from newBuilder(), which always returns a fresh builder.
         */
        private Builder() {
        }

        @Nonnull
        public static PurchasableOffer.Builder newBuilder() {
            return new Builder();
        }

        @Nonnull
        @Override
        public PurchasableOffer build() {
            // Must run before construction, so that no offer is created from builder fields that
            // fail the shared ContentOffer checks.
            validateContentOfferPreconditions();

            return new PurchasableOffer(mOfferId, mOfferFormat, mOfferType, mTitleId, mContentType,
                    mPurchaseButtonText, mPurchaseButtonDescription, mCurrencyCode, mPrice, mLogoUrl);
        }
    }
}
