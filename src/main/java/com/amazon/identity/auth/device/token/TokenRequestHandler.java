/*
 * Contract for getting, refreshing and revoking an account's auth token by key, each taking
 * options, a callback and a request context and returning a future that yields a result Bundle.
 */
package com.amazon.identity.auth.device.token;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.identity.auth.device.framework.AuthRequestContext;

public interface TokenRequestHandler {
    MAPFuture<Bundle> getAuthToken(String account, String tokenKey, Bundle options, Callback callback, AuthRequestContext authRequestContext);

    MAPFuture<Bundle> refreshAuthToken(String account, String tokenKey, Bundle options, Callback callback, AuthRequestContext authRequestContext);

    MAPFuture<Bundle> revokeAuthToken(String account, String tokenKey, Bundle options, Callback callback, AuthRequestContext authRequestContext);
}
