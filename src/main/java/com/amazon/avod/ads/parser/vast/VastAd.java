package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents the VAST element {@code Ad}, holding either an inline ad or a wrapper.
 */
public class VastAd {
    private final String mId;
    private final Integer mSequence;
    private final VastAdData mAdData;

    /**
     * @param id the optional id of the ad.
     * @param sequence the position of the ad within an ad pod. VAST sequence numbers start at 1,
     *                 so 0 (the parser's value when the attribute is absent) or less means the ad
     *                 is not part of a pod.
     * @param adData the Wrapper or InLine content of the ad.
     */
    public VastAd(@Nullable final String id, final int sequence, @Nonnull final VastAdData adData) {
        mId = id;
        mSequence = sequence > 0 ? Integer.valueOf(sequence) : null;
        mAdData = Preconditions.checkNotNull(adData, "adData");
    }

    @Nullable
    public String getId() {
        return mId;
    }

    /**
     * @return the sequence of the ad within its pod, or null for a stand-alone (buffet) ad.
     */
    @Nullable
    public Integer getSequence() {
        return mSequence;
    }

    @Nonnull
    public VastAdData getAdData() {
        return mAdData;
    }
}
