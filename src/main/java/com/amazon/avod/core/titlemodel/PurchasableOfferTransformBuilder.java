package com.amazon.avod.core.titlemodel;

import com.amazon.avod.core.TitleOffer;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.purchase.ContentOffer;
import com.amazon.avod.core.purchase.PurchasableOffer;
import com.amazon.avod.core.purchase.RentableOffer;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link PurchasableOfferTransformBuilder} is used to create a transformer which can allow
 * rest response data objects to be converted.  The transform used here is used to go from the
 * {@link com.amazon.avod.core.TitleOffer} data model for released offer data to the {@link PurchasableOffer}
 * data model.
 */
public class PurchasableOfferTransformBuilder {

    /**
     * This class holds only static factories and cannot be instantiated.
     */
    private PurchasableOfferTransformBuilder() {
    }

    /**
     * Used to create a function of {@link com.google.common.base.Function} type which can convert owned
     * {@link com.amazon.avod.core.TitleOffer} objects into {@link com.amazon.avod.core.purchase.ContentOffer}
     * objects.
     *
     * @param contentType is a content type to apply (if absent)
     * @return a functional interface
     */
    public static Function<TitleOffer, ContentOffer> startPurchase(@Nonnull final ContentType contentType) {
        // Only episode, season and movie content types are accepted. Any other type throws
        // IllegalArgumentException before a function is built.
        Preconditions.checkArgument(ContentType.isEpisode(contentType) || ContentType.isSeason(contentType)
                || ContentType.isMovie(contentType), "Content Type must be either an episode, movie, or season.");
        return new TitleToContentOffer(contentType);
    }

    /**
     * Uses a current {@code TitleOffer} object to construct a new {@code ContentOffer} instance.  The subclass of {@link
     * com.amazon.avod.core.purchase.ContentOffer} that gets built depends on whether the offer is a rental.
     */
    @Nullable
    private static ContentOffer transformOffer(@Nonnull final ContentType contentType,
                                               final @Nonnull TitleOffer titleOffer) {
        // An offer without an offer id maps to null rather than to a ContentOffer. A list
        // transformed with this function can therefore contain null entries.
        if (titleOffer.getOfferId() == null) {
            return null;
        }

        final Optional<String> purchaseButtonText = titleOffer.getPurchaseButtonText();

        // A single isRental check picks both the builder and the offer type. Rentals get a
        // RentableOffer carrying both expiry values, and everything else becomes a PURCHASE offer.
        return (titleOffer.isRental() ? RentableOffer.Builder.newBuilder()
                                                             .setRentalExpiryFromStart(titleOffer.getExpiryFromStart())
                                                             .setRentalExpiryFromPurchase(
                                                                     titleOffer.getExpiryFromPurchase())
                                      : PurchasableOffer.Builder.newBuilder())
                .setOfferType(titleOffer.isRental() ? ContentOffer.Type.RENTAL : ContentOffer.Type.PURCHASE)
                .setOfferId(titleOffer.getOfferId())
                .setTitleId(titleOffer.getTitleId())
                // Use the content type specified in the builder if one is not set on the offer.
                .setContentType(titleOffer.getContentType().or(contentType))
                .setOfferFormat(ContentOffer.Format.lookup(titleOffer.getFormatType()))
                .setPurchaseButtonDescription(titleOffer.getPurchaseButtonDescription())
                .setLogoUrl(titleOffer.getLogoUrl())
                .setPurchaseButtonText(purchaseButtonText)
                .setPrice(titleOffer.getPrice())
                .setCurrencyCode(titleOffer.getCurrencyCode())
                .build();
    }

    /**
     * {@link TitleToContentOffer} is a functional implementation of the {@link com.google.common.base.Function}
     * interface, allowing for functional transforms of arrays of {@link com.amazon.avod.core.TitleOffer} types
     * into a map of their {@link com.amazon.avod.core.purchase.ContentOffer} equivalent.
     */
    private static class TitleToContentOffer implements Function<TitleOffer, ContentOffer> {
        private final ContentType mContentType;

        /**
         * The content type is checked here as well, because it is the fallback whenever an offer
         * carries no type of its own.
         */
        protected TitleToContentOffer(@Nonnull final ContentType contentType) {
            mContentType = Preconditions.checkNotNull(contentType, "contentType");
        }

        @Nullable
        @Override
        public ContentOffer apply(@Nullable final TitleOffer input) {
            // A null input maps to null, matching the null returned for offers without an id.
            return input == null ? null : transformOffer(mContentType, input);
        }
    }
}
