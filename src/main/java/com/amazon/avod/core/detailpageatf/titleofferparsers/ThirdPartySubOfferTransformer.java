package com.amazon.avod.core.detailpageatf.titleofferparsers;

import com.amazon.avod.core.TitleOffer;
import com.amazon.avod.core.detailpageatf.titleofferparsers.wiretypes.SvodAction;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import javax.annotation.Nullable;

/**
 * Transforms the main subscription related action from the outputted JSON server response into its domain object, a consumable {@link TitleOffer}.
 */
public class ThirdPartySubOfferTransformer implements Function<SvodAction, TitleOffer> {
    private static final String SD_QUALITY = "SD";
    private static final int DEFAULT_SORT_KEY = 0;
    private static final long INVALID_LONG = -1;

    /**
     * Performs the transformation from the wire type function to the domain object.
     *
     * @param wireType item to be converted.
     * @return A viable instance of {@link TitleOffer} built from the {@code wireType}.
     */
    @Nullable
    @Override
    public TitleOffer apply(final @Nullable SvodAction wireType) {
        // A third-party offer needs a benefit id, a benefit name and a label. The identifier and
        // logo are not checked and may reach the builder as null.
        if (wireType == null
                || wireType.benefitId == null
                || wireType.benefitName == null
                || wireType.label == null) {
            return null;
        }

        final String videoQuality = Optional.fromNullable(wireType.videoQuality).or(SD_QUALITY);
        // A missing index sorts as 0. Several unindexed offers therefore share key 0.
        final int subscriptionSortKey = Optional.fromNullable(wireType.index).or(DEFAULT_SORT_KEY);

        final Optional<TitleOffer.ThirdPartyOfferDetails> thirdPartyOfferDetails = TitleOffer.createThirdPartyOfferDetailsFromParsedContent(
                wireType.benefitId, wireType.benefitName, subscriptionSortKey, wireType.benefitDescription);

        // -1 stands for an absent benefit window end.
        final long benefitEndDate = Optional.fromNullable(wireType.benefitWindowEnd).or(INVALID_LONG);

        // The benefit description is used both as the button description and inside the
        // third-party details.
        return TitleOffer.newBuilder()
                .setOfferType("SUBSCRIPTION_3_P")
                .setVideoQuality(videoQuality)
                .setOfferId(wireType.identifier)
                .setPurchaseButtonText(wireType.label)
                .setPurchaseButtonDescription(wireType.benefitDescription)
                .setThirdPartyOfferDetails(thirdPartyOfferDetails)
                .setOfferEndDate(benefitEndDate)
                .setLogoUrl(wireType.benefitLogoURL)
                .build();
    }
}
