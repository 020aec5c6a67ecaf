package com.amazon.bolthttp;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.bolthttp.policy.BackoffPolicy;
import com.amazon.bolthttp.policy.RequestContext;
import com.amazon.bolthttp.policy.RetryPolicy;
import com.amazon.bolthttp.policy.impl.ExponentialBackoffPolicy;
import com.amazon.bolthttp.policy.impl.NeverRetryPolicy;

import javax.annotation.Nonnull;

/**
 * Encapsulations of {@link RetryPolicy} to use for repeated HTTP requests.
 * If both retry/backoff are not set, the default is DEFAULT_RETRY and DEFAULT_BACKOFF.
 * If only one is set (e.g. `setBackoffPolicy`), default implementations will be used for the other (e.g. DEFAULT_RETRY).
 *
 */
public final class RequestStrategy {

    /**
     * Default retry policy, used when none is set.
     */
    public static final RetryPolicy<? super RequestContext> DEFAULT_RETRY = new NeverRetryPolicy();

    /**
     * Default backoff policy, used when none is set.
     */
    public static final BackoffPolicy<? super RequestContext> DEFAULT_BACKOFF = new ExponentialBackoffPolicy();

    /**
     * Determines which backoff policy to use after retry is determined to be needed.
     */
    private final BackoffPolicy<? super RequestContext> mBackoffPolicy;

    /**
     * Determines which retry policy to use on a failure.
     */
    private final RetryPolicy<? super RequestContext> mRetryPolicy;

    /**
     * {@link RequestStrategy} builder.
     *
     */
    public static class Builder {
        /**
         * Determines which backoff policy to use after retry is determined to be needed.
         */
        private BackoffPolicy<? super RequestContext> mBackoffPolicy;

        /**
         * Determines which retry policy to use on a failure.
         */
        private RetryPolicy<? super RequestContext> mRetryPolicy;

        /**
         * Private builder constructor.
         */
        private Builder() {
            // Starts from the shared static defaults. A strategy built without either setter uses
            // the same policy instances as every other such strategy.
            mRetryPolicy = DEFAULT_RETRY;
            mBackoffPolicy = DEFAULT_BACKOFF;
        }

        /**
         * Private constructor, setting up internal variables from {@link RequestStrategy}.
         */
        private Builder(@Nonnull final RequestStrategy policy) {
            // Copies the policies of an existing strategy, so one of them can be overridden while
            // the other is kept. The source strategy is not changed, since its fields are final.
            mRetryPolicy = policy.mRetryPolicy;
            mBackoffPolicy = policy.mBackoffPolicy;
        }

        /**
         * Build  {@link RequestStrategy} with fields set in {@link RequestStrategy.Builder}.
         */
        @Nonnull
        public RequestStrategy build() {
            // A builder can be built more than once. Each result captures the policies set at that
            // moment.
            return new RequestStrategy(this);
        }

        /**
         * Set which backoff policy to use.
         */
        public Builder setBackoffPolicy(@Nonnull final BackoffPolicy<? super RequestContext> backoffPolicy) {
            // Null is rejected here, so the getters of a built strategy never return null.
            mBackoffPolicy = checkNotNull(backoffPolicy, "backoffPolicy");
            return this;
        }

        /**
         * Set which retry policy to use.
         */
        public Builder setRetryPolicy(@Nonnull final RetryPolicy<? super RequestContext> retryPolicy) {
            mRetryPolicy = checkNotNull(retryPolicy, "retryPolicy");
            return this;
        }
    }

    /**
     * Returns instance of {@link RequestStrategy.Builder}.
     */
    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder used to make {@link com.amazon.bolthttp.RequestStrategy.Builder} with same
     * fields from {@link RequestStrategy}.
     */
    @Nonnull
    public static Builder builder(@Nonnull final RequestStrategy requestPolicy) {
        return new Builder(requestPolicy);
    }

    /**
     * Private constructor.
     */
    private RequestStrategy(@Nonnull final Builder builder) {
        mRetryPolicy = builder.mRetryPolicy;
        mBackoffPolicy = builder.mBackoffPolicy;
    }

    /**
     * Gets the backoff policy.
     */
    @Nonnull
    public BackoffPolicy<? super RequestContext> getBackoffPolicy() {
        return mBackoffPolicy;
    }

    /**
     * Get the retry policy.
     */
    @Nonnull
    public RetryPolicy<? super RequestContext> getRetryPolicy() {
        return mRetryPolicy;
    }
}
