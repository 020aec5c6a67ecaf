package com.amazon.avod.qos.model.internal;

import com.amazon.avod.qos.internal.SummaryStats;
import com.amazon.avod.qos.internal.WindowedSummaryStats;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.google.common.annotations.VisibleForTesting;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Class that tracks metrics on a Primitive Session level - that is, between two pauses
 */
@NotThreadSafe
public class PrimitiveSessionContext {
    /**
     * Window lengths for the recent-value stats, which feed only buildCommonMetrics. The
     * whole-session averages in buildSessionMetrics use the unwindowed SummaryStats.
     */
    private static final int BANDWIDTH_WINDOW_LENGTH = 32;
    private static final int FRAMERATE_WINDOW_LENGTH = 256;

    private final SummaryStats mBandwidth;
    private final SummaryStats mBitrate;
    private final SummaryStats mBufferFullness;
    private final SummaryStats mDownloadTime;
    private final SummaryStats mMaxBuffer;
    private final String mPrimitiveSessionId;
    private final SummaryStats mFrameRate;

    /*
     * Below are used for values where we keep track of the same thing in two different ways (e.g. having a total and a "recent" value)
     * Code calling into PrimitiveSessionContext needs to know about these and do the right thing when setting attributes
     */
    private final WindowedSummaryStats mBandwidthWindow;

    private final WindowedSummaryStats mFrameRateWindow;

    /*
     * These values get set at specific times. For these 'set' semantics make the most sense.
     * Use these sparingly, and for data that is generally only set once per primitive session
     */
    @Nullable
    private Long mFinalPlaybackIndexSeconds = null;

    @Nullable
    private Long mInitialPlaybackIndexSeconds = null;

    /*
     * Simple counters and totals
     */
    private int mFatalErrorCount = 0;

    private long mBytesStreamed = 0L;

    // Stream switches
    private int mUpshiftCount = 0;
    private int mDownshiftCount = 0;

    // Bad perf
    private int mTotalDroppedFrames = 0;
    /**
     * This is the recent dropped-frame figure, and mTotalDroppedFrames is the cumulative one.
     * updatePerformanceData overwrites both with the caller's values instead of adding to them.
     */
    private int mDroppedFrames = 0;

    // User actions
    private int mSeekForwardCount = 0;
    private int mSeekBackwardsCount = 0;
    private int mPauseCount = 0;
    private int mBufferCount = 0;

    /**
     * Used to get instances of {@link PrimitiveSessionContext}
     */
    public static final PrimitiveSessionContext.Factory FACTORY = new PrimitiveSessionContext.Factory();

    /**
     * Creates a new Primitive Session context with a Unique PrimitiveSessionId
     */
    private PrimitiveSessionContext() {
        // Every statistic gets its own instance, because sharing one would mix two series into a
        // single mean. Each context also gets a new random id.
        this(new SummaryStats(),
                new SummaryStats(),
                new SummaryStats(),
                new SummaryStats(),
                new SummaryStats(),
                new SummaryStats(),
                new WindowedSummaryStats(BANDWIDTH_WINDOW_LENGTH),
                new WindowedSummaryStats(FRAMERATE_WINDOW_LENGTH),
                UUID.randomUUID().toString());
    }

    /**
     * The instances are stored as given, with no null check, so tests can pass stubs.
     */
    @VisibleForTesting
    PrimitiveSessionContext(@Nonnull final SummaryStats bandwidth,
                            @Nonnull final SummaryStats bitrate,
                            @Nonnull final SummaryStats bufferFullness,
                            @Nonnull final SummaryStats downloadTime,
                            @Nonnull final SummaryStats maxBuffer,
                            @Nonnull final SummaryStats frameRate,
                            @Nonnull final WindowedSummaryStats bandwidthWindow,
                            @Nonnull final WindowedSummaryStats frameRateWindow,
                            @Nonnull final String primitiveSessionId) {
        mBandwidth = bandwidth;
        mBitrate = bitrate;
        mBufferFullness = bufferFullness;
        mDownloadTime = downloadTime;
        mMaxBuffer = maxBuffer;
        mPrimitiveSessionId = primitiveSessionId;
        mFrameRate = frameRate;

        mBandwidthWindow = bandwidthWindow;
        mFrameRateWindow = frameRateWindow;
    }

    // Common fields...

    /**
     * Set all the Common Metrics from this Primitive Session, onto the metricsBuilder
     */
    public void buildCommonMetrics(@Nonnull final MetricsBuilder metricsBuilder) {
        //  Note that these values are intentionally based on WindowedSummaryStats, while further down it is SummaryStats
        metricsBuilder.avgStreamingFrameRate(mFrameRateWindow.getArithmeticMeanOrNull())
                .bytesStreamed(mBytesStreamed)
                .downloadBandwidth(mBandwidthWindow.getArithmeticMeanOrNull())
                .droppedFrames(mDroppedFrames)
                .errorCount(mFatalErrorCount)
                .primitiveSessionId(mPrimitiveSessionId);

        // The streaming session id is reported with the same value as the primitive session id.
        metricsBuilder.streamingSessionId(mPrimitiveSessionId);
    }

    // Session data

    /**
     * Sets all the Session metrics from this Primitive Session, onto the metricsBuilder
     */
    public void buildSessionMetrics(@Nonnull final MetricsBuilder metricsBuilder) {
        // Note that these values are intentionally based on SummaryStats, while the other methods use WindowedSummaryStats
        metricsBuilder.avgBandwidth(mBandwidth.getArithmeticMeanOrNull())
                .avgBufferFullness(mBufferFullness.getArithmeticMeanOrNull())
                .avgDownloadTime(mDownloadTime.getArithmeticMeanOrNull())
                .avgFragmentBitrate(mBitrate.getArithmeticMeanOrNull())
                .avgFrameRate(mFrameRate.getArithmeticMeanOrNull())
                .avgMaxBufferSize(mMaxBuffer.getArithmeticMeanOrNull())
                .bufferCount(mBufferCount)
                .downshiftCount(mDownshiftCount)
                .droppedFrameCount(mTotalDroppedFrames)
                .ffCount(mSeekForwardCount)
                .fromTimecode(mInitialPlaybackIndexSeconds)
                .pauseCount(mPauseCount)
                .rewCount(mSeekBackwardsCount)
                .stddevBandwidth(mBandwidth.getStandardDeviationOrNull())
                .stddevBufferFullness(mBufferFullness.getStandardDeviationOrNull())
                .stddevDownloadTime(mDownloadTime.getStandardDeviationOrNull())
                .stddevFragmentBitrate(mBitrate.getStandardDeviationOrNull())
                .stddevFrameRate(mFrameRate.getStandardDeviationOrNull())
                .stddevMaxBufferSize(mMaxBuffer.getStandardDeviationOrNull())
                .toTimecode(mFinalPlaybackIndexSeconds)
                .upshiftCount(mUpshiftCount);
    }

    // Getters

    public Long getFinalPlaybackIndexSeconds() {
        // This is null until setFinalPlaybackIndexSeconds is called, or if it was set to null.
        return mFinalPlaybackIndexSeconds;
    }

    public String getPrimitiveSessionId() {
        return mPrimitiveSessionId;
    }

    // Incrementers

    public void incrementBufferCount() {
        mBufferCount++;
    }

    public void incrementDownshiftCount() {
        mDownshiftCount++;
    }

    public void incrementErrorCount() {
        mFatalErrorCount++;
    }

    public void incrementPauseCount() {
        mPauseCount++;
    }

    public void incrementSeekBackwardsCount() {
        mSeekBackwardsCount++;
    }

    public void incrementSeekForwardCount() {
        mSeekForwardCount++;
    }

    public void incrementUpshiftCount() {
        mUpshiftCount++;
    }

    // Setters

    public void setFinalPlaybackIndexSeconds(@Nullable final Long finalPlaybackIndexSeconds) {
        mFinalPlaybackIndexSeconds = finalPlaybackIndexSeconds;
    }

    public void setInitialPlaybackIndexSeconds(@Nullable final Long initialPlaybackIndexSeconds) {
        mInitialPlaybackIndexSeconds = initialPlaybackIndexSeconds;
    }

    /**
     * Each frame-rate sample goes to both the windowed and the whole-session stats. That keeps the
     * recent and overall averages in step. Dropping either append would skew one of the two
     * reports.
     */
    public void updatePerformanceData(final int droppedFramesRecent, final int totalDroppedFrames, final double frameRate) {
        mTotalDroppedFrames = totalDroppedFrames;
        mDroppedFrames = droppedFramesRecent;
        mFrameRateWindow.append(frameRate);
        mFrameRate.append(frameRate);
    }

    public void updateStreamingStatistics(final long bandwidth,
                                          final long bitrate,
                                          final long bufferFullness,
                                          final long downloadTime,
                                          final long maxBufferSize,
                                          final long bytesStreamed) {
        // Only bandwidth is tracked both windowed and overall. The other inputs feed whole-session
        // stats only.
        mBandwidth.append(bandwidth);
        mBandwidthWindow.append(bandwidth);

        mBitrate.append(bitrate);

        mBufferFullness.append(bufferFullness);

        mDownloadTime.append(downloadTime);

        mMaxBuffer.append(maxBufferSize);

        // Bytes accumulate, so callers must pass the amount since the last update, not a running
        // total. For example, calls with 100 and then 150 report 250.
        mBytesStreamed += bytesStreamed;
    }
    
    public static class Factory {
        /**
         * The constructor is protected so that subclasses can override createContext. Outside code
         * uses FACTORY.
         */
        protected Factory() {
            // Nothing to do
        }

        /**
         * @return a Fresh {@link PrimitiveSessionContext}
         */
        public PrimitiveSessionContext createContext() {
            // Every call returns an independent context with a new id and zeroed counters. The
            // class is not thread safe, so each context should be confined to one thread.
            return new PrimitiveSessionContext();
        }
    }
}
