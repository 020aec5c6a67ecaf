package com.amazon.avod.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.core.MissingAuthTokenException;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.HttpInterceptor;
import com.amazon.bolthttp.policy.NetworkContext;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * An {@link HttpInterceptor} implementation that adds a retry count header and, if a {@link TokenKey}
 * is present, an OAuth bearer token pulled from the injected {@link TokenCache} to each request.
 * Without a {@link TokenKey} zero-auth requests will take place.
 */
public abstract class OAuthAuthenticatingHttpInterceptor implements HttpInterceptor
{
    private static final String X_RETRY_COUNT_HEADER = "x-retry-count";

    private final TokenCache mBearerTokenCache;
    private final Optional<TokenKey> mTokenKey;
    /**
     * Token attached to the most recent request, kept so the next attempt can invalidate exactly
     * that token if it was rejected. Null until a token has been fetched, and never set when no
     * TokenKey is given.
     */
    private String mOAuthToken;

    /**
     * @param tokenCache Cache to use for fetching OAuth tokens.
     * @param tokenKey The {@link TokenKey} to use when fetching an OAuth token. If this is absent,
     *           no OAuth token will be pulled from the {@link TokenCache} and
     *           all requests will be issued as zero auth.
     */
    public OAuthAuthenticatingHttpInterceptor(@Nonnull final TokenCache tokenCache, @Nonnull final Optional<TokenKey> tokenKey)
    {
        mBearerTokenCache = Preconditions.checkNotNull(tokenCache, "tokenCache");
        mTokenKey = Preconditions.checkNotNull(tokenKey, "tokenKey");
    }

    @Override
    public void beforeExecute(@Nonnull final Params params, @Nonnull final NetworkContext networkContext) throws IOException
    {
        Preconditions.checkNotNull(params, "params");
        Preconditions.checkNotNull(networkContext, "context");

        final Headers.Builder headersBuilder = params.getHeadersBuilder();
        // Must run before addOAuthTokenHeader. The rejected token is invalidated in the cache
        // before the next token is fetched for this attempt.
        invalidateTokenIfRejected(networkContext);
        addRetryCountHeader(headersBuilder, networkContext);
        addOAuthTokenHeader(headersBuilder);

        params.setHeaders(headersBuilder.build());

        DLog.devf("Using [%s] for request [%s]", mTokenKey.orNull(), params.getUrl());
    }

    /**
     * Without a TokenKey no Authorization header is added. With one, a null or empty token aborts
     * the request with MissingAuthTokenException instead of sending it unauthenticated.
     */
    private void addOAuthTokenHeader(final Headers.Builder headersBuilder) throws MissingAuthTokenException
    {
        if (mTokenKey.isPresent())
        {
            mOAuthToken = mBearerTokenCache.getBearerToken(mTokenKey.get());
            if (Strings.isNullOrEmpty(mOAuthToken))
            {
                throw new MissingAuthTokenException("Failed to retrieve oAuth token");
            }

            setAuthenticationHeader(headersBuilder, mOAuthToken);
        }
    }

    /**
     * The authentication header to set on the outgoing request.
     */
    abstract void setAuthenticationHeader(@Nonnull final Headers.Builder mHeaders, @Nonnull final String oAuthToken);

    private void addRetryCountHeader(final Headers.Builder mHeaders, final NetworkContext context)
    {
        // Carries the number of earlier attempts. An attempt count of 1 sends "0" and a count of 3
        // sends "2".
        mHeaders.set(X_RETRY_COUNT_HEADER, Integer.toString(context.getRequestContext().getAttemptCount() - 1));
    }

    private void invalidateTokenIfRejected(final NetworkContext networkContext)
    {
        // Only invalidate the cached token if we know we used it.
        if (mOAuthToken != null)
        {
            final Exception lastException = networkContext.getRequestContext().getLastException();
            if (lastException != null && isAuthRelatedException(lastException) && mTokenKey.isPresent())
            {
                mBearerTokenCache.invalidateBearerToken(mTokenKey.get(), mOAuthToken);
            }
        }
    }

    /**
     * Only HTTP 401, HTTP 403 and the CDP.Authorization error code count as a rejected token. Any
     * other failure leaves the cached token in place.
     */
    private boolean isAuthRelatedException(final Exception exception)
    {
        boolean isAuthRelated = false;

        if (exception instanceof HttpStatusCodeException)
        {
            final HttpStatusCodeException httpStatusCodeException = (HttpStatusCodeException)exception;
            final int statusCode = httpStatusCodeException.getStatusCode();
            isAuthRelated = statusCode == 401 || statusCode == 403;
        }
        else if (exception instanceof AVODRemoteException)
        {
            isAuthRelated = ResponseRetryPolicy.CDP_AUTH_ERROR.equals(((AVODRemoteException)exception).getErrorCode());
        }

        return isAuthRelated;
    }
}
