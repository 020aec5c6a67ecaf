// Part of the stand-in for the sign-in client (com.amazon.identity.auth.device.api); no registry serves it.
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link MAPFuture} completed once with a result or an error bundle; the callback, if any, hears
 * the same outcome.
 */
final class BundleFuture implements MAPFuture<Bundle> {
    private final CountDownLatch mDone = new CountDownLatch(1);
    private final Callback mCallback;
    private volatile Bundle mResult;
    private volatile Bundle mError;

    BundleFuture(final Callback callback) {
        mCallback = callback;
    }

    static BundleFuture of(final Bundle result, final Bundle error, final Callback callback) {
        final BundleFuture future = new BundleFuture(callback);
        if (error != null) {
            future.fail(error);
        } else {
            future.succeed(result);
        }
        return future;
    }

    void succeed(final Bundle result) {
        if (mDone.getCount() == 0) {
            return;
        }
        mResult = result;
        mDone.countDown();
        if (mCallback != null) {
            mCallback.onSuccess(result);
        }
    }

    void fail(final Bundle error) {
        if (mDone.getCount() == 0) {
            return;
        }
        mError = error;
        mDone.countDown();
        if (mCallback != null) {
            mCallback.onError(error);
        }
    }

    private Bundle report() throws MAPCallbackErrorException {
        if (mError != null) {
            throw new MAPCallbackErrorException(mError);
        }
        return mResult;
    }

    @Override
    public Bundle get() throws MAPCallbackErrorException, InterruptedException {
        mDone.await();
        return report();
    }

    @Override
    public Bundle get(final long timeout, final TimeUnit unit)
            throws MAPCallbackErrorException, InterruptedException, TimeoutException {
        if (!mDone.await(timeout, unit)) {
            throw new TimeoutException("No result within " + timeout + " " + unit);
        }
        return report();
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
        return mDone.getCount() == 0;
    }
}
