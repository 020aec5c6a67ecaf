/*
 * Lists internal error conditions in the download subsystem for reporting. Every constant uses the
 * ErrorCondition subtype, so the cause message alone tells them apart.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum InternalErrorCause implements Cause {
    /**
     * Unlike the other cause enums in this package, these suffixes carry no User, Automatic or
     * Other source segment.
     */
    ILLEGAL_STATE_TRANSITION("IllegalStateTransition", "ErrorCondition"),
    DUPLICATE_QUEUE_REQUEST("DuplicateQueueRequest", "ErrorCondition"),
    UNEXPECTED_DELETION_PROGRESS("UnexpectedDeletionProgress", "ErrorCondition"),
    UNEXPECTED_DOWNLOAD_PROGRESS("UnexpectedDownloadProgress", "ErrorCondition"),
    SD_CARD_READ_ONLY("SDCardReadOnly", "ErrorCondition");

    private static final String OPERATION_NAME = "DownloadInternalError";

    private final String mCauseMessage;
    private final String mEventSubType;

    InternalErrorCause(@Nonnull final String causeMessageSuffix, @Nonnull final String eventSubType) {
        Preconditions.checkNotNull(causeMessageSuffix, "causeMessage");
        // SD_CARD_READ_ONLY, for example, yields DownloadInternalError:SDCardReadOnly.
        mCauseMessage = String.format("%s:%s", OPERATION_NAME, causeMessageSuffix);
        mEventSubType = Preconditions.checkNotNull(eventSubType, "downloadSubtype");
    }

    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }

    @Override
    public String getEventSubType() {
        return mEventSubType;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // Delegates to getCauseMessage, so the reported string and the cause message cannot
        // diverge.
        return getCauseMessage();
    }
}
