package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;
import com.google.common.collect.Range;

/**
 * Base implementation of {@link FragmentTimeoutSelector} that attempts to balance the ability to
 * quickly recover the from a download failure versus the probability of failure.
 */
public class BufferAwareTimeoutSelector implements FragmentTimeoutSelector {
    private final Range<Long> mTimeoutRange;
    private final double mScalingFactor;

    /**
     * The range needs both endpoints bounded once clamping is required, since Guava's
     * lowerEndpoint and upperEndpoint throw on an unbounded side.
     */
    public BufferAwareTimeoutSelector(final Range<Long> timeoutRange, final double scalingFactor) {
        this.mTimeoutRange = timeoutRange;
        this.mScalingFactor = scalingFactor;
    }

    @Override
    public long getFragmentTimeoutDurationInNanos(StreamingBitrateSelectionState selectionState, QualityLevel qualityLevel) {
        /**
         * When the capture buffer is low during streaming, getBufferedContentInNanos() will return
         * a lower value. So if we are waiting on a timeout interval proportional to that reading
         * then as the underruns start occurring during buffering, timeout interval triggers lower
         * timeout intervals.
         */
        final long bufferedContentNanos = selectionState.getBufferedContentInNanos();

        // Scale the buffered duration.
        long timeoutDurationNanos = (long) (mScalingFactor * bufferedContentNanos);

        // Clamp to predefined range.
        if (!mTimeoutRange.contains(timeoutDurationNanos)) {
            // With factor 0.5 and a range of 2 s to 8 s, 10 s buffered gives 5 s, which is kept. 2
            // s buffered gives 1 s, which is raised to 2 s. 20 s buffered gives 10 s, which is cut
            // to 8 s.
            if (timeoutDurationNanos < mTimeoutRange.lowerEndpoint()) {
                timeoutDurationNanos = mTimeoutRange.lowerEndpoint();
            } else {
                timeoutDurationNanos = mTimeoutRange.upperEndpoint();
            }
        }

        return timeoutDurationNanos;
    }
}
