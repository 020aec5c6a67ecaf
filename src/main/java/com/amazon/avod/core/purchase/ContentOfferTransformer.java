package com.amazon.avod.core.purchase;

import com.amazon.avod.core.TitleOffer;
import com.amazon.avod.core.TitleOffers;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A TitleOffer to ContentOffer transformer. The ContentOffers are suitable for display in the UI.
 * The following titleOffers are excluded:
 *   - Unbuyable offers
 *   - Owned subscription offers
 */
public class ContentOfferTransformer {

    /**
     * The single-offer rules live in a separate object so tests can inject a replacement.
     */
    private final SingleOfferTransformer mTransformer;

    public ContentOfferTransformer() {
        this(new SingleOfferTransformer());
    }

    @VisibleForTesting
    ContentOfferTransformer(@Nonnull final SingleOfferTransformer transformer) {
        mTransformer = Preconditions.checkNotNull(transformer, "transformer");
    }

    /**
     * Transforms the supplied TitleOffer into a ContentOffer.
     *
     * @param titleOffer title offer for specified content format
     * @param contentType the ContentType of the content the offer belongs to
     * @return A ContentOffer. Returns {@code null} for an unbuyable offer or Owned subscription
     *         offer
     */
    @Nullable
    public ContentOffer from(@Nonnull final TitleOffer titleOffer, @Nonnull final ContentType contentType) {
        // Returns null for an offer that does not qualify. It throws rather than returning null
        // when either argument is null.
        return mTransformer.transform(titleOffer, contentType);
    }

    /**
     * Transforms the supplied TitleOffers into a collection ContentOffer objects. Unbuyable and
     * owned subscription offers are discarded. If all offers were discarded, the output list will be empty and not null.
     *
     * @param titleOffers
     *            Title offers for specified content format.
     * @param contentType
     *            the ContentType of the content the offers belong to.
     * @return A non-null list of non-null ContentOffer objects.
     */
    @Nonnull
    public ImmutableList<ContentOffer> from(@Nonnull final TitleOffers titleOffers, @Nonnull final ContentType contentType) {

        Preconditions.checkNotNull(titleOffers, "titleOffers");
        Preconditions.checkNotNull(contentType, "contentType");

        final ImmutableList.Builder<ContentOffer> listBuilder = ImmutableList.builder();

        // Input order is kept and null results are dropped, so empty input, or input where nothing
        // qualifies, gives an empty list.
        for (final TitleOffer offer : titleOffers) {
            final ContentOffer contentOffer = mTransformer.transform(offer, contentType);
            
            if (contentOffer != null) {
                listBuilder.add(contentOffer);
            }
        }

        return listBuilder.build();
    }
    
    @VisibleForTesting
    static class SingleOfferTransformer {
        
        /**
         * Transforms a single TitleOffer into a ContentOffer.
         *
         * @return the ContentOffer, or {@code null} for an unbuyable offer or owned subscription offer
         */
        @Nullable
        public ContentOffer transform(@Nonnull final TitleOffer titleOffer, @Nonnull final ContentType contentType) {
            Preconditions.checkNotNull(titleOffer, "titleOffer");
            Preconditions.checkNotNull(contentType, "contentType");
            // The title id is tested again in the condition below, so an offer with a missing id
            // returns null whenever this check does not throw.
            Preconditions2.checkArgumentWeakly(!Strings.isNullOrEmpty(titleOffer.getTitleId()), "Missing title id");

            /*
             * Exclude subscribed offers that are already owned and can be instantly streamed.
             */
            final boolean isUnownedSubscriptionOffer = (titleOffer.isPrimeSubscription() || titleOffer.isThirdPartySubscription()) && !titleOffer.isOwned();

            /*
             * Only include buyable rental or purchase offers.
             */
            final boolean isBuyableOffer = (titleOffer.isBuyable() && (titleOffer.isRental() || titleOffer.isPurchase()));

            // Only unowned Prime or third-party subscriptions and buyable rentals or purchases
            // pass. TV pass, season, ad-supported and any other offer returns null.
            if ((!Strings.isNullOrEmpty(titleOffer.getTitleId()) && (isUnownedSubscriptionOffer || isBuyableOffer))) {
                final ContentOffer.Builder<?, ?> offerBuilder;
                // This branch is checked first, so an offer that reports both this and third-party
                // subscription becomes an AmazonSubscribableOffer. Its Prime flag comes from
                // isPrimeSubscription().
                if (titleOffer.isSubscription()) {
                    offerBuilder = AmazonSubscribableOffer.Builder.newBuilder().setOfferId(titleOffer.getOfferId()).setIsPrime(titleOffer.isPrimeSubscription());
                } else if (titleOffer.isThirdPartySubscription()) {
                    // Guava Optional.get() throws IllegalStateException when absent, so a
                    // third-party offer must carry its details.
                    final TitleOffer.ThirdPartyOfferDetails thirdPartyOfferDetails = titleOffer.getThirdPartyOfferDetails().get();
                    final ThirdPartySubscribableOffer.ThirdPartySubscriptionDisplayDetails thirdPartySubscriptionDisplayDetails =
                            ThirdPartySubscribableOffer.ThirdPartySubscriptionDisplayDetails.fromThirdPartyOfferDetails(thirdPartyOfferDetails);
                    // Every third-party offer gets the same fixed offer id rather than the title
                    // offer's own id.
                    offerBuilder = ThirdPartySubscribableOffer.Builder.newBuilder(thirdPartySubscriptionDisplayDetails).setOfferId("THIRD_PARTY");
                } else {
                    if (titleOffer.isRental()) {
                        // The type is set to RENTAL explicitly, so the result does not depend on
                        // any builder default.
                        final RentableOffer.Builder builder 
                            = RentableOffer.Builder.newBuilder()
                            .setRentalExpiryFromStart(titleOffer.getExpiryFromStart())
                            .setRentalExpiryFromPurchase(titleOffer.getExpiryFromPurchase())
                            .setOfferType(ContentOffer.Type.RENTAL);
                        builder.setOfferId(titleOffer.getOfferId());
                        offerBuilder = builder;
                    } else {
                        offerBuilder = (
                              PurchasableOffer.Builder.newBuilder()
                            .setOfferType(ContentOffer.Type.PURCHASE)
                            ).setOfferId(titleOffer.getOfferId());
                    }
                }
                
                // The title offer's own content type overrides the argument when present. An
                // unrecognised format label makes lookup return null, so setOfferFormat throws
                // instead of this method returning null.
                return offerBuilder
                    .setTitleId(titleOffer.getTitleId())
                    .setContentType(titleOffer.getContentType().or(contentType))
                    .setPurchaseButtonText(titleOffer.getPurchaseButtonText())
                    .setPurchaseButtonDescription(titleOffer.getPurchaseButtonDescription())
                    .setPrice(titleOffer.getPrice())
                    .setCurrencyCode(titleOffer.getCurrencyCode())
                    .setOfferFormat(ContentOffer.Format.lookup(titleOffer.getFormatType()))
                    .setLogoUrl(titleOffer.getLogoUrl())
                    .build();
            }
            
            return null;
        }
    }

    /**
     * A function to transform offers to ContentOffer's using the ContentOfferTransformer.
     *
     * Unbuyable and owned offers will be transformed to null.
     */
    public static class ThirdPartyOfferToContentOfferTransform implements Function<TitleOffers.ThirdPartyTitleOffer, ContentOffer> {
        
        /**
         * Holds no state, so one instance is shared by every transform.
         */
        private static final SingleOfferTransformer TRANSFORMER = new SingleOfferTransformer();

        private final ContentType mContentType;

        /**
         * Initializes the transform to optionally use the specified contentType to
         * determine the content type in the resulting {@link ContentOffer}.
         *
         * @param contentType
         *            The content type to assume for the Offer. If
         *            {@link TitleOffer#getContentType()} returns non-absent, it
         *            will override this and be used instead.
         */
        public ThirdPartyOfferToContentOfferTransform(@Nonnull final ContentType contentType) {
            // The content type is not null-checked here. A null value fails later, when
            // transform() checks its arguments.
            mContentType = contentType;
        }

        /**
         * See {@link Function#apply(Object)}
         */
        @Override
        @Nullable
        public ContentOffer apply(@Nonnull final TitleOffers.ThirdPartyTitleOffer thirdPartyTitleOffer) {
            // Returns null for offers that do not qualify, so any collection this function is
            // applied to can hold nulls.
            return TRANSFORMER.transform(thirdPartyTitleOffer.mTitleOffer, mContentType);
        }
    }
}
