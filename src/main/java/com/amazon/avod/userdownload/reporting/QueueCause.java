package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Enum to represent possible causes for queuing a download.
 */
public enum QueueCause implements Cause {
    /**
     * Every message is "DownloadQueue:" followed by the cause name.
     */
    SEASON_USER_QUEUE("User:Season", "SeasonUserQueue"),
    USER_QUEUE("User", "UserQueue"),
    SDK_QUEUE("Other:SDK", "SdkQueue"),
    QA_QUEUE("Other:QA", "QAQueue");

    /**
     * Must stay a compile-time constant so that the constructor may read it.
     */
    private static final String OPERATION_NAME = "DownloadQueue";

    private final String mCauseMessage;
    private final String mEventSubType;

    /**
     * Constructs a {@code QueueCause} with a given cause name.
     *
     * @param causeName The type of {@code QueueCause}.
     * @param eventSubType The download event sub-type.
     */
    QueueCause(final String causeName, final String eventSubType) {
        Preconditions.checkNotNull(causeName, "causeMessage");
        // For example, SEASON_USER_QUEUE gives "DownloadQueue:User:Season" with the sub-type
        // "SeasonUserQueue".
        mCauseMessage = String.format("%s:%s", OPERATION_NAME, causeName);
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

    @Override
    @Nonnull
    public String toReportableString()  {
        return getCauseMessage();
    }
}
