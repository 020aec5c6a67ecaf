package com.amazon.identity.kcpsdk.common;

/**
 * Turns the parts of a response, as they arrive, into a response object.
 */
public interface ResponseHandler {
    void onResponseInfo(ResponseInfo responseInfo);

    void onData(byte[] data, int length);

    /**
     * @return the response object, or null when handling failed; see {@link #getParseError()}
     */
    Object onComplete();

    ParseError getParseError();
}
