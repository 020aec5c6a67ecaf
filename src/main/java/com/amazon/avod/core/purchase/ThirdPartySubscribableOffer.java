/*
 * Models a third-party subscription offer: a ContentOffer plus a
 * ThirdPartySubscriptionDisplayDetails holding the benefit's display name, description and offer
 * id. Callers first create the details, either from three strings or from a
 * TitleOffer.ThirdPartyOfferDetails. They then pass the details to Builder.newBuilder, which
 * requires them up front and presets the offer type to THIRD_PARTY_SUBSCRIPTION. build() runs the
 * shared ContentOffer validation and hands the builder's inherited fields plus the details to the
 * private constructor.
 */
package com.amazon.avod.core.purchase;

import com.amazon.avod.core.TitleOffer;
import com.amazon.avod.core.constants.ContentType;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Validates required properties for subscriptions and generates a instance of subscription using the builder.
 */
@Immutable
public class ThirdPartySubscribableOffer extends ContentOffer implements Serializable {

    @Nonnull
    private final ThirdPartySubscriptionDisplayDetails mDetails;

    /**
     * The details argument sits between contentType and the button text, but only the other ten
     * values go to the parent constructor; the details are kept in this class.
     */
    private ThirdPartySubscribableOffer(@Nonnull final String offerId,
                    @Nonnull final Format offerFormat,
                    @Nonnull final Type offerType,
                    @Nonnull final String titleId,
                    @Nonnull final ContentType contentType,
                    @Nonnull final ThirdPartySubscriptionDisplayDetails details,
                    @Nonnull final Optional<String> purchaseButtonText,
                    @Nonnull final Optional<String> purchaseButtonDescription,
                    @Nonnull final Optional<String> currencyCode,
                    final double price,
                    @Nonnull final Optional<String> logoUrl) {
        super(offerId, offerFormat, offerType, titleId, contentType, purchaseButtonText, purchaseButtonDescription, currencyCode, price, logoUrl);
        mDetails = details;
    }

    @Nonnull
    public ThirdPartySubscriptionDisplayDetails getDetails() {
        return mDetails;
    }

    public static final class Builder extends ContentOffer.Builder<ThirdPartySubscribableOffer, Builder> {

        @Nonnull
        private final ThirdPartySubscriptionDisplayDetails mDetails;

        /**
         * The details are fixed when the builder is created and rejected if null, so build() does
         * not need to check them again.
         */
        private Builder(@Nonnull final ThirdPartySubscriptionDisplayDetails details) {
            mDetails = Preconditions.checkNotNull(details);
        }

        @Nonnull
        public static Builder newBuilder(@Nonnull final ThirdPartySubscriptionDisplayDetails details) {
            // Presets the offer type so that callers need not set it; the chained call still
            // yields this Builder because ContentOffer.Builder is parameterized with it as the
            // self type.
            return new Builder(details).setOfferType(Type.THIRD_PARTY_SUBSCRIPTION);
        }

        @Nonnull
        @Override
        public ThirdPartySubscribableOffer build() {
            // Checks the inherited fields before construction; the details were already checked in
            // the builder's constructor.
            validateContentOfferPreconditions();

            return new ThirdPartySubscribableOffer(mOfferId, mOfferFormat, mOfferType, mTitleId, mContentType,
                    mDetails, mPurchaseButtonText, mPurchaseButtonDescription, mCurrencyCode, mPrice, mLogoUrl);
        }
    }

    public static class ThirdPartySubscriptionDisplayDetails implements Serializable {
        /** The human-readable display name for the benefit */
        public final String mDisplayName;

        /** The human-readable description of the benefit */
        public final String mDescription;

        /** The offerId for the subscription benefit offer */
        public final String mBenefitId;

        /**
         * Copies the values straight from the given details, and an absent description becomes the
         * empty string. For example, details with no description give an mDescription of "", while
         * mBenefitId takes the details' offer id.
         */
        private ThirdPartySubscriptionDisplayDetails(@Nonnull final TitleOffer.ThirdPartyOfferDetails details) {
            mDisplayName = details.mDisplayName;
            mDescription = details.mDescription.or("");
            mBenefitId = details.mOfferId;
        }

        /**
         * Each argument is null-checked, and its parameter name is used as the exception message.
         */
        public ThirdPartySubscriptionDisplayDetails(@Nonnull final String displayName,
                                                    @Nonnull final String description,
                                                    @Nonnull final String benefitId) {
            mDisplayName = Preconditions.checkNotNull(displayName, "displayName");
            mDescription = Preconditions.checkNotNull(description, "description");
            mBenefitId = Preconditions.checkNotNull(benefitId, "benefitId");
        }

        /**
         * Gives outside callers a way to reach the private copying constructor.
         */
        public static ThirdPartySubscriptionDisplayDetails fromThirdPartyOfferDetails(@Nonnull final TitleOffer.ThirdPartyOfferDetails details) {
            return new ThirdPartySubscriptionDisplayDetails(details);
        }
    }
}
