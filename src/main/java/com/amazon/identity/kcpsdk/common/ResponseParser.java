package com.amazon.identity.kcpsdk.common;

/**
 * Parses a response as it arrives: status first, then the body in chunks.
 */
public interface ResponseParser {
    void parseResponseInfo(ResponseInfo responseInfo);

    /** @return whether the body is wanted at all */
    boolean shouldParseBody();

    ParseError parseBodyChunk(byte[] data, int length);

    /** Called after the last chunk. */
    ParseError finishParsing();

    ParseError getParseError();

    /** @return the parsed response, once parsing finished without error */
    Object getParsedResponse();
}
