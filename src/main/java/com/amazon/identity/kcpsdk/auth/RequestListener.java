package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.RequestError;

/**
 * Hears what happens to a running request. Exactly one of forwardError, onComplete, onAuthFailed
 * and onNetworkError ends it; onData may come before onComplete.
 */
public interface RequestListener {
    void forwardError(RequestError error);

    void onData(byte[] data, int length);

    void onComplete();

    void onAuthFailed();

    void onNetworkError();
}
