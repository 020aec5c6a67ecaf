// Part of the stand-in for the sign-in client (com.amazon.identity.auth.device.api); no registry serves it.
// The sign-in service's side that web services ask: whose is a token it minted, and that account's attributes.
package com.amazon.identity.auth.device.api;

import javax.annotation.Nullable;

/**
 * What the sign-in service tells a web service about a bearer token: the account it was minted for
 * (only while it lives and the account is registered) and that account's customer attributes. The
 * tokens and accounts are those of {@link LocalAccountStore}; with none opened every token is unknown.
 */
public final class SignInService {
    private SignInService() {
    }

    /** @return the directed id of the account the token was minted for, or null for an unknown or expired token. */
    @Nullable
    public static String getAccountOfToken(@Nullable final String token) {
        final LocalAccountStore store = LocalAccountStore.current();
        return store == null || token == null || token.isEmpty() ? null : store.getAccountOfToken(token);
    }

    /** @return the account's customer attribute (e.g. "COR", "PFM"), or null. */
    @Nullable
    public static String getAttribute(@Nullable final String directedId, final String key) {
        final LocalAccountStore store = LocalAccountStore.current();
        return store == null || !store.isRegistered(directedId) ? null : store.getAttribute(directedId, key);
    }
}
