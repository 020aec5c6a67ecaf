package com.amazon.asxr.positano.presentation;

import com.amazon.asxr.positano.utils.HandlerBasedListenerProxyFactory;
import com.amazon.asxr.positano.utils.ReadyToWatchUtils;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledRunnable;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadErrorConverter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.DownloadFilterFactory;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.QALog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Internal implementation of the {@link PresentationCache} for providing access to pre-initialized
 * {@link CachedVideoPresentation} objects.
 *
 * Pre-initialized Presentations will be tracked and reused for future requests when their VideoSpec
 * and download state match.
 *
 * To prevent state and ordering issues, asynchronous pre-inits are assigned to a queue and run on a background thread.
 * A pending pre-init task is canceled when a newer pre-init request is made.
 */
@ThreadSafe
class DefaultPresentationCache implements PresentationCache {

    private static final String METRIC_PREFIX = "PreinitFailure-";

    private static final String TRACE_TAG = DefaultPresentationCache.class.getSimpleName();

    // Use an instance in MediaSystem. Ensure that MediaSystem is initialized before fetching this.
    private final Supplier<VideoPresentationFactory> mVideoPresentationFactorySupplier;
    private final UserDownloadManager mUserDownloadManager;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final UserDownloadErrorConverter mUserDownloadErrorConverter;
    private final HandlerBasedListenerProxyFactory mUIEventListenerProxyFactory;
    private final ReadyToWatchUtils mReadyToWatchUtils;
    private final DownloadFilterFactory mDownloadFilterFactory;
    /**
     * The default constructor builds a one-thread pool, so prepare and get tasks run one at a time
     * in the order they were submitted.
     */
    private final ExecutorService mExecutor;
    /**
     * Holds only the most recently submitted async pre-init, so that a newer request can cancel it
     * while it is still waiting in the queue.
     */
    private final AtomicReference<Future<?>> mLastSubmittedPrepareVideoFuture;

    // Do not reference these NON-THREAD SAFE objects directly. Use the access methods below.
    private PresentationBundle mPrimaryPresentationBundle = new PresentationBundle();
    private PresentationBundle mEmbeddedPresentationBundle = new PresentationBundle();

    /**
     * The factory supplier is memoized, so the MediaSystem wait and the factory lookup happen
     * once, on the first presentation created.
     */
    DefaultPresentationCache() {
        this(
            UserDownloadManager.getInstance(),
            NetworkConnectionManager.getInstance(),
            new UserDownloadErrorConverter(),
            Suppliers.memoize(new VideoPresentationFactorySupplier()),
            new HandlerBasedListenerProxyFactory(),
            new ReadyToWatchUtils(),
            DownloadFilterFactory.getInstance(),
            ExecutorBuilder.newBuilderFor(DefaultPresentationCache.class).withFixedThreadPoolSize(1).build(),
            new AtomicReference<Future<?>>(null));
    }

    @VisibleForTesting
    DefaultPresentationCache(@Nonnull final UserDownloadManager userDownloadManager,
                             @Nonnull final NetworkConnectionManager networkConnectionManager,
                             @Nonnull final UserDownloadErrorConverter userDownloadErrorConverter,
                             @Nonnull final Supplier<VideoPresentationFactory> videoPresentationFactory,
                             @Nonnull final HandlerBasedListenerProxyFactory handlerBasedListenerProxyFactory,
                             @Nonnull final ReadyToWatchUtils readyToWatchUtils,
                             @Nonnull final DownloadFilterFactory downloadFilterFactory,
                             @Nonnull final ExecutorService executor,
                             @Nonnull final AtomicReference<Future<?>> lastSubmittedPrepareVideoFuture) {
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "downloadManager");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mUserDownloadErrorConverter = Preconditions.checkNotNull(userDownloadErrorConverter, "userDownloadErrorConverter");
        mVideoPresentationFactorySupplier = Preconditions.checkNotNull(videoPresentationFactory, "videoPresentationFactorySupplier");
        mUIEventListenerProxyFactory = Preconditions.checkNotNull(handlerBasedListenerProxyFactory, "proxyFactory");
        mReadyToWatchUtils = Preconditions.checkNotNull(readyToWatchUtils, "readyToWatchUtils");
        mDownloadFilterFactory = Preconditions.checkNotNull(downloadFilterFactory, "downloadFilterFactory");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mLastSubmittedPrepareVideoFuture = Preconditions.checkNotNull(lastSubmittedPrepareVideoFuture, "lastSubmittedPrepareVideoFuture");
    }

    private void checkAbsoluteUrlIsPlayable(@Nonnull final VideoSpecification videoSpecification) {
        // Absolute URLs are currently not verified.
    }

    private void checkAivTitleIdPlaybable(@Nonnull final Optional<UserDownload> localDownload, @Nonnull final VideoSpecification videoSpecification) throws PrepareFailedException {
        final UserDownload download = localDownload.orNull();

        // Without a local download, playback is only allowed to stream; no download and no data
        // connection is a prepare failure.
        if (download == null) {
            // No local download, verify that there is a data connection before continuing
            if (mNetworkConnectionManager.hasDataConnection()) {
                return;
            }

            DLog.warnf("Ignoring the call to prepare playback for %s because there is no connection available, and no download present.", videoSpecification);

            QALog.newQALog(QALog.QAEvent.UNEXPECTED_PLAYBACK_FAILURE)
                    .addMetric(QALog.QAMetric.ERROR_CODE, "No data connection")
                    .send();
            throw new PrepareFailedException();
        }

        // Local download found. Verify that we have enough content to play from this timecode.
        if (!mReadyToWatchUtils.hasEnoughContentToPlayFromTimecode(download, videoSpecification.getStartTime().getTotalMilliseconds())) {
            DLog.warnf("Ignoring the call to prepare playback for %s because start point is not downloaded!", videoSpecification);
            QALog.newQALog(QALog.QAEvent.UNEXPECTED_PLAYBACK_FAILURE)
                 .addMetric(QALog.QAMetric.ERROR_CODE, "Start point of playback not downloaded")
                 .send();
            throw new PrepareFailedException();
        }

        // Finally, make sure that the download is now is a watchable state
        if (!mReadyToWatchUtils.isDownloadPlayable(localDownload.get())) {
            DLog.warnf("Ignoring the call to prepare playback for %s because download %s is not playable!", videoSpecification, download);
            QALog.newQALog(QALog.QAEvent.UNEXPECTED_PLAYBACK_FAILURE)
                 .addMetric(QALog.QAMetric.ERROR_CODE, "Download is not in a playable state")
                 .send();

            // The display error code is requested only for its side effect of being emitted; the
            // returned value is discarded.
            if (download.getErrorCode().isPresent()) {
                // Force the DisplayErrorCode to get emitted
                mUserDownloadErrorConverter.getDisplayErrorCode(download);
            }

            throw new PrepareFailedException();
        }
    }

    private void checkPlayableState(@Nonnull final Optional<UserDownload> localDownload, @Nonnull final VideoSpecification videoSpecification) throws PrepareFailedException {
        // A null or empty URL selects the title-id path with its download and connectivity checks.
        // A non-empty URL skips those checks entirely.
        if (Strings.isNullOrEmpty(videoSpecification.getUrl())) {
            checkAivTitleIdPlaybable(localDownload, videoSpecification);
        } else {
            checkAbsoluteUrlIsPlayable(videoSpecification);
        }
    }

    private CachedVideoPresentation createCachedPresentation(@Nonnull final VideoSpecification videoSpecification,
                                                             @Nullable final File storagePath,
                                                             @Nonnull final VideoOptions videoOptions) {
        // The trace covers only factory creation. The first call may also block inside the
        // supplier until MediaSystem finishes initializing.
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, TRACE_TAG + ":newVideoPresentation");
        final VideoPresentation videoPresentation = mVideoPresentationFactorySupplier.get().newVideoPresentation(
                videoSpecification,
                storagePath,
                videoOptions);

        Profiler.endTrace(traceKey);

        return CachedVideoPresentation.from(videoPresentation, mUIEventListenerProxyFactory);
    }

    /**
     * The bundle is cleared even when it holds no presentation, so its spec and flags are always
     * reset afterwards.
     */
    final void destroyPresentationInternal(final boolean cleanupPresentation, final boolean embeddedPresentation) {
        final PresentationBundle bundle = getPresentationBundle(embeddedPresentation);
        if (bundle.mCachedPresentation != null) {
            DLog.logf("Destroying playback for %s (isDownload = %s)", bundle.mCachedSpec, bundle.mCachedPresentationIsDownload);
            bundle.mCachedPresentation.getPresentation().terminate(cleanupPresentation);
        }
        bundle.clear();
    }

    /**
     * @returns the cached presentation if pre-init has succeeded
     * @throws PrepareFailedException if the pre-init was not successful
     */
    @Nonnull
    private CachedVideoPresentation getOrThrowPrepareFailed(@Nonnull final Future<CachedVideoPresentation> presentationFuture) throws PrepareFailedException {
        try {
            // Waits through interrupts. A PrepareFailedException thrown inside the task is
            // rethrown as-is, and any other cause is wrapped unchecked.
            return Uninterruptibles.getUninterruptibly(presentationFuture);
        } catch (final ExecutionException ee) {
            final Throwable cause = ee.getCause();
            if (cause instanceof PrepareFailedException) {
                throw (PrepareFailedException)cause;
            }
            throw new RuntimeException("Exception occurred when trying to get presentation", ee.getCause());
        }
    }

    /**
     * Returns a {@link PresentationBundle} based on whether or not the {@code embeddedPresentation}
     * flag is set.
     */
    @Nonnull
    final PresentationBundle getPresentationBundle(final boolean embeddedPresentation) {
        return (embeddedPresentation ? mEmbeddedPresentationBundle : mPrimaryPresentationBundle);
    }

    /**
     * Cache a {@link CachedVideoPresentation} based on the provided {@link VideoSpecification}.
     * If we are already caching a Presentation and this request matches the existing data, then
     * no action will be taken.
     *
     * If we are caching a Presentation and new data is provided, the old Presentation will be terminated,
     * so it is no longer usable.
     *
     * @param videoSpecification the specification to prepare a VideoPresentation for.
     */
    final void prepareVideo(@Nonnull final User user, @Nonnull final VideoSpecification videoSpecification, @Nonnull final VideoOptions videoOptions) throws PrepareFailedException {
        Preconditions.checkNotNull(user, "user");
        Preconditions.checkNotNull(videoSpecification, "spec");
        Preconditions.checkNotNull(videoOptions, "options");

        // Download lookups below require the download manager to be initialized; this blocks the
        // executor thread until it is.
        mUserDownloadManager.waitOnInitializationUninterruptibly();

        // If this spec is for a Trailer playback, immediately set the optional download to absent
        // Otherwise, attempt to load up the associated UserDownload object.
        final Optional<UserDownload> localDownload = (videoSpecification.isTrailer())
                ? Optional.<UserDownload>absent()
                : mUserDownloadManager.getDownloadForAsin(videoSpecification.getTitleId(), mDownloadFilterFactory.visibleDownloadsForUser(user));

        final boolean isDownload = localDownload.isPresent();

        // Verify that we are in a state to prepare the presentation
        checkPlayableState(localDownload, videoSpecification);

        final File storagePath = (isDownload) ? localDownload.get().getStoragePath() : null;

        final PresentationBundle presentationBundle = getPresentationBundle(videoSpecification.isEmbedded());
        if (presentationBundle.mCachedSpec != null) {
            // Reuse requires matching spec, download state and storage path, a presentation that
            // has not errored, and one not already handed out. Any mismatch discards it.
            if (presentationBundle.mCachedSpec.equals(videoSpecification)
                    && presentationBundle.mCachedPresentationIsDownload == isDownload
                    && !presentationBundle.mCachedPresentation.isErrored()
                    && (!isDownload || storagePath == presentationBundle.mCachedStoragePath)
                    && !presentationBundle.mCachedPresentationIsConsumed) {
                // The spec, download status, and consumption state match, so just return the currently cached Presentation.
                DLog.logf("Playback already prepared for %s (isDownload = %s)", videoSpecification, isDownload);
                return;
            } else {
                // The old presentation is terminated without cleanup and the bundle cleared before
                // a replacement is created.
                destroyPresentationInternal(/* cleanup presentation */ false, /* embedded */ videoSpecification.isEmbedded());
            }
        }

        // Create a new Video Presentation and cache the ones that we care about for later reuse
        DLog.logf("prepareVideo: %s (isDownload = %s, userWatchSessionId = %s)", videoSpecification, isDownload, videoOptions.getUserWatchSessionId());
        final CachedVideoPresentation cachedPresentation = createCachedPresentation(videoSpecification, storagePath, videoOptions);
        try {
            // If prepareAsync throws, the bundle stays empty because the previous entry was
            // already destroyed above.
            cachedPresentation.getPresentation().prepareAsync();
        } catch (final MediaException ex) {
            DLog.exceptionf(ex, "Exception preparing video presentation");
            cachedPresentation.getPresentation().terminate(false);
            throw new PrepareFailedException();
        }

        // Bundle fields are written only after prepareAsync succeeded, so a cached spec always has
        // a prepared presentation alongside it.
        presentationBundle.mCachedStoragePath = storagePath;
        presentationBundle.mCachedPresentation = cachedPresentation;
        presentationBundle.mCachedSpec = videoSpecification;
        presentationBundle.mCachedPresentationIsDownload = isDownload;
        presentationBundle.mCachedPresentationIsConsumed = false;
    }

    /**
     * Implementation of {@link PresentationCache#destroyPresentation(boolean, boolean)}
     */
    @Override
    public void destroyPresentation(final boolean cleanupPresentation, final boolean embeddedPresentation) {
        // Run on the executor so bundle updates stay ordered with pending pre-init and get tasks.
        final Future<?> destroyFuture = mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                destroyPresentationInternal(cleanupPresentation, embeddedPresentation);
            }
        });
        try {
            Uninterruptibles.getUninterruptibly(destroyFuture);
        } catch (final ExecutionException ee) {
            throw new RuntimeException("Exception occurred when trying to destroy presentation", ee.getCause());
        }
    }

    /**
     * Implementation of {@link PresentationCache#getPresentation(VideoSpecification, VideoOptions, User)}
     */
    @Override
    public @Nonnull CachedVideoPresentation getPresentation(@Nonnull final VideoSpecification videoSpec, @Nonnull final VideoOptions videoOptions, @Nonnull final User user) throws PrepareFailedException {
        Preconditions.checkNotNull(videoSpec, "videoSpec");
        Preconditions.checkNotNull(videoOptions, "videoOptions");
        Preconditions.checkNotNull(user, "user");

        // Submitting to the same executor queues this behind any pending pre-init, which keeps
        // bundle updates ordered. The caller blocks until it completes.
        final Future<CachedVideoPresentation> presentationFuture = mExecutor.submit(new Callable<CachedVideoPresentation>() {
            public CachedVideoPresentation call() throws PrepareFailedException {
                prepareVideo(user, videoSpec, videoOptions);

                final PresentationBundle presentationBundle = getPresentationBundle(videoSpec.isEmbedded());

                Preconditions2.checkStateWeakly(!presentationBundle.mCachedPresentationIsConsumed, "CachedVideoPresentation %s being used more than once!", presentationBundle.mCachedPresentation);
                CachedVideoPresentation cachedPresentation;
                if (presentationBundle.mCachedPresentationIsConsumed) {
                    destroyPresentationInternal(/* cleanup presentation */ true, /* embedded */ videoSpec.isEmbedded());
                    cachedPresentation = getPresentation(videoSpec, videoOptions, user);
                } else {
                    // Marking the presentation consumed stops it being returned twice. The next
                    // prepareVideo for the same spec then builds a new one.
                    presentationBundle.mCachedPresentationIsConsumed = true;
                    cachedPresentation = presentationBundle.mCachedPresentation;
                }

                return cachedPresentation;
            }
        });

        return getOrThrowPrepareFailed(presentationFuture);
    }

    /**
     * Implementation of {@link PresentationCache#preparePresentationAsync(VideoSpecification, VideoOptions, User)}
     */
    @Override
    public void preparePresentationAsync(@Nonnull final VideoSpecification videoSpec, @Nonnull final VideoOptions videoOptions, @Nonnull final User user) {
        Preconditions.checkNotNull(videoSpec, "videoSpec");
        Preconditions.checkNotNull(videoOptions, "videoOptions");
        Preconditions.checkNotNull(user, "user");

        // A pre-init failure is only logged. The same checks run again when getPresentation is
        // called.
        final Future<?> newPrepareVideoFuture = mExecutor.submit(new ProfiledRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    prepareVideo(user, videoSpec, videoOptions);
                } catch (final PrepareFailedException ex) {
                    // No need to surface this - if this fails at the pre-init stage, this call will not be detected until a future playback attempt.
                    DLog.exceptionf(ex, "Failed to pre-init");
                }
            }
        }, Profiler.TraceLevel.DEBUG, "%s:preparePresentation", TRACE_TAG));

        // The new task is stored before the old one is cancelled, so the latest request is never
        // the one cancelled.
        final Future<?> previousPrepareVideoFuture = mLastSubmittedPrepareVideoFuture.getAndSet(newPrepareVideoFuture);
        if (previousPrepareVideoFuture != null) {
            // cancel(false) does not interrupt a task already running. It only prevents a
            // still-queued pre-init from starting, and that one is superseded anyway.
            previousPrepareVideoFuture.cancel(false);
        }
    }

    /**
     * Implementation of {@link PresentationCache#promoteEmbeddedPresentationToPrimary()}
     */
    @Override
    public void promoteEmbeddedPresentationToPrimary() {
        // overwrite copies references, so the embedded bundle must be cleared next or both slots
        // would share one presentation.
        mPrimaryPresentationBundle.overwrite(mEmbeddedPresentationBundle);
        mEmbeddedPresentationBundle.clear();
    }

    /**
     * A data class required to support playback of actual video content.
     * There are two main "rules" for handling this state here:
     * <ol>
     *     <li>This should rarely be accessed directly.
     *     The PresentationCache handles the work of updating and clearing existing bundles automatically.
     *     The exception to this occurs when there is a need to transition the mEmbeddedPresentationBundle into the mPrimaryPresentationBundle.</li>
     *     <li>This is explicitly not thread safe. The PresentationCache handles any and all synchronization of state updates.</li>
     * </ol>
     */
    static class PresentationBundle {
        @Nullable
        CachedVideoPresentation mCachedPresentation;

        @Nullable
        private VideoSpecification mCachedSpec;

        @Nullable
        private File mCachedStoragePath;

        private boolean mCachedPresentationIsDownload;
        /**
         * Set once getPresentation hands the presentation out. A consumed entry is never reused by
         * prepareVideo.
         */
        boolean mCachedPresentationIsConsumed;

        /**
         * Clears all of the internally cached Presentation information, resetting the state of this object to pre-init defaults.
         */
        public void clear() {
            mCachedPresentation = null;
            mCachedSpec = null;
            mCachedStoragePath = null;
            mCachedPresentationIsDownload = false;
            mCachedPresentationIsConsumed = false;
        }

        /**
         * Overwrites the current bundle state using the provided {@link PresentationBundle} object.
         *
         * @param presentationBundle A non-null object whose member variables will replace the current object members.
         */
        public void overwrite(@Nonnull PresentationBundle presentationBundle) {
            Preconditions.checkNotNull(presentationBundle, "presentationBundle");
            mCachedPresentation = presentationBundle.mCachedPresentation;
            mCachedSpec = presentationBundle.mCachedSpec;
            mCachedStoragePath = presentationBundle.mCachedStoragePath;
            mCachedPresentationIsDownload = presentationBundle.mCachedPresentationIsDownload;
            mCachedPresentationIsConsumed = presentationBundle.mCachedPresentationIsConsumed;
        }

        /**
         * Only the enclosing class can create bundles. It keeps exactly two, primary and embedded.
         */
        private PresentationBundle() {}
    }

    /**
     * Helper class to act as a Supplier of a VideoPresentationFactory instance and to ensure that MediaSystem is
     * 100% initialized before attempting to fetch the VideoPresentationFactory.
     */
    private static class VideoPresentationFactorySupplier implements Supplier<VideoPresentationFactory> {
        private final MediaSystem mMediaSystem;

        /**
         * Only the MediaSystem instance is captured here; the factory is fetched after
         * initialization completes.
         */
        VideoPresentationFactorySupplier() {
            mMediaSystem = MediaSystem.getInstance();
        }

        @Override
        public VideoPresentationFactory get() {
            mMediaSystem.waitOnInitializationUninterruptibly();
            return mMediaSystem.getVideoPresentationFactory();
        }
    }
}
