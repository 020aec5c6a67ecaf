/*
 * Drives the download of one fragment at a time through the DownloadService and reports the
 * outcome to a FragmentDownloadController. initialize must be called before download, because it
 * sets the context, the controller, the timeout and the retry backoff. download first asks the
 * content store whether a cached fragment can serve the request, and if one can, reports success
 * from the executor. Otherwise queueDownload submits a new SmoothStreamingLazyFragmentRequest with
 * this tracker as its listener. onFailure reports the error and schedules a resubmission, and
 * onSuccess reports the aggregate time across all attempts. mStateMutex orders cancel against
 * submissions and callbacks, so once mIsCancelled is set, no further request is submitted and no
 * further event reaches the controller.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A utility to submit fragments to the DownloadService (with any retries) and coordinate interaction with the download controller.
 */
public class DownloadServiceDownloadTracker implements DownloadListener {

    /**
     * Null until initialize runs. checkCache and the retry task both dereference it.
     */
    protected ContentSessionContext mContext;
    protected FragmentDownloadController mDownloadController;
    /**
     * Replaced on every submission, retries included. Each listener callback checks that it was
     * called for this exact request, so an event from an earlier submission fails that check.
     */
    protected SmoothStreamingLazyFragmentRequest mRequest;

    /**
     * A lock that must be held when mutating (but not just reading) {@link #mRequest}.
     */
    private final Object mStateMutex = new Object();
    /**
     * Set only by cancel and never cleared in this class, so cancellation is permanent for the
     * tracker.
     */
    protected boolean mIsCancelled = false;

    /**
     * Controls whether audio fragments are only served from the cache when the exact fragment is available.
     */
    private boolean mShouldConsumeExactAudioFragment;

    /**
     * Counts finished attempts, both failed and successful. It is passed to each resubmission and
     * reported to the controller, and nothing here resets it.
     */
    private int mTryCount = 0;
    /**
     * The linear backoff step, chosen in initialize from the session type.
     */
    private TimeSpan mRetryDelayBackoff;
    /**
     * Sums the total time of every attempt, failed ones included, and is reported on success.
     */
    private long mAggregateTimeInNanoseconds = 0;
    /**
     * Given to each new request that queueDownload creates.
     */
    private long mTimeOutInNanos;

    private final SmoothStreamingContentStore mContentStore;
    private final DownloadService mDownloadService;
    private final FragmentValidator mValidator;
    private final SmoothStreamingDownloadExceptionUtils mExceptionUtils;
    private final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    private final TimeSpan mMaximumRetryDelay;
    private final ScheduledExecutorService mScheduledRetryExecutor;
    private final SurgingResourcePool<GrowableBuffer> mBufferPool;
    /**
     * Identifies this tracker in every notification it sends to the controller.
     */
    private final long mDownloadHandle;

    DownloadServiceDownloadTracker(
            @Nonnull final DownloadService downloadService,
            @Nonnull final FragmentValidator validator,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final SmoothStreamingDownloadExceptionUtils exceptionUtils,
            @Nonnull final SmoothStreamingRequestPrioritizationUtils prioritizationUtils,
            @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
            @Nonnull final ScheduledExecutorService scheduledRetryExecutor,
            @Nonnull final SurgingResourcePool<GrowableBuffer> bufferPool,
            final long downloadHandle) {

        mContentStore = contentStore;
        mDownloadService = downloadService;
        mValidator = validator;
        mExceptionUtils = exceptionUtils;
        mPrioritizationUtils = prioritizationUtils;
        mPlaybackConfig = playbackConfig;
        mMaximumRetryDelay = mPlaybackConfig.getMaximumRetryDelay();
        mScheduledRetryExecutor = scheduledRetryExecutor;
        mBufferPool = bufferPool;
        mDownloadHandle = downloadHandle;
    }

    /**
     * The cancelled check and the submit happen under one lock, so a cancel cannot land between
     * them and leave an untracked request in flight. A fresh request object is built for each
     * attempt.
     */
    private void queueDownload(@Nonnull final SmoothStreamingURI uri, final int tryCount,
                               final boolean highPriority) {
        /*
         *  Take the synchronization lock to avoid races between onCancel() and queueDownload().
         */
         synchronized (mStateMutex) {
            if (!mIsCancelled) {
                mRequest = new SmoothStreamingLazyFragmentRequest(mValidator,
                        mContentStore,
                        mPrioritizationUtils,
                        mTimeOutInNanos,
                        mBufferPool);

                // Registers this tracker as the listener, so the service's callbacks come back to
                // onSuccess, onFailure, onCancel and onDownloadProgress.
                mRequest.initialize(mContext,
                        uri,
                        tryCount,
                        mDownloadController, this);
                mDownloadService.submitDownloadRequest(mRequest, highPriority);
            }
        }
    }

    @Nonnull
    private ContentException translateException(final Exception exception,
            final DownloadStatistics downloadStats) {

        // Only timeouts get a message with the bytes and time processed so far. Every other
        // exception is translated with a null message.
        final String timeoutErrorMessage = (exception instanceof TimeoutException) ?
                String.format("Fragment %s timed out (got %s bytes in %s ns). ",
                        mRequest.getAdjustedUri(),
                        downloadStats.getBytesProcessed(),
                        downloadStats.getProcessedTimeInNanos()) :
                        null;

        return mExceptionUtils.translateExceptionForFragment(exception, timeoutErrorMessage, downloadStats);
    }

    /**
     * Cancels downloading logic in the instance
     */
    public void cancel() {
        // Take the synchronization lock to avoid races between onCancel() and queueDownload().
        synchronized (mStateMutex) {
            // Set before the service cancel, so that any callback already waiting on the lock sees
            // the flag and drops its event.
            mIsCancelled = true;
            if (mRequest != null) {
                // Only the most recent submission is cancelled, because earlier ones have already
                // been replaced in mRequest.
                mDownloadService.cancelDownloadRequest(mRequest);
            }
        }
    }

    /**
     * Checks if the downloadUri can be serviced by the cache. If this can be fully serviced by the
     * cache than this method will return whatever fragment from the cache that will service this
     * request.
     *
     * @return {@link SmoothStreamingURI} that represents the fragment that can service this request, will be the best
     * that is in the cache. If <code>downloadUri</code> can not be serviced by the cache then this will
     * return null
     */
    @Nullable
    @VisibleForTesting
    SmoothStreamingURI checkCache(final SmoothStreamingURI downloadUri, final boolean forUpgrade) {
        // Returning downloadUri or a substitute means the cache serves the request, and null means
        // it must be downloaded.
        SmoothStreamingURI ret = downloadUri;
        // Init fragments must match exactly, and so must audio when
        // mShouldConsumeExactAudioFragment is set.
        if (downloadUri.isInitFragment()) {
            if (!mContentStore.isFragmentAvailable(mContext, downloadUri)) {
                ret = null;
            }
        } else if (downloadUri.isAudio() && mShouldConsumeExactAudioFragment) {
            if (!mContentStore.isFragmentAvailable(mContext, downloadUri)) {
                ret = null;
            }
        } else if ((forUpgrade) ?
                mContentStore.isFragmentAvailable(mContext, downloadUri)
                : mContentStore.isAnyFragmentAvailable(mContext, downloadUri)) {
            try {
                // The result may name a different stored fragment than downloadUri. The controller
                // is then told of that fragment's success.
                ret = mContentStore.getBestQualityAvailable(mContext, downloadUri);
            } catch (final ContentException e) {
                DLog.warnf("Failed to get existing fragment quality...");
                // A failed quality lookup falls back to a real download rather than propagating
                // the exception.
                ret = null;
            }
        } else {
            ret = null;
        }

        return ret;
    }

    /**
     * Downloads <code>downloadUri</code> without priority.
     */
    public void download(final SmoothStreamingURI downloadUri) {
        download(downloadUri, false);
    }

    /**
     * Downloads a fragment, may submit immediately or may be enqueued
     * Will check the cache and notify success in the case that the cache contains this fragment
     *
     * @param downloadUri the fragment to download.
     * @param priority whether the request is submitted with priority
     */
    public void download(final SmoothStreamingURI downloadUri, final boolean priority) {

        // An UPGRADE fragment counts as cached only if the exact fragment is stored.
        final SmoothStreamingURI cachedUri = checkCache(downloadUri, downloadUri.getFragmentType() == FragmentType.UPGRADE);
        if (cachedUri != null) {
            try {
                // Success is reported on the executor thread. Cancellation is checked again there
                // because cancel may run after checkCache but before the task does.
                mScheduledRetryExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mStateMutex) {
                            if (!mIsCancelled) {
                                mDownloadController.notifyDownloadSuccess(cachedUri, mDownloadHandle);
                            } else {
                                DLog.logf("Skipping notifyDownloadSuccess as this session was canceled already.");
                            }
                        }
                    }
                });
            } catch (final RejectedExecutionException ex) {
                // If the executor rejects the task, neither a callback nor a download happens for
                // this request.
                DLog.logf("Executor was terminated but we are still trying to notifyDownloadSuccess. Callback will not be called.");
            }
        } else {
            // A cache miss starts with a try count of 0, although mTryCount itself is not reset.
            queueDownload(downloadUri, 0, priority);
        }
    }

    public long getDownloadHandle() {
        return mDownloadHandle;
    }

    /**
     * Initializes the download tracker so it can start receiving download requests.
     *
     * @param downloadController Encapsulates the logic to be executed in response to download
     *                           events.
     * @param timeOutInNanos Download timeout
     */
    public void initialize(@Nonnull final ContentSessionContext context,
                           @Nonnull final FragmentDownloadController downloadController,
                           final long timeOutInNanos) {
        mContext = context;
        mDownloadController = downloadController;
        // Whether audio must match exactly is decided from whether the stream is live.
        mShouldConsumeExactAudioFragment = mPlaybackConfig.shouldConsumeExactAudioFragment(mContext.getSpecification().isLiveStream());
        // The backoff depends on the session type at initialize time. The retry priority in
        // onFailure instead reads the effective session type each time a retry runs.
        mRetryDelayBackoff = mPlaybackConfig.getRetryDelayBackoff(context.getSessionType());
        mTimeOutInNanos = timeOutInNanos;
    }

    @Override
    public void onCancel(@Nonnull final DownloadRequest request) {
        // Only validates the request: the service should report a cancel only for the current
        // request and only after cancel set the flag.
        Preconditions.checkArgument(request.equals(mRequest), "We didn't submit this request!");
        Preconditions.checkState(mIsCancelled, "Shouldn't get cancelled unless we requested it!");
    }

    @Override
    public void onDownloadProgress(@Nonnull final DownloadRequest request, @Nonnull final DownloadStatistics downloadStats, final long bytesAttempted) {
        // The request check runs outside the lock, and only forwarding the event is guarded by it.
        Preconditions.checkArgument(request.equals(mRequest), "We didn't submit this request!");

        synchronized (mStateMutex) {
            if (mIsCancelled) {
                DLog.logf("onDownloadProgress was called but the session was canceled. Not propagating the event.");
            } else {
                mDownloadController.onDownloadProgress(mRequest.getAdjustedUri(), mDownloadHandle, mTryCount, downloadStats, bytesAttempted);
            }
        }
    }

    @Override
    public void onFailure(@Nonnull final DownloadRequest request, @Nonnull final Exception cause, @Nonnull final DownloadStatistics downloadStats) {
        Preconditions.checkArgument(request.equals(mRequest), "We didn't submit this request!");
        Preconditions.checkNotNull(downloadStats, "statistics");

        synchronized (mStateMutex) {
            if (mIsCancelled) {
                DLog.logf("onFailure was called but the session was canceled. Not propagating the event.");
            } else {
                // Failed attempts still add to the aggregate time that onSuccess reports later.
                mAggregateTimeInNanoseconds += downloadStats.getTotalTimeInNanos();

                // Incremented before reporting, so the first failure is reported as try 1 and the
                // retry is queued with that count.
                ++mTryCount;
                mDownloadController.onFailure(mRequest.getAdjustedUri(), mDownloadHandle, mRequest.getManifestUrl(), translateException(cause, downloadStats), mTryCount, downloadStats);

                // Retry delay grows linearly with the try count, capped at the maximum retry delay.
                final long retryDelay = Math.min(mRetryDelayBackoff.getTotalMilliseconds() * mTryCount, mMaximumRetryDelay.getTotalMilliseconds());
                // Example with a 2000 ms backoff and a 10000 ms cap: try 1 waits 2000 ms, try 3
                // waits 6000 ms, and try 6 would be 12000 ms but is capped at 10000 ms.
                try {
                    mScheduledRetryExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            final ContentSessionType sessionType = mContext.getEffectiveSessionType();
                            // Retries run as priority downloads unless the effective session type
                            // is one of the two cache types, whatever priority the first
                            // submission had.
                            final boolean isPriorityDownload = (sessionType != ContentSessionType.CONTENT_CACHE &&
                                    sessionType != ContentSessionType.LIVE_CACHE);
                            // Reads mRequest and mTryCount when the task runs, not when it was
                            // scheduled. queueDownload checks cancellation again under the lock.
                            queueDownload(mRequest.getAdjustedUri(), mTryCount, isPriorityDownload);
                        }
                    }, retryDelay, TimeUnit.MILLISECONDS);
                } catch (final RejectedExecutionException ex) {
                    // With the executor shut down, the fragment is not retried and the controller
                    // hears nothing more about it.
                    DLog.logf("Executor was terminated but we are still trying to enqueue download. Not enqueuing");
                }
            }
        }
    }

    @Override
    public void onSuccess(@Nonnull final DownloadRequest request, @Nonnull final DownloadStatistics downloadStats) {
        Preconditions.checkArgument(request.equals(mRequest), "We didn't submit this request!");

        synchronized (mStateMutex) {
            if (mIsCancelled) {
                DLog.logf("onSuccess was called but the session was canceled. Not propagating the event.");
            } else {
                mAggregateTimeInNanoseconds += downloadStats.getTotalTimeInNanos();
                // The successful attempt counts as a try too, so a first-time success reports 1.
                ++mTryCount;
                mDownloadController.onSuccess(mRequest.getAdjustedUri(), mDownloadHandle, mRequest.getManifestUrl(), mTryCount, mAggregateTimeInNanoseconds, downloadStats);
            }
        }
    }
}
