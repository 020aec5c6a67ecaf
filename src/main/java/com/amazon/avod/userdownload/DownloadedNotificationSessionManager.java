/*
 * Tracks, for one process-wide instance, the downloads finished during the current session plus a
 * separate list of ASINs marked for deletion. Downloads sit in an insertion-ordered map keyed by
 * ASIN, so reading its values back reversed yields newest first, and isInSession answers true for
 * an ASIN found in either collection.
 */
package com.amazon.avod.userdownload;

import android.support.annotation.VisibleForTesting;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Holds the downloads that finished in the current session, keyed by ASIN, and the ASINs that are
 * pending deletion.
 */
public class DownloadedNotificationSessionManager {
    /**
     * Insertion order is the only record of recency here; putting an ASIN that is already a key
     * keeps its original slot.
     */
    private LinkedHashMap<String, UserDownload> mDownloadedInSession;
    /**
     * A list, so duplicate ASINs are kept and each removeToBeDeleted call drops only one
     * occurrence.
     */
    private ArrayList<String> mToBeDeleted;

    private DownloadedNotificationSessionManager() {
        this(new LinkedHashMap<String, UserDownload>(), new ArrayList<String>());
    }

    @VisibleForTesting
    DownloadedNotificationSessionManager(@Nonnull LinkedHashMap<String, UserDownload> seedList,
            @Nonnull ArrayList<String> toBeDeleted) {
        mDownloadedInSession = Preconditions.checkNotNull(seedList, "downloadedInSession");
        mToBeDeleted = Preconditions.checkNotNull(toBeDeleted, "toBeDeleted");
    }

    @Nonnull
    public static DownloadedNotificationSessionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void addToBeDeleted(@Nonnull final String asin) {
        mToBeDeleted.add(Preconditions.checkNotNull(asin));
    }

    public void addToSession(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download);
        // Avoid adding multiple of the same download into the session
        if (!mDownloadedInSession.containsValue(download)) {
            // The duplicate check compares values by equality rather than by ASIN, so a download
            // not equal to the stored one under the same ASIN replaces it while keeping the old
            // position in the order.
            mDownloadedInSession.put(download.getAsin(), download);
        }
    }

    public void clearSession() {
        mDownloadedInSession.clear();
    }

    @Nonnull
    public Optional<UserDownload> getDownloadInSession(@Nonnull final String asin) {
        return Optional.fromNullable(mDownloadedInSession.get(asin));
    }

    /**
     * @return the list of downloads in this session, with the newest download listed first.
     */
    @Nonnull
    public ImmutableList<UserDownload> getDownloadsInSession() {
        final ArrayList<UserDownload> downloadsInSession =
                new ArrayList<UserDownload>(ImmutableList.copyOf(mDownloadedInSession.values()));
        // Values come out oldest first; reversing gives newest first, e.g. adding A then B returns
        // [B, A].
        Collections.reverse(downloadsInSession);
        return ImmutableList.copyOf(downloadsInSession);
    }

    @Nonnull
    public Optional<UserDownload> getNewstDownloadInSession() {
        // An empty session returns absent instead of letting get(0) throw on an empty list.
        if (getNumDownloadsInSession() > 0) {
            return Optional.of(getDownloadsInSession().get(0));
        } else {
            return Optional.absent();
        }
    }

    @Nonnegative
    public int getNumDownloadsInSession() {
        return mDownloadedInSession.size();
    }

    public boolean isInSession(@Nonnull final String asin) {
        return mDownloadedInSession.containsKey(Preconditions.checkNotNull(asin))
                || mToBeDeleted.contains(Preconditions.checkNotNull(asin));
    }

    public void removeFromSession(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "download");
        mDownloadedInSession.remove(download.getAsin());
    }

    public void removeToBeDeleted(@Nonnull final String asin) {
        mToBeDeleted.remove(Preconditions.checkNotNull(asin));
    }

    /**
     * The holder class defers creating the instance until getInstance first runs.
     */
    private static class SingletonHolder {
        private static final DownloadedNotificationSessionManager INSTANCE =
                new DownloadedNotificationSessionManager();
    }

}
