package com.amazon.avod.http.internal;

import com.amazon.avod.http.internal.BearerTokenFetcher.QASimulatedFailureMode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cache of the OAuth bearer tokens used to sign service requests, one per account.
 */
public interface TokenCache {
    /**
     * Drops every cached token.
     */
    void clearCache();

    /**
     * @return the bearer token of the account, fetched if not cached, or null if none could be had
     */
    @Nullable
    String getBearerToken(@Nonnull TokenKey accountTokenKey);

    /**
     * @return the cached token response of the account, without fetching, or null
     */
    @Nullable
    BearerToken getCachedBearerTokenResponse(@Nonnull TokenKey accountTokenKey);

    /**
     * Drops the account's cached token if it is still the given one, so the next request fetches a new one.
     */
    void invalidateBearerToken(@Nonnull TokenKey accountTokenKey, @Nullable String bearerToken);

    /**
     * Sets the failures to simulate when fetching tokens (QA only).
     */
    void setSimulatedFailureMode(@Nonnull QASimulatedFailureMode failureMode);
}
