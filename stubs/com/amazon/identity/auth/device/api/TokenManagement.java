// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.TokenManagement (no registry serves it).
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Hands out the tokens of the accounts on this device. A token is minted on this device for a
 * registered account and kept until its time to live runs out or a refresh is forced.
 */
public class TokenManagement {
    private static final String OPTION_TTL = "com.amazon.identity.auth.device.api.TokenKeys.Options.OAuthAccessTokenTTLInMilliSec";
    private static final String OPTION_FORCE_REFRESH = "com.amazon.identity.auth.device.api.TokenKeys.Options.ForceRefreshOAuthToken";
    private static final long DEFAULT_TTL_MS = TimeUnit.HOURS.toMillis(1);

    private final LocalAccountStore mStore;

    public TokenManagement(final Context context) {
        mStore = LocalAccountStore.get(context);
    }

    public String getValue(final String directedId, final String tokenKey, final Bundle options, final long timeoutMs)
            throws MAPCallbackErrorException, InterruptedException, ExecutionException, TimeoutException {
        final Bundle result = getToken(directedId, tokenKey, options, null).get(timeoutMs, TimeUnit.MILLISECONDS);
        return result.getString("value_key");
    }

    public MAPFuture<Bundle> getToken(final String directedId, final String tokenKey, final Bundle options,
                                      final Callback callback) {
        if (!mStore.isRegistered(directedId)) {
            return BundleFuture.of(null, LocalAccountStore.error(MAPAccountManager.RegistrationError.NO_ACCOUNT,
                    "Account not registered: " + directedId), callback);
        }
        final long now = System.currentTimeMillis();
        final boolean forceRefresh = options != null && options.getBoolean(OPTION_FORCE_REFRESH, false);
        final String[] stored = mStore.getToken(directedId, tokenKey);
        String token;
        if (!forceRefresh && stored != null && Long.parseLong(stored[1]) > now) {
            token = stored[0];
        } else {
            final long ttl = options != null ? options.getLong(OPTION_TTL, DEFAULT_TTL_MS) : DEFAULT_TTL_MS;
            // In this stub the token is minted locally by LocalAccountStore.randomHex and kept in
            // LocalAccountStore, where SignInService looks it up; the client library fetches OAuth
            // tokens from the sign-in service instead.
            token = LocalAccountStore.randomHex(32);
            mStore.putToken(directedId, tokenKey, token, now + ttl);
        }
        final Bundle result = new Bundle();
        result.putString("value_key", token);
        return BundleFuture.of(result, null, callback);
    }
}
