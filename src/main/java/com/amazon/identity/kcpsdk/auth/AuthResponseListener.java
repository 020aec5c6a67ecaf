package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.ResponseInfo;

/**
 * Hears the parts of an authenticated response.
 */
public interface AuthResponseListener {
    /** The response status and headers, when they report an error. */
    void forwardError(ResponseInfo responseInfo);

    void onData(byte[] data, int length);

    void onComplete();

    void onAuthFailed();

    void onNetworkError();
}
