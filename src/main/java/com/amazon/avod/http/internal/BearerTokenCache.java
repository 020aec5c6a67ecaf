package com.amazon.avod.http.internal;

import android.content.Context;
import android.os.SystemClock;

import com.amazon.avod.http.internal.BearerTokenFetcher.QASimulatedFailureMode;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A global cache of access tokens used to identify and authenticate app users.<br>
 * <br>
 * Note: This class can handle multiple users. The identity of the user must be specified to get the appropriate accessToken.
 */
public class BearerTokenCache implements TokenCache {
    static final String BEARER_TOKEN_FETCH_FORCE_REFRESH_TYPE_FORMAT = "ForceRefresh:%b";
    static final String BEARER_TOKEN_FETCH_FAILURE_METRIC_FORMAT = "BearerTokenFetch:Failure:%s";

    @VisibleForTesting
    static final String BEARER_TOKEN_FETCH_SUCCESS_METRIC = "BearerTokenFetch:Success";

    private static final String BEARER_TOKEN_FETCH_METRIC_PREFIX = "BearerTokenFetch:";

    @VisibleForTesting
    static final float OAUTH_TTL_MARGIN_OF_ERROR_PERCENT = .10f;

    /**
     * This is also the TTL requested from MAP for every fetch.
     */
    @VisibleForTesting
    static final long MINIMUM_OAUTH_TTL_MS = TimeUnit.MINUTES.toMillis(15);

    // Ensure that we refresh our token before the actual expiry time
    // so that we don't end up in a scenario of getting an expired token
    // right before it was going to expire.
    static final long OAUTH_TTL_MARGIN_OF_ERROR_MS = (long) (MINIMUM_OAUTH_TTL_MS * OAUTH_TTL_MARGIN_OF_ERROR_PERCENT);

    /**
     * Lock synchronizes access to mTokenMap and to the actual fetch to avoid
     * each calling thread from performing its own, parallel fetch.
     */
    private final Object mTokenLock = new Object();
    /**
     * Failure entries are stored here as well. Their null token fails isTokenValid, so the next
     * request fetches again.
     */
    private final Map<TokenKey, BearerToken> mTokenMap = new ConcurrentHashMap<>();
    private final BearerTokenFetcher mBearerTokenFetcher;

    /**
     * Creates the token cache
     * @param context Context to use internally
     */
    public BearerTokenCache(@Nonnull final Context context) {
        this(new BearerTokenFetcher(context));
    }

    @VisibleForTesting
    BearerTokenCache(@Nonnull final BearerTokenFetcher bearerTokenFetcher) {
        mBearerTokenFetcher = Preconditions.checkNotNull(bearerTokenFetcher, "bearerTokenFetcher");
    }

    /**
     * The null-token check is what excludes failure entries.
     */
    private boolean isTokenValid(@Nullable final BearerToken bearerToken) {
        // The token is valid if all of the following are true:
        // 1) It's not null
        // 2) it's not expired
        // 3) the service hasn't rejected the token
        return bearerToken != null
                && bearerToken.getToken() != null
                && !(SystemClock.elapsedRealtime() >= (bearerToken.getExpiryTimeMillis() - OAUTH_TTL_MARGIN_OF_ERROR_MS))
                && !bearerToken.isRejected();
    }

    /**
     * Clears the cache.
     */
    @Override
    public void clearCache() {
        // The clear runs under the lock so it cannot interleave with a fetch-then-put.
        synchronized (mTokenLock) {
            mTokenMap.clear();
        }
    }

    /**
     * Gets an access token attached to the specified identity. If the access token is invalid, null, or it expires soon,
     * this method makes a synchronous fetch to obtain a fresh token.
     *
     * @param accountTokenKey {@link TokenKey}
     * @return The "Bearer token" for the associated account
     */
    @Override
    @Nullable
    public String getBearerToken(@Nonnull final TokenKey accountTokenKey) {
        // This returns null when the fetch failed. The reason is only available through
        // getBearerTokenResponse.
        return getBearerTokenResponse(accountTokenKey).getToken();
    }

    /**
     * Gets an access token attached to the specified identity. If the access token is invalid, null, or it expires soon,
     * this method makes a synchronous fetch to obtain a fresh token.
     *
     * @param accountTokenKey {@link TokenKey}
     * @return The {@link BearerToken} for the associated account, holding either the token or the failure reason
     */
    @Nonnull
    public BearerToken getBearerTokenResponse(@Nonnull final TokenKey accountTokenKey) {
        Preconditions.checkNotNull(accountTokenKey, "tokenKey");
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "BearerTokenCache:getBearerTokenResponse");
        try {
            BearerToken fetchedToken;
            // This is the lock-free fast path. Valid tokens are returned without waiting on an
            // in-progress fetch.
            fetchedToken = mTokenMap.get(accountTokenKey);
            if (isTokenValid(fetchedToken)) {
                // If current token valid, return.
                return fetchedToken;
            }

            // The fetch happens while holding one lock shared by all keys, so a slow fetch for one
            // account delays fetches for every account.
            synchronized (mTokenLock) {
                // After getting the lock, verify again that nobody else has
                // already fetched the token on behalf of the current thread,
                // avoiding extra work.
                fetchedToken = mTokenMap.get(accountTokenKey);
                if (isTokenValid(fetchedToken)) {
                    // Another thread has successfully fetched a new token,
                    // early out!
                    return fetchedToken;
                }

                // If cache is invalid because the token was rejected, we need
                // to fetch a new token while invalidating the cache.
                final boolean isTokenRejected = (null != fetchedToken && fetchedToken.isRejected());

                // Fetch the token from MAP
                fetchedToken = mBearerTokenFetcher.getNewTokenFromMap(accountTokenKey, MINIMUM_OAUTH_TTL_MS, isTokenRejected);

                // Collect metrics for token fetch success or failure.
                final boolean isSuccess = (fetchedToken.getToken() != null);
                // For example, a failure gives "BearerTokenFetch:Failure:MAPError-MissingDetails".
                final String metricName = isSuccess
                        ? BEARER_TOKEN_FETCH_SUCCESS_METRIC
                        : String.format(BEARER_TOKEN_FETCH_FAILURE_METRIC_FORMAT, fetchedToken.getFailureReason());
                // The dimension is "ForceRefresh:true" only when the replaced token had been
                // marked rejected.
                final SimpleCounterMetric simpleCounterMetric =
                        new SimpleCounterMetric(metricName,
                                ImmutableList.of("Counter",
                                        String.format(BEARER_TOKEN_FETCH_FORCE_REFRESH_TYPE_FORMAT, isTokenRejected)));
                Profiler.reportCounterMetric(simpleCounterMetric);

                // Add it to the map, which may hold the token or
                // the reason for the failure.
                mTokenMap.put(accountTokenKey, fetchedToken);
                // toString masks the entry and shows only the token's tail.
                DLog.logf("BearerTokenCache: %s", fetchedToken);
                return fetchedToken;
            }
        } finally {
            // stop trace.
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nullable
    public BearerToken getCachedBearerTokenResponse(@Nonnull final TokenKey accountTokenKey) {
        // This never fetches. It may return an expired, rejected or failure entry, or null.
        Preconditions.checkNotNull(accountTokenKey, "tokenKey");
        return mTokenMap.get(accountTokenKey);
    }

    /**
     * Invalidate the accessToken currently stored in cache.
     *
     * @param accountTokenKey {@link TokenKey}
     * @param bearerToken The "Bearer token" for the associated account
     */
    @Override
    public void invalidateBearerToken(@Nonnull final TokenKey accountTokenKey,
                                      @Nullable final String bearerToken) {
        Preconditions.checkNotNull(accountTokenKey, "tokenKey");

        // This runs without the lock and only flags the cached instance.
        final BearerToken currentBearerTokenResponse = mTokenMap.get(accountTokenKey);
        // Matching on the token value means that invalidating an older token leaves a newer cached
        // one untouched. A null argument matches a failure entry, where markRejected does nothing.
        if ((null != currentBearerTokenResponse) && Objects.equal(currentBearerTokenResponse.getToken(), bearerToken)) {
            currentBearerTokenResponse.markRejected();
        }
    }

    /**
     * Set the QA mode simulated failures - for testing how app handles MAP token retrieval failures.
     * @param failureMode the failure mode to simulate
     */
    @Override
    public void setSimulatedFailureMode(@Nonnull final QASimulatedFailureMode failureMode) {
        mBearerTokenFetcher.setSimulatedFailureMode(failureMode);
    }
}
