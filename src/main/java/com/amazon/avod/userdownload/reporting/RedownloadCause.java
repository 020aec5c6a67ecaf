package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Enum to represent possible causes for inferred re-downloads initiated by the user.
 * For download queue pausing causes, see {@link PauseCause}.
 */
public enum RedownloadCause implements Cause {
    /**
     * All constants share the sub-type "UserRedownload", so only the cause message tells them
     * apart.
     */
    DOWNLOAD_TO_DIFFERENT_SD_CARD("User:DifferentSDCard", "UserRedownload"),
    DOWNLOAD_TO_INTERNAL_STORAGE("User:InternalStorage", "UserRedownload"),
    UNAVAILABLE_DOWNLOAD_QUEUED_TO_NEW_STORAGE_MEDIUM("User:QueueToNewStorageMedium", "UserRedownload"),
    USER_INITIATED_INCOMPLETE_READYNOW_DOWNLOAD("User:InitiatedIncompleteReadyNowDownload", "UserRedownload");

    /**
     * Must stay a compile-time constant, because the enum constructor reads it.
     */
    private static final String OPERATION_NAME = "DownloadRedownload";

    private final String mCauseMessage;
    private final String mEventSubType;

    /**
     * Constructs a {@code RedownloadCause} with a given cause name.
     *
     * @param causeName The type of {@code RedownloadCause}.
     * @param eventSubType The download event sub-type.
     */
    RedownloadCause(final String causeName, final String eventSubType) {
        Preconditions.checkNotNull(causeName, "causeMessage");
        // For example, DOWNLOAD_TO_INTERNAL_STORAGE gives
        // "DownloadRedownload:User:InternalStorage". A null name or sub-type fails during class
        // initialization.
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
