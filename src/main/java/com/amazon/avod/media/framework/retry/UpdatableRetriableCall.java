package com.amazon.avod.media.framework.retry;

/**
 * Extension of RetriableCall that provides support for UpdatableCallables and RetryUpdaters.
 * 
 *
 * @param <T> The return type of the call
 * @param <P> The parameter type of the call
 */
public class UpdatableRetriableCall<T, P> extends RetriableCall<T> {

    private final UpdatableCallable<T, P> mCallable;
    private final RetryUpdater<T, P> mUpdater;
    private P mParam;

    public UpdatableRetriableCall(
            final UpdatableCallable<T, P> callable, 
            final RetryPolicy<T> retryPolicy, 
            final int tryCount, 
            final RetryListener<T> retryNotifier, 
            final P param, 
            final RetryUpdater<T, P> updater, 
            final int retryDelayBackoff) {
        // super's callable is never used, because performCall is overridden to use mCallable.
        super(null, 
                retryPolicy, 
                tryCount, 
                retryNotifier,
                retryDelayBackoff);
        this.mCallable = callable;
        this.mParam = param;
        this.mUpdater = updater;
    }

    /**
     * Call the callable until completion or the try count is exhausted.
     * 
     * @param param the new param instance to replace the setup instance 
     * @return the result of the callable if the call completed successfully or if RetryPolicy 
     *     is no more able to retry.
     * @throws Exception propagated from callable if RetryPolicy is unable to retry the call
     */
    public T call(final P param) throws Exception {
        // The new param replaces the stored one for this and all later calls.
        mParam = param;
        return call();
    }
    
    @Override
    protected T performCall() throws Exception {
        return mCallable.call(mParam);
    }
    
    @Override
    protected RetryCode onRetry(final T result, final Exception exception, final int tryNumber) {
        // The listener runs first. The updater still runs when the listener returns STOP, though
        // that update is then never used.
        RetryCode retryCode = super.onRetry(result, exception, tryNumber);

        if (mUpdater != null) {
            // The updater sees only the result, which is null when the attempt threw.
            final P param = mUpdater.onRetry(result);
            // A null from the updater keeps the previous param.
            if (param != null) {
                mParam = param;
            }
        }
        
        return retryCode;
    }
}
