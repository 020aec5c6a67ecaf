/*
 * Implements WebRequestHandler around one signer and one settings object. parse works on a
 * response that was already received and returns its raw body. startParsedRequest wires a parser
 * and a callback into a MainThreadAuthRequest that signs with mSigner, and returns it for the
 * caller to start.
 */
package com.amazon.identity.kcpsdk.auth;

import android.content.Context;

import com.amazon.identity.auth.device.framework.AuthRequestContext;
import com.amazon.identity.auth.device.framework.MainThreadAuthRequest;
import com.amazon.identity.auth.device.utils.IoUtils;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.WebRequest;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

import java.io.IOException;

/**
 * Sends requests signed by one {@link RequestSigner}; results are delivered on the main thread.
 */
public class SignedWebRequestHandler implements WebRequestHandler {
    private final Context mContext;
    private final RequestSigner mSigner;
    private final AuthRequestContext mSettings;

    public SignedWebRequestHandler(final Context context, final RequestSigner signer, final AuthRequestContext settings) {
        mContext = context;
        mSigner = signer;
        mSettings = settings;
    }

    /**
     * @return the body of a successful response, as bytes
     * @throws ParseErrorException if the server answered with an error status
     */
    @Override
    public Object parse(final WebRequest request, final ResponseReader reader) throws IOException, ParseErrorException {
        // isSuccess accepts only 200 to 299, so a 304 or a 404 becomes ParseErrorHttpError and the
        // body is never read.
        if (!reader.getResponseInfo().isSuccess()) {
            throw new ParseErrorException(ParseError.ParseErrorHttpError);
        }
        return IoUtils.readStream(reader.getBody());
    }

    @Override
    public AsyncRequest startParsedRequest(final WebRequest request, final WebResponseParser parser,
                                           final ResponseCallback callback) {
        // Events flow from the request to the ParsingRequestListener, then to the
        // WebResponseParserHandler and on to the parser, and the outcome goes to the callback.
        // Nothing is started here.
        return new MainThreadAuthRequest(mContext, request,
                new ParsingRequestListener(new WebResponseParserHandler(parser), callback, request.getRequestInfo()),
                mSigner, mSettings);
    }
}
