package com.amazon.avod.core.purchase;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Optional;

import java.io.Serializable;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Contains all relevant information of a rentable offer, to be used when showing a purchase dialog
 *
 * Most properties are inherited from parent class {@link com.amazon.avod.core.purchase.ContentOffer}
 */
@Immutable
public class RentableOffer extends ContentOffer implements Serializable {

    /**
     * Never negative when set through the Builder setters. The unit is whatever the caller passes
     * in.
     */
    @Nonnegative private final long mExpiryFromStart;
    @Nonnegative private final long mExpiryFromPurchase;

    /**
     * Private, so the only way in is the Builder, which checks both expiries when they are set.
     */
    private RentableOffer(@Nonnull final String offerId,
                          @Nonnull final Format offerFormat,
                          @Nonnull final Type offerType,
                          @Nonnull final String titleId,
                          @Nonnull final ContentType contentType,
                          @Nonnull final Optional<String> purchaseButtonText,
                          @Nonnull final Optional<String> purchaseButtonDescription,
                          @Nonnull final Optional<String> currencyCode,
                          final double price,
                          @Nonnull final Optional<String> logoUrl,
                          @Nonnegative final long expiryFromStart,
                          @Nonnegative final long expiryFromPurchase) {
        super(offerId, offerFormat, offerType, titleId, contentType, purchaseButtonText, purchaseButtonDescription, currencyCode, price, logoUrl);
        //Rental offer specific variables
        mExpiryFromStart = expiryFromStart;
        mExpiryFromPurchase = expiryFromPurchase;
    }

    /**
     * Returns the rental's expiry, calculated from the time of purchase
     * @return rental's expiry, calculated from the time of purchase
     */
    @Nonnegative
    public long getExpiryFromPurchase() {
       return mExpiryFromPurchase;
    }

    /**
     * Returns the rental's expiry, calculated from the time of start of first playback
     * @return rental's expiry, calculated from the time of start of first playback
     */
    @Nonnegative
    public long getExpiryFromStart() {
        return mExpiryFromStart;
    }

    /**
     * Builder class for creating RentableOffer instances since this class it has a large number of constructor parameters.
     */
    public static final class Builder extends ContentOffer.Builder<RentableOffer, Builder> {

        /**
         * Both stay 0 if the matching setter is never called. build() does not require them, so an
         * offer may carry 0 for both.
         */
        private long mExpiryFromStart;
        private long mExpiryFromPurchase;

        private Builder() {}

        @Nonnull
        public static RentableOffer.Builder newBuilder() {
            return new RentableOffer.Builder();
        }

        @Nonnull
        @Override
        public RentableOffer build() {
            // Only the base-class fields are checked here. The expiry values were already checked
            // by their setters.
            validateContentOfferPreconditions();

            return new RentableOffer(mOfferId, mOfferFormat, mOfferType, mTitleId, mContentType,
                    mPurchaseButtonText, mPurchaseButtonDescription, mCurrencyCode, mPrice, mLogoUrl, mExpiryFromStart, mExpiryFromPurchase);
        }

        @Nonnull
        public Builder setRentalExpiryFromPurchase(@Nonnegative final long expiryFromPurchase) {
            // Checked when set, so a negative value fails at this call rather than at build().
            mExpiryFromPurchase = Preconditions2.checkNonNegative(expiryFromPurchase, "expiryFromPurchase");
            return this;
        }

        @Nonnull
        public Builder setRentalExpiryFromStart(@Nonnegative final long expiryFromStart) {
            // Same check as the purchase expiry, so build() can pass both values on without
            // checking them again.
            mExpiryFromStart = Preconditions2.checkNonNegative(expiryFromStart, "expiryFromStart");
            return this;
        }
    }


}
