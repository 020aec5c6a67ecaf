package com.amazon.avod.threading.internal;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

/**
 * Common logic to process exceptions that are thrown from the Runnable executed in a background thread. This is needed to handle the case
 * where it doesn't handle it itself, and just lets the Runnable die.
 */
public class BackgroundExceptionProcessor {
    /**
     * Handles the exceptions that can be thrown from a Runnable executed in the background thread. Runnables that are also Futures
     * hold the underlying exception instead of throwing it, so it is rethrown here.
     *
     * @param runnable Runnable executed in the background thread
     */
    public static void handleBackgroundExceptionIfNecessary(@Nonnull final Runnable runnable) {
        // Plain runnables throw on their own and need nothing here; only Futures swallow the
        // failure and are inspected.
        if (runnable instanceof Future<?>) {
            rethrowRuntimeExceptionFromFutureRunnable(runnable);
        }
    }

    /**
     * Checks the future to see if the runnable threw an exception, and re-raises it if it did.
     *
     * @param runnable {@link Runnable} that is a {@link Future} to get the exception from, if any.
     */
    @VisibleForTesting
    static void rethrowRuntimeExceptionFromFutureRunnable(@Nonnull final Runnable runnable) {
        try {
            Future<?> future = (Future<?>) runnable;
            // Only a completed future is queried, so get() never blocks the pool thread.
            if (future.isDone()) {
                // get() unpacks the exception held by the completed future, if any
                future.get();
            }
        } catch (CancellationException ex) {
            // Squelch because this is an expected exception
        } catch (ExecutionException ex) {
            // Unwrap the cause if there is one
            Throwable causeToThrow = ex;
            // An ExecutionException without a cause is itself checked and ends up ignored below.
            if (ex.getCause() != null) {
                causeToThrow = ex.getCause();
            }

            if (causeToThrow instanceof CancellationException) {
                // Squelch, this was an intentional cancellation elsewhere
            } else if (causeToThrow instanceof RuntimeException) {
                RuntimeException runtimeException = (RuntimeException) causeToThrow;
                // Rethrown from afterExecute, this escapes the worker thread like an exception
                // thrown by the task itself.
                throw runtimeException;
            } else if (causeToThrow instanceof Error) {
                Error error = (Error) causeToThrow;
                throw error;
            }

            // Checked exceptions are ignored.
        } catch (InterruptedException ex) {
            // Catching InterruptedException clears the flag, so it is restored for the worker
            // thread.
            Thread.currentThread().interrupt();
        }
    }
}
