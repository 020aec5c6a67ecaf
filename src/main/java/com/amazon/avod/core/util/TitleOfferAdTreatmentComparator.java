package com.amazon.avod.core.util;

import com.amazon.avod.ads.AdsConfig;
import com.amazon.avod.ads.AdsTreatmentUx;
import com.amazon.avod.core.TitleOffer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.Nonnull;

/**
 * A comparator that prioritizes offers that are associated with an AVOD-like experience, but only if the ad treatment
 * code associated with the offer has a treatment UX of {@link AdsTreatmentUx#AVOD}.
 */
@SuppressFBWarnings(justification = "We currently don't need to serialize TitleOffer, so we don't care whether the " +
        "comparator is serializable or not",
        value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE")
public class TitleOfferAdTreatmentComparator extends NullSafeTitleOfferPriorityComparator {
    private final AdsConfig mAdsConfig;

    /**
     * Default constructor.
     */
    public TitleOfferAdTreatmentComparator() {
        // Uses the shared AdsConfig instance. The package-private constructor lets a different
        // config be supplied.
        this(AdsConfig.getInstance());
    }

    @VisibleForTesting
    TitleOfferAdTreatmentComparator(@Nonnull final AdsConfig adsConfig) {
        // A null config is rejected here, so getPriority never has to check for it.
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
    }

    private boolean isAdSupported(@Nonnull final TitleOffer titleOffer) {
        // An offer without an ad treatment never counts as ad supported. The config is only
        // consulted when a treatment is present.
        return titleOffer.getAdTreatment().isPresent() &&
                mAdsConfig.getAdTreatmentUx(titleOffer.getAdTreatment().get()) == AdsTreatmentUx.AVOD;
    }

    /**
     * @param titleOffer Non-null offer to compute the priority for.
     * @return A sorting priority for the given {@link TitleOffer}.
     */
    @Override
    protected int getPriority(@Nonnull final TitleOffer titleOffer) {
        // AVOD-treated offers get 1 and are preferred over all others, which get 0.
        return isAdSupported(titleOffer) ? 1 : 0;
    }
}
