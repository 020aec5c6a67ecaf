package com.amazon.avod.content.smoothstream.manifest.acquisition;

import android.net.Uri;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.BasicDownloadRequest;
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.downloadservice.SaveCallback;
import com.amazon.avod.media.framework.retry.BackoffPolicySupportedRetriableCall;
import com.amazon.avod.media.framework.retry.ExceptionBasedRetryPolicy;
import com.amazon.avod.media.framework.retry.RetriableCall;
import com.amazon.avod.media.framework.retry.RetryListener;
import com.amazon.avod.media.framework.retry.RetryPolicy;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.BackoffPolicy;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class that knows how to get a generic object, with retries.
 */
class RetryingObjectAcquirer<T> {
    /**
     * This interface provides methods to operate on some object of type T, which may live locally or be
     * downloaded over the wire.
     */
    public interface RetryingObjectAcquirerCallbacks<T> extends SaveCallback {
        /**
         * Invoked after reading the local object fails, before the same attempt falls through to a
         * download.
         */
        void deleteLocalObject();

        /**
         * Gets the headers to use for downloading the object.
         *
         * @return The headers to use when downloading the object.
         */
        Map<String, String> getObjectHeaders();

        /**
         * Gets the URL to download the object.
         *
         * @param currentContentUrl - The ContentUrl used to download the object.
         * @return The URL of the object.
         */
        String getObjectUrl(final ContentUrl currentContentUrl);

        /**
         * Checked at the start of every attempt, so a copy saved by an earlier attempt can be
         * picked up.
         */
        boolean localObjectExists();

        /**
         * Reads a local object.
         */
        T readLocalObject() throws ContentException;

        /**
         * Translate an exception originating from downloading this object into a ContentException.
         */
        ContentException translateException(final Exception e, final @Nullable DownloadStatistics stats);
    }

    private final BlockingDownloadAdapter mDownloadAdapter;
    private final ContentManagementEventBus mContentEventBus;
    /**
     * Only ContentException failures are retried by the production policy; other exceptions end
     * the call.
     */
    private final RetryPolicy<T> mRetryPolicy;

    private final Stopwatch mStopwatch;

    /**
     * Per-instance state shared across attempts; it is only written inside the synchronized block
     * of acquireObject.
     */
    private ContentUrl mCurrentContentUrl = null;

    /**
     * This constructor should only be called directly by test code.
     */
    @VisibleForTesting
    RetryingObjectAcquirer(@Nonnull final BlockingDownloadAdapter downloadAdapter,
                           @Nonnull final ContentManagementEventBus contentEventBus,
                           @Nonnull final RetryPolicy<T> retryPolicy,
                           @Nonnull final Stopwatch stopwatch) {
        mDownloadAdapter = Preconditions.checkNotNull(downloadAdapter, "downloadAdapter");
        mContentEventBus = Preconditions.checkNotNull(contentEventBus, "contentEventBus");
        mRetryPolicy = Preconditions.checkNotNull(retryPolicy, "retryPolicy");
        mStopwatch = Preconditions.checkNotNull(stopwatch, "stopwatch");
    }

    public RetryingObjectAcquirer(@Nonnull final DownloadService downloadService,
                                  @Nonnull final ContentManagementEventBus contentEventBus) {
        this(new BlockingDownloadAdapter(downloadService),
            contentEventBus,
            /* only retrying content failures */new ExceptionBasedRetryPolicy(ImmutableList.of(ContentException.class)),
            Stopwatch.createUnstarted(Tickers.androidTicker()));
    }

    /**
     * Downloads an object by delegating to callbacks.
     *
     * @throws ContentException An exception if the download fails.
     */
    private T downloadObject(final PlayableContent content,
                             final ContentSessionType sessionType,
                             final ContentUrl contentUrl,
                             final ContentUrlSelector contentUrlSelector,
                             final RetryingObjectAcquirerCallbacks<T> callbacks,
                             final DownloadRequestPriority downloadRequestPriority,
                             final boolean disableCompression,
                             final TimeSpan timeout,
                             final ContentType contentType) throws ContentException {
        final BasicDownloadRequest downloadRequest = new BasicDownloadRequest(callbacks.getObjectUrl(contentUrl),
                callbacks.getObjectHeaders(),
                callbacks,
                mDownloadAdapter,
                timeout.getTotalNanoSeconds(),
                downloadRequestPriority,
                disableCompression);

        // Blocks the caller until the download finishes; the second argument is true only for
        // PRIMARY-tier requests.
        final BlockingDownloadAdapter.BlockingDownloadResult downloadResult = mDownloadAdapter.submitRequestAndBlock(
            downloadRequest, downloadRequestPriority.getTier() == PriorityTier.PRIMARY);

        // A failed download is turned into a ContentException here, which the retry policy treats
        // as retriable.
        if (downloadResult.isFailure()) {
            throw callbacks.translateException(downloadResult.getException(), downloadResult.getStatistics());
        }

        // The selector hears of success only after a successful download, and before the event is
        // posted.
        contentUrlSelector.notifyDownloadSuccess(downloadResult.getStatistics());

        mContentEventBus.postEvent(new NewContentDownloadedEvent(content,
            sessionType,
            contentUrl,
            downloadResult.getStatistics(),
            contentType));

        // The bytes were stored through the save callback during the download, so the result is
        // read back from local storage.
        return callbacks.readLocalObject();
    }

    /**
     * Acquires an object associated with content, or loads it if it exists in local storage already.
     *
     * @param downloadRequestPriority The priority used for download requests.
     * @return The downloaded object.
     * @throws ContentException - An exception if the download fails or times out.
     */
    public T acquireObject(final ContentUrlSelector contentUrlSelector,
                           final PlayableContent content,
                           final ContentSessionType sessionType,
                           final int maxRetries,
                           final TimeSpan retryDelayBackoff,
                           final @Nullable BackoffPolicy backoffPolicy,
                           final RetryingObjectAcquirerCallbacks<T> callbacks,
                           final DownloadRequestPriority downloadRequestPriority,
                           final boolean disableCompression,
                           final boolean useHexEncoding,
                           final TimeSpan downloadTimeout,
                           final boolean forceRefresh,
                           final String UUID,
                           @Nonnull final DownloadType downloadType,
                           @Nonnull final ContentType contentType) throws ContentException {
        // The whole acquisition, retries and delays included, holds this lock because the current
        // URL and the stopwatch are shared per instance; concurrent callers run one after another.
        synchronized (this) {
            Preconditions.checkNotNull(downloadType, "downloadType");
            final ContentUrl downloadUrl = contentUrlSelector.getCurrentContentUrl();
            // Guava's Stopwatch throws if started while already running; the reset in finally
            // keeps it startable for the next call.
            mStopwatch.start();

            // Hex encoding applies only to DASH URLs; for example, a URL without a query gains
            // "?encoding=hex", and one with a query gains "&encoding=hex". Session id, CDN name
            // and origin are kept.
            if (useHexEncoding && ContentUrl.isDashUrl(downloadUrl)) {
                final Uri downloadUri = Uri.parse(downloadUrl.getUrl());
                final Uri hexEncodeUri = downloadUri.buildUpon()
                        .appendQueryParameter("encoding", "hex")
                        .build();
                mCurrentContentUrl = new ContentUrl(hexEncodeUri.toString(), downloadUrl.getSessionId(),
                        downloadUrl.getCdnName(), downloadUrl.getOrigin());
            } else {
                mCurrentContentUrl = downloadUrl;
            }

            final Callable<T> download = new Callable<T>() {
                @Override
                public T call() throws ContentException {
                    // With forceRefresh set, an existing local copy is neither read nor deleted;
                    // the attempt goes straight to downloading.
                    if (callbacks.localObjectExists()) {
                        try {
                            // recycle if the object is already locally available
                            // so long as there's no need to forcibly re-download it.
                            if (!forceRefresh) {
                                DLog.logf("Object for %s already downloaded; recycling!", content);
                                return callbacks.readLocalObject();
                            }
                        } catch (final ContentException e) {
                            // reading the local copy failed: report it, drop the local copy and download again.
                            DLog.errorf("Reading cached object for %s failed - will attempt re-download", content);
                            mContentEventBus.postEvent(new RetriableContentEventError(
                                    content, sessionType, e, 1));
                            callbacks.deleteLocalObject();
                        }
                    }

                    /* use the currentContentUrl object rather than make a call to contentUrlSelector everytime. */
                    return downloadObject(content, sessionType, mCurrentContentUrl, contentUrlSelector,
                            callbacks, downloadRequestPriority, disableCompression, downloadTimeout, contentType);
                }
            };

            final RetryListener<T> retryListener = new RetryListener<T>() {
                @Override
                public RetriableCall.RetryCode onRetry(final T prevResult, final Exception retryReason, final int attemptNumber) {
                    // Translated without statistics; the selector's returned code, not the retry
                    // policy alone, decides whether another attempt follows.
                    final ContentException contentException = callbacks.translateException(retryReason, null);

                    /* Notify the content URL selector of the failure. */
                    final RetriableCall.RetryCode onRetryCode = contentUrlSelector.notifyDownloadFailure(contentException,
                            mCurrentContentUrl,
                            attemptNumber, 0L,
                            true,
                            UUID,
                            contentException.getDownloadStatistics(),
                            downloadType);

                    /* Post an error event */
                    mContentEventBus.postEvent(new RetriableContentEventError(
                            content, sessionType, contentException, mCurrentContentUrl, null,
                            attemptNumber, null, mStopwatch.elapsed(TimeUnit.NANOSECONDS)));

                    /* Save the URL selected by previous callback, in case it has changed. */
                    mCurrentContentUrl = contentUrlSelector.getCurrentContentUrl();

                    return onRetryCode;
                }
            };

            // The retry delay is truncated to whole milliseconds and cast to int; a null backoff
            // policy is passed through unchanged.
            final RetriableCall<T> call = new BackoffPolicySupportedRetriableCall<>(
                    download, mRetryPolicy, maxRetries, retryListener,
                    (int) retryDelayBackoff.getTotalMilliseconds(), backoffPolicy);

            try {
                return call.call();
            } catch (final Exception e) {
                // Every exception that escapes the retries, ContentException or not, is translated
                // before it reaches the caller.
                throw callbacks.translateException(e, null);
            } finally {
                // Stops and zeroes the stopwatch whether the call returned or threw.
                mStopwatch.reset();
            }
        }
    }
}
