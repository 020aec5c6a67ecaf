package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.collect.Range;

/**
 * Central place where the Fragment Timeout Strategies have been composed. In case of download
 * sessions we use a fixed interval for timeout. In case of Streaming we use different Timeout
 * strategies for audio and video.
 */
public class FragmentTimeoutSelectorFactory {

    private final SmoothStreamingPlaybackConfig mPlaybackConfig;

    public FragmentTimeoutSelectorFactory(final SmoothStreamingPlaybackConfig playbackConfig) {
        this.mPlaybackConfig = playbackConfig;
    }

    /**
     * Each call builds a new selector chain. Selectors are not shared between streams.
     */
    public FragmentTimeoutSelector newTimeoutSelector(final ContentSessionContext contentSessionContext,
            final StreamIndex streamIndex) {
        FragmentTimeoutSelector timeoutSelector;

        switch (contentSessionContext.getSessionType()) {
            case STREAMING:
            // Range.closed throws IllegalArgumentException if the configured minimum timeout
            // exceeds the maximum. A bad streaming config therefore fails here.
            case LIVE_CACHE:
                // Streaming Behavior.
                BufferAwareTimeoutSelector streamingTimeoutSelector = new BufferAwareTimeoutSelector(
                            Range.closed(
                                    mPlaybackConfig.getStreamingMinFragmentTimeout().getTotalNanoSeconds(),
                                    mPlaybackConfig.getStreamingMaxFragmentTimeout().getTotalNanoSeconds()),
                            mPlaybackConfig.getStreamingTimeoutScalingFactor());
                // Video drops the timeout on any retry at the same bitrate as the previous
                // attempt. Audio drops it only after the configured number of tries.
                if (streamIndex.isVideo()) {
                    // RetryQualityTrackingFragmentTimeoutSelector tracks the Quality Level that was
                    // tried previously and disables timeout on retry at the same quality.
                    timeoutSelector = new RetryQualityTrackingFragmentTimeoutSelector(streamingTimeoutSelector);
                } else {
                    // RetryCountingFragmentTimeoutSelector disables timeout after a configured
                    // number of tries.
                    timeoutSelector = new RetryCountingFragmentTimeoutSelector(
                            streamingTimeoutSelector, mPlaybackConfig.getStreamingAudioMaxTriesBeforeRemovingTimeout());
                }
                break;
            case PROGRESSIVE_PLAYBACK:
            case CONTENT_CACHE:
            case DOWNLOAD:
                // Download Behavior (Same for Audio and Video).
                 long fixedTimeout = mPlaybackConfig.getDownloadFixedFragmentTimeout().getTotalNanoSeconds();
                 // Equal endpoints make the clamp always return the fixed timeout, whatever the
                 // buffer level. The scaling factor has no effect.
                 timeoutSelector = new BufferAwareTimeoutSelector(Range.closed(fixedTimeout, fixedTimeout), 1.0);
                 break;
            default:
                // Any session type not listed above is rejected rather than given a default
                // timeout.
                throw new IllegalArgumentException("Unrecognized SessionType!");
        }

        return timeoutSelector;
    }

}
