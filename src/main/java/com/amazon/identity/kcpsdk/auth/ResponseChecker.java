/*
 * A wrapper parser: every call is forwarded to the inner parser unchanged. parseResponseInfo also
 * records whether the status refused authentication, which isAuthenticationValid then reports.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.ResponseInfo;
import com.amazon.identity.kcpsdk.common.ResponseParser;

/**
 * Passes a response to another parser and notes whether the server refused the request's
 * authentication (status 401 or 403).
 */
public class ResponseChecker implements ResponseParser {
    private final ResponseParser mParser;
    /**
     * This starts as true, so before any response info arrives the authentication counts as valid.
     */
    private boolean mAuthenticationValid = true;

    public ResponseChecker(final ResponseParser parser) {
        mParser = parser;
    }

    public boolean isAuthenticationValid() {
        return mAuthenticationValid;
    }

    @Override
    public void parseResponseInfo(final ResponseInfo responseInfo) {
        final int status = responseInfo.getStatusCode();
        // For example, 403 gives false and 500 gives true. Each new response info overwrites the
        // previous result, and it is recorded before forwarding, so it holds even if the inner
        // parser throws.
        mAuthenticationValid = status != 401 && status != 403;
        mParser.parseResponseInfo(responseInfo);
    }

    @Override
    public boolean shouldParseBody() {
        return mParser.shouldParseBody();
    }

    @Override
    public ParseError parseBodyChunk(final byte[] data, final int length) {
        return mParser.parseBodyChunk(data, length);
    }

    @Override
    public ParseError finishParsing() {
        return mParser.finishParsing();
    }

    @Override
    public ParseError getParseError() {
        return mParser.getParseError();
    }

    @Override
    public Object getParsedResponse() {
        return mParser.getParsedResponse();
    }
}
