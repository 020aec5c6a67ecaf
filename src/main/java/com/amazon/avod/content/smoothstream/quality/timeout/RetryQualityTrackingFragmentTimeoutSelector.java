package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;
import com.amazon.avod.util.DLog;

/**
 * A wrapper implementation of {@link FragmentTimeoutSelector} that disables timeouts when a download
 * task is retried at the same bitrate as its previous attempt.
 */
public class RetryQualityTrackingFragmentTimeoutSelector implements FragmentTimeoutSelector {

    private final FragmentTimeoutSelector mDelegateSelector;

    public RetryQualityTrackingFragmentTimeoutSelector(final FragmentTimeoutSelector delegateSelector) {
        this.mDelegateSelector = delegateSelector;
    }

    @Override
    public long getFragmentTimeoutDurationInNanos(
            final StreamingBitrateSelectionState selectionState,
            final QualityLevel qualityLevel) {
        // Only remove the timeout once a retry has been attempted.
        long timeoutInNanos;
        // The try count is tested first, so getPreviousQuality is only read on a retry. A retry at
        // a different bitrate keeps the buffer-based timeout. Qualities match by bitrate, not by
        // object identity.
        if (selectionState.getTryCount() > 0 && selectionState.getPreviousQuality().getBitrate() == qualityLevel.getBitrate()) {
            timeoutInNanos = Long.MAX_VALUE;
            DLog.logf("Fragment timeout set to MAX [Lowest bitrate tried: %s]", qualityLevel.getBitrate());
        } else {
            timeoutInNanos = mDelegateSelector.getFragmentTimeoutDurationInNanos(selectionState, qualityLevel);
        }
        return timeoutInNanos;
    }
}
