/*
 * Extends the account manager to fetch OAuth access tokens for the current account and to send
 * authenticated GET requests with them. Each token lookup asks TokenManagement for the access
 * token keyed by this application's package name, with a 15-minute TTL option and a 10-second
 * limit. executeRequest first gets a token through getAccessToken, sends it as a header, and
 * returns the body as UTF-8 text. Token lookup failures are logged and rethrown unchanged, so
 * callers see the original exception type.
 */
package com.amazon.asxr.positano.identity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.amazon.asxr.positano.PositanoClient;
import com.amazon.avod.http.HttpConstants;
import com.amazon.client.metrics.common.transport.OAuthHelper;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MAPAccountManagerWrapper extends MAPAccountManager implements OAuthHelper, PositanoClient {
    /**
     * 15 minutes = 900000 ms, passed as the token TTL option, which is given in milliseconds.
     */
    private static final long OAUTH_TTL_DURATION = TimeUnit.MINUTES.toMillis(15L);
    /**
     * 10 seconds = 10000 ms, passed to getValue as its time limit.
     */
    private static final long GET_ACCESS_TOKEN_TIMEOUT_DURATION = TimeUnit.SECONDS.toMillis(10L);

    private final TokenManagement tokenManagement;
    private final Context applicationContext;
    /**
     * @param context the context of the application using this MAPAccountManager
     */
    public MAPAccountManagerWrapper(@NonNull final Context context) {
        super(context);
        tokenManagement = new TokenManagement(context);
        applicationContext = context;
    }

    @Override
    public String getAccessToken() throws Exception {
        // Uses whatever account the manager reports as current.
        return getAccessToken(getAccount());
    }

    public String getAccessToken(@NonNull final String directedId) throws MAPCallbackErrorException, InterruptedException, ExecutionException, TimeoutException {
        // Key is derived from the application's package name.
        final String accessTokenKey = TokenKeys.getAccessTokenKeyForPackage(applicationContext.getPackageName());
        final Bundle getTokenOptions = new Bundle();
        getTokenOptions.putLong("com.amazon.identity.auth.device.api.TokenKeys.Options.OAuthAccessTokenTTLInMilliSec", OAUTH_TTL_DURATION);
        try {
            return tokenManagement.getValue(directedId, accessTokenKey, getTokenOptions, GET_ACCESS_TOKEN_TIMEOUT_DURATION);
        } catch (MAPCallbackErrorException | InterruptedException | ExecutionException | TimeoutException e) {
            Log.d("ASXRPositanoClient", "Error retrieving token for directedId " + directedId, e);
            // Each of the four failure types is logged with the directed id, then rethrown as is.
            throw e;
        }
    }

    @Override
    public boolean isAccountRegistered() {
        final String account = getAccount();
        // The null check comes first, so isAccountRegistered(String) is never called with null; no
        // current account gives false.
        return account != null && isAccountRegistered(account);
    }

    /**
     * GETs the url with the current account's access token and returns the body; a status other than
     * 2xx is an IOException.
     */
    @Override
    public String executeRequest(String url) throws IOException, MAPCallbackErrorException, InterruptedException, ExecutionException, TimeoutException {
        // The token is fetched before the connection opens, so a token failure throws before any
        // network request.
        final String accessToken = getAccessToken(getAccount());
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty(HttpConstants.Headers.X_AMZ_ACCESS_TOKEN, accessToken);
            final int status = connection.getResponseCode();
            // Only 200 to 299 are accepted; for example 204 is read, while 304 or 404 throws.
            if (status < 200 || status >= 300) {
                throw new IOException("Request to " + url + " failed with HTTP " + status);
            }
            // try-with-resources closes the stream; the whole body is read into memory before
            // decoding.
            try (InputStream body = connection.getInputStream()) {
                return new String(ByteStreams.toByteArray(body), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on every throw, including the non-2xx IOException.
            connection.disconnect();
        }
    }
}
