/*
 * Lists the sources that can re-enable the download queue, pairing each with a cause message
 * prefixed by DownloadQueueEnable and with an event subtype; toReportableString returns that
 * message.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum EnableCause implements Cause {
    /**
     * Five user constants share UserEnable, so only the message separates them.
     */
    DOWNLOAD_NOTIFICATION_ENABLE("User:DownloadNotification", "UserEnable"),
    USER_RETRY("User:Retry", "UserEnable"),
    USER_CHANGE_QUALITY("User:ChangeQuality", "UserEnable"),
    USER_MAKE_ACTIVE("User:MakeActive", "UserEnable"),
    USER_REDOWNLOAD("User:Redownload", "UserEnable"),
    /**
     * The only automatic cause: its message begins with Automatic, and it reports AppEnable
     * instead of UserEnable.
     */
    USER_DOWNLOAD_QUEUE_EMPTY("Automatic:UserDownloadQueueEmpty", "AppEnable"),
    QA_ENABLE("Other:QA", "QAEnable"),
    SDK_ENABLE("Other:SDK", "SDKEnable");

    private static final String OPERATION_NAME = "DownloadQueueEnable";

    private final String mCauseMessage;
    private final String mEventSubType;

    EnableCause(@Nonnull final String causeMessageSuffix, @Nonnull final String eventSubType) {
        Preconditions.checkNotNull(causeMessageSuffix, "causeMessage");
        // USER_RETRY, for instance, becomes DownloadQueueEnable:User:Retry; a null suffix throws
        // NullPointerException first.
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
        return getCauseMessage();
    }
}
