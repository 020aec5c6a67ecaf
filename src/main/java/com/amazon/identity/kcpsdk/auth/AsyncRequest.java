package com.amazon.identity.kcpsdk.auth;

/**
 * A request that runs in the background once started; results go to its listener.
 */
public interface AsyncRequest {
    void start();
}
