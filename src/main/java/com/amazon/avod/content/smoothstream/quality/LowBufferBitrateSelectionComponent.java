package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.framework.network.NetworkHistory;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Selects a quality according to how much content is buffered. If the amount of buffered content
 * is at or below a certain threshold, the quality level is picked from the available bandwidth.
 *
 * The configuration parameters for this component's thresholds are retrieved from
 * {@link SmoothStreamingHeuristicConfig} at runtime.
 *
 * The very first selection (no previous quality and nothing buffered) uses an initial quality
 * based on the last session's network performance, coming from `NetworkHistoryManager`.
 */
public class LowBufferBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final float mThreshold;
    private final long mControlTimeInNanoseconds;
    private final SmoothStreamingPlaybackConfig mConfig;
    private final NetworkHistoryManager mNetworkHistoryManager;

    private QualityLevel mInitialQuality;

    public LowBufferBitrateSelectionComponent(@Nonnull final SmoothStreamingHeuristicConfig smoothStreamingHeuristicConfig,
                                             @Nonnull final SmoothStreamingPlaybackConfig config,
                                             @Nonnull final NetworkHistoryManager networkHistoryManager) {
        mConfig = config;
        mNetworkHistoryManager = networkHistoryManager;
        //This is the fraction considered during a bitrate selection. E.g. if lookupFactor is 0.7f, we only
        //allow 70% of a calculated bandwidth amount of a track to be played.
        mThreshold = smoothStreamingHeuristicConfig.getLookupFactor();
        //Amount of buffered content (in nanoseconds) up to which the quality is picked from the
        //measured bandwidth.
        mControlTimeInNanoseconds = smoothStreamingHeuristicConfig.getLowBufferControlDurationInNanos();
    }

    /**
     * Scales a raw bandwidth by the lookup factor and truncates toward zero. For example,
     * 2,000,000 bps with a factor of 0.7 gives 1,400,000.
     */
    private int getAvailableBandwidth(final int rawBandwidth) {
        return (int) (rawBandwidth * mThreshold);
    }

    /**
     * Delegates to the stream's less-than-or-equal lookup at the given chunk position.
     */
    private QualityLevel selectQualityLevelForBandwidth(@Nonnegative final int currentPosition,
                                                        @Nonnull final StreamIndex video,
                                                        @Nonnegative final int bandwidth) {
        return video.getQualityLevelLessThanEqual(currentPosition, bandwidth);
    }

    /**
     * Null until initialize has run.
     */
    public QualityLevel getInitialQuality() {
        return mInitialQuality;
    }

    @Override
    public void initialize(final ContentSessionContext sessionContext) {
        final Manifest manifest = sessionContext.getManifest();

        // v--- Picking video quality based on the last successful session's bandwidth
        final NetworkHistory historicalNetworkHistory = mConfig.useLastBandwidthForAccessPointOnResume() ?
                mNetworkHistoryManager.getCurrentNetworkHistory() :
                null;
        // With no history (feature off or none recorded), the configured empty-buffer cap is used
        // as is. Only the historical average is scaled by the lookup factor.
        final int bandwidth = (null == historicalNetworkHistory) ?
                mConfig.getMaxVideoBitrateWhenBufferEmpty() :
                getAvailableBandwidth(historicalNetworkHistory.getAverageBandwidthBps());

        final StreamIndex video = manifest.getVideoStream();
        // The initial level is always looked up on the video stream, at its current consumption
        // head.
        mInitialQuality = selectQualityLevelForBandwidth(sessionContext.getState().getConsumptionHead(video.getIndex()), video, bandwidth);
        // ^--- Picking video quality based on the last successful session's bandwidth

        DLog.logf("Selected initial video quality level of %s", mInitialQuality.getBitrate());
    }

    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState state,
                                      @Nonnull final QualityLevel selectedQualityLevel) {
        QualityLevel newQuality = selectedQualityLevel;
        // Both conditions are needed for the first selection. If a previous quality exists, the
        // initial quality is not reused even when nothing is buffered.
        if ((null == state.getPreviousQuality()) && (0 == state.getBufferedContentInNanos())) {
            newQuality = mInitialQuality;
        } else if (state.getBufferedContentInNanos() <= mControlTimeInNanoseconds) {
            // v--- Buffer is still low. Use our throughput to pick a quality.
            final int throughputAvailable = getAvailableBandwidth(state.getBandwidth());
            // The comparison with the control time is inclusive. This lookup uses the state's
            // stream and chunk, not the consumption head used in initialize.
            newQuality = selectQualityLevelForBandwidth(state.getChunkIndex(), state.getStream(), throughputAvailable);
        }
        // When buffered content is above the control time, the incoming selection passes through
        // unchanged.
        return newQuality;
    }
}
