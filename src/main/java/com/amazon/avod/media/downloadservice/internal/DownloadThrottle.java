package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.util.DLog;

import java.util.concurrent.TimeUnit;

/**
 * Delays downloads by an amount scaled from their estimated download time, but only while
 * throttling is on.
 */
public class DownloadThrottle {
    /** Is background download throttling enabled? */
    private volatile boolean mIsThrottling = false;
    private final TimeSpan mMaxDelay;
    private final double mThrottleFactor;
    private final DownloadServiceStatisticsTracker mDownloadServiceStatsTracker;

    public DownloadThrottle(final TimeSpan maxDelay,
                            final double throttleFactor,
                            final DownloadServiceStatisticsTracker downloadServiceStatsTracker) {
        // Logged as Disabled because throttling stays off until setThrottling(true) is called.
        DLog.logf("DownloadThrottle: Disabled, factor: %f, max delay: %dms",
                throttleFactor,
                maxDelay.getTotalMilliseconds());
        mMaxDelay = maxDelay;
        mThrottleFactor = throttleFactor;
        mDownloadServiceStatsTracker = downloadServiceStatsTracker;
    }

    /**
     * Returns the delay to apply to throttle the central Download Service for the request of
     * the given size.
     */
    public int getDelayMillis(final int downloadLengthBytes) {
        // No delay is applied until at least one bandwidth sample exists, because the estimate
        // depends on one.
        if (!mIsThrottling || mDownloadServiceStatsTracker.getBandwidthAggregatorSampleCount() <= 0) {
            return 0;
        }

        // How long will the request take according to current statistics?
        final long downloadTimeNanos = mDownloadServiceStatsTracker.estimateDownloadTimeInNanos(downloadLengthBytes);
        // Example: a factor of 1.5 and an estimate of 2000 ms give 1000 ms. A factor of 1 or lower
        // gives 0. The result is capped at mMaxDelay, which defaults to 4000 ms.
        int delayMillis = (int) Math.max(0, (mThrottleFactor - 1) * TimeUnit.NANOSECONDS.toMillis(downloadTimeNanos));
        delayMillis = (int) Math.min(mMaxDelay.getTotalMilliseconds(), delayMillis);

        return delayMillis;
    }

    /**
     * @return {@code true} if download throttling is enabled, {@code false} otherwise
     */
    public boolean isThrottling() {
        return mIsThrottling;
    }

    /**
     * Enables the download throttle.
     *
     * @param throttleDownloads {@code true} enables throttling; {@code false} disables it.
     */
    public void setThrottling(final boolean throttleDownloads) {
        mIsThrottling = throttleDownloads;
    }
}
