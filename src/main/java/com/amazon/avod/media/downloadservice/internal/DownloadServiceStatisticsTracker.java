package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.downloadservice.BandwidthStatistics;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;

import java.util.concurrent.TimeUnit;

/**
 * Tracks statistics regarding download requests.
 */
public class DownloadServiceStatisticsTracker {

    /**
     * Maintains statistics regarding previous downloads.
     */
    private final IntRollingStatisticsAggregator mBandwidthSampleAggregator;

    /**
     * Maintains statistics regarding query-to-response latency.
     */
    private final IntRollingStatisticsAggregator mLatencySampleAggregator;

    /** The most recently updated buffer length of the primary content. */
    private long mCurrentPrimaryContentBufferLengthInNanoseconds;

    /** Most recent bandwidth statistics. */
    private BandwidthStatistics mCurrentBandwidthStatistics;

    /**
     * samples is the window size of both rolling aggregators. The tracker starts with zero buffer
     * and all-zero bandwidth statistics, so getBandwidthStatistics never returns null.
     */
    public DownloadServiceStatisticsTracker(final int samples) {
        mBandwidthSampleAggregator = new IntRollingStatisticsAggregator(samples);
        mLatencySampleAggregator = new IntRollingStatisticsAggregator(samples);
        mCurrentPrimaryContentBufferLengthInNanoseconds = 0L;
        mCurrentBandwidthStatistics = new BandwidthStatistics(0, 0, 0);
    }

    /**
     * Estimates the time required to download the given number of bytes based on the latest estimate of
     * current operational conditions.
     *
     * @param sizeInBytes The number of bytes to download.
     * @return The estimated time in nanoseconds for the download to complete based on the current
     * operational conditions.
     */
    public long estimateDownloadTimeInNanos(final int sizeInBytes) {
        final double currentBandwidthInBitsPerSecond = mBandwidthSampleAggregator.getAverage();
        long downloadTimeInNanos = Long.MAX_VALUE;

        // Without a positive average there is no estimate. Long.MAX_VALUE makes every comparison
        // against a buffer margin fail.
        if (currentBandwidthInBitsPerSecond > 0) {
            // Download time = <download size> / <bandwidth>
            final long transferTimeInMilliseconds =
                    (long) (DataUnit.BYTES.toBits(sizeInBytes) / currentBandwidthInBitsPerSecond * 1000d);
            // Example: 8,000,000 bits at 4,000,000 bps gives 2000 ms. With a 100 ms average
            // latency that becomes 2100 ms, returned as 2,100,000,000 ns. Fractions of a
            // millisecond are dropped.
            downloadTimeInNanos = TimeUnit.MILLISECONDS.toNanos(
                    transferTimeInMilliseconds + mLatencySampleAggregator.getAverage());
        }

        return downloadTimeInNanos;
    }

    public int getBandwidthAggregatorSampleCount() {
        return mBandwidthSampleAggregator.getSampleCount();
    }

    /**
     * @return The most recent bandwidth statistics.
     */
    public BandwidthStatistics getBandwidthStatistics() {
        return mCurrentBandwidthStatistics;
    }

    /**
     * Gets the length of the primary content buffer in nanoseconds. This value
     * reflects the length the last time the primary content buffer was reported
     * to this class.
     *
     * @return Nanoseconds of primary content buffered.
     */
    public long getPrimaryContentBufferLengthInNanos() {
        return mCurrentPrimaryContentBufferLengthInNanoseconds;
    }

    /**
     * Updates the statistics tracked by this instance based on the provided {@link DownloadStatistics}.
     *
     * @param downloadStatistics The statistics of a finished download.
     */
    public void updateBandwidthStatistics(final DownloadStatistics downloadStatistics) {
        // Truncated to whole milliseconds, so a latency under 1 ms becomes 0 and is discarded
        // below.
        final int latencyMs = (int) TimeUnit.NANOSECONDS.toMillis(downloadStatistics.getLatencyInNanos());
        if (latencyMs > 0) {
            mLatencySampleAggregator.addSample(latencyMs);
        } else {
            DLog.warnf("Discarding non-positive latency sample %s (ms)", latencyMs);
        }

        // Non-positive samples are kept out so they cannot drag the rolling average down. The int
        // cast drops any fraction.
        final int bandwidthInBps = (int) downloadStatistics.getBandwidth();
        if (bandwidthInBps > 0) {
            mBandwidthSampleAggregator.addSample(bandwidthInBps);
        } else {
            DLog.warnf("Discarding non-positive bandwidth sample %s (bps)", bandwidthInBps);
        }

        // A new snapshot is built on each update instead of mutating the old one, so a reference
        // handed out earlier keeps its values.
        mCurrentBandwidthStatistics = new BandwidthStatistics(mBandwidthSampleAggregator.getAverage(),
                mBandwidthSampleAggregator.getMinimum(), mBandwidthSampleAggregator.getSampleCount());
    }

    /**
     * Updates the primary buffer length being informed by the current playhead position.
     * @param primaryBufferLengthInNanoseconds The buffer length in nanoseconds.
     */
    public void updateBufferLengthInNanos(final long primaryBufferLengthInNanoseconds) {
        mCurrentPrimaryContentBufferLengthInNanoseconds = primaryBufferLengthInNanoseconds;
    }
}
