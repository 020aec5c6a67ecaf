package com.amazon.identity.kcpsdk.common;

import java.io.ByteArrayOutputStream;

/**
 * A {@link ResponseParser} that collects the body and parses it whole at the end. An HTTP error
 * status ends parsing with {@link ParseError#ParseErrorHttpError}, without reading the body.
 */
public abstract class WebResponseParser implements ResponseParser {
    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
    private ResponseInfo mResponseInfo;
    private ParseError mParseError = ParseError.ParseErrorNoError;
    private Object mParsedResponse;

    /**
     * @param body the whole response body
     * @return the response object
     * @throws IllegalArgumentException if the body is malformed
     */
    protected abstract Object parseBody(byte[] body);

    @Override
    public void parseResponseInfo(final ResponseInfo responseInfo) {
        mResponseInfo = responseInfo;
        if (!responseInfo.isSuccess()) {
            mParseError = ParseError.ParseErrorHttpError;
        }
    }

    @Override
    public boolean shouldParseBody() {
        return mParseError == ParseError.ParseErrorNoError;
    }

    @Override
    public ParseError parseBodyChunk(final byte[] data, final int length) {
        mBody.write(data, 0, length);
        return mParseError;
    }

    @Override
    public ParseError finishParsing() {
        if (mParseError == ParseError.ParseErrorNoError) {
            try {
                mParsedResponse = parseBody(mBody.toByteArray());
            } catch (final IllegalArgumentException e) {
                mParseError = ParseError.ParseErrorMalformedBody;
            }
        }
        return mParseError;
    }

    @Override
    public ParseError getParseError() {
        return mParseError;
    }

    @Override
    public Object getParsedResponse() {
        return mParsedResponse;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }
}
