package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The {@code SkipOffset} of a skippable ad extension: how far into the ad the skip becomes
 * possible, and whether a count-down is shown until then.
 */
public class VastExtensionSkipOffset {
    private final VastTimeSpan mOffsetVal;
    private final boolean mShowTimer;

    public VastExtensionSkipOffset(@Nonnull final VastTimeSpan offsetVal, final boolean showTimer) {
        mOffsetVal = Preconditions.checkNotNull(offsetVal, "offsetVal");
        mShowTimer = showTimer;
    }

    @Nonnull
    public VastTimeSpan getOffsetVal() {
        return mOffsetVal;
    }

    public boolean getShowTimer() {
        return mShowTimer;
    }
}
