/*
 * Forwards every ResponseParser call to a wrapped WebResponseParser, which subclasses can reach
 * through the protected field. When the wrapped parser is null, calls do nothing and return null
 * or false. A caller can then get a null ParseError rather than ParseErrorNoError.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.ResponseInfo;
import com.amazon.identity.kcpsdk.common.ResponseParser;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

public class ParserDelegate implements ResponseParser {
    protected WebResponseParser parser;

    public ParserDelegate(WebResponseParser parser) {
        this.parser = parser;
    }

    @Override
    public ParseError parseBodyChunk(byte[] data, int length) {
        return parser != null ? parser.parseBodyChunk(data, length) : null;
    }

    @Override
    public void parseResponseInfo(ResponseInfo authResponse) {
        if (parser != null) {
            parser.parseResponseInfo(authResponse);
        }
    }

    @Override
    public boolean shouldParseBody() {
        // With no parser, the body is reported as not to be parsed, so callers that check this
        // first send no chunks.
        return parser != null ? parser.shouldParseBody() : false;
    }

    @Override
    public Object getParsedResponse() {
        return parser != null ? parser.getParsedResponse() : null;
    }

    @Override
    public ParseError finishParsing() {
        return parser != null ? parser.finishParsing() : null;
    }

    @Override
    public ParseError getParseError() {
        return parser != null ? parser.getParseError() : null;
    }
}
