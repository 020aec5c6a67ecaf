/*
 * Adapts a running request's RequestListener events to a ResponseHandler and a ResponseCallback.
 * Status, headers and body chunks go to the handler, and each event that ends the request maps to
 * one callback method. On completion, the handler's parse error decides between onParseError and
 * onResponse. mRequestInfo appears only in log lines.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.auth.device.utils.DcpLog;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.RequestError;
import com.amazon.identity.kcpsdk.common.ResponseHandler;
import com.amazon.identity.kcpsdk.common.ResponseInfo;

/**
 * Feeds a running request's response to a {@link ResponseHandler} and reports the parsed outcome to
 * a {@link ResponseCallback}.
 */
public class ParsingRequestListener implements RequestListener {
    private static final String TAG = ParsingRequestListener.class.getName();

    private final ResponseHandler mHandler;
    private final ResponseCallback mCallback;
    private final String mRequestInfo;

    public ParsingRequestListener(final ResponseHandler handler, final ResponseCallback callback, final String requestInfo) {
        mHandler = handler;
        mCallback = callback;
        mRequestInfo = requestInfo;
    }

    /**
     * The response status and headers; {@link AuthenticatedWebRequest} reports them before the body.
     */
    public void onResponseInfo(final ResponseInfo responseInfo) {
        // This is not part of RequestListener; AuthenticatedWebRequest calls it only after
        // checking the listener's type.
        mHandler.onResponseInfo(responseInfo);
    }

    @Override
    public void forwardError(final RequestError error) {
        DcpLog.log(TAG, mRequestInfo + " failed: " + error);
        // The error's status and headers are passed on so that the handler also sees them; this is
        // skipped when the error carries none.
        if (error.getResponseInfo() != null) {
            mHandler.onResponseInfo(error.getResponseInfo());
        }
        mCallback.onRequestError(error);
    }

    @Override
    public void onData(final byte[] data, final int length) {
        mHandler.onData(data, length);
    }

    @Override
    public void onComplete() {
        final Object response = mHandler.onComplete();
        final ParseError parseError = mHandler.getParseError();
        // Both null and ParseErrorNoError count as success. For example, ParseErrorMalformedBody
        // goes to onParseError, and the response object is dropped.
        if (parseError != null && parseError != ParseError.ParseErrorNoError) {
            DcpLog.log(TAG, mRequestInfo + " could not be parsed: " + parseError);
            mCallback.onParseError(parseError);
        } else {
            mCallback.onResponse(response);
        }
    }

    @Override
    public void onAuthFailed() {
        mCallback.onAuthenticationFailed();
    }

    @Override
    public void onNetworkError() {
        mCallback.onNetworkError();
    }
}
