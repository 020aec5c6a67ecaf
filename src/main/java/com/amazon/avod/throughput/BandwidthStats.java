/*
 * Estimates download bandwidth by sampling the Android received-byte counters on a fixed schedule
 * and exposing rolling statistics over those samples. newInstance reads BandwidthStatsConfig once
 * to size two aggregators and to pick the sampling period and threshold. It then builds a
 * TrafficSampleCollector that writes into those same two aggregators. start creates a
 * single-thread scheduler that runs the collector repeatedly, while the getters only read the
 * aggregators and so return whatever the collector has added so far. start and stop share one
 * lock, and the executor field is the only state they change.
 */
package com.amazon.avod.throughput;

import android.net.TrafficStats;

import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * An instance will be periodically collecting the TrafficStats for device and calculate the network bandwidth
 * information.
 */
@ThreadSafe
public class BandwidthStats {

    /**
     * Guards mScheduledExecutor so that concurrent start and stop calls see a consistent value.
     */
    private final Object mMutex = new Object();
    /**
     * Null before start and after stop; non-null while sampling is scheduled.
     */
    @Nullable
    private ScheduledExecutorService mScheduledExecutor;
    private final TrafficSampleCollector mTrafficSampleCollector;
    private final IntRollingStatisticsAggregator mBandwidthBpsAggregator;
    private final IntRollingStatisticsAggregator mPredictionErrorAggregator;
    private final int mTimeStepToCollectSampleMillis;

    /**
     * Uid sentinel that tells TrafficSampleCollector to read device-wide totals instead of one
     * app's counters.
     */
    public static final int INVALID_APP_UID = -1;

    /**
     * TrafficStats returns UNSUPPORTED when the counters are unavailable, and then no meaningful
     * samples can be collected.
     */
    public static boolean isSupported() {
        // If TrafficStats is not supported on current devices, #getTotalRxBytes method return TrafficStats.UNSUPPORTED
        return TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED;
    }

    /**
     * Both aggregators are created with the configured sample count. The collector receives these
     * same two instances, which is why the getters on the returned object see the collected
     * samples.
     */
    public static BandwidthStats newInstance(final int appUid) {
        final BandwidthStatsConfig bandwidthStatsConfig = BandwidthStatsConfig.getInstance();
        final int numberOfSamples = bandwidthStatsConfig.getNumberOfSamples();
        final IntRollingStatisticsAggregator bandwidthBpsAggregator = new IntRollingStatisticsAggregator(numberOfSamples);
        final IntRollingStatisticsAggregator predictionErrorAggregator = new IntRollingStatisticsAggregator(numberOfSamples);
        final int timeStepToCollectSampleMillis = bandwidthStatsConfig.getTimeStepToCollectSampleMills();
        final int sampleBottomThresholdBps = bandwidthStatsConfig.getSampleBottomThresholdBps();
        final TrafficSampleCollector trafficSampleCollector;
        // When the config asks for all applications, appUid is ignored and the collector gets
        // INVALID_APP_UID, so it reads device totals.
        if (bandwidthStatsConfig.monitorAllApplicationsThroughput()) {
            trafficSampleCollector = new TrafficSampleCollector(BandwidthStats.INVALID_APP_UID,
                                                                bandwidthBpsAggregator,
                                                                predictionErrorAggregator,
                                                                timeStepToCollectSampleMillis,
                                                                sampleBottomThresholdBps);
        } else {
            trafficSampleCollector = new TrafficSampleCollector(appUid,
                                                                bandwidthBpsAggregator,
                                                                predictionErrorAggregator,
                                                                timeStepToCollectSampleMillis,
                                                                sampleBottomThresholdBps);
        }
        return new BandwidthStats(trafficSampleCollector,
                                  bandwidthBpsAggregator,
                                  timeStepToCollectSampleMillis,
                                  predictionErrorAggregator);
    }

    /**
     * Lets tests inject a collector and aggregators. Callers must pass the aggregators the
     * collector writes to, otherwise the getters never change.
     */
    @VisibleForTesting
    BandwidthStats(@Nonnull final TrafficSampleCollector trafficSampleCollector,
                          @Nonnull final IntRollingStatisticsAggregator bandwidthBpsAggregator,
                          final int timeStepToCollectSampleMillis,
                          @Nonnull final IntRollingStatisticsAggregator predictionErrorAggregator) {
        this.mTrafficSampleCollector = Preconditions.checkNotNull(trafficSampleCollector, "trafficSampleCollector");
        this.mBandwidthBpsAggregator = Preconditions.checkNotNull(bandwidthBpsAggregator, "bandwidthBpsAggregator");
        this.mPredictionErrorAggregator = Preconditions.checkNotNull(predictionErrorAggregator,
                "predictionErrorAggregator");
        this.mTimeStepToCollectSampleMillis = timeStepToCollectSampleMillis;
    }

    /**
     * Same check as isSupported, but called on an instance.
     */
    public boolean checkTrafficStatsSupport() {
        final long total = TrafficStats.getTotalRxBytes();
        return total != TrafficStats.UNSUPPORTED;
    }

    public int getAvgBandwidthBps() {
        return mBandwidthBpsAggregator.getAverage();
    }

    /**
     * Average of (previous rolling average minus new sample) over recent samples; a positive value
     * means the average had overestimated throughput.
     */
    public int getAvgBandwidthPredictionErrorBps() {
        return mPredictionErrorAggregator.getAverage();
    }

    public int getStdBandwidthBps() {
        return mBandwidthBpsAggregator.getStandardDeviation();
    }

    public void start() {
        synchronized (mMutex) {
            // A second start without an intervening stop throws IllegalStateException. After stop
            // the field is null again, so start may be called anew.
            Preconditions.checkState(mScheduledExecutor == null, "Cannot start twice");
            mScheduledExecutor =
                    ScheduledExecutorBuilder.newBuilderFor(this, "BWStatsScheduler")
                                            .withFixedThreadPoolSize(1)
                                            .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                                            .build();
            // With an initial delay of zero the first run happens at once and only records a
            // baseline counter, so the first throughput sample arrives one period later.
            mScheduledExecutor.scheduleAtFixedRate(mTrafficSampleCollector,
                                                   0,
                                                   mTimeStepToCollectSampleMillis,
                                                   TimeUnit.MILLISECONDS);
        }
    }

    public void stop() {
        synchronized (mMutex) {
            if (mScheduledExecutor != null) {
                // shutdownNow interrupts a sample in progress and drops pending runs; stop does
                // nothing when sampling was never started.
                mScheduledExecutor.shutdownNow();
                mScheduledExecutor = null;
            }
        }
    }
}
