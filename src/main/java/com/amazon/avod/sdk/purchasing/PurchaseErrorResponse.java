/*
 * Adds an error code and an error action type to the title and message response, each passed
 * through ArgUtils.verifyNotNull just as the base class does with its two fields.
 */
package com.amazon.avod.sdk.purchasing;

import com.amazon.avod.sdk.internal.ArgUtils;

/**
 * Error response for purchasing calls, carrying an error code and error action type.
 */
public class PurchaseErrorResponse extends DisplayableResponse {

    private final String mErrorCode;
    private final String mErrorActionType;

    public PurchaseErrorResponse(final String title, final String message, final String errorCode,
                                 final String errorActionType) {
        // The base fields are checked first, so a null title is reported before the error fields
        // are examined.
        super(title, message);

        mErrorCode = ArgUtils.verifyNotNull(errorCode, "errorCode");
        mErrorActionType = ArgUtils.verifyNotNull(errorActionType, "errorActionType");
    }

    public String getErrorActionType() {
        return mErrorActionType;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
