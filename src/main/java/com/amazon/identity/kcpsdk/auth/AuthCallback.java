package com.amazon.identity.kcpsdk.auth;

/**
 * Receives the outcome of an authenticated request.
 */
public interface AuthCallback {
    void onResponse(Object response);

    void onParseError();

    void onAuthenticationFailed();

    void onNetworkError();
}
