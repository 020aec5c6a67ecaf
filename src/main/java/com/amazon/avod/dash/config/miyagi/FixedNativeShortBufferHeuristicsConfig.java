/*
 * Builds an immutable short buffer heuristics configuration by resolving every setting once, in
 * the constructor. Each "sbh_" key is looked up through the base class's override-then-app-load
 * maps, and the matching getter of the supplied NativeShortBufferHeuristicsConfig gives the value
 * when the key is absent or unparseable. Graph settings are kept as HeuristicsGraph objects and
 * handed out as separate X and Y arrays. The two strategy names are stored as plain strings and
 * turned into enum ordinals only on request, with a fixed enum constant returned when a name is
 * null or unknown.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicsGraph;
import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.content.dash.quality.heuristic.shortbuffer.NativeShortBufferHeuristicsConfig;
import com.amazon.avod.util.DLog;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * This is the short buffer heuristics configuration that contains fixed short buffer heuristics values and, manages all of the client side overrides
 */
@Immutable
class FixedNativeShortBufferHeuristicsConfig extends HeuristicsConfigBase implements NativeShortBufferHeuristicsConfig {

    /**
     * All fields are final and set only in the constructor, so each getter returns the value
     * resolved at construction time.
     */
    private final int mAudioSubtitleConcurrentDownloadRequests;
    private final int mVideoConcurrentDownloadRequests;
    private final int mNumberOfFutureFragmentsToCheck;

    /**
     * Nanosecond spans are held as long because an int holds at most about 2.1 seconds in
     * nanoseconds.
     */
    private final long mAudioSubtitleDownloadTimeoutNanos;
    private final long mMinVideoDownloadTimeoutNanos;
    private final long mMaxVideoDownloadTimeoutNanos;
    private final long mVideoDownloadReservedTimeNanos;

    private final float mMinConfidence;
    private final float mMaxConfidence;
    private final float mStartConfidence;
    private final float mConfidenceStep;
    private final float mFragmentSizeOverhead;

    /**
     * Each graph is stored whole so that its X and Y arrays come from the same source, either the
     * override string or the delegate's defaults, never a mix of the two.
     */
    private final HeuristicsGraph mBufferDurationMillisToDrainedBandwidthRatioGraph;
    private final HeuristicsGraph mBandwidthKbpsToDrainedBandwidthRatioGraph;
    private final int mStartVideoBitrateBitsPerSecond;
    private final HeuristicsGraph mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying;
    private final long mUnReviewTimeNanos;
    private final long mVideoDownloadTimeoutWhenNotPlayingNanos;
    private final int mNumberOfLatencySamples;
    /**
     * Kept as raw names, because getStringConfigValue accepts any string; matching against the
     * enums happens later in getValidatedTimeoutStrategy and
     * getValidatedReviewDownloadProgressStrategy.
     */
    private final String mTimeoutCalculationStrategy;
    private final String mReviewDownloadProgressStrategy;
    private final long mBufferThresholdToRestrictConcurrentDownloadsMillis;

    FixedNativeShortBufferHeuristicsConfig(
            final Map<String, String> overriddenValues,
            final Map<String, String> appLoadValues,
            final NativeShortBufferHeuristicsConfig shortBufferHeuristicsConfig
    ) {
        // Must run before the lookups below, since every getXConfigValue call reads the two maps
        // stored by the base constructor.
        super(overriddenValues, appLoadValues);

        // The delegate getter is evaluated as the argument even when an override exists, so a null
        // shortBufferHeuristicsConfig fails here with a NullPointerException.
        mAudioSubtitleConcurrentDownloadRequests = getIntegerConfigValue("sbh_audioSubtitleConcurrentDownloadRequests",
                shortBufferHeuristicsConfig.getAudioSubtitleConcurrentDownloadRequests());
        // Example: if the overrides map "sbh_videoConcurrentDownloadRequests" to "abc",
        // Integer.parseInt fails, a warning is logged and the delegate's value is used instead.
        mVideoConcurrentDownloadRequests = getIntegerConfigValue("sbh_videoConcurrentDownloadRequests",
                shortBufferHeuristicsConfig.getVideoConcurrentDownloadRequests());
        mNumberOfFutureFragmentsToCheck = getIntegerConfigValue("sbh_numberOfFutureFragmentsToCheck",
                shortBufferHeuristicsConfig.getNumberOfFutureFragmentsToCheck());

        mAudioSubtitleDownloadTimeoutNanos = getLongConfigValue("sbh_audioSubtitleDownloadTimeoutNanos",
                shortBufferHeuristicsConfig.getAudioSubtitleDownloadTimeoutNanos());
        mMinVideoDownloadTimeoutNanos = getLongConfigValue("sbh_minVideoDownloadTimeoutNanos",
                shortBufferHeuristicsConfig.getMinVideoDownloadTimeoutNanos());
        mMaxVideoDownloadTimeoutNanos = getLongConfigValue("sbh_maxVideoDownloadTimeoutNanos",
                shortBufferHeuristicsConfig.getMaxVideoDownloadTimeoutNanos());
        mVideoDownloadReservedTimeNanos = getLongConfigValue("sbh_videoDownloadReservedTimeNanos",
                shortBufferHeuristicsConfig.getVideoDownloadReservedTimeNanos());

        // Floats are read with Float.parseFloat, so "0.8" and "8e-1" both give 0.8, and an
        // unparseable string keeps the delegate's value.
        mMinConfidence = getFloatConfigValue("sbh_minConfidence", shortBufferHeuristicsConfig.getMinConfidence());
        mMaxConfidence = getFloatConfigValue("sbh_maxConfidence", shortBufferHeuristicsConfig.getMaxConfidence());
        mStartConfidence = getFloatConfigValue("sbh_startConfidence", shortBufferHeuristicsConfig.getStartConfidence());
        mConfidenceStep = getFloatConfigValue("sbh_confidenceStep", shortBufferHeuristicsConfig.getConfidenceStep());
        mFragmentSizeOverhead = getFloatConfigValue("sbh_fragmentSizeOverhead", shortBufferHeuristicsConfig.getFragmentSizeOverhead());

        // An override string is parsed by HeuristicsGraph.parseHeuristicsGraphFromString. If it
        // fails, or yields no X points, a graph is built from the delegate's X and Y arrays.
        mBufferDurationMillisToDrainedBandwidthRatioGraph =
                getHeuristicsGraphConfigValue("sbh_bufferDurationMillisToDrainedBandwidthRatioGraph",
                shortBufferHeuristicsConfig.getBufferDurationMillisToDrainedBandwidthRatioXVvalue(),
                shortBufferHeuristicsConfig.getBufferDurationMillisToDrainedBandwidthRatioYVvalue());
        mBandwidthKbpsToDrainedBandwidthRatioGraph =
                getHeuristicsGraphConfigValue("sbh_bandwidthKbpsToDrainedBandwidthRatioGraph",
                shortBufferHeuristicsConfig.getBandwidthKbpsToDrainedBandwidthRatioGraphXValue(),
                shortBufferHeuristicsConfig.getBandwidthKbpsToDrainedBandwidthRatioGraphYValue());
        mStartVideoBitrateBitsPerSecond = getIntegerConfigValue("sbh_startVideoBitrateBitsPerSecond",
                shortBufferHeuristicsConfig.getStartVideoBitrateBitsPerSecond());
        mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying =
                getHeuristicsGraphConfigValue("sbh_bandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying",
                shortBufferHeuristicsConfig.getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingXValue(),
                shortBufferHeuristicsConfig.getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingYValue());
        mUnReviewTimeNanos = getLongConfigValue("sbh_unReviewTimeNanos", shortBufferHeuristicsConfig.getUnReviewTimeNanos());
        mVideoDownloadTimeoutWhenNotPlayingNanos = getLongConfigValue("sbh_videoDownloadTimeoutWhenNotPlayingNanos",
                shortBufferHeuristicsConfig.getVideoDownloadTimeoutWhenNotPlayingNanos());

        mNumberOfLatencySamples = getIntegerConfigValue("sbh_numberOfLatencySamples", shortBufferHeuristicsConfig.getNumberOfLatencySamples());
        // Any non-null string is accepted here, including names that match no TimeoutStrategy
        // constant.
        mTimeoutCalculationStrategy = getStringConfigValue("sbh_timeoutCalculationStrategy", shortBufferHeuristicsConfig.getTimeoutCalculationStrategy());

        // As with the timeout strategy, no validation happens at this point; an unknown name is
        // stored and only falls back when converted.
        mReviewDownloadProgressStrategy = getStringConfigValue("sbh_reviewDownloadProgressStrategy",
                shortBufferHeuristicsConfig.getReviewDownloadProgressStrategy());
        mBufferThresholdToRestrictConcurrentDownloadsMillis = getLongConfigValue("sbh_bufferThresholdToRestrictConcurrentDownloadsMillis",
                shortBufferHeuristicsConfig.getBufferThresholdToRestrictConcurrentDownloadsMillis());
    }

    @Override
    public int getAudioSubtitleConcurrentDownloadRequests() {
        return mAudioSubtitleConcurrentDownloadRequests;
    }

    @Override
    public long getAudioSubtitleDownloadTimeoutNanos() {
        return mAudioSubtitleDownloadTimeoutNanos;
    }

    /**
     * Reads from the graph built in the constructor, so the X and Y getters of one graph always
     * describe the same curve.
     */
    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioGraphXValue() {
        return mBandwidthKbpsToDrainedBandwidthRatioGraph.getXValues();
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioGraphYValue() {
        return mBandwidthKbpsToDrainedBandwidthRatioGraph.getYValues();
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingXValue() {
        return mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying.getXValues();
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingYValue() {
        return mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying.getYValues();
    }

    @Override
    public double[] getBufferDurationMillisToDrainedBandwidthRatioXVvalue() {
        return mBufferDurationMillisToDrainedBandwidthRatioGraph.getXValues();
    }

    @Override
    public double[] getBufferDurationMillisToDrainedBandwidthRatioYVvalue() {
        return mBufferDurationMillisToDrainedBandwidthRatioGraph.getYValues();
    }

    @Override
    public long getBufferThresholdToRestrictConcurrentDownloadsMillis() {
        return mBufferThresholdToRestrictConcurrentDownloadsMillis;
    }

    @Override
    public float getConfidenceStep() {
        return mConfidenceStep;
    }

    @Override
    public float getFragmentSizeOverhead() {
        return mFragmentSizeOverhead;
    }

    @Override
    public float getMaxConfidence() {
        return mMaxConfidence;
    }

    @Override
    public long getMaxVideoDownloadTimeoutNanos() {
        return mMaxVideoDownloadTimeoutNanos;
    }

    @Override
    public float getMinConfidence() {
        return mMinConfidence;
    }

    @Override
    public long getMinVideoDownloadTimeoutNanos() {
        return mMinVideoDownloadTimeoutNanos;
    }

    @Override
    public int getNumberOfFutureFragmentsToCheck() {
        return mNumberOfFutureFragmentsToCheck;
    }

    @Override
    public int getNumberOfLatencySamples() {
        return mNumberOfLatencySamples;
    }

    @Override
    @Nonnull
    public String getReviewDownloadProgressStrategy() {
        return mReviewDownloadProgressStrategy;
    }

    @Override
    public float getStartConfidence() {
        return mStartConfidence;
    }

    @Override
    public int getStartVideoBitrateBitsPerSecond() {
        return mStartVideoBitrateBitsPerSecond;
    }

    @Override
    @Nonnull
    public String getTimeoutCalculationStrategy() {
        return mTimeoutCalculationStrategy;
    }

    @Override
    public long getUnReviewTimeNanos() {
        return mUnReviewTimeNanos;
    }

    /**
     * Enum.valueOf needs an exact, case-sensitive constant name. For example,
     * "early_review_download_progress" throws IllegalArgumentException, and a null name throws
     * NullPointerException. Both are caught, and the ordinal of EARLY_REVIEW_DOWNLOAD_PROGRESS is
     * returned. The result is an ordinal, so it depends on the declaration order of the enum's
     * constants.
     */
    @Override
    public int getValidatedReviewDownloadProgressStrategy() {
        int reviewDownloadProgressStrategy;
        try {
            final ReviewDownloadProgressStrategy strategy = ReviewDownloadProgressStrategy
                    .valueOf(getReviewDownloadProgressStrategy());
            reviewDownloadProgressStrategy = strategy.ordinal();
        } catch (NullPointerException | IllegalArgumentException ex) {
            // The result is not cached, so every call with a bad name logs the exception again.
            DLog.exceptionf(ex, "Unable to get review download progress strategy from config, returning default");

            reviewDownloadProgressStrategy = ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS.ordinal();
        }
        return reviewDownloadProgressStrategy;
    }

    /**
     * Uses the same conversion as the review strategy. An unknown or null name yields the ordinal
     * of BUFFERED_DURATION, and a valid name yields that constant's position in TimeoutStrategy.
     */
    @Override
    public int getValidatedTimeoutStrategy() {
        int selectedStrategy;
        try {
            final TimeoutStrategy timeoutStrategy = TimeoutStrategy.valueOf(getTimeoutCalculationStrategy());
            selectedStrategy = timeoutStrategy.ordinal();
        } catch (NullPointerException | IllegalArgumentException ex) {
            DLog.exceptionf(ex, "Unable to get timeout strategy from config, returning default");

            selectedStrategy = TimeoutStrategy.BUFFERED_DURATION.ordinal();
        }
        return selectedStrategy;
    }

    @Override
    public int getVideoConcurrentDownloadRequests() {
        return mVideoConcurrentDownloadRequests;
    }

    @Override
    public long getVideoDownloadReservedTimeNanos() {
        return mVideoDownloadReservedTimeNanos;
    }

    @Override
    public long getVideoDownloadTimeoutWhenNotPlayingNanos() {
        return mVideoDownloadTimeoutWhenNotPlayingNanos;
    }
}
