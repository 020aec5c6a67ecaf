package com.amazon.avod.purchase;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Container class just for storing information about purchase errors.
 * Also includes strings and info about what message/interaction should be shown to the user.
 */
@Immutable
public class PurchaseErrorData {
    private final String mPresentableTitle;
    private final String mPresentableError;
    private final ErrorType mErrorType;
    private final ErrorActionType mErrorActionType;
    private final String mMessageId;

    /**
     * @param presentableTitle Title of error message dialog.
     * @param presentableError Detailed description of error for user.
     * @param errorType Type of errors that might have occurred.
     * @param errorActionType Action type to take when error occurs.
     * @param messageId pmet message ID
     */
    @VisibleForTesting
    PurchaseErrorData(@Nonnull final String presentableTitle, @Nonnull final String presentableError,
                      @Nonnull final ErrorType errorType, @Nonnull final ErrorActionType errorActionType,
                      @Nonnull final String messageId) {
        // The constructor is package-private, and every field is rejected if null, so no getter
        // ever returns null.
        mPresentableTitle = Preconditions.checkNotNull(presentableTitle, "presentableTitle");
        mPresentableError = Preconditions.checkNotNull(presentableError, "presentableError");
        mErrorType = Preconditions.checkNotNull(errorType, "errorType");
        mErrorActionType = Preconditions.checkNotNull(errorActionType, "errorActionType");
        mMessageId = Preconditions.checkNotNull(messageId, "messageId");
    }

    /**
     * @return Action that the user should take, in response to the error.
     */
    @Nonnull
    public ErrorActionType getErrorActionType() {
        return mErrorActionType;
    }

    /**
     * @return Type of error that stopped Buy Flow.
     */
    @Nonnull
    public ErrorType getErrorType() {
        return mErrorType;
    }

    /**
     * @return A pmet message id
     */
    @Nonnull
    public String getMessageId() {
        return mMessageId;
    }

    /**
     * @return Errors that prevent a user's purchase from happening, if any. Can be displayed in
     * a message box to the user.
     */
    @Nonnull
    public String getPresentableErrorString() {
        return mPresentableError;
    }

    /**
     * @return Friendly title to indicate to the user that purchase didn't occur.
     */
    @Nonnull
    public String getPresentableTitleString() {
        return mPresentableTitle;
    }

    @Override
    public String toString() {
        // Only the error type and action type appear; title, message text and message id are left
        // out of the string.
        return MoreObjects.toStringHelper(this.getClass().getSimpleName())
                .add("type", mErrorType)
                .add("actionType", mErrorActionType)
                .toString();
    }

    /**
     * Defines the type of error that occurred during purchase.
     * LOCAL Implies failure for reasons local to the device.
     * REMOTE Implies purchases that were denied based on conditions deemed by the remote
     * environment for being an invalid request.
     */
    public enum ErrorType {
        /**
         * Purchases that failed for reasons local to the device.
         */
        LOCAL,

        /**
         * Purchases that were denied based on conditions deemed by the remote environment as invalid errors.
         */
        REMOTE
    }
}
