package com.amazon.avod.ads.api;

import com.google.common.base.MoreObjects;

/**
 * How an ad may be skipped: after what offset the skip is offered, whether a count-down is shown
 * until then, and the minimum length an ad must have to be skippable at all.
 */
public class AdSkipInfo {
    private final boolean mShowTimer;
    private final long mSkipOffset;
    private final long mMinAdLength;

    /**
     * @param showTimer whether a count-down to the skip is shown.
     * @param skipOffset when the skip is offered, from the start of the ad.
     * @param minAdLength the minimum length, in milliseconds, of an ad that may be skipped.
     */
    public AdSkipInfo(final boolean showTimer, final long skipOffset, final long minAdLength) {
        mShowTimer = showTimer;
        mSkipOffset = skipOffset;
        mMinAdLength = minAdLength;
    }

    public boolean shouldShowTimer() {
        return mShowTimer;
    }

    public long getSkipOffset() {
        return mSkipOffset;
    }

    public long getMinAdLength() {
        return mMinAdLength;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("showTimer", mShowTimer)
                .add("skipOffset", mSkipOffset)
                .add("minAdLength", mMinAdLength)
                .toString();
    }
}
