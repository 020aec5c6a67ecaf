/*
 * The final outcome of a parsed request: onParseError carries the parser's error, and
 * onRequestError carries the server's error status.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.RequestError;

/**
 * Receives the parsed outcome of a request.
 */
public interface ResponseCallback {
    void onResponse(Object response);

    void onParseError(ParseError parseError);

    void onRequestError(RequestError error);

    void onAuthenticationFailed();

    void onNetworkError();
}
