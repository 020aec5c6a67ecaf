package com.amazon.avod.media.framework.retry;

import com.amazon.avod.util.DLog;

import java.util.concurrent.Callable;

/**
 * Wrapper for retrying {@link Callable} on failure conditions as defined in {@link RetryPolicy}.
 * 
 * Additionally, it may optionally be configured to notify the owner of retry attempts via a
 * {@link RetryListener}, which may also stop further retries.
 *
 *
 * @param <T> The return type of the {@link Callable}.
 */
public class RetriableCall<T> {

    /**
     * Allow retrying invocation of {@link Callable} unless terminated by the {@link RetryListener}.
     */
    public enum RetryCode {
        CONTINUE,
        STOP
    }

    /**
     * Total attempts including the first, so the default allows two retries.
     */
    protected static final int DEFAULT_TRY_COUNT = 3;

    /**
     * Default per-try delay factor: 500 ms after the first try, 1000 ms after the second.
     */
    private static final int DELAY_FACTOR_MILLISECONDS = 500;
    
    private final int mRetryDelayBackoff;
    private final RetryPolicy<T> mRetryPolicy;
    private final int mTryCount;
    private final Callable<T> mCallable;
    private final RetryListener<T> mRetryNotifier;
    private final Object mSyncObject = new Object();
    private boolean mIsCancelled = false;
    
    /**
     * Construct a {@link RetriableCall} backed by the provided {@link Callable} and
     * {@link RetryPolicy} with a try count of 3.
     *
     * @param callable which this call is to retry on failure.
     * @param policy which dictates the circumstances where the {@code callable} shall be retried.
     */
    public RetriableCall(final Callable<T> callable, final RetryPolicy<T> policy) {
        this(callable, policy, null);
    }

    /**
     * Construct a {@link RetriableCall} backed by the provided {@link Callable} and
     * {@link RetryPolicy}.
     *
     * @param callable which this call is to retry on failure.
     * @param policy which dictates the circumstances where a retry shall be performed.
     * @param tryCount describing how many times to attempt the call.
     */
    public RetriableCall(final Callable<T> callable,
            final RetryPolicy<T> policy,
            final int tryCount,
            final RetryListener<T> retryNotifier,
            final int retryDelayBackoff) {
        this.mRetryPolicy = policy;
        this.mCallable = callable;
        this.mTryCount = tryCount;
        this.mRetryNotifier = retryNotifier;
        this.mRetryDelayBackoff = retryDelayBackoff;
    }

    /**
     * Construct a {@link RetriableCall} backed by the provided {@link Callable} and
     * {@link RetryPolicy} with the default try count and retry delay.
     * 
     * @param callable which this call is to retry on failure.
     * @param policy which dictates the circumstances where a retry shall be performed.
     * @param retryNotifier to notify the owner that a retry is about to be attempted
     */
    public RetriableCall(final Callable<T> callable,
            final RetryPolicy<T> policy,
            final RetryListener<T> retryNotifier) {
        this(callable, policy, DEFAULT_TRY_COUNT, retryNotifier, DELAY_FACTOR_MILLISECONDS);
    }

    /**
     * Call the callable until completion or the try count is exhausted.
     * 
     * @throws RetryStopException if the listener supplied to the call indicates it.
     * @return the result of the {@link #mCallable} if the call completed successfully.
     * @throws Exception propagated from {@link Callable#call()} if
     *             {@link RetryPolicy#shouldRetryOnException(Exception)}
     *             dictated that the specific exception type should not allow for retry.
     */
    public T call() throws Exception {

        T currentResult = null;
        Exception currentException = null;
        int tryNumber = 0;

        while (true) {
            // Cancellation is only seen between attempts. It ends the call with null rather than
            // an exception, even before the first attempt.
            if (mIsCancelled) {
                return null;
            }
            tryNumber++;
            try {
                currentException = null;
                currentResult = performCall();
            } catch (Exception e) {
                currentException = e;
                currentResult = null;
            }

            // With tryCount of 1 or less only one attempt is made. The last attempt never consults
            // the policy or the listener.
            if (tryNumber < mTryCount) {
                if (currentException != null) {
                    // A non-retriable exception is rethrown at once, without notifying the
                    // listener or delaying.
                    if (mRetryPolicy.shouldRetryOnException(currentException)) {
                        DLog.warnf("Caught exception during retriable operation (%s), "
                                + "try (%d/%d), retrying",
                                currentException,
                                tryNumber,
                                mTryCount);
                    } else {
                        DLog.warnf("Unhandled exception type caught during retriable operation (%s), aborting",
                                currentException);
                        throw currentException;
                    }
                } else {
                    // Retries on a successful result only when the policy asks. Otherwise that
                    // result is returned.
                    if (mRetryPolicy.shouldRetryWithResult(currentResult)) {
                        DLog.warnf("Policy dictates retry for retriable operation "
                                        + "based on result: %s, "
                                        + "try (%d/%d), retrying",
                                currentResult,
                                tryNumber,
                                mTryCount);
                    } else {
                        break;
                    }
                }

                // check if we should terminate
                final RetryCode retryCode = onRetry(currentResult, currentException, tryNumber);
                // The listener is asked only after the policy agreed to retry, and before the
                // delay.
                if (RetryCode.STOP.equals(retryCode)) {
                    final String message = "Received stop retry code, aborting retries";
                    DLog.warnf(message);
                    throw new RetryStopException(message);
                }
                
                // stopRetrying can cut this wait short. The loop then sees the cancel flag and
                // returns null.
                delayForTry(tryNumber);
                
            } else {
                // Past the try count a retriable exception is still rethrown, and a result the
                // policy would retry is still returned.
                if (currentException != null) {
                    DLog.warnf("Caught exception during retriable operation (%s), "
                            + "(%d/%d) tries completed, aborting",
                            currentException,
                            tryNumber,
                            mTryCount);

                    throw currentException;
                } else {
                    DLog.logf("Returning last result (%s) from retriable operation, "
                            + "(%d/%d) tries completed",
                            currentResult,
                            tryNumber,
                            mTryCount);
                }
                break;
            }
        }
        return currentResult;
    }

    /**
     * Delays after attempt 'tryNumber' before the next attempt.
     * Defaults to waiting for tryNumber * mRetryDelayBackoff milliseconds - this method should
     * be overridden to provide other behaviors if needed.
     */
    protected void delayForTry(final int tryNumber) throws InterruptedException {
        final int factor = mRetryDelayBackoff;
        // int multiplication before widening to long: 500 * 3 = 1500 ms. A delay of 0 or less
        // does not wait.
        final long delay = factor * tryNumber;
        
        synchronized (mSyncObject) {
            // wait releases the lock, which lets stopRetrying take it and notify during the delay.
            if (!mIsCancelled && delay > 0) {
                mSyncObject.wait(delay);
            }
        }
    }



    /**
     * Package-private overload taking milliseconds directly, with the same
     * rule: a delay of 0 or less does not wait.
     */
    void delayForTry(final long delayMillis) throws InterruptedException {
        synchronized (mSyncObject) {
            if (!mIsCancelled && delayMillis > 0) {
                mSyncObject.wait(delayMillis);
            }
        }
    }

    /**
     * Handles any callback notifications related with retries and whether retry should be 
     * attempted or not.
     */
    protected RetryCode onRetry(final T result, final Exception exception, final int tryNumber) {
        RetryCode retryCode = RetryCode.CONTINUE;
        if (mRetryNotifier != null) {
            retryCode = mRetryNotifier.onRetry(result, exception, tryNumber);
        }

        return retryCode;
    }
    
    /**
     * Performs the call without any retry logic. Subclasses should override this method to perform
     * their own actions or pass additional arguments into the underlying callable.
     */
    protected T performCall() throws Exception {
        return mCallable.call();
    }
    
    /**
     * Informs this retriable call that it should stop retrying. Any waiting which could occur
     * during the delay is interrupted.
     */
    public void stopRetrying() {
        synchronized (mSyncObject) {
            mIsCancelled = true;
            // Setting the flag and notifying under one lock wakes a wait already in progress.
            mSyncObject.notify();
        }
    }
    
}
