package com.amazon.avod.core.detailpageatf.titleofferparsers;

import com.amazon.avod.core.TitleOffer;
import com.amazon.avod.core.detailpageatf.titleofferparsers.wiretypes.TvodAction;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import javax.annotation.Nullable;

/**
 * Transforms the Transactional Video on Demand (TVOD) related actions from the outputted JSON server response into their domain objects, consumable
 * {@link TitleOffer}s.
 */
public class TvodOfferTransformer implements Function<TvodAction, TitleOffer> {
    private static final long INVALID_LONG = -1;

    /**
     * Performs the transformation from the wire type function to the domain object.
     *
     * @param wireType item to be converted.
     * @return A viable instance of {@link TitleOffer} built from the {@code wireType}.
     */
    @Nullable
    @Override
    public TitleOffer apply(final @Nullable TvodAction wireType) {
        // Every field the offer cannot be built without must be present. If any one is null, the
        // whole action yields null rather than a partial offer.
        if (wireType == null
                || wireType.offerType == null
                || wireType.videoQuality == null
                || wireType.offerToken == null
                || wireType.contentType == null
                || wireType.label == null
                || wireType.price == null
                || wireType.currencyCode == null) {
            return null;
        }

        // A missing duration becomes -1. Each duration is defaulted on its own, so one may be set
        // while the other is -1.
        final long rentalDurationFromFirstPlay = Optional.fromNullable(wireType.rentalDurationFromFirstPlayMillis).or(INVALID_LONG);
        final long rentalDurationFromPurchase = Optional.fromNullable(wireType.rentalDurationFromPurchaseMillis).or(INVALID_LONG);

        // Only a price exactly equal to zero counts as free. For example, 0.0 is free and 0.01 is
        // not.
        final boolean isFreeTvod = wireType.price == 0;
        final String messageText = (wireType.messages != null && !wireType.messages.isEmpty()) ? wireType.messages.get(0) : null;

        // Every TVOD offer that passes the checks is marked buyable.
        return TitleOffer.newBuilder()
                .setOfferType(wireType.offerType)
                .setVideoQuality(wireType.videoQuality)
                .setIsBuyable(true)
                .setOfferId(wireType.offerToken)
                .setPurchaseButtonDescription(messageText)
                .setPurchaseButtonText(wireType.label)
                .setPrice(wireType.price)
                .setCurrencyCode(wireType.currencyCode)
                .setContentType(wireType.contentType)
                .setRentalDurationFromFirstPlay(rentalDurationFromFirstPlay)
                .setRentalDurationFromPurchase(rentalDurationFromPurchase)
                .setIsFreeTvod(isFreeTvod)
                .build();
    }
}
