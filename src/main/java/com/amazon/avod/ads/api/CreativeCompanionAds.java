package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastCompanion;
import com.amazon.avod.ads.parser.vast.VastCompanionAds;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The companion ads of a creative, wrapping a {@link VastCompanionAds}.
 */
public class CreativeCompanionAds extends Creative {
    private final List<CreativeCompanion> mCompanions;
    private final VastCompanionAds.AdsRequired mAdsRequired;
    private final boolean mDisplayable;

    /**
     * @param creativeHolderNode the holder of the creative.
     * @param httpClient the client sending the beacons.
     * @param companionAds the parsed CompanionAds element.
     * @param isInline true when the companions come from an inline ad, which alone can be shown.
     * @param id the id of the creative.
     */
    public CreativeCompanionAds(@Nonnull final AdCreativeHolderNode creativeHolderNode,
            @Nonnull final AdHttpClient httpClient,
            @Nonnull final VastCompanionAds companionAds,
            final boolean isInline,
            @Nullable final String id) {
        super(Preconditions.checkNotNull(creativeHolderNode),
                Preconditions.checkNotNull(httpClient),
                null,
                id);
        mAdsRequired = companionAds.getAdsRequired();
        mDisplayable = isInline;
        final ImmutableList.Builder<CreativeCompanion> companions = ImmutableList.builder();
        for (final VastCompanion companion : companionAds.getCompanions()) {
            companions.add(new CreativeCompanion(creativeHolderNode, httpClient, companion, id));
        }
        mCompanions = companions.build();
    }

    @Nullable
    public VastCompanionAds.AdsRequired getAdsRequired() {
        return mAdsRequired;
    }

    @Nonnull
    public List<CreativeCompanion> getCompanions() {
        return mCompanions;
    }

    @Nonnull
    @Override
    public CreativeType getCreativeType() {
        return CreativeType.companion;
    }

    @Override
    public boolean isDisplayable() {
        return mDisplayable;
    }
}
