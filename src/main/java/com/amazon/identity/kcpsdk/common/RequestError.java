/*
 * Pairs an error response's status and headers with the server's message.
 */
package com.amazon.identity.kcpsdk.common;

/**
 * A request that the server answered with an error status.
 */
public class RequestError {
    private final ResponseInfo mResponseInfo;
    private final String mMessage;

    public RequestError(final ResponseInfo responseInfo, final String message) {
        mResponseInfo = responseInfo;
        mMessage = message;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public int getStatusCode() {
        // This is 0 when there is no ResponseInfo. For status 404 with the message "Not Found",
        // toString gives "RequestError(404, Not Found)".
        return mResponseInfo == null ? 0 : mResponseInfo.getStatusCode();
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "RequestError(" + getStatusCode() + ", " + mMessage + ")";
    }
}
