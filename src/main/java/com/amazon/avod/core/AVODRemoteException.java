/*
 * Exception for server or transport failures that can carry the server's JSON error body and the
 * request URL. When a body is present, it drives the error code and the message, and the error
 * code feeds the reportable string used for metrics.
 */
package com.amazon.avod.core;

import com.amazon.avod.metrics.pmet.MetricParameterException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Strings;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * An exception thrown to indicate some error occurred, either at the server, or when trying to communicate with
 * the server. Data parsed corresponding to the server provided exception.
 */
public class AVODRemoteException extends Exception implements MetricParameterException {
    /**
     * Keys of the error body: the code is read from message.body.code, and getMessage reads the
     * top-level message value.
     */
    private static final String MESSAGE = "message";
    private static final String ERROR_CODE = "code";
    private static final String BODY = "body";

    public static final String UNKNOWN_ERROR_CODE = "Unknown";

    private static final long serialVersionUID = 1L;

    @Nullable
    private final JSONObject mErrorBody;

    /**
     * Optional URL associated with the remote exception.
     */
    @Nullable
    private final URL mUrl;

    public AVODRemoteException(final String message, final Throwable cause) {
        this(null, message, null, cause);
    }

    /**
     * Constructor which accepts the error response
     *
     * @param errorResponseBody The error body message retrieved from the response body
     */
    public AVODRemoteException(@Nullable final URL url,
                               final String message,
                               @Nullable final JSONObject errorResponseBody,
                               final Throwable cause) {
        super(message, cause);
        mErrorBody = errorResponseBody;
        mUrl = url;
    }

    /**
     * Body-only constructor: no message or cause is passed to the superclass, so getCause() is
     * null and toReportableString reports the error code.
     */
    public AVODRemoteException(final JSONObject errorResponseBody) {
        mErrorBody = errorResponseBody;
        mUrl = null;
    }

    @Nullable
    public JSONObject getErrorBody() {
        return mErrorBody;
    }

    /**
     * Walks message, then body, then code, and any missing level or an empty code gives
     * UNKNOWN_ERROR_CODE. For example {"message":{"body":{"code":"E1"}}} returns E1, and
     * {"message":"x"} returns Unknown.
     */
    @Nonnull
    public String getErrorCode() {
        if (mErrorBody != null) {
            @Nullable final JSONObject messageObject = mErrorBody.optJSONObject(MESSAGE);
            if (messageObject != null) {
                @Nullable final JSONObject bodyObject = messageObject.optJSONObject(BODY);
                if (bodyObject != null) {
                    final String errorCode = bodyObject.optString(ERROR_CODE);
                    if (!Strings.isNullOrEmpty(errorCode)) {
                        return errorCode;
                    }
                }
            }
        }
        return UNKNOWN_ERROR_CODE;
    }

    @Override
    public String getMessage() {
        // With a body, the constructor message is ignored and the body's message value is used
        // after DLog.sanitize_avod_message; optString gives an empty string when that key is
        // missing.
        return mErrorBody != null
                ? DLog.sanitize_avod_message(mErrorBody.optString(MESSAGE))
                : super.getMessage();
    }

    @Nullable
    public URL getUrl() {
        return mUrl;
    }

    @Override
    @Nonnull
    public String toReportableString() {
        // A cause's simple class name takes priority over the error code.
        if (getCause() != null) {
            return getCause().getClass().getSimpleName();
        } else {
            // Drops every character other than letters, digits, dot and hyphen, then caps the
            // result at 35 characters. For example "AB:12 x" becomes "AB12x", giving
            // "ErrorCode-AB12x".
            String errorCodeToPublish = getErrorCode().replaceAll("[^A-Za-z0-9.\\-]", "");
            errorCodeToPublish = errorCodeToPublish.substring(0, Math.min(errorCodeToPublish.length(), 35));
            return "ErrorCode-" + errorCodeToPublish;
        }
    }

    @Override
    public String toString() {
        final String message = this.getMessage();
        return String.format("%s : %s : %s",
                             this.getClass().getName(),
                             this.getErrorCode(),
                             message == null ? "" : message);
    }
}
