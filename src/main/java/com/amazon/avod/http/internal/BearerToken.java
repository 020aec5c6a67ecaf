/*
 * Holds the outcome of one bearer token fetch for a TokenKey: either a token with its expiry, or a
 * failure reason with an optional recovery bundle. Which one depends on the constructor that runs.
 * Each constructor fills exactly one of the two nested holders and leaves the other null, and the
 * getters return 0, false or null for the side that is absent. The only mutable state is the
 * rejected flag on the success side, set through markRejected, so a cached instance can be marked
 * unusable without being replaced.
 */
package com.amazon.avod.http.internal;

import android.os.Bundle;
import android.os.SystemClock;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Value object for {@link BearerTokenCache}
 */
public final class BearerToken {
    private final TokenKey mTokenKey;
    private final SuccessValues mSuccessValues;
    private final FailureValues mFailureValues;

    /**
     * Creates a BearerToken with a valid token value
     * @param tokenKey key that created this token
     * @param token valid token value
     * @param expiryTimeMillis {@link SystemClock#elapsedRealtime()} in ms at which this token will expire
     */
    BearerToken(@Nonnull final TokenKey tokenKey,
                @Nonnull final String token,
                final long expiryTimeMillis) {
        mTokenKey = Preconditions.checkNotNull(tokenKey, "tokenKey");
        mSuccessValues = new SuccessValues(token, expiryTimeMillis);
        mFailureValues = null;
    }

    /**
     * Creates a BearerToken with an invalid token value
     * @param tokenKey key that created this token
     * @param failureReason explanation of the failure
     * @param recoveryContext if not-null, a {@link Bundle} containing the account recovery data
     */
    BearerToken(@Nonnull final TokenKey tokenKey,
                @Nonnull final String failureReason,
                @Nullable final Bundle recoveryContext) {
        mTokenKey = Preconditions.checkNotNull(tokenKey, "tokenKey");
        mSuccessValues = null;
        mFailureValues = new FailureValues(failureReason, recoveryContext);
    }

    /**
     * Expiry is on the SystemClock.elapsedRealtime() clock, not wall time; a failure token reports
     * 0.
     */
    public long getExpiryTimeMillis() {
        return mSuccessValues == null ? 0 : mSuccessValues.expiryTimeMillis;
    }

    @Nullable
    public String getFailureReason() {
        return mFailureValues == null ? null : mFailureValues.failureReason;
    }

    @Nullable
    public Bundle getRecoveryContext() {
        return mFailureValues == null ? null : mFailureValues.recoveryContext;
    }

    @Nullable
    public String getToken() {
        return mSuccessValues == null ? null : mSuccessValues.token;
    }

    @Nonnull
    public TokenKey getTokenKey() {
        return mTokenKey;
    }

    /**
     * A failure token is never reported as rejected, since only the success side carries the flag.
     */
    public boolean isRejected() {
        return mSuccessValues == null ? false : mSuccessValues.isRejected;
    }

    /**
     * Has no effect on a failure token.
     */
    public void markRejected() {
        if (mSuccessValues != null) {
            mSuccessValues.isRejected = true;
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("key", mTokenKey)
                .add("success", mSuccessValues)
                .add("failure", mFailureValues)
                .toString();
    }

    private static class SuccessValues {
        public final long expiryTimeMillis;
        public final String token;
        /**
         * Volatile so that a rejection set by one thread is seen by other threads reading the same
         * instance.
         */
        public volatile boolean isRejected = false;

        private SuccessValues(final String token,
                              final long expiryTimeMillis) {
            this.token = Preconditions.checkNotNull(token, "token");
            this.expiryTimeMillis = expiryTimeMillis;
        }

        @Override
        public String toString() {
            // Turns the elapsed-realtime expiry into a wall-clock Date by adding the remaining
            // time to the current wall time: an expiry of 1,000,000 with elapsedRealtime at
            // 400,000 gives now plus 600,000 ms. Only the last 15 characters of the token are
            // shown, or the whole token if it is shorter.
            return DLog.maskString(MoreObjects.toStringHelper("")
                .add("expiry", new Date(expiryTimeMillis - SystemClock.elapsedRealtime() + System.currentTimeMillis()))
                .add("endsIn", token == null ? null : token.substring(Math.max(0, token.length() - 15)))
                .toString());
        }
    }

    private static class FailureValues {
        private final String failureReason;
        private final Bundle recoveryContext;

        private FailureValues(@Nonnull final String failureReason,
                              @Nullable final Bundle recoveryContext) {
            this.failureReason = Preconditions.checkNotNull(failureReason, "failureReason");
            this.recoveryContext = recoveryContext;
        }

        @Override
        public String toString() {
            // Reports only whether a recovery bundle exists, not what it holds.
            return MoreObjects.toStringHelper("")
                    .add("reason", failureReason)
                    .add("isRecoverable", recoveryContext != null)
                    .toString();
        }
    }
}
