/*
 * Lists the UI, QA and SDK sources that can disable download queue processing. Each constant holds
 * a cause message, prefixed by the operation name, and an event subtype for reporting.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/** Valid reasons for why we would want to disable downloading. */
public enum DisableCause implements Cause {
    /**
     * All the user-facing constants share the UserDisable subtype, so only the cause message
     * identifies the screen or control involved.
     */
    LONG_PRESS_DISABLE("User:LongPress", "UserDisable"),
    EPISODE_DOWNLOAD_OPTIONS_LINK_DISABLE("User:EpisodeDownloadOptionsLink", "UserDisable"),
    DOWNLOAD_LANDING_PAGE_DOWNLOAD_DISABLE("User:DownloadLandingPageDownload", "UserDisable"),
    DOWNLOADS_BASE_DISABLE("User:DownloadsBase", "UserDisable"),
    DETAIL_PAGE_MOVIE_DOWNLOAD_DISABLE("User:DetailPageMovieDownload", "UserDisable"),
    EPISODE_DOWNLOAD_BUTTON_DISABLE("User:EpisodeDownloadButton", "UserDisable"),
    DOWNLOAD_NOTIFICATION_DISABLE("User:DownloadNotification", "UserDisable"),
    /**
     * QA and SDK map to their own subtypes, QADisable and SDKDisable, and are kept apart from user
     * actions.
     */
    QA_DISABLE("Other:QA", "QADisable"),
    SDK_DISABLE("Other:SDK", "SDKDisable");

    private static final String OPERATION_NAME = "DownloadQueueDisable";

    private final String mCauseMessage;
    private final String mEventSubType;

    DisableCause(@Nonnull final String causeMessageSuffix, @Nonnull final String eventSubType) {
        Preconditions.checkNotNull(causeMessageSuffix, "causeMessage");
        // For example, QA_DISABLE yields DownloadQueueDisable:Other:QA.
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
        // Reports the prefixed cause message, not the constant name or the subtype.
        return getCauseMessage();
    }
}
