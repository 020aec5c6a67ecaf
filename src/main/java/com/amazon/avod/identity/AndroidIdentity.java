package com.amazon.avod.identity;

import com.amazon.avod.http.internal.TokenCache;

/**
 * Who uses the application: the household, its users and profiles, and their tokens.
 */
public interface AndroidIdentity {

    /**
     * @return the cache of the bearer tokens of the household's accounts; usable once the sign-in
     *         client is connected, before full initialization
     */
    TokenCache getBearerTokenCache();

    /**
     * @return the household as last refreshed; only after initialization
     */
    HouseholdInfo getHouseholdInfo();

    /**
     * @return the broadcaster that tells listeners of sign-in, sign-out and profile changes
     */
    IdentityChangeBroadcaster getIdentityChangeBroadcaster();

    /**
     * @return true once initialization has completed
     */
    boolean isInitialized();

    /**
     * Blocks, ignoring interrupts, until initialization has completed.
     */
    void waitOnInitializationUninterruptibly();
}
