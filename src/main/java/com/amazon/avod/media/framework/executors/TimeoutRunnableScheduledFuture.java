/*
 * Decorates a scheduled task so that it can be cancelled once it has run longer than its
 * TimeoutTask allows. run times the task with a stopwatch. The executor's sweeper calls
 * checkTimeout repeatedly from another thread, so the stopwatch is guarded by its own monitor. On
 * the first check past the limit, the elapsed time is recorded once and the task is cancelled with
 * interruption. get then turns the resulting cancellation or interrupt into an ExecutionException
 * wrapping a TimeoutException.
 */
package com.amazon.avod.media.framework.executors;

import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Stopwatch;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * A RunnableScheduledFuture that enforces the execution timeout of the {@link TimeoutTask} applied when constructed.
 *
 * @see TimeoutScheduledExecutor
 */
class TimeoutRunnableScheduledFuture<T> implements RunnableScheduledFuture<T> {

    /**
     * Sentinel meaning "not timed out"; any other value is the elapsed milliseconds at which the
     * timeout fired.
     */
    private static final long UNSET = -1L;
    private final RunnableScheduledFuture<T> mDecoratedTask;
    private final TimeoutTask mTimeoutTask;
    private final AtomicLong mTimeoutMillis = new AtomicLong(UNSET);
    /**
     * Unstarted until run begins, so a check before execution sees zero elapsed and the full
     * timeout remaining.
     */
    private final Stopwatch mStopwatch = Stopwatch.createUnstarted(Tickers.androidTicker());

    public TimeoutRunnableScheduledFuture(@Nonnull final TimeoutTask timeoutTask,
                                          @Nonnull final RunnableScheduledFuture<T> decoratedTask) {
        mTimeoutTask = timeoutTask;
        mDecoratedTask = decoratedTask;
    }

    /**
     * @throws ExecutionException holding a TimeoutException if {@link #checkTimeout} was responsible for the gets cancellation
     */
    private void throwIfTimedOut() throws ExecutionException {
        // Cancellations that did not come from checkTimeout leave the value UNSET and fall through
        // to the caller's rethrow.
        if (mTimeoutMillis.get() != UNSET) {
            DLog.warnf("Request timed out after %s ms", mTimeoutMillis.get());
            // A TimeoutException lets callers tell a timeout apart from other cancellations.
            throw new ExecutionException(new TimeoutException(String.format("Timed out after %s ms", mTimeoutMillis.get())));
        }
    }

    /**
     * @param mayInterruptIfRunning - whether to send an Interrupted signal to the task
     *
     * @return true if the task was canceled, else false
     */
    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        // onCancel is notified even when the wrapped task could not be cancelled, for example
        // because it had already completed.
        final boolean didCancel = mDecoratedTask.cancel(mayInterruptIfRunning);
        mTimeoutTask.onCancel();
        return didCancel;
    }

    /** If the task has timed out, will cancel and interrupt it. */
    public long checkTimeout() {
        synchronized (mStopwatch) {
            // Reads elapsed time under the same lock that run uses to start and stop the
            // stopwatch.
            return checkTimeout(mStopwatch.elapsed(TimeUnit.MILLISECONDS));
        }
    }

    /** If the task has timed out, will cancel and interrupt it. */
    @VisibleForTesting
    long checkTimeout(final long elapsedMillis) {
        // The timeout is truncated to whole milliseconds. A 2,000,000,000 ns timeout with 2500 ms
        // elapsed gives -500, so the task is cancelled and 0 is returned. With 1200 ms elapsed,
        // 800 is returned.
        final long remaining = TimeUnit.NANOSECONDS.toMillis(mTimeoutTask.getTimeoutInNanos()) - elapsedMillis;
        // compareAndSet lets only the first expired check record the elapsed time and cancel;
        // later sweeps see the value already set and skip.
        if ((remaining <= 0L) && mTimeoutMillis.compareAndSet(UNSET, elapsedMillis)) {
            cancel(true);
        }
        return Math.max(remaining, 0L);
    }

    @Override
    public int compareTo(final Delayed another) {
        // Ordering, equality and hashing all defer to the wrapped task, so the executor's queue
        // treats this wrapper like the task it holds.
        return mDecoratedTask.compareTo(another);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || !(o instanceof Delayed)) {
            return false;
        }

        final Delayed other = (Delayed) o;
        return mDecoratedTask.equals(other);
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            return mDecoratedTask.get();
        } catch (final CancellationException | InterruptedException e) {
            // Checked before rethrowing, so a timeout-caused cancellation surfaces as
            // ExecutionException and any other is rethrown as it was.
            throwIfTimedOut();
            throw e;
        }
    }

    @Override
    public T get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        try {
            return mDecoratedTask.get(timeout, unit);
        } catch (final CancellationException | InterruptedException e) {
            throwIfTimedOut();
            throw e;
        }
    }

    @Override
    public long getDelay(final TimeUnit unit) {
        return mDecoratedTask.getDelay(unit);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mDecoratedTask);
    }

    /**
     * Called by the executor after execution to run the TimeoutTask's completion hook.
     */
    public void invokePostRun() {
        mTimeoutTask.postRun();
    }

    @Override
    public boolean isCancelled() {
        return mDecoratedTask.isCancelled();
    }

    @Override
    public boolean isDone() {
        return mDecoratedTask.isDone();
    }

    @Override
    public boolean isPeriodic() {
        return mDecoratedTask.isPeriodic();
    }

    @Override
    public void run() {
        // Starts timing only when execution begins, so time spent queued or delayed does not count
        // toward the timeout.
        synchronized (mStopwatch) {
            mStopwatch.start();
        }
        mDecoratedTask.run();
        synchronized (mStopwatch) {
            mStopwatch.stop();
        }
    }
}
