package com.amazon.avod.service;

import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.http.internal.TokenKey;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * Signs requests to Amazon services that take the account's OAuth access token in their own header.
 */
public class AmazonOAuthHttpInterceptor extends OAuthAuthenticatingHttpInterceptor {
    private static final String AUTHENTICATION_HEADER = "x-amz-access-token";

    /**
     * @param tokenCache cache the token is taken from
     * @param tokenKey the account whose token is used; absent for requests without authentication
     */
    public AmazonOAuthHttpInterceptor(@Nonnull final TokenCache tokenCache, @Nonnull final Optional<TokenKey> tokenKey) {
        super(tokenCache, tokenKey);
    }

    @Override
    void setAuthenticationHeader(@Nonnull final Headers.Builder headers, @Nonnull final String oAuthToken) {
        headers.set(AUTHENTICATION_HEADER, "" + oAuthToken);
    }
}
