/*
 * Wraps the inherited file download in a retry loop. Each attempt goes through the inherited
 * tier-aware download at the required auxiliary tier, and a failed attempt sleeps for a backoff
 * delay before the next one. The retry count, delay bounds, growth factor and whether delays grow
 * all come from a config object read on each call. The backoff object lives across calls, so every
 * return path resets it and the next call starts at the minimum delay. Failure is reported as
 * download data with null content and the total elapsed time.
 */
package com.amazon.avod.media.download.plugin.action;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.connectivity.ExponentialBackoff;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.DownloadData;
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * {@link ContentFetcherPluginActionBase} to retry downloading the file for several times with exponential back off.
 * Upon reaching certain number of retry, it aborts the download request.
 */
public abstract class RetriablePluginDownloader extends ContentPluginActionGetFileFromURL {

    /**
     * Holds the growing delay state between failed attempts of one call, and is reset before every
     * return.
     */
    private final ExponentialBackoff mExponentialBackoff;
    private final RetriablePluginDownloaderConfig mRetriablePluginDownloaderConfig;

    /*
     * Allows us to use a mock {@link BlockingDownloadAdapter}
     */
    @VisibleForTesting
    RetriablePluginDownloader(@Nonnull final BlockingDownloadAdapter blockingDownloadAdapter, @Nonnull final DiskStorage diskStorage,
                              @Nonnull final RetriablePluginDownloaderConfig config) {
        super(blockingDownloadAdapter, diskStorage);
        mRetriablePluginDownloaderConfig = checkNotNull(config, "retriablePluginDownloaderConfig");
        // Both constructors build the backoff from the config's minimum and maximum delays, in
        // milliseconds, and its growth factor.
        mExponentialBackoff = new ExponentialBackoff(
                mRetriablePluginDownloaderConfig.getMinBackOffMillis().getTotalMilliseconds(), mRetriablePluginDownloaderConfig.getMaxBackOffMillis().getTotalMilliseconds(),
                mRetriablePluginDownloaderConfig.getBackOffGrowthFactor());
    }

    /**
     * Uses the shared config instance.
     */
    public RetriablePluginDownloader(@Nonnull final DownloadService downloadService) {
        this(downloadService, RetriablePluginDownloaderConfig.getInstance());
    }

    @VisibleForTesting
    RetriablePluginDownloader(@Nonnull final DownloadService downloadService, @Nonnull final RetriablePluginDownloaderConfig config) {
        super(downloadService);
        mRetriablePluginDownloaderConfig = checkNotNull(config, "retriablePluginDownloaderConfig");
        mExponentialBackoff = new ExponentialBackoff(
                mRetriablePluginDownloaderConfig.getMinBackOffMillis().getTotalMilliseconds(), mRetriablePluginDownloaderConfig.getMaxBackOffMillis().getTotalMilliseconds(),
                mRetriablePluginDownloaderConfig.getBackOffGrowthFactor());
    }

    /**
     * {@inheritDoc}
     *
     * Retries downloading the specified file when the download request fails until it reaches the configured threshold.
     */
    @Nonnull
    @Override
    protected DownloadData<File> downloadFileDataFromURL(@Nonnull final File localPath,
                                                         @Nonnull final String url,
                                                         @Nonnull final TimeSpan timeout,
                                                         final int timeoutAttempts) {
        checkNotNull(localPath, "localPath");
        checkNotNull(url, "urlString");
        checkNotNull(timeout, "timeout");

        final Stopwatch downloaderStopwatch = Stopwatch.createStarted(Ticker.systemTicker());
        // retryAttempts counts failed attempts so far, and attempt is the number of the download
        // about to run, used only in the logs.
        int retryAttempts = 0;
        int attempt;

        DownloadData<File> downloadData;

        // Download the file with retries
        while (true) {
            attempt = retryAttempts + 1;
            // The check runs before each download, so getNumRetries is the total number of
            // downloads. With 3, downloads run at retryAttempts 0, 1 and 2, and the fourth pass
            // returns failure. With 0, no download is made at all.
            if (retryAttempts >= mRetriablePluginDownloaderConfig.getNumRetries()) {
                // Out of retries: stop the stopwatch, reset backoff and signal failure
                if (downloaderStopwatch.isRunning()) {
                    downloaderStopwatch.stop();
                }
                mExponentialBackoff.reset();
                // The failure's time is the stopwatch total, which includes every backoff sleep,
                // not just one download.
                return new DownloadData<>(null, downloaderStopwatch.elapsed(TimeUnit.MILLISECONDS));
            }

            // This calls the five-argument inherited overload, not this four-argument override, so
            // it does not recurse. timeoutAttempts is still passed on, so each outer attempt may
            // itself retry inside the download service.
            downloadData = downloadFileDataFromURL(localPath, url, timeout, timeoutAttempts, PriorityTier.AUXILIARY_REQUIRED);

            if (null != downloadData.getDownloadData()) {
                break;
            }

            // Perform exponential backoff before continuing with retry attempts
            try {
                // The backoff also runs after the last failed attempt, before the loop finds the
                // retries used up. With exponential backoff off, every wait is the fixed minimum
                // delay.
                final long backOffTimeMillis = mRetriablePluginDownloaderConfig.isExponentialBackoffEnabled() ?
                        mExponentialBackoff.nextBackoffMillis() : mRetriablePluginDownloaderConfig.getMinBackOffMillis().getTotalMilliseconds();
                Thread.sleep(backOffTimeMillis);
            } catch (final InterruptedException e) {
                // An interruption ends the retries: the interrupt flag is restored and failure is
                // returned.
                Thread.currentThread().interrupt();
                DLog.exceptionf(e, "interrupted during exponential backoff, aborting download");
                mExponentialBackoff.reset();
                return new DownloadData<>(null, downloaderStopwatch.elapsed(TimeUnit.MILLISECONDS));
            }

            DLog.warnf("RetriablePluginDownloader attempting download again, retry attempt:%d", attempt);
            retryAttempts = attempt;
        }

        // Stop the stopwatch and reset backoff if needed
        if (downloaderStopwatch.isRunning()) {
            downloaderStopwatch.stop();
        }
        // Resetting here lets the next call start again from the minimum delay.
        mExponentialBackoff.reset();

        DLog.logf("RetriablePluginDownloader returns success, attempts:%d, elapsedTimeMillis %d", attempt, downloaderStopwatch.elapsed(TimeUnit.MILLISECONDS));
        // On success the returned time is only the last attempt's download time from the inner
        // call, while the stopwatch total is just logged.
        return downloadData;
    }
}
