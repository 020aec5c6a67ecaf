package com.amazon.weblab.mobile;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that has already failed with the given exception: get() throws it, wrapped in an
 * {@link ExecutionException}, without waiting.
 *
 * @param <T> the result type
 */
class MobileWeblabFailedImmediateFuture<T> implements Future<T> {
    private final Exception mException;

    MobileWeblabFailedImmediateFuture(final Exception exception) {
        if (exception == null) {
            throw new IllegalArgumentException("exception can't be null");
        }
        mException = exception;
    }

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() throws ExecutionException {
        throw new ExecutionException(mException);
    }

    @Override
    public T get(final long timeout, final TimeUnit unit) throws ExecutionException {
        return get();
    }
}
