/*
 * Adapts the shared short-buffer heuristics config to a flat interface of primitives, arrays and
 * strings: time spans become total nanoseconds or milliseconds, each graph is split into separate
 * X and Y value arrays, and enum settings become their names or ordinals. A single instance wraps
 * ShortBufferHeuristicsConfig.getInstance() and is created on first call to getInstance(). Every
 * getter reads through to the wrapped config on each call, so this class holds no state of its
 * own. The two validated getters parse a strategy name back into its enum and return its ordinal,
 * or a fixed default when the name cannot be resolved.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * Implementation of the {@link NativeShortBufferHeuristicsConfig} interface, thin wrapper around {@link ShortBufferHeuristicsConfig}.
 */
public class G2S2NativeShortBufferHeuristicsConfig implements NativeShortBufferHeuristicsConfig {

    /**
     * The only source of values; no getter caches or transforms anything beyond unit and type
     * conversion.
     */
    private final ShortBufferHeuristicsConfig mConfig;

    /**
     * Private, so the holder's instance is the only one that exists.
     */
    private G2S2NativeShortBufferHeuristicsConfig(final ShortBufferHeuristicsConfig config) {
        mConfig = config;
    }

    /**
     * The nested holder class is initialized by the JVM only when INSTANCE is first read, which
     * makes creation lazy and happen exactly once, even across threads.
     */
    private static class SingletonHolder {
        private static final G2S2NativeShortBufferHeuristicsConfig INSTANCE = new G2S2NativeShortBufferHeuristicsConfig(ShortBufferHeuristicsConfig.getInstance());
    }

    public static G2S2NativeShortBufferHeuristicsConfig getInstance() { return SingletonHolder.INSTANCE; }

    @Override
    public int getAudioSubtitleConcurrentDownloadRequests() {
        return mConfig.getAudioSubtitleConcurrentDownloadRequests();
    }

    @Override
    public long getAudioSubtitleDownloadTimeoutNanos() {
        return mConfig.getAudioSubtitleDownloadTimeout().getTotalNanoSeconds();
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioGraphXValue() {
        // X and Y arrays come from two separate reads of the wrapped graph, one per getter.
        return mConfig.getBandwidthKbpsToDrainedBandwidthRatioGraph().getXValues();
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioGraphYValue() {
        return mConfig.getBandwidthKbpsToDrainedBandwidthRatioGraph().getYValues();
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingXValue() {
        return mConfig.getBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying().getXValues();
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingYValue() {
        return mConfig.getBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying().getYValues();
    }

    @Override
    public double[] getBufferDurationMillisToDrainedBandwidthRatioXVvalue() {
        return mConfig.getBufferDurationMillisToDrainedBandwidthRatioGraph().getXValues();
    }

    @Override
    public double[] getBufferDurationMillisToDrainedBandwidthRatioYVvalue() {
        return mConfig.getBufferDurationMillisToDrainedBandwidthRatioGraph().getYValues();
    }

    @Override
    public long getBufferThresholdToRestrictConcurrentDownloadsMillis() {
        // This threshold is exposed in milliseconds, unlike the other durations here, which are in
        // nanoseconds.
        return mConfig.getBufferThresholdToRestrictConcurrentDownloads().getTotalMilliseconds();
    }

    @Override
    public float getConfidenceStep() {
        return mConfig.getConfidenceStep();
    }

    @Override
    public float getFragmentSizeOverhead() {
        return mConfig.getFragmentSizeOverhead();
    }

    @Override
    public float getMaxConfidence() {
        return mConfig.getMaxConfidence();
    }

    @Override
    public long getMaxVideoDownloadTimeoutNanos() {
        return mConfig.getMaxVideoDownloadTimeout().getTotalNanoSeconds();
    }

    @Override
    public float getMinConfidence() {
        return mConfig.getMinConfidence();
    }

    @Override
    public long getMinVideoDownloadTimeoutNanos() {
        return mConfig.getMinVideoDownloadTimeout().getTotalNanoSeconds();
    }

    @Override
    public int getNumberOfFutureFragmentsToCheck() {
        return mConfig.getNumberOfFutureFragmentsToCheck();
    }

    @Override
    public int getNumberOfLatencySamples() {
        return mConfig.getNumberOfLatencySamples();
    }

    @Nonnull
    @Override
    public String getReviewDownloadProgressStrategy() {
        // The enum's name() is the string that getValidatedReviewDownloadProgressStrategy parses
        // back; a null enum from the wrapped config throws NullPointerException here.
        return mConfig.getReviewDownloadProgressStrategy().name();
    }

    @Override
    public float getStartConfidence() {
        return mConfig.getStartConfidence();
    }

    @Override
    public int getStartVideoBitrateBitsPerSecond() {
        return mConfig.getStartVideoBitrateBitsPerSecond();
    }

    @Nonnull
    @Override
    public String getTimeoutCalculationStrategy() {
        return mConfig.getTimeoutCalculationStrategy().name();
    }

    @Override
    public long getUnReviewTimeNanos() {
        return mConfig.getUnReviewTime().getTotalNanoSeconds();
    }

    @Override
    public int getValidatedReviewDownloadProgressStrategy() {
        try {
            // Round trip name to enum to ordinal; valueOf throws IllegalArgumentException for an
            // unknown name, and the null case surfaces as NullPointerException from the call
            // above, so both are caught.
            return ReviewDownloadProgressStrategy.valueOf(getReviewDownloadProgressStrategy()).ordinal();
        } catch (final NullPointerException | IllegalArgumentException e) {
            DLog.exceptionf(e, "Unable to get review download progress strategy from config, returning default");
            // The returned int is an ordinal, so reordering the enum's constants changes what
            // callers receive.
            return ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS.ordinal();
        }
    }

    @Override
    public int getValidatedTimeoutStrategy() {
        try {
            // Same round trip as the review strategy: an unresolvable or null name falls through
            // to the catch.
            return TimeoutStrategy.valueOf(getTimeoutCalculationStrategy()).ordinal();
        } catch (final NullPointerException | IllegalArgumentException e) {
            DLog.exceptionf(e, "Unable to get timeout strategy from config, returning default");
            // Default used whenever the configured timeout strategy cannot be resolved.
            return TimeoutStrategy.BUFFERED_DURATION.ordinal();
        }
    }

    @Override
    public int getVideoConcurrentDownloadRequests() {
        return mConfig.getVideoConcurrentDownloadRequests();
    }

    @Override
    public long getVideoDownloadReservedTimeNanos() {
        return mConfig.getVideoDownloadReservedTime().getTotalNanoSeconds();
    }

    @Override
    public long getVideoDownloadTimeoutWhenNotPlayingNanos() {
        return mConfig.getVideoDownloadTimeoutWhenNotPlaying().getTotalNanoSeconds();
    }

}
