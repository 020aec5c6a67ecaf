package com.amazon.avod.core.detailpageatf.titleofferparsers;

import com.amazon.avod.core.TitleOffer;
import com.amazon.avod.core.detailpageatf.titleofferparsers.wiretypes.PrimeAction;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import javax.annotation.Nullable;

/**
 * Transforms the Prime offering related action (if any) from the outputted JSON server response into its domain object, a consumable {@link TitleOffer}.
 */
public class PrimeOfferTransformer implements Function<PrimeAction, TitleOffer> {
    /**
     * Used when the response gives no video quality.
     */
    private static final String SD_QUALITY = "SD";
    /**
     * Marks a missing trial duration in the offer end date.
     */
    private static final long INVALID_LONG = -1;

    /**
     * Performs the transformation from the wire type function to the domain object.
     *
     * @param wireType item to be converted.
     * @return A viable instance of {@link TitleOffer} built from the {@code wireType}.
     */
    @Nullable
    @Override
    public TitleOffer apply(final @Nullable PrimeAction wireType) {
        // No offer without a Prime action carrying a label.
        if (wireType == null || wireType.label == null) {
            return null;
        }

        // A null videoQuality becomes "SD".
        final String videoQuality = Optional.fromNullable(wireType.videoQuality).or(SD_QUALITY);
        // Only the first message is used. A null or empty list gives a null description.
        final String messageText = (wireType.messages != null && !wireType.messages.isEmpty()) ? wireType.messages.get(0) : null;
        // imageUrl takes precedence. logoUrl is used only when imageUrl is null, and both may be
        // null.
        final String logoUrl = wireType.imageUrl != null ? wireType.imageUrl : wireType.logoUrl;
        // The trial duration is passed as the offer end date. It is -1 when absent.
        final long trialEndDate = Optional.fromNullable(wireType.trialDuration).or(INVALID_LONG);

        // The offer type and offer id are fixed for every Prime action. Only the label, quality,
        // message, end date and logo vary.
        return TitleOffer.newBuilder()
                .setOfferType("SUBSCRIPTION")
                .setVideoQuality(videoQuality)
                .setOfferId("B0043YVHMY")
                .setPurchaseButtonText(wireType.label)
                .setPurchaseButtonDescription(messageText)
                .setOfferEndDate(trialEndDate)
                .setLogoUrl(logoUrl)
                .build();
    }
}
