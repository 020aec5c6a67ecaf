/*
 * An AuthCallback that only logs each outcome at debug level under its class name; it keeps no
 * state and calls nothing else.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.auth.device.utils.DcpLog;

/**
 * An {@link AuthCallback} for callers that gave none: it logs each outcome.
 */
public class DefaultAuthCallback implements AuthCallback {
    private static final String TAG = DefaultAuthCallback.class.getName();

    @Override
    public void onResponse(final Object response) {
        // String concatenation prints "null" for a null response, otherwise the response's
        // toString.
        DcpLog.log(TAG, "Response: " + response);
    }

    @Override
    public void onParseError() {
        DcpLog.log(TAG, "The response could not be parsed");
    }

    @Override
    public void onAuthenticationFailed() {
        DcpLog.log(TAG, "Authentication failed");
    }

    @Override
    public void onNetworkError() {
        DcpLog.log(TAG, "Network error");
    }
}
