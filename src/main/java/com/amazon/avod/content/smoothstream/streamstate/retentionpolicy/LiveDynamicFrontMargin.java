package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.google.common.base.Preconditions;

/**
 * The margin kept behind the live edge of a live stream, so fragments are not requested before
 * they are published. It starts at zero and grows by a step, up to a maximum, each time a live
 * fragment is not found.
 */
public class LiveDynamicFrontMargin {
    private final long mMaxFrontMarginNanos;
    private final long mFrontMarginStepNanos;
    private long mCurrentFrontMarginNanos = 0;

    public LiveDynamicFrontMargin(final long maxFrontMarginNanos, final long frontMarginStepNanos) {
        Preconditions.checkArgument(maxFrontMarginNanos >= 0, "maxFrontMarginNanos cannot be negative");
        Preconditions.checkArgument(frontMarginStepNanos >= 0, "frontMarginStepNanos cannot be negative");
        mMaxFrontMarginNanos = maxFrontMarginNanos;
        mFrontMarginStepNanos = frontMarginStepNanos;
    }

    public synchronized long getCurrentFrontMarginNanos() {
        return mCurrentFrontMarginNanos;
    }

    /**
     * A live fragment was not found (yet): the margin grows by one step, to at most the maximum.
     */
    public synchronized void onFragmentNotFound() {
        mCurrentFrontMarginNanos = Math.min(mMaxFrontMarginNanos, mCurrentFrontMarginNanos + mFrontMarginStepNanos);
    }
}
