/*
 * Lists the reasons a download may be deleted, grouped into user, CMS and launcher, QA, SDK and
 * automatic sources. Each constant stores a cause message, built once in the constructor from a
 * shared operation prefix, and a coarser event subtype. Several constants share one subtype, so
 * the cause message is the finer value. Callers read both through the Cause interface, and
 * toReportableString returns the cause message.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/** Valid reasons for why we would want to delete a download. */
public enum DeletionCause implements Cause {
    USER_INITIATED_RESTART_WITH_DIFFERENT_QUALITY("User:ChangeQuality", "UserDelete"),
    USER_INITIATED_CANCEL_FROM_NOTIFICATION_TRAY("User:NotificationTrayCancel", "UserDelete"),
    USER_INITIATED_LONG_PRESS_DELETE("User:LongPressDelete", "UserDelete"),
    USER_INITIATED_LONG_PRESS_CANCEL("User:LongPressCancel", "UserDelete"),
    USER_INITIATED_DETAIL_PAGE_DELETE("User:DetailPageDelete", "UserDelete"),
    /**
     * Season-level cancel and delete report their own subtypes, SeasonUserCancel and
     * SeasonUserDelete, rather than UserDelete.
     */
    USER_INITIATED_DETAIL_PAGE_SEASON_DOWNLOAD_CANCEL("User:DetailPageSeasonDownloadCancel", "SeasonUserCancel"),
    USER_INITIATED_DETAIL_PAGE_SEASON_DOWNLOAD_DELETE("User:DetailPageSeasonDownloadDelete", "SeasonUserDelete"),
    USER_INITIATED_DETAIL_PAGE_CANCEL("User:DetailPageCancel", "UserDelete"),
    USER_INITIATED_DOWNLOAD_LANDING_PAGE_DELETE("User:DownloadLandingPageDelete", "UserDelete"),
    USER_INITIATED_DOWNLOADS_LANDING_DELETE("User:DownloadsLandingDelete", "UserDelete"),
    USER_INITIATED_ALL_EXTERNAL("User:AllExternal", "UserDelete"),
    USER_INITIATED_CANCEL_GEO_IP_RESTRICTION("User:GeoIPRestrictionError", "UserDelete"),
    USER_INITIATED_CANCEL_GENERIC_ERROR("User:GenericError", "UserDelete"),
    USER_INITIATED_DISABLE_READYNOW("User:DisableReadyNow", "UserDelete"),

    /**
     * Although their messages mark them as Other and User, both CMS and launcher deletions report
     * the UserDelete subtype.
     */
    CMS_INITIATED("Other:CMS", "UserDelete"),
    LAUNCHER_INITIATED("User:Launcher", "UserDelete"),

    QA_DELETE_BY_INTENT("Other:QAIntent", "QADelete"),

    SDK_DELETE("Other:SDKDelete", "SdkDelete"),
    /**
     * SDK cancel and SDK delete share the SdkDelete subtype and differ only in their cause
     * message.
     */
    SDK_CANCEL("Other:SDKCancel", "SdkDelete"),

    AUTOMATIC_MARKETPLACE_CHANGE("Automatic:MarketplaceChange", "AppDelete"),
    AUTOMATIC_ORPHANED_USER("Automatic:OrphanedUser", "AppDelete"),
    AUTOMATIC_SYNC_LICENSE_EXPIRY_READY_NOW_FVOD("Automatic:LicenseExpiredReadyNowFVOD:Sync", "AppDelete"),
    AUTOMATIC_INSUFFICIENT_SPACE("Automatic:InsufficientSpace", "AppDelete"),
    AUTOMATIC_DELETED_BY_READYNOW("Automatic:DeletedByReadyNow", "AppDelete"),
    AUTOMATIC_RELEASE_LICENSE("Automatic:ReleaseLicense", "AppDelete"),
    PRS_DELETE("Automatic:DeletedByPRS", "AppDelete");

    private static final String OPERATION_NAME = "DownloadDeletion";

    private final String mCauseMessage;
    private final String mEventSubType;

    DeletionCause(@Nonnull final String causeMessageSuffix, @Nonnull final String eventSubType) {
        Preconditions.checkNotNull(causeMessageSuffix, "causeMessage");
        // Builds the full message, so PRS_DELETE becomes DownloadDeletion:Automatic:DeletedByPRS;
        // a null suffix fails with NullPointerException before any formatting.
        mCauseMessage = String.format("%s:%s", OPERATION_NAME, causeMessageSuffix);
        // checkNotNull returns its argument, so the null check and the assignment happen in one
        // step.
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
