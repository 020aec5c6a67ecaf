package com.amazon.bolthttp;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.bolthttp.policy.BackoffPolicy;
import com.amazon.bolthttp.policy.NetworkContext;
import com.amazon.bolthttp.policy.RetryPolicy;
import com.amazon.bolthttp.policy.TimeoutPolicy;
import com.amazon.bolthttp.policy.impl.ConstantBackoffPolicy;
import com.amazon.bolthttp.policy.impl.Retryability;
import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;
import com.amazon.bolthttp.policy.impl.SimpleTimeoutPolicy;

import javax.annotation.Nonnull;

/** Immutable. Holds the retry, backoff and timeout policies for "close to the network"
 * operations defined by {@link NetworkContext}, along with their defaults. */
public final class NetworkStrategy {
    // Defaults
    public static final RetryPolicy<? super NetworkContext> DEFAULT_RETRY =
            new SimpleRetryPolicy(
                    Retryability.SAFE_RETRYABLE_NETWORK_EXCEPTIONS);
    /**
     * One shared instance of each default policy is used by every strategy built without
     * overriding it.
     */
    public static final BackoffPolicy<? super NetworkContext> DEFAULT_BACKOFF =
            new ConstantBackoffPolicy();
    public static final TimeoutPolicy<? super NetworkContext> DEFAULT_TIMEOUT =
            new SimpleTimeoutPolicy();

    /**
     * The wildcard lets a policy written for NetworkContext or any of its supertypes be used.
     */
    private final RetryPolicy<? super NetworkContext> mRetryPolicy;
    private final BackoffPolicy<? super NetworkContext> mBackoffPolicy;
    private final TimeoutPolicy<? super NetworkContext> mTimeoutPolicy;

    /**
     * Give me the strategy that I should use to drive all actions in the request lifecycle
     * close to the network.
     *
     * @param builder with the {@link RetryPolicy}, {@link BackoffPolicy},
     *      and {@link TimeoutPolicy}.
     */
    private NetworkStrategy(Builder builder) {
        this.mRetryPolicy = builder.mRetryPolicy;
        this.mBackoffPolicy = builder.mBackoffPolicy;
        this.mTimeoutPolicy = builder.mTimeoutPolicy;
    }

    /** Defaults the retry, backoff and timeout policies.
     * Calling {@link Builder#build()} directly with this will get you default behavior.
     *
     * @return a builder that is pre-populated with defaults.
     */
    @Nonnull public static Builder builder() {
        // Starts from DEFAULT_RETRY, DEFAULT_BACKOFF and DEFAULT_TIMEOUT.
        return new Builder();
    }

    @Nonnull public static Builder builder(@Nonnull NetworkStrategy previous) {
        return new Builder(previous);
    }

    @Nonnull public BackoffPolicy<? super NetworkContext> getBackoffPolicy() {
        return mBackoffPolicy;
    }

    @Nonnull public RetryPolicy<? super NetworkContext> getRetryPolicy() {
        return mRetryPolicy;
    }

    @Nonnull public TimeoutPolicy<? super NetworkContext> getTimeoutPolicy() {
        return mTimeoutPolicy;
    }

    @SuppressWarnings("unused")
    public static class Builder {
        private RetryPolicy<? super NetworkContext> mRetryPolicy;
        private BackoffPolicy<? super NetworkContext> mBackoffPolicy;
        private TimeoutPolicy<? super NetworkContext> mTimeoutPolicy;

        private Builder() {
            mRetryPolicy = DEFAULT_RETRY;
            mBackoffPolicy = DEFAULT_BACKOFF;
            mTimeoutPolicy = DEFAULT_TIMEOUT;
        }

        /**
         * Copies the three policies from an existing strategy, so a caller can replace one and
         * keep the others. The previous strategy stays unchanged because its fields are final.
         */
        private Builder(@Nonnull NetworkStrategy previous) {
            mRetryPolicy = previous.mRetryPolicy;
            mBackoffPolicy = previous.mBackoffPolicy;
            mTimeoutPolicy = previous.mTimeoutPolicy;
        }

        /**
         * No null check is needed. Every path into the builder starts from non-null policies, and
         * every setter rejects null.
         */
        @Nonnull public NetworkStrategy build() {
            return new NetworkStrategy(this);
        }

        public Builder setBackoffPolicy(@Nonnull BackoffPolicy<? super NetworkContext> backoffPolicy) {
            this.mBackoffPolicy = checkNotNull(backoffPolicy, "backoffPolicy");
            return this;
        }

        public Builder setRetryPolicy(@Nonnull RetryPolicy<? super NetworkContext> retryPolicy) {
            this.mRetryPolicy = checkNotNull(retryPolicy, "retryPolicy");
            return this;
        }

        public Builder setTimeoutPolicy(@Nonnull TimeoutPolicy<? super NetworkContext> timeoutPolicy) {
            this.mTimeoutPolicy = checkNotNull(timeoutPolicy, "timeoutPolicy");
            return this;
        }
    }
}
