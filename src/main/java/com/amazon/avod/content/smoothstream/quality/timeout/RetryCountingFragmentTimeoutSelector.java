/*
 * Wraps another timeout selector and, once a fragment's try count passes a configured limit,
 * returns Long.MAX_VALUE so the download effectively has no timeout; before that the wrapped
 * selector's timeout is returned unchanged.
 */
package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * A wrapper implementation of {@link FragmentTimeoutSelector} that disables timeouts after several
 * attempts.
 */
public class RetryCountingFragmentTimeoutSelector implements FragmentTimeoutSelector {

    /**
     * Answers every call that has not yet passed the try limit.
     */
    private final FragmentTimeoutSelector mDelegateSelector;

    private final int mTriesBeforeRemovingTimeout;

    public RetryCountingFragmentTimeoutSelector(final FragmentTimeoutSelector delegateSelector, final int triesBeforeRemovingTimeout) {
        this.mDelegateSelector = delegateSelector;

        // A negative limit throws IllegalStateException; zero is allowed and removes the timeout
        // from the first retry on.
        Preconditions.checkState(triesBeforeRemovingTimeout >= 0, "triesBeforeRemovingTimeout must be positive!");
        mTriesBeforeRemovingTimeout = triesBeforeRemovingTimeout;
    }

    @Override
    public long getFragmentTimeoutDurationInNanos(final StreamingBitrateSelectionState selectionState, final QualityLevel qualityLevel) {

        // Only remove the timeout once a retry has been attempted.
        long timeoutInNanos;
        // With a limit of 2, try counts 0, 1 and 2 use the delegate's timeout, and try count 3
        // onward gets Long.MAX_VALUE.
        if (selectionState.getTryCount() > 0 && selectionState.getTryCount() > mTriesBeforeRemovingTimeout) {
            timeoutInNanos = Long.MAX_VALUE;
            DLog.logf("Fragment timeout set to MAX [Try count: %d, Limit before removing timeout: %d]",
                      selectionState.getTryCount(),
                      mTriesBeforeRemovingTimeout
            );
        } else {
            timeoutInNanos = mDelegateSelector.getFragmentTimeoutDurationInNanos(selectionState, qualityLevel);
        }

        return timeoutInNanos;
    }
}
