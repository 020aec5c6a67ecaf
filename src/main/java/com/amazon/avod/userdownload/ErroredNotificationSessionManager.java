package com.amazon.avod.userdownload;

import android.support.annotation.VisibleForTesting;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Manager for handling notification states related to {@link UserDownload}s that have encountered errors during download.
 * <td>Tracks a session in which downloads are all added to the errored state.</td>
 * <td>Determines {@link DownloadNotificationNavigationChoices} suitable for the session.</td>
 */
public class ErroredNotificationSessionManager {
    /**
     * List of {@link UserDownload}s that have entered the errored state in this session.
     */
    private List<UserDownload> mErroredInSession;

    /**
     * Default constructor.
     */
    private ErroredNotificationSessionManager() {
        // Private, so outside tests the only instance is the one from getInstance.
        this(new ArrayList<UserDownload>());
    }

    @VisibleForTesting
    ErroredNotificationSessionManager(@Nonnull final List<UserDownload> erroredInSession) {
        // The given list is held as is, not copied, so whoever passed it sees every later change.
        mErroredInSession = Preconditions.checkNotNull(erroredInSession, "erroredInSession");
    }

    @Nonnull
    public static ErroredNotificationSessionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @param download that entered the ERROR {@link UserDownloadState} for tracking in the current session.
     */
    public void addToErroredSession(@Nonnull final UserDownload download) {
        // The check and the add happen under one lock, so two threads cannot both add the same
        // download. Equal downloads are stored once.
        synchronized (this) {
            Preconditions.checkNotNull(download);
            // Throws IllegalStateException unless the download is already in ERROR.
            Preconditions.checkState(download.getState().equals(UserDownloadState.ERROR));
            if (!mErroredInSession.contains(download)) {
                mErroredInSession.add(download);
            }
        }
    }

    /**
     * Clears all downloads in the current session.
     */
    public void clearSession() {
        synchronized (this) {
            mErroredInSession.clear();
        }
    }

    /**
     * @return Downloads that have entered the ERROR {@link UserDownloadState} in this session.
     */
    @Nonnull
    public synchronized ImmutableList<UserDownload> getDownloadsInSession() {
        // Returns a snapshot, so later changes to the session do not show in it.
        return ImmutableList.copyOf(mErroredInSession);
    }

    /**
     * Current navigation destination for error notifications.
     *
     * @return Single detail page navigation for one or more downloads of the same season.
     *         Defaults to the download library for errors spanning multiple seasons or lacking season metadata.
     */
    @Nonnull
    public synchronized DownloadNotificationNavigationChoices getNavigationOption() {
        // Zero or one download always gives DETAIL. For more, DETAIL needs every download to carry
        // season metadata and to share one season ASIN. The first download without metadata, or
        // with a different season, gives DLP.
        if (mErroredInSession.size() > 1) {
            String potentialSeasonAsin = null;
            for (UserDownload download : mErroredInSession) {
                final Optional<UserDownloadMetadata.SeasonMetadata> seasonMetadata = download.getTitleMetadata().getSeasonMetadata();
                if (!seasonMetadata.isPresent()) {
                    return DownloadNotificationNavigationChoices.DLP;
                }
                if (potentialSeasonAsin != null && !seasonMetadata.get().getSeasonAsin().equals(potentialSeasonAsin)) {
                    return DownloadNotificationNavigationChoices.DLP;
                } else {
                    potentialSeasonAsin = seasonMetadata.get().getSeasonAsin();
                }
            }
            return DownloadNotificationNavigationChoices.DETAIL;
        }
        return DownloadNotificationNavigationChoices.DETAIL;
    }

    /**
     * @return the number of downloads in error during this session.
     */
    @Nonnegative
    public int getNumDownloadsInSession() {
        return mErroredInSession.size();
    }

    /**
     * The holder class is loaded on the first getInstance call. The JVM's class initialisation
     * creates the instance once, without extra locking.
     */
    private static class SingletonHolder {
        private static final ErroredNotificationSessionManager INSTANCE = new ErroredNotificationSessionManager();
    }
}
