package com.amazon.avod.playback.threading.internal;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

/**
 * Utility class to handle ThreadPoolExecutor hook callbacks.
 * 
 * <p>All methods are static.</p>
 */
public class BackgroundExceptionProcessor {

    // Public static methods ---------------------------------------------------------------

    /**
     * Futures capture an exception thrown by their task and only surface it through
     * Future.get, which is never called for tasks handed to execute/submit by callers
     * that don't keep the future. This rethrows such failures so they are not lost.
     * <p>
     * This is designed to be used inside of an overridden afterExecute in a ThreadPoolExecutor
     * implementation which uses Futures.
     */
    public static void handleBackgroundExceptionIfNecessary(@Nonnull final Runnable command) {
        // Tasks passed to submit, and everything queued by a ScheduledThreadPoolExecutor, are
        // Futures that hold their failure. Plain Runnables passed to execute already throw through
        // the worker thread.
        if (command instanceof Future) {
            rethrowRuntimeExceptionFromFutureRunnable(command);
        }
    }

    // Package-private static methods ------------------------------------------------------

    /**
     * If the given {@link Runnable} is actually a completed {@link Future} that has failed with a
     * {@link RuntimeException} or {@link Error}, it rethrows the failure.
     */
    @VisibleForTesting
    static void rethrowRuntimeExceptionFromFutureRunnable(@Nonnull final Runnable command) {
        try {
            final Future<?> future = (Future<?>) command;
            // Checked first so that get never blocks. A task that is not yet done, such as a
            // periodic task that is still repeating, is skipped.
            if (future.isDone()) {
                future.get();
            }
        } catch (final CancellationException cancellationException) {
            // Explicit job cancellation, we're not interested in these.
        } catch (final ExecutionException executionException) {
            final Throwable cause;
            // Falls back to the ExecutionException itself when it has no cause.
            if (executionException.getCause() != null){
                cause = executionException.getCause();
            } else {
                // This shouldn't happen but handle defensively
                cause = executionException;
            }

            // The cause can be a CancellationException when the task itself threw one.
            if (cause instanceof CancellationException) {
                // Explicit job cancellation, we're not interested in these.
                return;
            } else if (cause instanceof RuntimeException) {
                // Re-throw the failure to trigger the UEH.
                throw (RuntimeException)cause;
            } else if (cause instanceof Error) {
                // Checked exceptions fall through here and are dropped without being rethrown.
                throw (Error)cause;
            }
        } catch (final InterruptedException e) {
            // Restore the interrupt status on the thread.
            Thread.currentThread().interrupt();
        }
    }
}
