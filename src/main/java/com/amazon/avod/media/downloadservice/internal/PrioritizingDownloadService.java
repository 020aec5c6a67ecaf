package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.BandwidthStatistics;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.executors.TimeoutScheduledExecutor;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * {@link DownloadService} implementation that uses a queue to determine download ordering.
 */
public class PrioritizingDownloadService implements DownloadService {

    /**
     * For logging purposes and naming of the thread pool threads.
     */
    private static final String DOWNLOAD_SERVICE_NAME = "AIV.Player.DownloadService";

    /**
     * Given concurrency constraints, when no more downloads are dispatchable from the queue
     * these are the outstanding running downloads.
     */
    private final Map<DownloadRequest, ScheduledFuture> mConcurrencyLimitedRunningRequests = Maps.newConcurrentMap();

    /**
     * Requests dispatched immediately regardless of the concurrency limit, bypassing the
     * download queue.
     */
    private final Map<DownloadRequest, ScheduledFuture> mImmediatelyDispatchedRunningRequests = Maps.newConcurrentMap();

    /**
     * Global listeners registered that will be notified of state changes that affect downloads at
     * large.
     */
    private final Set<GlobalEventListener> mListeners = new CopyOnWriteArraySet<GlobalEventListener>();

    /**
     * Lock for running requests given different threads will fetch when a request fails, is
     * cancelled, or finishes to see what is new to add to the scheduler.
     */
    private final Object mRunningRequestsLock = new Object();

    /**
     * Callback invoked upon any download completion.
     */
    @VisibleForTesting
    final DownloadCompletedListener mCallbackInvoker = new DownloadCompletedListener() {
        @Override
        public void onDownloadComplete(final DownloadRequest request, final DownloadStatistics downloadStatistics) {
            Future future = null;
            Future immediateFuture = null;

            // Removing the entry and refilling the freed slot happen under one lock, so a
            // concurrent submit or cancel never sees a half-updated pair of maps.
            synchronized (mRunningRequestsLock) {
                // remove the request from whichever running map holds it
                future = mConcurrencyLimitedRunningRequests.remove(request);
                immediateFuture = mImmediatelyDispatchedRunningRequests.remove(request);

                // Statistics are recorded before the refill because the throttle and the queue
                // share this tracker, so the newly dispatched request is delayed and chosen with
                // this download's numbers included.
                mDownloadServiceStatsTracker.updateBandwidthStatistics(downloadStatistics);
                updateRunningRequests();
                tryLogBandwidth();
            }

            // prefer the concurrency limited future if both are present
            if (future != null) {
                // A request held in both maps is reported once, through its concurrency-limited
                // future.
                immediateFuture = future;
            }

            // When neither map holds the request, someone else has already removed it through a
            // cancel path, which does its own notification, so nothing is reported here.
            if (immediateFuture != null) {
                final DownloadListener listener = request.getListener();

                // The result is read and the listener called outside the lock, so a blocking get()
                // or a slow listener never holds up other threads waiting on mRunningRequestsLock.
                try {
                    immediateFuture.get();
                    listener.onSuccess(request, downloadStatistics);
                } catch (final ExecutionException ee) {
                    // The cause is reported when it is an Exception; otherwise the
                    // ExecutionException itself is passed on.
                    listener.onFailure(request, MoreObjects.firstNonNull(CastUtils.castTo(ee.getCause(), Exception.class), ee), downloadStatistics);
                } catch (final InterruptedException ie) {
                    listener.onFailure(request, ie, downloadStatistics);
                } catch (final CancellationException ce) {
                    // cancellation is reported by whoever cancelled the request
                }
            }
        }
    };

    /**
     * Factory for callable.
     */
    private final DownloadCallableFactory mCallableFactory;

    /**
     * Throttle used during download slow downs.
     */
    private final DownloadThrottle mDownloadThrottle;

    /**
     * Tracks bandwidth statistics and the primary content buffer length.
     */
    private final DownloadServiceStatisticsTracker mDownloadServiceStatsTracker;

    /**
     * Generic queue to hold outstanding requests for processing.
     */
    private final DownloadServiceQueue mQueuedRequests;

    /**
     * Interval between bandwidth logs.
     */
    private final TimeSpan mLogInterval;

    /**
     * Executor that runs the download callables.
     */
    private final TimeoutScheduledExecutor mScheduler;

    /**
     * Utility to keep track of when we can log bandwidth.
     */
    private final Stopwatch mStopwatch;

    private final boolean mAllowImmediateDownloads;

    private final int mDownloadServiceMaxConcurrentDownloads;

    /**
     * Convenience constructor.
     */
    public PrioritizingDownloadService() {
        this(DownloadServiceConfig.INSTANCE);
    }

    /**
     * Constructor with custom configuration.
     *
     * @param downloadServiceConfig Download service configuration.
     */
    PrioritizingDownloadService(@Nonnull final DownloadServiceConfig downloadServiceConfig) {
        this(downloadServiceConfig, new DownloadServiceStatisticsTracker(downloadServiceConfig.getBandwidthAverageCount()));
    }

    /**
     * Constructor with custom configuration and stats tracker.
     *
     * @param downloadServiceConfig Download service configuration.
     * @param downloadServiceStatisticsTracker Download service tracker for downloads.
     */
    PrioritizingDownloadService(@Nonnull final DownloadServiceConfig downloadServiceConfig,
                                @Nonnull final DownloadServiceStatisticsTracker downloadServiceStatisticsTracker) {
        // The same tracker instance is handed to the throttle, the queue and this service, so all
        // of them see one set of bandwidth and buffer numbers.
        this(new DownloadCallableFactory(downloadServiceConfig),
                new DownloadThrottle(downloadServiceConfig.getMaxBackgroundThrottleDelay(), downloadServiceConfig.getBackgroundThrottleFactor(), downloadServiceStatisticsTracker),
                downloadServiceStatisticsTracker,
                new DownloadServiceQueue(downloadServiceConfig.getPrimaryBufferBeforeSecondaryDownloads(), downloadServiceStatisticsTracker),
                new TimeoutScheduledExecutor(DOWNLOAD_SERVICE_NAME,
                        downloadServiceConfig.getDownloadServiceTheadPoolSize(),
                        downloadServiceConfig.getDownloadServiceThreadPoolCoreThreadKeepAliveTime().getTotalMilliseconds(),
                        downloadServiceConfig.getDownloadServiceTimeoutSweepCadence().getTotalMilliseconds()),
                downloadServiceConfig.getBandwidthLogTimeIntervalSeconds(),
                Tickers.androidTicker(),
                downloadServiceConfig.allowImmediateDownloads(),
                downloadServiceConfig.getDownloadServiceMaxConcurrentDownloads());
    }

    /**
     * Constructor with given configuration, callable factory, and queue.  Specifically this is used
     * for testing.
     *
     * @param downloadCallableFactory Factory for download callable.
     * @param downloadThrottle Throttle used during download slowdowns.
     * @param downloadServiceStatisticsTracker Tracks download statistics over time.
     * @param downloadServiceQueue Queue for download requests.
     * @param scheduler {@link TimeoutScheduledExecutor} used to execute callbacks.
     * @param bandwidthLogInterval Interval between bandwidth logs.
     * @param ticker Ticker used for timing purposes.
     * @param allowImmediateDownloads Determines whether immediate downloads are allowed.
     * @param downloadServiceMaxConcurrentDownloads Maximum number of concurrent downloads.
     */
    @VisibleForTesting
    PrioritizingDownloadService(@Nonnull final DownloadCallableFactory downloadCallableFactory,
                                @Nonnull final DownloadThrottle downloadThrottle,
                                @Nonnull final DownloadServiceStatisticsTracker downloadServiceStatisticsTracker,
                                @Nonnull final DownloadServiceQueue downloadServiceQueue,
                                @Nonnull final TimeoutScheduledExecutor scheduler,
                                @Nonnull final TimeSpan bandwidthLogInterval,
                                @Nonnull final Ticker ticker,
                                final boolean allowImmediateDownloads,
                                final int downloadServiceMaxConcurrentDownloads) {
        // All collaborators are checked for null here, but the ticker is not and the concurrency
        // limit is not range checked; a limit of zero or less means nothing is ever dispatched
        // from the queue.
        mCallableFactory = Preconditions.checkNotNull(downloadCallableFactory, "callableFactory");
        mDownloadThrottle = Preconditions.checkNotNull(downloadThrottle, "downloadThrottle");
        mDownloadServiceStatsTracker = Preconditions.checkNotNull(downloadServiceStatisticsTracker, "downloadStatisticsTracker");
        mQueuedRequests = Preconditions.checkNotNull(downloadServiceQueue, "downloadServiceQueue");
        mLogInterval = Preconditions.checkNotNull(bandwidthLogInterval, "logInterval");
        mScheduler = Preconditions.checkNotNull(scheduler, "scheduledExecutor");
        // Left unstarted; tryLogBandwidth starts it on the first completed download.
        mStopwatch = Stopwatch.createUnstarted(ticker);
        mAllowImmediateDownloads = allowImmediateDownloads;
        mDownloadServiceMaxConcurrentDownloads = downloadServiceMaxConcurrentDownloads;
    }

    /**
     * Factory for download callables, so that callable creation can be replaced in tests.
     */
    @VisibleForTesting
    static class DownloadCallableFactory {

        /**
         * Config object.
         */
        private final DownloadServiceConfig mConfig;

        /**
         * Builds a factory for download callables.
         *
         * @param downloadServiceConfig DownloadServiceConfig used to configure callables.
         */
        public DownloadCallableFactory(@Nonnull final DownloadServiceConfig downloadServiceConfig) {
            mConfig = Preconditions.checkNotNull(downloadServiceConfig, "config");
        }

        /**
         * @param completionListener Callback for downloads.
         * @param request Download request with download details.
         *
         * @return A download callable with these properties.
         */
        @Nonnull
        public DownloadCallable newDownloadCallable(final DownloadCompletedListener completionListener, final DownloadRequest request) {
            return new DownloadCallable(completionListener, request, mConfig);
        }
    }

    /**
     * Cancels running auxiliary requests.
     *
     * @param callback Invoked on each running request that was cancelled.
     * @return The cancelled requests.
     */
    private Collection<DownloadRequest> cancelRunningAuxiliaryRequests(final VoidFunction<DownloadRequest> callback) {
        // Only the concurrency-limited map is scanned; immediately dispatched auxiliary requests
        // keep running.
        final Collection<DownloadRequest> canceledRequests = Lists.newArrayList();

        synchronized (mRunningRequestsLock) {
            // The map is concurrent, so removing entries while iterating its key set does not
            // throw.
            for (final DownloadRequest runningRequest : mConcurrencyLimitedRunningRequests.keySet()) {
                final PriorityTier runningRequestTier = runningRequest.getPriority().getTier();

                // remove the future regardless of whether the download has started
                if (runningRequestTier == PriorityTier.AUXILIARY) {
                    final Future requestToCancel = mConcurrencyLimitedRunningRequests.remove(runningRequest);
                    DLog.logf("Cancelling %s download request for %s", runningRequestTier, runningRequest.getUrl());

                    // A future whose cancel fails has already finished; it is still removed, but
                    // it is neither passed to the callback nor returned.
                    if (requestToCancel != null && requestToCancel.cancel(true)) {
                        callback.apply(runningRequest);
                        canceledRequests.add(runningRequest);
                    }
                }
            }

            return canceledRequests;
        }
    }

    /**
     * Re-submits a cancelled request.
     */
    private final VoidFunction<DownloadRequest> andReenqueue = new VoidFunction<DownloadRequest>() {
        @Override
        public void apply(final DownloadRequest input) {
            // This runs while cancelRunningAuxiliaryRequests holds mRunningRequestsLock; the
            // submit path takes the same lock again, which Java monitors allow.
            submitDownloadRequest(input);
        }
    };

    /**
     * Notifies the request's listener of the cancellation.
     */
    private final VoidFunction<DownloadRequest> andNotify = new VoidFunction<DownloadRequest>() {
        @Override
        public void apply(final DownloadRequest input) {
            input.getListener().onCancel(input);
        }
    };

    /**
     * Holder for lazy initialization of the singleton.
     */
    public static final class SingletonHolder { static final PrioritizingDownloadService INSTANCE = new PrioritizingDownloadService(); }

    /**
     * @return The singleton instance.
     */
    @Nonnull
    public static PrioritizingDownloadService getInstance() {
        // The holder class is initialized on first call, so the instance and its thread pool are
        // created lazily and only once.
        return SingletonHolder.INSTANCE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(@Nonnull final GlobalEventListener globalEventListener) {
        // Adding a listener that is already registered has no effect, since it is a set.
        mListeners.add(Preconditions.checkNotNull(globalEventListener, "listener"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean areSecondaryDownloadsEnabled() {
        return mQueuedRequests.areSecondaryDownloadsEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Collection<DownloadRequest> cancelAuxiliaryDownloadRequests() {
        final Collection<DownloadRequest> canceledRequests = Lists.newArrayList();

        synchronized (mRunningRequestsLock) {
            // dequeue all queued auxiliary requests and notify them
            for (final DownloadRequest dequeuedRequest : mQueuedRequests.dequeue(PriorityTier.AUXILIARY)) {
                DLog.logf("Cancelling AUXILIARY request %s", dequeuedRequest.getUrl());
                dequeuedRequest.getListener().onCancel(dequeuedRequest);
            }

            // cancel all running auxiliary requests and notify them
            canceledRequests.addAll(cancelRunningAuxiliaryRequests(andNotify));
            // Fills the concurrency slots freed by the cancellations.
            updateRunningRequests();
            return canceledRequests;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelDownloadRequest(final DownloadRequest request) {
        boolean canceled = false;

        synchronized (mRunningRequestsLock) {
            Future running = mConcurrencyLimitedRunningRequests.remove(request);
            Future immediateRunning = mImmediatelyDispatchedRunningRequests.remove(request);
            // A request found in the concurrency-limited map takes precedence; the queue is
            // searched only when neither map held it.
            running = running != null ? running : immediateRunning;

            // ok, stop the running request.
            if (running != null) {
                canceled = running.cancel(true);
                // Fills the concurrency slot freed by the cancellation.
                updateRunningRequests();
            } // else pull it from the queue
            else {
                canceled = mQueuedRequests.remove(request);
            }
        }

        if (canceled) {
            // The cancel notification runs outside the lock and only when a future was actually
            // cancelled or the request was removed from the queue.
            request.getListener().onCancel(request);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Collection<DownloadRequest> enableSecondaryDownloads(final boolean enabled, final boolean isNetworkRestricted) {
        final Collection<DownloadRequest> canceledDownloadRequests = Lists.newArrayList();

        // The queue's flag changes before running auxiliary requests are cancelled, so the
        // dispatch triggered by re-enqueueing them works against the new setting.
        mQueuedRequests.enableSecondaryDownloads(enabled);

        // if secondary downloads have been disabled, cancel the running ones and re-enqueue them
        if (!enabled) {
            DLog.logf("Disabling secondary requests, checking for running requests to cancel...");
            canceledDownloadRequests.addAll(cancelRunningAuxiliaryRequests(andReenqueue));
            // Fills the concurrency slots freed by the cancellations.
            updateRunningRequests();
        }

        // notify listeners of the state change
        for (final GlobalEventListener listener : mListeners) {
            listener.onSecondaryDownloadsEnabledStateChange(enabled, isNetworkRestricted);
        }

        return canceledDownloadRequests;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BandwidthStatistics getBandwidthStatistics() {
        return mDownloadServiceStatsTracker.getBandwidthStatistics();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isThrottling() {
        return mDownloadThrottle.isThrottling();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void removeListener(@Nonnull final GlobalEventListener globalEventListener) {
        mListeners.remove(Preconditions.checkNotNull(globalEventListener, "listener"));
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void restrictBackgroundDownloads(final boolean restrictBackground) {
        mQueuedRequests.restrictBackgroundDownloads(restrictBackground);
        // Lifting the restriction can make queued background requests dispatchable, so the queue
        // is drained again.
        updateRunningRequests();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setThrottling(final boolean backgroundThrottling) {
        mDownloadThrottle.setThrottling(backgroundThrottling);
    }

    /**
     * Submits a download request to the queue.
     *
     * @param request request to submit
     */
    private void submitDownloadRequest(@Nonnull final DownloadRequest request) {
        submitDownloadRequest(request, false);
    }

    /**
     * Submits download request to service.
     *
     * @param request request to submit
     * @param immediate immediately dispatch this request.
     */
    @Override
    public void submitDownloadRequest(final DownloadRequest request, final boolean immediate) {
        // Immediate requests skip the queue and do not count against the concurrency limit; when
        // the config disallows them, the immediate flag is ignored and the request is queued.
        if (mAllowImmediateDownloads && immediate) {
            synchronized (mRunningRequestsLock) {
                final DownloadCallable downloadCallable = mCallableFactory.newDownloadCallable(mCallbackInvoker, request);
                // The throttle delay is derived from the request's approximate size, so larger
                // requests can be held back longer while throttling.
                final long delayInMillis = mDownloadThrottle.getDelayMillis(request.getPriority().getApprxSizeBytes());
                // The future is put while still holding the lock, so a download that finishes at
                // once blocks in the completion callback until its entry exists and is then found
                // and reported.
                mImmediatelyDispatchedRunningRequests.put(request, mScheduler.schedule(downloadCallable, delayInMillis, TimeUnit.MILLISECONDS));
            }
        } else {
            mQueuedRequests.enqueue(request);
            updateRunningRequests();
        }
    }

    /**
     * Tries to log the bandwidth if the interval has elapsed, otherwise initializes the interval.
     */
    private void tryLogBandwidth() {
        // The stopwatch has its own lock, so this method is also safe to call when
        // mRunningRequestsLock is not held.
        synchronized (mStopwatch) {
            if (mStopwatch.isRunning()) {
                // The check is strictly greater than: with a 60000 ms interval, a completion at
                // exactly 60000 ms does not log, and one at 60001 ms logs and restarts the clock.
                if (mStopwatch.elapsed(TimeUnit.MILLISECONDS) > mLogInterval.getTotalMilliseconds()) {
                    DLog.logf("Application Bandwidth Observation: %s", mDownloadServiceStatsTracker.getBandwidthStatistics());
                    mStopwatch.reset().start();
                }
            } else {
                // The first completion only starts the clock, so the first log comes no earlier
                // than one interval later.
                mStopwatch.start();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePrimaryContentBufferInNanos(final long bufferInNanos) {
        mDownloadServiceStatsTracker.updateBufferLengthInNanos(bufferInNanos);
        // The queue decides on secondary downloads from the primary buffer length, so a new length
        // can change what is dispatchable.
        updateRunningRequests();
    }

    /**
     * Dequeues and schedules requests while below the concurrency limit and the queue has a
     * dispatchable request.
     */
    private void updateRunningRequests() {
        synchronized (mRunningRequestsLock) {
            // Only the concurrency-limited map counts toward the cap; with a cap of 3 and 3
            // running, nothing is dequeued until one of them completes or is cancelled.
            while (mConcurrencyLimitedRunningRequests.size() < mDownloadServiceMaxConcurrentDownloads) {

                // grab the next request to maybe run
                final DownloadRequest request = mQueuedRequests.dequeue();
                if (request == null) {
                    break;  // nothing dispatchable right now
                }

                final DownloadCallable downloadCallable = mCallableFactory.newDownloadCallable(mCallbackInvoker, request);
                final long delayInMillis = mDownloadThrottle.getDelayMillis(request.getPriority().getApprxSizeBytes());
                // Same ordering as for immediate requests: a fast completion waits on the lock
                // until this entry is present.
                mConcurrencyLimitedRunningRequests.put(request, mScheduler.schedule(downloadCallable, delayInMillis, TimeUnit.MILLISECONDS));
            }
        }
    }


    /**
     * Generic callback that returns nothing.
     */
    private static interface VoidFunction<T> {
        void apply(T input);
    }
}
