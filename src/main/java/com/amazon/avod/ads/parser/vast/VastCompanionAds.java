package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The VAST element {@code CompanionAds}: the companions of a creative and how many of them the
 * player must show.
 */
public class VastCompanionAds implements VastInlineCreativeData {
    /**
     * Values of the {@code required} attribute: all companions, any one of them, or none must be
     * shown.
     */
    public enum AdsRequired {
        all,
        any,
        none
    }

    private final AdsRequired mAdsRequired;
    private final List<VastCompanion> mCompanions;

    public VastCompanionAds(@Nullable final AdsRequired adsRequired, @Nonnull final List<VastCompanion> companions) {
        mAdsRequired = adsRequired;
        mCompanions = Preconditions.checkNotNull(companions, "companions");
    }

    /**
     * @return the required attribute, null when the document did not give it.
     */
    @Nullable
    public AdsRequired getAdsRequired() {
        return mAdsRequired;
    }

    @Nonnull
    public List<VastCompanion> getCompanions() {
        return mCompanions;
    }
}
