/*
 * Holds a title and a message, each passed through ArgUtils.verifyNotNull when constructed and
 * never reassigned, as a base for responses that can be shown to a user.
 */
package com.amazon.avod.sdk.purchasing;

import com.amazon.avod.sdk.internal.ArgUtils;

/**
 * Base class for responses carrying a title and message.
 */
abstract class DisplayableResponse {
    private final String mTitle;
    private final String mMessage;

    DisplayableResponse(final String title, final String message) {
        mTitle = ArgUtils.verifyNotNull(title, "title");
        mMessage = ArgUtils.verifyNotNull(message, "message");
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass prints as PurchaseErrorResponse{title=...,
        // message=...}, without any of its own fields.
        return String.format("%s{title=%s, message=%s}", getClass().getSimpleName(), mTitle,
            mMessage);
    }
}
