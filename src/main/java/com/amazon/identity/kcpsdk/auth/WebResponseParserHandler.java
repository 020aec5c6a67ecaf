/*
 * Turns each ResponseHandler call into the matching WebResponseParser call, with two differences:
 * body chunks the parser does not want are dropped, and completion yields the parsed response only
 * when parsing finished cleanly.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.ResponseHandler;
import com.amazon.identity.kcpsdk.common.ResponseInfo;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

/**
 * A {@link ResponseHandler} that feeds a {@link WebResponseParser}.
 */
public class WebResponseParserHandler implements ResponseHandler {
    private final WebResponseParser mParser;

    public WebResponseParserHandler(final WebResponseParser parser) {
        mParser = parser;
    }

    @Override
    public void onResponseInfo(final ResponseInfo responseInfo) {
        mParser.parseResponseInfo(responseInfo);
    }

    @Override
    public void onData(final byte[] data, final int length) {
        if (mParser.shouldParseBody()) {
            // The ParseError returned for each chunk is not checked here; a failure surfaces later
            // through getParseError.
            mParser.parseBodyChunk(data, length);
        }
    }

    @Override
    public Object onComplete() {
        // The result is null unless finishParsing reports ParseErrorNoError.
        return mParser.finishParsing() == ParseError.ParseErrorNoError ? mParser.getParsedResponse() : null;
    }

    @Override
    public ParseError getParseError() {
        return mParser.getParseError();
    }
}
