package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsGraph;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsSharedInfo;
import com.amazon.avod.throughput.BandwidthStats;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

/**
 * Selector is a part of heuristic controller, it is responsible to select bitrate
 */
class QualitySelector {
    private final int mStreamIndex;
    private final HeuristicsCallbacks mCallbacks;
    private final BandwidthStats mBandwidthMonitor;
    private final ConfidenceEvaluator mConfidenceEvaluator;
    private final HeuristicsGraph mBufferDurationBandwidthDrainedGraph;
    private final HeuristicsGraph mBandwidthBandwidthKbpsDrainedGraph;
    /**
     * Used as the budget when the computed value is 0, for example when the average bandwidth is 0
     * or a ratio projects to 0.
     */
    private final int mDefaultBandwidthBitsPerSecond;
    private final HeuristicsSharedInfo mHeuristicsSharedInfo;
    private final HeuristicsGraph mBandwidthAdjustRatioWhenNotPlayingGraph;

    /**
     * Creates QualitySelector with the given input values
     *
     * @param streamIndex             Type of the stream (audio/text/video)
     * @param bandwidthMonitor        Shared bandwidth monitor that will be used to measure the
     *                                bandwidth history and current bandwidth.
     * @param mediaLibCallbacks       Callbacks that are used to communicate with mediaLib.
     * @param confidenceEvaluator     Represent the confidence we have in the network performance.
     * @param heuristicsSharedInfo    Shared info used to get the playback state.
     */
    QualitySelector(final int streamIndex,
                    final BandwidthStats bandwidthMonitor,
                    final HeuristicsCallbacks mediaLibCallbacks,
                    final ConfidenceEvaluator confidenceEvaluator,
                    @Nonnull final HeuristicsSharedInfo heuristicsSharedInfo) {
        this(streamIndex, bandwidthMonitor,
                mediaLibCallbacks, confidenceEvaluator,
                ShortBufferHeuristicsConfig.getInstance(),
                heuristicsSharedInfo);
    }

    /**
     * Creates QualitySelector with the given input values
     *
     * @param streamIndex             Type of the stream (audio/text/video)
     * @param bandwidthMonitor        Shared bandwidth monitor that will be used to measure the
     *                                bandwidth history and current bandwidth.
     * @param mediaLibCallbacks       Callbacks that are used to communicate with mediaLib.
     * @param confidenceEvaluator     Represent the confidence we have in the network performance.
     * @param heuristicsConfig        Static configurations used for heuristics
     * @param heuristicsSharedInfo    Shared info used to get the playback state.
     */
    @VisibleForTesting
    QualitySelector(final int streamIndex,
                    @Nonnull final BandwidthStats bandwidthMonitor,
                    @Nonnull final HeuristicsCallbacks mediaLibCallbacks,
                    @Nonnull final ConfidenceEvaluator confidenceEvaluator,
                    @Nonnull final ShortBufferHeuristicsConfig heuristicsConfig,
                    @Nonnull final HeuristicsSharedInfo heuristicsSharedInfo) {
        mStreamIndex = streamIndex;
        mBandwidthMonitor = bandwidthMonitor;
        mCallbacks = mediaLibCallbacks;
        mConfidenceEvaluator = confidenceEvaluator;
        mHeuristicsSharedInfo = heuristicsSharedInfo;
        mBufferDurationBandwidthDrainedGraph =
                heuristicsConfig.getBufferDurationMillisToDrainedBandwidthRatioGraph();
        mBandwidthBandwidthKbpsDrainedGraph =
                heuristicsConfig.getBandwidthKbpsToDrainedBandwidthRatioGraph();
        mDefaultBandwidthBitsPerSecond = heuristicsConfig.getStartVideoBitrateBitsPerSecond();
        mBandwidthAdjustRatioWhenNotPlayingGraph = heuristicsConfig.getBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying();
    }


    private int findLowestBitrateIndex(final int fragmentIndex) {
        // With no qualities this stays 0. For equal bitrates the first index wins, because the
        // comparison is strict.
        int lowestBitrateIndex = 0;
        int qualityCount = mCallbacks.fragmentQualityCount(mStreamIndex, fragmentIndex);
        int lowestBitrate = Integer.MAX_VALUE;
        for (int i = 0; i < qualityCount; i++) {
            final int bitsPerSecond = mCallbacks.fragmentBitrate(mStreamIndex, fragmentIndex, i);
            if (bitsPerSecond < lowestBitrate) {
                lowestBitrate = bitsPerSecond;
                lowestBitrateIndex = i;
            }
        }

        return lowestBitrateIndex;
    }

    /**
     * Selects the best quality index for a given fragmentIndex
     *
     * @param bufferDepthMillis Buffer depth
     * @param fragmentIndex Fragment Index
     * @return selected quality index
     */
    int select(final int bufferDepthMillis, final int fragmentIndex) {
        // Convert bandwidth in bits per second
        final long bandWidthBitsPerSecond = DataUnit.BYTES.toBits(mBandwidthMonitor.getAvgBandwidthBps());
        // Convert bandwidth in kilobits per second
        final float bandWidthKiloBitsPerSecond = DataUnit.BITS.toKiloBits(bandWidthBitsPerSecond);
        // Apply confidence
        final long confidentBandWidthBitsPerSecond = (long) (bandWidthBitsPerSecond *
                mConfidenceEvaluator.getConfidence());
        // Find two ratio to select a bandwidth, the chosen one is the smaller one.
        final double ratioFromBufferDepth = mBufferDurationBandwidthDrainedGraph
                .project(bufferDepthMillis);
        // Taking the smaller of the two config ratios makes the choice follow whichever of buffer
        // depth and bandwidth is more cautious.
        final double ratioFromBandwidthKbps = mBandwidthBandwidthKbpsDrainedGraph
                .project(bandWidthKiloBitsPerSecond);
        final double minRatio =
                Math.min(ratioFromBufferDepth, ratioFromBandwidthKbps);

        // Calculate how much bandwidth we are going to use
        long finalBandwidthDrained;
        // Outside playback the not-playing graph can only raise the ratio, never lower it, because
        // of the max.
        if (mHeuristicsSharedInfo.getPlaybackState() != HeuristicsPlaybackState.Playing) {
            // When the player is not playing, a separate graph can raise the ratio
            final double secondRatio = mBandwidthAdjustRatioWhenNotPlayingGraph.project(bandWidthKiloBitsPerSecond);
            finalBandwidthDrained = (long) (Math.max(minRatio, secondRatio)*
                   confidentBandWidthBitsPerSecond);
        } else {
            // Example: 500,000 B/s is 4,000,000 bps. Confidence 0.8 gives 3,200,000, and ratio
            // 0.75 gives a budget of 2,400,000 bps. The casts truncate.
            finalBandwidthDrained = (long) (minRatio * confidentBandWidthBitsPerSecond);
        }
        // A zero budget would leave only the lowest bitrate selectable, so the configured start
        // bitrate replaces it.
        if (finalBandwidthDrained == 0) {
            finalBandwidthDrained = mDefaultBandwidthBitsPerSecond;
        }

        DLog.logf("final bandwidth drained bps: %s", finalBandwidthDrained);

        // Pick the highest bitrate below the drained bandwidth, falling back to the lowest bitrate
        final int qualityCount = mCallbacks
                .fragmentQualityCount(mStreamIndex, fragmentIndex);
        // Seeding with the lowest bitrate means the result is never below it, even when every
        // quality exceeds the budget.
        int result = findLowestBitrateIndex(fragmentIndex);
        int lowestBitrate = mCallbacks
                .fragmentBitrate(mStreamIndex, fragmentIndex, result);
        for (int i = 0; i < qualityCount; i++) {
            final int bitRate =
                    mCallbacks.fragmentBitrate(mStreamIndex, fragmentIndex, i);

            // Must be strictly below the budget and strictly above the current pick. With bitrates
            // of 800k, 1.5M and 3M and a budget of 2,400,000, the 1.5M quality wins.
            if (bitRate < finalBandwidthDrained && bitRate > lowestBitrate) {
                lowestBitrate = bitRate;
                result = i;
            }
        }
        return result;
    }

}
