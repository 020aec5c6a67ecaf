/*
 * Lists the reasons for download license operations: removals after deletion, a PRS directive,
 * lost server entitlements or a marketplace change; refreshes and acquisitions by sync; user keep
 * requests; and syncs with the DRM store. Each constant keeps a message prefixed with
 * DownloadLicenseOperation and an event subtype, both exposed through Cause.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Reasons for download license operations.
 */
public enum LicenseOperationCause implements Cause {
    /**
     * The four removal constants share AppLicenseRemoved, and their suffixes repeat that word
     * before naming the specific reason.
     */
    LICENSE_REMOVED_DOWNLOAD_DELETED("AppLicenseRemoved:DownloadDeletion", "AppLicenseRemoved"),
    LICENSE_REMOVED_PRS_DIRECTIVE("AppLicenseRemoved:PrsDirective", "AppLicenseRemoved"),
    LICENSE_REMOVED_NO_SERVER_ENTITLEMENTS("AppLicenseRemoved:NoServerEntitlements", "AppLicenseRemoved"),
    LICENSE_REMOVED_AV_MARKETPLACE_CHANGE("AppLicenseRemoved:AvMarketplaceChange", "AppLicenseRemoved"),
    AUTOMATIC_SYNC_REFRESH_EXPIRABLE_LICENSE("AutomaticSync:LicenseAcquired:Refresh", "SyncServiceLicenseRefresh"),
    /**
     * Although this one is user-initiated, it reports the same SyncServiceLicenseRefresh subtype
     * as the automatic refresh above.
     */
    USER_KEEP_READY_NOW_DOWNLOAD("User:KeepReadyNowDownload", "SyncServiceLicenseRefresh"),
    AUTOMATIC_SYNC_ACQUIRE_MISSING_LICENSE("AutomaticSync:LicenseAcquired:Missing", "SyncServiceAcquiredMissingLicense"),
    /**
     * Three sources, including player license errors, share SyncWithDrmStore and differ only by
     * message.
     */
    AUTOMATIC_LICENSE_SYNC_ACTION("AutomaticSync:LicenseSyncAction", "SyncWithDrmStore"),
    AUTOMATIC_OFFLINE_VALIDATOR("AutomaticSync:OfflineValidator", "SyncWithDrmStore"),
    PLAYER_LICENSE_ERROR("Player:LicenseError", "SyncWithDrmStore");

    private static final String OPERATION_NAME = "DownloadLicenseOperation";

    private final String mCauseMessage;
    private final String mEventSubType;

    LicenseOperationCause(@Nonnull final String causeMessageSuffix, @Nonnull final String eventSubType) {
        Preconditions.checkNotNull(causeMessageSuffix, "causeMessage");
        // For example, PLAYER_LICENSE_ERROR yields DownloadLicenseOperation:Player:LicenseError; a
        // null suffix throws before formatting.
        mCauseMessage = String.format("%s:%s", OPERATION_NAME, causeMessageSuffix);
        mEventSubType = Preconditions.checkNotNull(eventSubType, "downloadSubtype");
    }

    /**
     * @return the cause message, prefixed with the operation name
     */
    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }

    /**
     * @return the reportable event subtype of this cause
     */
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
