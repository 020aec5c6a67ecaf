/*
 * Enumerates the reasons a download retry can be reported for. Each constant pairs a cause name
 * with an event sub-type, and the constructor prefixes the name with the operation name to form
 * the cause message. Both getCauseMessage and toReportableString return that prefixed message.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Enum to represent possible causes for retrying a download.
 */
public enum RetryCause implements Cause {
    /**
     * Cause names take the form "Source:Detail". For example, USER_RETRY_GENERIC_ERROR yields the
     * message "DownloadRetry:User:GenericError" with sub-type "UserRetry". Several constants share
     * a sub-type, so only the message tells them apart.
     */
    USER_RETRY_GENERIC_ERROR("User:GenericError", "UserRetry"),
    USER_RETRY_LICENSE_REPAIR("User:LicenseRepair", "UserRetry"),
    USER_RETRY_SD_CARD_FULL("User:DiskFullSDCard", "UserRetry"),
    USER_RETRY_INTERNAL_STORAGE_FULL("User:DiskFullInternal", "UserRetry"),
    CHARON_SYNC_RETRY_NO_SERVER_ENTITLEMENTS("CharonSync:NoServerEntitlements", "CharonSyncRetry"),
    SDK_RETRY("Other:SDK", "SDKRetry"),
    USER_RETRY_FREED_SPACE("Automatic:DiskFullFreedSpace", "AutomaticRetry"),
    NO_AVAILABLE_DOWNLOAD_RIGHTS_FOLLOWING_LICENSE_RELEASE(
            "Automatic:NoAvailableDownloadRightsFollowingLicenseRelease",
            "AutomaticRetry"),
    QA_RETRY("Other:QA", "QARetry");

    private static final String OPERATION_NAME = "DownloadRetry";

    private final String mCauseMessage;
    private final String mEventSubType;

    /**
     * Constructs a {@code RetryCause} with a given cause name.
     *
     * @param causeName The type of {@code RetryCause}.
     * @param eventSubType The download event sub-type.
     */
    RetryCause(final String causeName, final String eventSubType) {
        Preconditions.checkNotNull(causeName, "causeMessage");
        // The null check runs before formatting, because String.format would otherwise render a
        // null name as the text "null" instead of failing.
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
