package com.amazon.avod.userdownload;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Manager for handling notification states related to {@link UserDownload}s that are in the
 * {@link com.amazon.avod.userdownload.UserDownloadState#QUEUED} state, before they begin downloading.
 *
 * <td>Tracks a session in which downloads are all added to the queue.</td>
 * <td>Determine {@link DownloadNotificationNavigationChoices} suitable for the session.</td>
 */

public class QueuedInSessionNotificationManager {

    /** When a set of downloads has completed or been cancelled,
     * we should see which remaining downloads should be part of notifications. */
    private static final ImmutableSet<UserDownloadState> REMAINING_STATES = ImmutableSet.of(
            UserDownloadState.QUEUED,
            UserDownloadState.PAUSED,
            UserDownloadState.WAITING);
    /**
     * Every paused state is also a remaining state, so a paused download both sets mIsPaused and
     * stays in the session list.
     */
    private static final ImmutableSet<UserDownloadState> PAUSED_STATES = ImmutableSet.of(
            UserDownloadState.PAUSED,
            UserDownloadState.WAITING);

    /** Orders {@link UserDownload}s by their position in the download queue. */
    private static final DownloadQueueOrderComparator DOWNLOAD_COMPARATOR = new DownloadQueueOrderComparator();
    /** Collects all {@link UserDownload}s that have been added to the queue for this app session. */
    @GuardedBy("mUpdateLock") private final ArrayList<UserDownload> mQueuedInSession;
    /** Mark downloads that should no longer be displayed due to user cancel or delete action. */
    @GuardedBy("mUpdateLock") private final Set<String> mToBeCanceled;
    /** Used to update session, current download, and pause state. */
    private final Object mUpdateLock;

    /** Mark <code>user downloads</code> that are in the process of queueing. */
    @GuardedBy("mQueueingLock") private final Set<String> mQueueing;
    /** Used to update queueing ASINs. */
    private final Object mQueueingLock;

    /** Currently downloading {@link UserDownload}, or the next one in the queue, for notifications. */
    @GuardedBy("mUpdateLock") private Optional<UserDownload> mCurrentDownload;
    /** Indicate whether the queue contains a paused or waiting download. */
    @GuardedBy("mUpdateLock") private boolean mIsPaused;
    /** Indicate whether the queue contains a download that is not marked for cancellation. */
    @GuardedBy("mUpdateLock") private boolean mHasQueued;

    private final AndroidIdentity mIdentity;
    private final UserDownloadManager mUserDownloadManager;

    /**
     * Default constructor.
     */
    private QueuedInSessionNotificationManager() {
        // Uses the shared identity and download manager. Tests pass their own through the other
        // constructor.
        this(MediaSystemSharedDependencies.getInstance().getIdentity(),
                UserDownloadManager.getInstance());
    }

    @VisibleForTesting
    QueuedInSessionNotificationManager(@Nonnull final AndroidIdentity identity,
                                       @Nonnull final UserDownloadManager userDownloadManager) {
        mQueuedInSession = new ArrayList<UserDownload>();
        mToBeCanceled = new HashSet<String>();
        mQueueing = new HashSet<String>();
        mUpdateLock = new Object();
        mQueueingLock = new Object();
        mCurrentDownload = Optional.absent();
        mIsPaused = false;
        mHasQueued = false;
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
    }

    @Nonnull
    public static QueuedInSessionNotificationManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return The next download in order that is not set to cancel.
     */
    @Nonnull
    private Optional<UserDownload> getNextDownloadInQueue() {
        Optional<UserDownload> nextDownload = Optional.absent();
        // getQueueInSession takes mUpdateLock again. Java monitors are reentrant, so a caller
        // already holding it does not block. Returns absent when the queue is empty or every entry
        // is marked for cancellation.
        for (final UserDownload awaitingDownload : getQueueInSession()) {
            if (!mToBeCanceled.contains(awaitingDownload.getAsin())) {
                nextDownload = Optional.of(awaitingDownload);
                break;
            }
        }
        return nextDownload;
    }

    private static boolean isPaused(@Nullable final UserDownloadState state) {
        // ImmutableSet.contains returns false for null, so a null state counts as neither paused
        // nor remaining.
        return PAUSED_STATES.contains(state);
    }

    private static boolean isRemaining(@Nullable final UserDownloadState state) {
        return REMAINING_STATES.contains(state);
    }

    /**
     * Marks an ASIN for cancellation.
     */
    public void addCancel(@Nonnull final String asin) {
        // Cancel marks share mUpdateLock with the session list, while queueing marks use their own
        // lock. The two sets are independent of each other.
        synchronized (mUpdateLock) {
            mToBeCanceled.add(Preconditions.checkNotNull(asin));
        }
    }

    /**
     * Marks an ASIN as being queued.
     */
    public void addQueueing(@Nonnull final String asin) {
        synchronized (mQueueingLock) {
            mQueueing.add(Preconditions.checkNotNull(asin));
        }
    }

    /**
     * Current download in the queued session.
     *
     * @return The current download, or the next download in the queue that is not marked for cancellation
     *         if the queue is paused or the current download is absent or marked for cancellation.
     */
    @Nonnull
    public Optional<UserDownload> getCurrentDownload() {
        synchronized (mUpdateLock) {
        // While any download is paused, the current download is recomputed on every call. It is
        // then the first uncancelled one in queue order, not the one stored by update.
        if (mIsPaused ||
            !mCurrentDownload.isPresent() || mToBeCanceled.contains(mCurrentDownload.get().getAsin())) {
            mCurrentDownload = getNextDownloadInQueue();
        }
        return mCurrentDownload;
        }
    }

    /**
     * @return Downloads that have been added to the queue in this session.
     */
    public ImmutableList<UserDownload> getQueueInSession() {
        synchronized (mUpdateLock) {
        // A new sorted copy is made on each call, ordered by queue position.
        return DOWNLOAD_COMPARATOR.immutableSortedCopy(mQueuedInSession);
        }
    }

    /**
     * @return the number of downloads in queue during this session.
     */
    @Nonnegative
    public int getQueuedCount() {
        // The current download is in the list, so it is excluded. For example, 3 entries give 2.
        // Entries marked for cancellation are still counted.
        synchronized (mUpdateLock) {
        // Do not count the current download.
        return mQueuedInSession.size() > 0 ? mQueuedInSession.size() - 1 : 0;
        }
    }

    public boolean hasQueued() {
        synchronized (mUpdateLock) {
        return mHasQueued;
        }
    }

    public boolean isInQueuedSession(final UserDownload download) {
        synchronized (mUpdateLock) {
        // Also true for a download marked for cancellation after update has dropped it from the
        // list.
        return mQueuedInSession.contains(download) || isToBeCanceled(download.getAsin());
        }
    }

    /**
     * Is an ASIN marked as currently being queued.
     */
    public boolean isQueueing(final String asin) {
        synchronized (mQueueingLock) {
            return mQueueing.contains(asin);
        }
    }

    /**
     * Is an ASIN marked for cancellation.
     */
    public boolean isToBeCanceled(final String asin) {
        synchronized (mUpdateLock) {
        return mToBeCanceled.contains(asin);
        }
    }

    /**
     * Removes an ASIN from those marked for cancellation.
     */
    public void removeCancel(@Nonnull final String asin) {
        synchronized (mUpdateLock) {
            mToBeCanceled.remove(Preconditions.checkNotNull(asin));
        }
    }

    /**
     * Removes an ASIN from queued ASINs.
     */
    public void removeQueueing(@Nonnull final String asin) {
        synchronized (mQueueingLock) {
            mQueueing.remove(Preconditions.checkNotNull(asin));
        }
    }

    /**
     * Reset the state for the queued session download collection.
     */
    public void update() {
        // Waits for both dependencies to initialise before taking mUpdateLock, so the wait never
        // blocks other users of the lock.
        mIdentity.waitOnInitializationUninterruptibly();
        mUserDownloadManager.waitOnInitializationUninterruptibly();

        // Only downloads the current household user can access take part in the session.
        final UserDownloadFilter accessBasedFilter = UserDownloadFilter.newAccessBasedFilter(mIdentity.getHouseholdInfo().getCurrentUser());
        final ImmutableSet<UserDownload> downloads = mUserDownloadManager.getDownloads(accessBasedFilter);

        synchronized (mUpdateLock) {
            // The session is rebuilt from scratch. Cancel and queueing marks are not cleared here
            // and persist across updates.
            mCurrentDownload = Optional.absent();
            mIsPaused = false;
            mQueuedInSession.clear();

            for (final UserDownload download : downloads) {
                if (isRemaining(download.getState())) {
                    if (isPaused(download.getState())) {
                        mIsPaused = true;
                    }
                    mQueuedInSession.add(download);
                }
                // DOWNLOADING is not a remaining state, so no download is added twice. If several
                // are DOWNLOADING, the last one iterated becomes current.
                if (download.getState() == UserDownloadState.DOWNLOADING) {
                    mCurrentDownload = Optional.of(download);
                    mQueuedInSession.add(download);
                }
            }

            // Entries marked for cancellation are subtracted. For example, 3 entries with 1 marked
            // give 2, so mHasQueued is true. isToBeCanceled re-enters the lock already held.
            int betterQueued = mQueuedInSession.size();
                for (UserDownload queued : mQueuedInSession) {
                    if (isToBeCanceled(queued.getAsin())) {
                        --betterQueued;
                    }
                }
            mHasQueued = betterQueued > 0;
        }
    }

    private static class SingletonHolder {
        private static final QueuedInSessionNotificationManager INSTANCE = new QueuedInSessionNotificationManager();
    }
}
