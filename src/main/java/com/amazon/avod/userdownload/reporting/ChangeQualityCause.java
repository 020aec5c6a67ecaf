/*
 * Lists the places that can trigger a quality change on a download that was already ordered. Each
 * constant maps to a cause message, prefixed with the operation name, and to an event subtype, and
 * both are exposed through the Cause interface; the reportable string is the cause message itself.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/** Valid reasons for why we want to change quality on a title we have already ordered download for. */
public enum ChangeQualityCause implements Cause {
    /**
     * Shares its event subtype with DETAIL_PAGE_MOVIE_CHANGE_QUALITY, so only the cause message
     * tells these two sources apart in reports.
     */
    SEASON_DETAIL_PAGE_CHANGE_QUALITY("User:SeasonDetailPage", "UserChangeQuality"),
    SEASON_DETAIL_PAGE_CHANGE_SEASON_QUALITY("User:SeasonDetailPage:Season", "SeasonUserChangeQuality"),
    DETAIL_PAGE_MOVIE_CHANGE_QUALITY("User:MovieDetailPage", "UserChangeQuality"),
    QA_CHANGE_QUALITY("Other:QA", "QAChangeQuality");

    private static final String OPERATION_NAME = "DownloadChangeQuality";
    private static final String SEASON_USER_SEASON_DETAIL_PAGE = "User:SeasonDetailPage:Season";
    private static final String USER_SEASON_DETAIL_PAGE = "User:SeasonDetailPage";

    private final String mCauseMessage;
    private final String mEventSubType;

    ChangeQualityCause(@Nonnull final String causeMessage, @Nonnull final String eventSubType) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // Prefixes the message with the operation name, so SEASON_DETAIL_PAGE_CHANGE_QUALITY
        // yields DownloadChangeQuality:User:SeasonDetailPage.
        mCauseMessage = String.format("%s:%s", OPERATION_NAME, causeMessage);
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
