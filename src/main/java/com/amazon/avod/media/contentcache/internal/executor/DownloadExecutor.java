/*
 * Drives a download queue from a single background runner. Each pass takes the next item, has the
 * factory build a task for the item's state, runs it, and writes the task's result back to the
 * queue. Three atomic flags coordinate callers with the runner. One keeps at most one runner
 * submitted at a time, one pauses or resumes pulling, and one records start requests that arrive
 * while a runner is finishing. Those late requests make the runner relaunch itself. start must
 * supply the queue before anything launches the runner.
 */
package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Pulls items from a download queue and 'executes' them on a background thread,
 * updating the queue with their new state.
 */
public class DownloadExecutor {
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final DownloadExecutorTaskFactory mTaskFactory;
    private final ExecutorService mExecutor;
    /**
     * Volatile so that cancelCurrentTask, called from caller threads, sees the task published by
     * the runner thread.
     */
    private volatile DownloadExecutorTask mExecutingTask;
    /**
     * The runner dereferences this without a null check, so start must run before any call that
     * launches the runner.
     */
    private DownloadQueue mDownloadQueue;

    // isRunning is used to determine whether to launch a new execution of the task runner:
    private final AtomicBoolean mIsRunning = new AtomicBoolean(false);
    // downloadIsEnabled is used to determine whether the task runner keeps pulling items from the queue:
    private final AtomicBoolean mDownloadIsEnabled = new AtomicBoolean(true);
    // runRequested records a launch request that may have arrived while a runner was finishing:
    private final AtomicBoolean mRunRequested = new AtomicBoolean(false);
    
    private final Runnable mTaskRunner = new Runnable() {
        @Override
        public void run() {
            mRunRequested.set(false);
            try {
            // All three conditions are rechecked before each item. Pausing, shutdown, or losing
            // the data connection stops the loop once the current task returns.
            while (!mExecutor.isShutdown()
                && mDownloadIsEnabled.get()
                && mNetworkConnectionManager.hasDataConnection()) {
                // Cleared each pass: any request made before this point is served by this pass
                // fetching the next item.
                mRunRequested.set(false);
                final Downloadable nextItem = mDownloadQueue.getNextItem();
                // An empty queue ends the runner; a later start or refresh relaunches it.
                if (nextItem == null) {
                    break;
                }

                // Published before execute so that cancelCurrentTask can reach the running task.
                mExecutingTask = mTaskFactory.newTaskForItem(nextItem);
                final DownloadExecutorTask.Result result =  mExecutingTask.execute();
                mDownloadQueue.updateItem(nextItem,
                        result.getNewState(),
                        result.getSessionData(),
                        result.getOfflineKeyId());
            }
            } finally {
            // In a finally block so that an exception from a task or the queue still marks the
            // runner stopped. Otherwise compareAndSet in startIfNotRunning could never succeed
            // again.
            mExecutingTask = null;
            mIsRunning.set(false);
            }
            // Suppose a request lands after the loop exits but before mIsRunning is cleared. It
            // sets mRunRequested, but its compareAndSet fails, so this check relaunches the runner
            // to serve it.
            if (mRunRequested.get() && !mExecutor.isShutdown()) {
                startIfNotRunning();
            }
        }
    };

    /**
     * Builds a one-thread pool, so tasks run one at a time in queue order.
     */
    public DownloadExecutor(@Nonnull final BaseDrmSystem drmSystem,
                            @Nonnull final ContentStore contentStore,
                            @Nonnull final ContentSessionFactory contentSessionFactory,
                            @Nonnull final String executorName,
                            @Nonnull final QoSEventManagerFactory qoSEventManagerFactory,
                            @Nonnull final ContentUrlFetcher urlFetcher,
                            @Nonnull final RendererSchemeController rendererSchemeController,
                            @Nonnull final LiveCache liveCache) {
        this(
            NetworkConnectionManager.getInstance(),
            new DownloadExecutorTaskFactory(
                    drmSystem,
                    contentSessionFactory,
                    contentStore,
                    qoSEventManagerFactory,
                    urlFetcher,
                    rendererSchemeController,
                    liveCache),
            ExecutorBuilder.newBuilder(executorName)
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build()
        );
    }

    @VisibleForTesting
    DownloadExecutor(@Nonnull final NetworkConnectionManager networkConnectionManager,
                     @Nonnull final DownloadExecutorTaskFactory downloadExecutorTaskFactory,
                     @Nonnull final ExecutorService executor) {
        this.mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        this.mTaskFactory = Preconditions.checkNotNull(downloadExecutorTaskFactory, "taskFactory");
        this.mExecutor = Preconditions.checkNotNull(executor, "executor");
    }

    private void cancelCurrentTask() {
        // Copied to a local so that the runner nulling the field between the check and the call
        // cannot cause a NullPointerException.
        final DownloadExecutorTask task = mExecutingTask;
        if (task != null) {
            task.cancel();
        }
    }

    private void startIfNotRunning() {
        // Set before the compareAndSet so that a runner already past its loop still sees the
        // request at its final check.
        mRunRequested.set(true);
        if (mIsRunning.compareAndSet(false, true)) {
            mExecutor.execute(mTaskRunner);
        }
    }

    public void refreshCurrentTask() {
        cancelCurrentTask();
        startIfNotRunning();
    }

    public void setDownloadIsEnabled(final boolean value) {
        // Acts only on a real transition; setting the current value again does nothing. Pausing
        // cancels the current task so the loop exits promptly, and resuming launches the runner if
        // it is idle.
        if (mDownloadIsEnabled.compareAndSet(!value, value)) {
            final String verb = value ? "Resuming" : "Pausing";
            DLog.logf("%s %s", verb, this.getClass().getSimpleName());
            refreshCurrentTask();
        }
    }

    /**
     * Invoke when DownloadExecutor is no longer needed, to allow for resource finalization.
     * @param awaitTimeout the maximum time to wait for the task to complete
     */
    public void shutdown(final TimeSpan awaitTimeout) throws InterruptedException {
        // Shut down first so that the runner's isShutdown checks stop both the loop and any
        // self-relaunch; then cancel whatever is executing.
        mExecutor.shutdown();
        cancelCurrentTask();
        // A zero or negative timeout returns without waiting for the runner to finish.
        if (awaitTimeout.greaterThan(TimeSpan.ZERO)) {
            mExecutor.awaitTermination(awaitTimeout.getTotalMilliseconds(), TimeUnit.MILLISECONDS);
        }
    }

    public void start(final DownloadQueue downloadQueue) {
        this.mDownloadQueue = downloadQueue;
        startIfNotRunning();
    }
}
