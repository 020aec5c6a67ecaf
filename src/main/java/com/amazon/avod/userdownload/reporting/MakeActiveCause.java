/*
 * Lists the screens and controls that can move a download to the front of the queue, plus a QA
 * source. Each constant carries a message prefixed with DownloadMakeActive and an event subtype;
 * toReportableString returns the message.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/** Valid reasons for why we would want to set a download as active. */
public enum MakeActiveCause implements Cause {
    /**
     * The MakeActive and Resume suffixes separate two actions from the same link, and both share
     * the UserMoveToFront subtype.
     */
    EPISODE_DOWNLOAD_OPTIONS_LINK_MAKE_ACTIVE("User:EpisodeDownloadOptionsLink:MakeActive", "UserMoveToFront"),
    EPISODE_DOWNLOAD_OPTIONS_LINK_RESUME("User:EpisodeDownloadOptionsLink:Resume", "UserMoveToFront"),
    EPISODE_DETAIL_PAGE_MAKE_ACTIVE("User:EpisodeDetailPage", "UserMoveToFront"),
    DOWNLOAD_LANDING_PAGE_MAKE_ACTIVE("User:DownloadLandingPage", "UserMoveToFront"),
    DOWNLOADS_BASE_MAKE_ACTIVE("User:DownloadsBase", "UserMoveToFront"),
    DETAIL_PAGE_MOVIE_MAKE_ACTIVE("User:MovieDetailPage", "UserMoveToFront"),
    DOWNLOAD_NOTIFICATION_MAKE_ACTIVE("User:DownloadNotification", "UserMoveToFront"),
    LONG_PRESS_MAKE_ACTIVE("User:LongPress:MakeActive", "UserMoveToFront"),
    LONG_PRESS_RESUME("User:LongPress:Resume", "UserMoveToFront"),
    /**
     * Progressive playback is reported as a user move-to-front, in the same way as the UI
     * controls.
     */
    PROGRESSIVE_PLAYBACK("User:ProgressivePlayback", "UserMoveToFront"),
    /**
     * The only constant whose subtype is not UserMoveToFront.
     */
    QA_MAKE_ACTIVE("Other:QA", "QAMoveToFront");

    private static final String OPERATION_NAME = "DownloadMakeActive";

    private final String mCauseMessage;
    private final String mEventSubType;

    MakeActiveCause(@Nonnull final String causeMessageSuffix, @Nonnull final String eventSubType) {
        Preconditions.checkNotNull(causeMessageSuffix, "causeMessage");
        // LONG_PRESS_RESUME, for example, yields DownloadMakeActive:User:LongPress:Resume.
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
