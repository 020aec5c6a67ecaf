package com.amazon.avod.userdownload.internal;

import com.amazon.avod.identity.User;
import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadChangeListener;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Responsible for notifying UserDownloadChangeListeners of updates to UserDownloads.
 *
 * The following criteria must be met to receive a callback for a download
 * <ol>
 *     <li>Sharing of the download is allowed with at least one of the listener's listening users.</li>
 *     <li>The callback notifies regardless of accessibility || The download is accessible.</li>
 *     <li>The download passes the filter attached to the user download change listener.</li>
 * </ol>
 *
 * If the download is accessible then all applicable listeners will be notified of state transitions and download
 * progress updates.
 *
 * If the download is not accessible then applicable listeners will only be notified of availability changes,
 * not of state transitions or progress updates.
 *
 * @see DownloadSharing
 */
public class UserDownloadNotifier extends SetListenerProxy<UserDownloadChangeListener> {

    /**
     * True only for availability changes. Progress and state updates pass its negation, so
     * inaccessible downloads reach listeners only through availability callbacks.
     */
    private static final boolean SHOULD_NOTIFY_REGARDLESS_OF_ACCESSIBILITY = true;

    private final ExecutorService mDownloadListenerExecutor;
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    private final DownloadSharing mDownloadSharing;

    public UserDownloadNotifier(@Nonnull final DownloadSharing downloadSharing) {
        // One thread means callbacks run one at a time in the order they were queued, so a wait
        // queued by initialize holds back every notification queued after it.
        this(ExecutorBuilder.newBuilderFor(UserDownloadNotifier.class)
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build(), downloadSharing);
    }

    /**
     * Create a new instance of this class.
     *
     * @param downloadListenerExecutor
     *            The {@link ExecutorService} responsible for executing the callbacks asynchronously.
     * @param downloadSharing
     *            Decides whether a download is shared with a user and whether it is accessible.
     */
    @VisibleForTesting
    UserDownloadNotifier(@Nonnull final ExecutorService downloadListenerExecutor, @Nonnull final DownloadSharing downloadSharing) {
        // Tests can inject an executor here; the public constructor builds the one-thread pool.
        this.mDownloadListenerExecutor = Preconditions.checkNotNull(downloadListenerExecutor, "downloadListenerExecutor");
        this.mDownloadSharing = Preconditions.checkNotNull(downloadSharing, "downloadSharing");
    }

    /**
     * Stops at the first user the download may be shared with. A listener with no listening users
     * never matches, so it is never notified.
     */
    private boolean isSharedWithAnyUser(@Nonnull final UserDownload userDownload, @Nonnull final ImmutableSet<User> listeningUsers) {
        for (final User listeningUser : listeningUsers) {
            if (mDownloadSharing.isSharingAllowed(listeningUser, userDownload)) {
                return true;
            }
        }
        return false;
    }

    private boolean shouldNotify(@Nonnull final UserDownloadChangeListener userDownloadChangeListener,
                                 @Nonnull final UserDownload userDownload, final boolean shouldNotifyIfInaccessible) {
        // All three checks run for every listener and download, even when an earlier one already
        // fails. This means the filter is applied to downloads the listener cannot see, and the
        // log line always reports all three.
        final boolean isShared = isSharedWithAnyUser(userDownload, userDownloadChangeListener.getListeningUsers());
        final boolean isAccessible = mDownloadSharing.isDownloadAccessible(userDownload);
        final boolean isFilterCleared = userDownloadChangeListener.getFilterForCallback().apply(userDownload);

        DLog.devf("DWNLD shouldNotifyCheck- isShared:%b isAccessible:%b shouldNotifyIfInaccessible:%b isFilterCleared:%b", isShared, isAccessible,
            shouldNotifyIfInaccessible, isFilterCleared);

        // An inaccessible download is only reported when the caller asks to notify regardless of accessibility.
        return isShared && (shouldNotifyIfInaccessible || isAccessible) && isFilterCleared;
    }

    /**
     * Queue a wait on the {@link UserDownloadManager}'s initialization so that callbacks queued afterwards
     * only run once it has completed.
     *
     * @param userDownloadManager
     *            The parent download manager for this notifier.
     */
    public void initialize(@Nonnull final UserDownloadManager userDownloadManager) {
        // The wait is queued between start and complete, so it lands on the executor ahead of any
        // notification queued after this method returns.
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        mDownloadListenerExecutor.execute(new WaitOnInitialization(userDownloadManager));
        mInitializationLatch.complete();
    }

    /**
     * A runnable wrapper which waits until the {@link UserDownloadManager} has completed its initialization
     * before allowing more Runnables to run.
     */
    private static class WaitOnInitialization implements Runnable {

        private final UserDownloadManager mUserDownloadManager;

        /**
         * Create a new instance of this class.
         *
         * @param userDownloadManager
         *            The {@link UserDownloadManager} to wait on before allowing other Runnables to run.
         */
        public WaitOnInitialization(final UserDownloadManager userDownloadManager) {
            this.mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        }

        @Override
        public void run() {
            // This blocks the executor's thread until the manager finishes initializing. With the
            // single-thread default, every queued callback waits behind it, and interrupts do not
            // release it.
            mUserDownloadManager.waitOnInitializationUninterruptibly();
        }
    }

    /**
     * A Runnable wrapper that allows distributing {@link UserDownloadChangeListener#onDownloadAvailabilityChanged(UserDownload)} methods
     * on the listener executor.
     */
    private class NotifyDownloadAvailabilityChanged implements Runnable {
        private final ImmutableSet<UserDownload> mDownloads;

        /**
         * Create a new instance of this class.
         *
         * @param downloads the downloads to notify about
         */
        NotifyDownloadAvailabilityChanged(@Nonnull final ImmutableSet<UserDownload> downloads) {
            // The set is immutable, so it cannot change between queueing and running and is kept
            // as given.
            mDownloads = downloads;
        }

        @Override
        public void run() {
            // Listeners are read when the task runs, not when it was queued. A listener registered
            // in between still receives this notification.
            for (final UserDownloadChangeListener listener : getListeners()) {
                final ImmutableSet.Builder<UserDownload> relevantDownloads = ImmutableSet.builder();

                for (final UserDownload userDownload : mDownloads) {
                    // Each passing download gets its single-download callback first. The batch
                    // callback comes only after the loop, once per listener.
                    if (shouldNotify(listener, userDownload, SHOULD_NOTIFY_REGARDLESS_OF_ACCESSIBILITY)) {
                        listener.onDownloadAvailabilityChanged(userDownload);
                        relevantDownloads.add(userDownload);
                    }
                }

                final ImmutableSet<UserDownload> relevantDownloadsSet = relevantDownloads.build();

                // An empty batch is never delivered. A listener that matched nothing gets no batch
                // callback at all.
                if (!relevantDownloadsSet.isEmpty()) {
                    listener.onDownloadsAvailabilityChanged(relevantDownloadsSet);
                }
            }

        }
    }

    /**
     * Notify all registered {@link UserDownloadChangeListener}s that the availability of the download has changed.
     *
     * @param downloads
     *            The set of downloads that had their availability changed.
     */
    public void notifyDownloadAvailabilityChanged(@Nonnull final ImmutableSet<UserDownload> downloads) {
        // Checked on the caller's thread so that a null fails here, not later inside the executor.
        Preconditions.checkNotNull(downloads, "downloads");
        mDownloadListenerExecutor.execute(new NotifyDownloadAvailabilityChanged(downloads));
    }

    /**
     * A Runnable wrapper that allows distributing {@link UserDownloadChangeListener#onDownloadProgressChanged(UserDownload)} methods
     * on the listener executor.
     */
    private class NotifyProgressUpdate implements Runnable {

        private final UserDownload mDownload;

        /**
         * Create a new instance of this class.
         *
         * @param download
         *      The {@link UserDownload} makes the call to
         *      {@link UserDownloadChangeListener#onDownloadProgressChanged(UserDownload)}.
         */
        NotifyProgressUpdate(@Nonnull final UserDownload download) {
            mDownload = download;
        }

        @Override
        public void run() {
            for (final UserDownloadChangeListener listener : getListeners()) {
                // Passing false means an inaccessible download is skipped, even when it is shared
                // and clears the filter.
                if (shouldNotify(listener, mDownload, !SHOULD_NOTIFY_REGARDLESS_OF_ACCESSIBILITY)) {
                    listener.onDownloadProgressChanged(mDownload);
                }
            }
        }
    }

    /**
     * Notify all registered {@link UserDownloadChangeListener}s that the {@link UserDownload} has updated its progress.
     * The callback will occur on a separate thread.
     *
     * @param userDownload
     *            The instance of {@link UserDownload} of which the progress has been updated.
     */
    public void notifyProgressUpdate(@Nonnull final UserDownload userDownload) {
        // Checked on the caller's thread before queueing. The listener callback itself runs later
        // on the executor.
        Preconditions.checkNotNull(userDownload, "download");
        mDownloadListenerExecutor.execute(new NotifyProgressUpdate(userDownload));
    }

    /**
     * A Runnable wrapper that allows distributing {@link UserDownloadChangeListener#onDownloadStateChanged(UserDownload)} methods
     * on the listener executor.
     */
    private class NotifyStateUpdate implements Runnable {

        private final UserDownload mDownload;

        /**
         * @param download
         *      The {@link UserDownload} makes the call to
         *      {@link UserDownloadChangeListener#onDownloadStateChanged(UserDownload)}.
         */
        NotifyStateUpdate(@Nonnull final UserDownload download) {
            mDownload = download;
        }

        @Override
        public void run() {
            for (final UserDownloadChangeListener listener : getListeners()) {
                // Same rule as progress updates: state transitions reach listeners only for
                // accessible downloads.
                if (shouldNotify(listener, mDownload, !SHOULD_NOTIFY_REGARDLESS_OF_ACCESSIBILITY)) {
                    listener.onDownloadStateChanged(mDownload);
                }
            }
        }
    }

    /**
     * Notify all registered {@link UserDownloadChangeListener}s that the {@link UserDownload} has updated its state.
     * The callback will occur on a separate thread.
     *
     * @param userDownload
     *            The instance of {@link UserDownload} of which the state has been updated.
     */
    public void notifyStateUpdate(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "download");
        mDownloadListenerExecutor.execute(new NotifyStateUpdate(userDownload));
    }
}
