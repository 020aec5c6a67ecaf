package com.amazon.avod.core.purchase;

import com.amazon.avod.core.constants.ContentType;
import com.google.common.base.Optional;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Represents an offer that can be purchased by a subscription directly from Amazon, e.g. an Amazon
 * Prime subscription offer.
 */
@Immutable
public class AmazonSubscribableOffer extends ContentOffer implements Serializable {

    /**
     * Subscription offers are read as Prime unless the builder was told otherwise. This flag is
     * serialized with the offer but is not part of equals or hashCode.
     */
    final boolean mIsPrime;

    private AmazonSubscribableOffer(
            @Nonnull final String offerId,
            @Nonnull final ContentOffer.Format offerFormat,
            @Nonnull final ContentOffer.Type offerType,
            @Nonnull final String titleId,
            @Nonnull final ContentType contentType,
            final boolean isPrime,
            @Nonnull final Optional<String> purchaseButtonText,
            @Nonnull final Optional<String> purchaseButtonDescription,
            @Nonnull final Optional<String> currencyCode,
            final double price,
            @Nonnull final Optional<String> logoUrl) {
        super(offerId, offerFormat, offerType, titleId, contentType, purchaseButtonText, purchaseButtonDescription, currencyCode, price, logoUrl);
        mIsPrime = isPrime;
    }

    public boolean isPrime() {
        return mIsPrime;
    }

    /**
     * {@link AmazonSubscribableOffer} builder.
     */
    public static final class Builder extends ContentOffer.Builder<AmazonSubscribableOffer, Builder> {
        /**
         * Defaults to Prime; only setIsPrime changes it.
         */
        private boolean mIsPrime = true;

        private Builder() { }

        /**
         * @return a new empty {@link AmazonSubscribableOffer} builder for chaining calls to instantiate an offer.
         */
        @Nonnull
        public static Builder newBuilder() {
            // The offer type is preset to AMAZON_SUBSCRIPTION, but a later setOfferType call on
            // the returned builder replaces it.
            return new Builder().setOfferType(ContentOffer.Type.AMAZON_SUBSCRIPTION);
        }

        /**
         * @return a new {@link AmazonSubscribableOffer} built via the provided builder's parameters.
         */
        @Nonnull
        @Override
        public AmazonSubscribableOffer build() {
            // Runs first so a missing required field fails with an IllegalStateException naming
            // that field, before the constructor's own null checks.
            validateContentOfferPreconditions();
            return new AmazonSubscribableOffer(mOfferId, mOfferFormat, mOfferType, mTitleId, mContentType, mIsPrime,
                           mPurchaseButtonText, mPurchaseButtonDescription, mCurrencyCode, mPrice, mLogoUrl);
        }

        @Nonnull
        public Builder setIsPrime(final boolean isPrime) {
           this.mIsPrime = isPrime;
           return this;
        }
    }
}
