package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.WebRequest;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

import java.io.IOException;

/**
 * Sends requests and turns their responses into objects.
 */
public interface WebRequestHandler {
    /**
     * Parses a response that was already received.
     */
    Object parse(WebRequest request, ResponseReader reader) throws IOException, ParseErrorException;

    /**
     * @return the request, not started yet; the result goes to the callback
     */
    AsyncRequest startParsedRequest(WebRequest request, WebResponseParser parser, ResponseCallback callback);
}
