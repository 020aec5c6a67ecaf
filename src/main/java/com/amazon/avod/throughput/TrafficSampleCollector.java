/*
 * Takes one throughput sample per run by subtracting the received-byte counter's value at the
 * previous run from its current value and dividing by the scheduled period. Accepted samples go
 * into the shared bandwidth aggregator. Before each one is added, the gap between the current
 * average and the sample is recorded in the prediction-error aggregator. The only state kept
 * between runs is the last counter value.
 */
package com.amazon.avod.throughput;

import android.net.TrafficStats;

import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * An instance of {@link Runnable} that will be scheduled to execute periodically.
 */
class TrafficSampleCollector implements Runnable {

    private static final int MILLIS_IN_A_SECOND = (int) TimeUnit.SECONDS.toMillis(1);

    private final int mAppUid;
    private final IntRollingStatisticsAggregator mBandwidthBpsAggregator;
    private final IntRollingStatisticsAggregator mPredictionErrorBpsAggregator;
    private final int mTimeStepMillis;
    private final int mSampleBottomThresholdBps;
    /**
     * Zero until the first run, so that run stores a baseline without producing a sample.
     */
    private long mLastTotalRxBytes;

    public TrafficSampleCollector(final int appUid,
                           @Nonnull final IntRollingStatisticsAggregator bandwidthBpsAggregator,
                           @Nonnull final IntRollingStatisticsAggregator predictionErrorBpsAggregator,
                           final int timeStepMillis,
                           final int sampleBottomThresholdBps) {
        Preconditions.checkNotNull(bandwidthBpsAggregator, "bandwidthBpsAggregator");
        Preconditions.checkNotNull(bandwidthBpsAggregator, "predictionErrorBpsAggregator");
        this.mAppUid = appUid;
        this.mBandwidthBpsAggregator = bandwidthBpsAggregator;
        this.mPredictionErrorBpsAggregator = predictionErrorBpsAggregator;
        this.mTimeStepMillis = timeStepMillis;
        this.mSampleBottomThresholdBps = sampleBottomThresholdBps;
    }

    @Override
    public void run() {
        final long totalRxBytes;
        if (mAppUid != BandwidthStats.INVALID_APP_UID) {
            totalRxBytes = TrafficStats.getUidRxBytes(mAppUid);
        } else {
            totalRxBytes = TrafficStats.getTotalRxBytes();
        }

        // Also skips the sample when the previous read was not positive, such as the UNSUPPORTED
        // value.
        if (mLastTotalRxBytes > 0) {
            // Assumes runs are exactly mTimeStepMillis apart. For example, 250000 bytes over a 500
            // ms step gives 1000 * 250000 / 500 = 500000 bytes per second.
            final int throughputBps = (int) (MILLIS_IN_A_SECOND * (totalRxBytes - mLastTotalRxBytes) / mTimeStepMillis);
            // Samples at or below the threshold, such as idle periods with no traffic, are dropped
            // and leave both aggregators unchanged.
            if (throughputBps > mSampleBottomThresholdBps) {
                // Read before addSample, so the error compares the new sample against the average
                // of earlier samples only.
                final int meanPredictionError = mBandwidthBpsAggregator.getAverage() - throughputBps;
                mPredictionErrorBpsAggregator.addSample(meanPredictionError);
                mBandwidthBpsAggregator.addSample(throughputBps);
            }
        }
        mLastTotalRxBytes = totalRxBytes;
    }
}
