package com.amazon.avod.download;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;
import javax.inject.Provider;

/**
 * Handle the processing of downloads/deletes.
 *
 * @param <E>
 *     The specific DownloadQueue item type.
 */
public class DownloadExecutor<E extends Downloadable> {
    /**
     * Guards each runner's request counters and executing task, so refreshCurrentTask and the
     * worker threads see them consistently.
     */
    private final Object mTaskLock = new Object();
    private final DownloadExecutorTaskFactory<E> mTaskFactory;
    private final DownloadQueue<E> mDownloadQueue;
    private final DownloadListenerInternal<E> mDownloadListener;
    private final ExecutorService mDownloadExecutor;
    private final ExecutorService mDeleteExecutor;
    private final DownloadTaskRunner mDownloadTaskRunner;
    private final DownloadTaskRunner mDeletionTaskRunner;

    /**
     * Instantiate a DownloadExecutor
     */
    @VisibleForTesting
    /*package*/ DownloadExecutor(
            @Nonnull final DownloadExecutorTaskFactory<E> taskFactory,
            @Nonnull final DownloadQueue<E> downloadQueue,
            @Nonnull final DownloadListenerInternal<E> downloadListener,
            @Nonnull final ExecutorService downloadExecutor,
            @Nonnull final ExecutorService deleteExecutor)
    {
        mTaskFactory = Preconditions.checkNotNull(taskFactory, "taskFactory");
        mDownloadQueue = Preconditions.checkNotNull(downloadQueue, "downloadQueue");
        mDownloadListener = Preconditions.checkNotNull(downloadListener, "downloadListener");
        mDownloadExecutor = Preconditions.checkNotNull(downloadExecutor, "downloadExecutor");
        mDeleteExecutor = Preconditions.checkNotNull(deleteExecutor, "deleteExecutor");
        mDownloadTaskRunner = new DownloadTaskRunner(new DownloadTaskProvider());
        mDeletionTaskRunner = new DownloadTaskRunner(new DeletionTaskProvider());
    }

    private void refreshCurrentTask(
            @Nonnull final Optional<E> downloadQueueItemCandidate,
            @Nonnull final DownloadTaskRunner taskRunner,
            @Nonnull final ExecutorService executor
    ) {
        // Determine if a new task needs to be queued if the next item returned from Download Queue has changed
        if (taskRunner.mExecutingTask == null || !taskRunner.mExecutingTask.getItem().isEquivalent(downloadQueueItemCandidate.orNull())) {
            // Lets a running task stop early. The id bump below makes its runner exit after
            // execute() returns instead of picking up the next item.
            if (taskRunner.mExecutingTask != null) {
                taskRunner.mExecutingTask.cancel();
            }
            // Any run already queued or looping now holds a stale id and returns at its next
            // check, so only the newest run keeps processing.
            ++taskRunner.mLatestRequestId;
            // With the single-thread executors built by DownloadExecutorFactory, this run waits
            // until any earlier run on the same executor has returned.
            executor.execute(taskRunner);
        }
    }

    /**
     * Test support - returns whether the download executor is idle.
     */
    @OnlyForTesting
    public boolean isIdle() {
        return mDeletionTaskRunner.isIdle() && mDownloadTaskRunner.isIdle();
    }

    /**
     * Must be called after the state of the download queue is modified by adding an item or changing state of an item
     */
    public void refreshCurrentTask() {
        // The queue is read outside the lock, so these candidates may be stale by the time they
        // are compared. A stale candidate costs at most an extra run, which reads the queue again.
        final Optional<E> nextDeletion = mDownloadQueue.getNextDeletion();
        final Optional<E> nextDownload = mDownloadQueue.getNextDownload();

        synchronized (mTaskLock) {
            // Refresh the deletion runner before the download runner
            refreshCurrentTask(nextDeletion, mDeletionTaskRunner, mDeleteExecutor);
            refreshCurrentTask(nextDownload, mDownloadTaskRunner, mDownloadExecutor);
        }
    }

    /**
     * Test support - synchronous cleanup method
     */
    @OnlyForTesting
    public boolean shutdownAndWait(final long timeout, final TimeUnit timeUnit) {
        // Shutting down mDownloadExecutor also ends the deletion runner's loop, because both
        // runners test that executor in run().
        mDownloadExecutor.shutdownNow();
        mDeleteExecutor.shutdownNow();
        boolean hasTerminated = true;
        // Each executor gets the full timeout, so this can block for up to twice the timeout.
        for (final ExecutorService executor :
            Lists.newArrayList(mDownloadExecutor, mDeleteExecutor))
        {
            try {
                if (!executor.awaitTermination(timeout, timeUnit)) {
                    hasTerminated = false;
                }
            } catch (final InterruptedException e) {
                // Restores the interrupt flag and reports the executors as not terminated.
                Thread.currentThread().interrupt();
                hasTerminated = false;
            }
        }
        return hasTerminated;
    }

    /**
     * An absent result, meaning no pending deletion, ends the deletion runner's loop.
     */
    private class DeletionTaskProvider implements Provider<Optional<DownloadExecutorTask<E>>> {

        @Override
        public Optional<DownloadExecutorTask<E>> get() {
            final Optional<E> item = mDownloadQueue.getNextDeletion();
            if (item.isPresent()) {
                return mTaskFactory.newDeleteTaskForItem(item.get(), mDownloadListener);
            } else {
                return Optional.<DownloadExecutorTask<E>>absent();
            }
        }
    }

    /**
     * Class which will handle scheduling and executing {@link DownloadExecutorTask}s
     */
    private class DownloadTaskRunner implements Runnable {
        /**
         * Counter for the latest submitted execution task.
         */
        @GuardedBy("mTaskLock") private long mLatestRequestId;

        /**
         * Counter for the last task processed by a worker thread.
         */
        @GuardedBy("mTaskLock") private long mLastProcessedRequestId;

        /**
         * The task currently being executed.
         */
        @GuardedBy("mTaskLock") private DownloadExecutorTask<E> mExecutingTask;

        /**
         * @return Whether this runner has processed its latest request.
         */
        public boolean isIdle() {
            synchronized (mTaskLock) {
                // A run records its own id on exit, so the runner is idle only after the run
                // holding the latest id has found nothing more to do.
                return mLatestRequestId == mLastProcessedRequestId;
            }
        }

        /**
         * Task providing function for this runner
         */
        private final Provider<Optional<DownloadExecutorTask<E>>> mTaskProvider;

        DownloadTaskRunner(final Provider<Optional<DownloadExecutorTask<E>>> taskProvider) {
            mTaskProvider = Preconditions.checkNotNull(taskProvider, "taskProvider");
        }

        @Override
        public void run() {
            final long myRequestId;
            synchronized (mTaskLock) {
                // Snapshot of the id this run was submitted under; a later refreshCurrentTask
                // raises mLatestRequestId and this run stops at its next check.
                myRequestId = mLatestRequestId;
            }

            // Both runners test the download executor here, not the executor they were submitted
            // to.
            while (!mDownloadExecutor.isShutdown()) {
                final DownloadExecutorTask<E> task = mTaskProvider.get().orNull();
                synchronized (mTaskLock) {
                    // Set even when null, so refreshCurrentTask treats an empty queue as having no
                    // executing task.
                    mExecutingTask = task;
                    // Cancel this run in case a new one snuck in while we were waiting for the lock
                    if (task == null || myRequestId != mLatestRequestId) {
                        // A stale run records its older id, so isIdle stays false until the newer
                        // run finishes.
                        mLastProcessedRequestId = myRequestId;
                        return;
                    }
                }
                final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, task.getClass().getSimpleName());
                // Runs outside the lock, so refreshCurrentTask can call cancel() on this task
                // while it executes.
                final DownloadExecutorTask.Result result = task.execute();
                // The state is pushed back after every task before the queue is asked for the next
                // item.
                mDownloadListener.updateState(task.getItem(), result.getNewState(), result.getErrorCode());
                Profiler.endTrace(traceKey);
            }
        }
    }

    private class DownloadTaskProvider implements Provider<Optional<DownloadExecutorTask<E>>> {

        @Override
        public Optional<DownloadExecutorTask<E>> get() {
            final Optional<E> item = mDownloadQueue.getNextDownload();
            if (item.isPresent()) {
                return mTaskFactory.newDownloadTaskForItem(item.get(), mDownloadListener);
            } else {
                return Optional.<DownloadExecutorTask<E>>absent();
            }
        }
    }
}
