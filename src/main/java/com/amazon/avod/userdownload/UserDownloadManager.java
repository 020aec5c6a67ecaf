package com.amazon.avod.userdownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.core.Item;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.internal.DownloadManager;
import com.amazon.avod.userdownload.internal.DownloadManagerFactory;
import com.amazon.avod.userdownload.internal.OfferId;
import com.amazon.avod.userdownload.internal.UserDownloadNotifier;
import com.amazon.avod.userdownload.internal.UserDownloadPlaybackReporter;
import com.amazon.avod.userdownload.reporting.ChangeQualityCause;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.DisableCause;
import com.amazon.avod.userdownload.reporting.EnableCause;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.MarkAsErroredCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.userdownload.reporting.RedownloadCause;
import com.amazon.avod.userdownload.reporting.RetryCause;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Provider;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The master class of download management. Singleton, instantiate via {@link Downloads}. All
 * download-related commands go through here.
 *
 * The high level implementation wrapper for the download library.
 *
 * Holds a single instance of a {@link com.amazon.avod.userdownload.internal.DownloadManager} and
 * delegates to it.
 */
public class UserDownloadManager implements DrmPersistence {
    /**
     * The {@link DownloadManager} to which requests are delegated. Will not be instantiated until
     * initialize() is called.
     */
    private DownloadManager mDelegate;

    /**
     * A latch managing this object's initialization state.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * A second latch managing the initialization of the media side of this object. The reason for
     * this second latch is because the initialize call is part of the library's startup sequence (and
     * needs to load the previously persisted Downloads), while the initializeWithMediaComponents call is
     * part of the media client's startup sequence (which might occur much later).
     */
    private final InitializationLatch mInitializationLatchMedia = new InitializationLatch(String.format("%s:%s",
                    getClass().getSimpleName(), "Media"));

    /** Supplies instances of {@link DownloadManagerFactory} used to create a {@link DownloadManager}. */
    private final Supplier<DownloadManagerFactory> mDownloadManagerFactory;

    /**
     * Supplied at construction but only initialized in initializeWithMediaComponents, once an
     * EventReporterFactory is available.
     */
    private final UserDownloadEventReporter mUserDownloadEventReporter;

    /**
     * Handed this manager in initialize(), before the delegate exists, and also used by the
     * listener methods without any latch.
     */
    private final UserDownloadNotifier mUserDownloadNotifier;

    /**
     * Public only for tests; production code obtains the shared instance through Downloads.
     */
    @VisibleForTesting
    public UserDownloadManager(@Nonnull final Supplier<DownloadManagerFactory> downloadManagerFactory,
                        @Nonnull final UserDownloadEventReporter userDownloadEventReporter,
                        @Nonnull final UserDownloadNotifier userDownloadNotifier) {
        // Dependencies are null-checked eagerly so a bad wiring fails at construction rather than
        // at first use after startup.
        mDownloadManagerFactory = checkNotNull(downloadManagerFactory, "downloadManagerFactory");
        mUserDownloadEventReporter = checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        mUserDownloadNotifier = checkNotNull(userDownloadNotifier, "userDownloadNotifier");
    }

    /**
     * @deprecated UserDownloadManager is an internal class.
     * Get an instance of this class from the {@link Downloads} class instead.
     */
    @Deprecated
    @Nonnull
    public static UserDownloadManager getInstance() {
        // Goes through the Downloads singleton, so this returns the same shared instance for every
        // caller.
        return Downloads.getInstance().getDownloadManager();
    }

    /** @see {@link DownloadManager#addDownloadChangeListener(UserDownloadChangeListener)} */
    public void addDownloadChangeListener(@Nonnull final UserDownloadChangeListener listener) {
        // The listener is null-checked here because nothing downstream of this wrapper is relied
        // on to reject it.
        checkNotNull(listener, "listener");
        // No initialization check here: this only adds to the notifier's listeners, and the
        // delegate is not accessed.
        final TraceKey traceKey = Profiler.beginTrace(
                Profiler.TraceLevel.INFO,
                "%s:addDownloadChangeListener",
                getClass().getSimpleName());
        // The try/finally ends the trace even if the notifier throws, so trace begin/end calls
        // stay paired.
        try {
            mUserDownloadNotifier.addListener(listener);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#canRefreshLicenses()}
     */
    public boolean canRefreshLicenses() {
        // License operations wait on the media latch instead of checking the base latch, because
        // the delegate only receives the DownloadLicenseManager in initializeWithMediaComponents.
        // Calling this before media initialization blocks the caller and ignores interrupts.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mDelegate.canRefreshLicenses();
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#changeQuality(UserDownload, MediaQuality,
     * AudioFormat, ChangeQualityCause)
     */
    @Nonnull
    public Optional<UserDownload> changeQuality(@Nonnull final UserDownload userDownload,
                                        @Nonnull final MediaQuality newVideoQuality,
                                        @Nonnull final AudioFormat newAudioFormat,
                                        @Nonnull final ChangeQualityCause cause) {
        // Checks the base latch only, so this is usable once initialize() has finished even if
        // media components are not yet wired in.
        mInitializationLatch.checkInitialized();
        return mDelegate.changeQuality(userDownload, newVideoQuality, newAudioFormat, cause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#consumeRightIfNeeded(UserDownload)
     */
    public void consumeRightIfNeeded(@Nonnull final UserDownload userDownload) {
        // Right consumption waits on the media latch like the other license methods, blocking
        // until initializeWithMediaComponents completes.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        mDelegate.consumeRightIfNeeded(userDownload);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#getReporterForPlaybackRequest(
     * UserDownload)}
     */
    @Nonnull
    public UserDownloadPlaybackReporter createReporterForNewPlaybackRequest(
            @Nonnull final UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        return mDelegate.getReporterForPlaybackRequest(userDownload);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#delete(UserDownload,
     * DeletionCause )}
     */
    @Nonnull
    public Optional<UserDownload> delete(@Nonnull final UserDownload userDownload, @Nonnull final DeletionCause cause) {
        mInitializationLatch.checkInitialized();
        return mDelegate.delete(userDownload, cause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#deleteDisplayMessage(UserDownload,
     * MessageLocation)}
     */
    public void deleteDisplayMessage(@Nonnull final UserDownload userDownload,
                                     @Nonnull final DownloadDisplayMessage.MessageLocation location) {
        mInitializationLatch.checkInitialized();
        mDelegate.deleteDisplayMessage(userDownload, location);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#deleteOrphanedDownloads()}
     */
    public void deleteOrphanedDownloads() {
        mInitializationLatch.checkInitialized();
        mDelegate.deleteOrphanedDownloads();
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#disable(DisableCause)}
     */
    public void disable(final DisableCause cause) {
        mInitializationLatch.checkInitialized();
        mDelegate.disable(cause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#disable(DisableCause, String)}
     */
    public void disable(@Nonnull final DisableCause cause, @Nonnull final String requestId) {
        mInitializationLatch.checkInitialized();
        mDelegate.disable(cause, requestId);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#enable(EnableCause)}
     */
    public void enable(@Nonnull final EnableCause cause) {
        mInitializationLatch.checkInitialized();
        mDelegate.enable(cause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#enable(EnableCause, String)}
     */
    public void enable(@Nonnull final EnableCause cause, @Nonnull final String requestId) {
        mInitializationLatch.checkInitialized();
        mDelegate.enable(cause, requestId);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#getAllDownloadsForAllUsers()}
     */
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloadsForAllUsers() {
        mInitializationLatch.checkInitialized();
        return mDelegate.getAllDownloadsForAllUsers();
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#getAllRecords()}
     */
    @Override
    @Nonnull
    public Set<DrmPersistenceInfo> getAllRecords() {
        // DrmPersistence methods all wait on the media latch, so DRM code calling into this object
        // blocks until media initialization finishes.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mDelegate.getAllRecords();
    }

    /**
     * @param filter {@link UserDownloadFilter} used to determine which {@link UserDownload} to
     *          return.
     * @return the matching {@link UserDownload} if it exists. Absent otherwise.
     * @see #getDownloads(UserDownloadFilter)
     */
    @Nonnull
    public Optional<UserDownload> getDownload(@Nonnull final UserDownloadFilter filter) {
        mInitializationLatch.checkInitialized();

        return mDelegate.getDownload(filter);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#getDownloadForAsin(String,
     * UserDownloadFilter)}
     */
    @Nonnull
    public Optional<UserDownload> getDownloadForAsin(@Nonnull final String asin, @Nonnull final UserDownloadFilter filter) {
        mInitializationLatch.checkInitialized();
        return mDelegate.getDownloadForAsin(asin, filter);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#getDownloadForItem(Item,
     * UserDownloadFilter)
     */
    @Nonnull
    public Optional<UserDownload> getDownloadForItem(@Nonnull final Item item,
                                             @Nonnull final UserDownloadFilter filter) {
        mInitializationLatch.checkInitialized();
        return mDelegate.getDownloadForItem(item, filter);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#getDownloadWaitingCauses()}
     */
    @Nonnull
    public ImmutableSet<PauseCause> getDownloadWaitingCauses() {
        mInitializationLatch.checkInitialized();
        return mDelegate.getDownloadWaitingCauses();
    }

    /**
     * Returns the {@link UserDownload}s which match the given filter.
     *
     * @param filter {@link UserDownloadFilter} used to select which {@link UserDownload}s to return.
     * @return all {@link UserDownload}s which match the filter. Never {@code null}, but may be
     *         empty.
     * @see #getDownload(UserDownloadFilter)
     */
    @Nonnull
    public ImmutableSet<UserDownload> getDownloads(@Nonnull final UserDownloadFilter filter) {
        mInitializationLatch.checkInitialized();

        return mDelegate.getDownloads(filter);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#getDownloadsForSeason(String,
     * UserDownloadFilter)}
     */
    @Nonnull
    public ImmutableSet<UserDownload> getDownloadsForSeason(@Nonnull final String seasonAsin,
                                                  @Nonnull final UserDownloadFilter filter) {
        mInitializationLatch.checkInitialized();
        return mDelegate.getDownloadsForSeason(seasonAsin, filter);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#getDownloadsForSeries(String,
     * UserDownloadFilter)}
     */
    @Nonnull
    public ImmutableSet<UserDownload> getDownloadsForSeries(@Nonnull final String seriesAsin,
                                                  @Nonnull final UserDownloadFilter filter) {
        mInitializationLatch.checkInitialized();
        return mDelegate.getDownloadsForSeries(seriesAsin, filter);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#getEventReporter()}
     */
    @Nonnull
    public UserDownloadEventReporter getEventReporter() {
        mInitializationLatch.checkInitialized();
        return mDelegate.getEventReporter();
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#getLicenseRecordsFromDrmPersistence(String)
     */
    @Override
    @Nonnull
    public Set<DrmPersistenceInfo> getLicenseRecordsFromDrmPersistence(final String dsn) {
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mDelegate.getLicenseRecordsFromDrmPersistence(dsn);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#handleAvMarketplaceChange(User)}
     */
    public void handleAvMarketplaceChange(@Nonnull final User user) {
        mInitializationLatch.checkInitialized();
        mDelegate.handleAvMarketplaceChange(user);
    }

    /**
     * Must be called exactly once by this object owner before any other method may be invoked.
     * This is the download library's initialization, and should be executed on every app start.
     */
    public void initialize(@Nonnull final Context context, final boolean testMode) throws InitializationException {
        checkNotNull(context, "context");
        // The latch is started with a 120-second limit before any work, so concurrent waiters see
        // initialization as in progress rather than not begun.
        mInitializationLatch.start(120, TimeUnit.SECONDS);
        // The notifier is initialized before the delegate is created. This lets listener
        // registration, which never touches mDelegate, work independently of delegate
        // construction.
        mUserDownloadNotifier.initialize(this);
        // mDelegate is null until this assignment; every other method relies on a latch to avoid
        // dereferencing it early.
        mDelegate = mDownloadManagerFactory.get().createManager(context, testMode);
        mDelegate.initialize();
        // Reached only if creation and delegate initialization both succeed. If either throws, the
        // latch is never completed and methods guarded by it do not proceed.
        mInitializationLatch.complete();
    }

    /**
     * Must be called exactly once by this object owner before any of the methods listed in {@link
     * #waitOnInitializationWithMediaComponentsUninterruptibly} methods  may be invoked. Must be
     * called after {@link #initialize(Context, boolean)} due to dependency on it.
     * Must not be called until the requisite components that are used in this method are
     * available. This is meant to be called on app start, but not until the player pipeline has
     * been initialized in some capacity.
     */
    public void initializeWithMediaComponents(@Nonnull final EventReporterFactory eventReporterFactory,
                                              @Nonnull final DownloadLicenseManager downloadLicenseManager,
                                              @Nonnull final DownloadExecutorFactory downloadExecutorFactory,
                                              @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> contentFetcherPlugins)
                                        throws InitializationException {
        // Only eventReporterFactory is null-checked here; the other arguments are passed to the
        // delegate unchanged.
        checkNotNull(eventReporterFactory, "eventReporterFactory");
        // Blocks until initialize() completes, so mDelegate is assigned before it is used below.
        // Calling this without initialize() ever finishing leaves the caller waiting.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        // The media latch is started only after the base latch completes, keeping the two
        // initializations strictly ordered.
        mInitializationLatchMedia.start(120, TimeUnit.SECONDS);

        // The event reporter is wired up before the delegate's media initialization, so it is
        // already initialized whenever the delegate runs.
        mUserDownloadEventReporter.initialize(new ClientDownloadEventReporter(eventReporterFactory.newStandaloneEventReporter(null)));

        mDelegate.initializeWithMediaComponents(downloadExecutorFactory, contentFetcherPlugins, downloadLicenseManager);

        // Completing this latch releases every thread blocked in the media-waiting methods
        // (license, right consumption, DRM persistence).
        mInitializationLatchMedia.complete();
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#isDownloadPathAvailable(
     * UserDownload)}
     */
    public boolean isDownloadPathAvailable(@Nonnull final UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        return mDelegate.isDownloadPathAvailable(userDownload);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#isFreeReadyNowDownload(
     * UserDownload)}
     */
    public boolean isFreeReadyNowDownload(@Nonnull final UserDownload userDownload) {
        // Unlike the other isX queries, this one waits on the media latch rather than checking the
        // base latch.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mDelegate.isFreeReadyNowDownload(userDownload);
    }

    /**
     * Reflects only the base latch; true does not imply initializeWithMediaComponents has
     * finished.
     */
    public boolean isInitialized() {
        return mInitializationLatch.isInitialized();
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#makeActive(UserDownload,
     * MakeActiveCause)}
     */
    @Nonnull
    public UserDownload makeActive(@Nonnull final UserDownload userDownload, @Nonnull final MakeActiveCause cause) {
        mInitializationLatch.checkInitialized();
        return mDelegate.makeActive(userDownload, cause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#markAsErrored(UserDownload,
     * MediaErrorCode, MarkAsErroredCause)}
     */
    @Nonnull
    public Optional<UserDownload> markAsErrored(@Nonnull final UserDownload userDownload,
                                        @Nonnull final MediaErrorCode errorCode, @Nonnull final MarkAsErroredCause cause) {
        mInitializationLatch.checkInitialized();
        return mDelegate.markAsErrored(userDownload, errorCode, cause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#markDownloadAsFullyWatched
     * (UserDownload, boolean)}
     */
    public void markDownloadAsFullyWatched(@Nonnull final UserDownload userDownload, final boolean isFullyWatched) {
        mInitializationLatch.checkInitialized();
        mDelegate.markDownloadAsFullyWatched(userDownload, isFullyWatched);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#matchesAsin(UserDownload,
     * String)}
     */
    public boolean matchesAsin(@Nonnull final UserDownload userDownload, @Nonnull final String asin) {
        mInitializationLatch.checkInitialized();

        return mDelegate.matchesAsin(userDownload, asin);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#onPlaybackLicenseError(
     * UserDownload, LicenseQueryException, LicenseOperationCause)}
     */
    @Deprecated
    public void onPlaybackLicenseError(@Nonnull final UserDownload userDownload,
            @Nonnull final LicenseQueryException exception,
            @Nonnull final LicenseOperationCause cause) {
        mInitializationLatch.checkInitialized();
        mDelegate.onPlaybackLicenseError(userDownload, exception, cause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#pause(PauseCause)}
     */
    @Nonnull
    public PauseToken pause(@Nonnull final PauseCause cause) {
        mInitializationLatch.checkInitialized();
        return mDelegate.pause(cause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#performAvailabilityBaseline
     * ()}
     */
    public void performAvailabilityBaseline() {
        mInitializationLatch.checkInitialized();
        // The no-argument form always passes false for isDownloadTrigger.
        mDelegate.performAvailabilityBaseline(false);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#performAvailabilityBaseline
     * (boolean)}
     */
    @Deprecated
    public void performAvailabilityBaseline(final boolean isDownloadTrigger) {
        mInitializationLatch.checkInitialized();
        mDelegate.performAvailabilityBaseline(isDownloadTrigger);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#queue(UserDownloadRequest, QueueCause)}
     */
    @Nonnull
    public UserDownload queue(@Nonnull final UserDownloadRequest request, @Nonnull final QueueCause cause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException,
            UserDownloadRequest.DuplicateUserDownloadRequestException {
        mInitializationLatch.checkInitialized();
        // Illegal and duplicate request exceptions from the delegate propagate unchanged to the
        // caller.
        return mDelegate.queue(request, cause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#queue(
     *      ImmutableList<UserDownloadRequest>, QueueCause)
     */
    @Nonnull
    public ImmutableList<UserDownload> queue(@Nonnull final ImmutableList<UserDownloadRequest> requests,
                                             @Nonnull final QueueCause cause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException,
            UserDownloadRequest.DuplicateUserDownloadRequestException {
        mInitializationLatch.checkInitialized();
        return mDelegate.queue(requests, cause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#redownload(UserDownload,
     * RedownloadCause)}
     */
    @Nonnull
    public Optional<UserDownload> redownload(@Nonnull final UserDownload userDownload,
                                     @Nonnull final RedownloadCause cause) {
        mInitializationLatch.checkInitialized();
        return mDelegate.redownload(userDownload, cause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#refreshCurrentTask()}
     */
    public void refreshCurrentTask() {
        mInitializationLatch.checkInitialized();
        mDelegate.refreshCurrentTask();
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#refreshLicenseIfAllowed(
     * UserDownload, LicenseOperationCause)}
     */
    public boolean refreshLicenseIfAllowed(@Nonnull final UserDownload userDownload,
                                           @Nonnull final LicenseOperationCause cause)
            throws LicenseQueryException {
        // Waits on the media latch; may block the calling thread until media initialization
        // finishes.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mDelegate.refreshLicenseIfAllowed(userDownload, cause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#refreshLicenseIfMissing
     * (UserDownload, LicenseOperationCause)}
     */
    public boolean refreshLicenseIfMissing(@Nonnull final UserDownload userDownload,
                                           @Nonnull final LicenseOperationCause cause)
            throws LicenseQueryException {
        // Same media-latch wait as refreshLicenseIfAllowed.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mDelegate.refreshLicenseIfMissing(userDownload, cause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#registerStreamingDownloadEventListener
     * (UserDownload, ContentSession)}
     */
    public void registerStreamingDownloadEventListener(@Nonnull final UserDownload userDownload,
            @Nonnull final ContentSession contentSession) {
        mInitializationLatch.checkInitialized();
        mDelegate.registerStreamingDownloadEventListener(userDownload, contentSession);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#releaseRightsAndDisableDownload
     * (UserDownload, MediaErrorCode)}
     */
    public Optional<UserDownload> releaseRightsAndDisableDownload(@Nonnull final UserDownload userDownload, @Nonnull final MediaErrorCode mediaErrorCode) {
        mInitializationLatch.checkInitialized();
        return mDelegate.releaseRightsAndDisableDownload(userDownload, mediaErrorCode);
    }

    /** @see {@link com.amazon.avod.userdownload.internal.DownloadManager#removeDownloadChangeListener(UserDownloadChangeListener)}*/
    public void removeDownloadChangeListener(@Nonnull final UserDownloadChangeListener listener) {
        checkNotNull(listener, "listener");
        // No initialization check here: this only removes from the notifier's listeners, and the
        // delegate is not accessed.
        final TraceKey traceKey = Profiler.beginTrace(
                Profiler.TraceLevel.INFO,
                "%s:removeDownloadChangeListener",
                getClass().getSimpleName());
        try {
            mUserDownloadNotifier.removeListener(listener);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#resume(PauseToken)}
     */
    public void resume(@Nonnull final PauseToken token) {
        mInitializationLatch.checkInitialized();
        mDelegate.resume(token);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#retry(UserDownload,
     * RetryCause)}
     */
    @Nonnull
    public Optional<UserDownload> retry(@Nonnull final UserDownload userDownload, @Nonnull final RetryCause cause) {
        mInitializationLatch.checkInitialized();
        return mDelegate.retry(userDownload, cause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#syncLicenseState(UserDownload,
     * LicenseOperationCause)}
     */
    public boolean syncLicenseState(@Nonnull final UserDownload userDownload,
                                    @Nonnull final LicenseOperationCause operationCause) throws LicenseQueryException {
        // Although license-related, this checks the base latch rather than waiting on the media
        // latch, unlike the refreshLicense methods.
        mInitializationLatch.checkInitialized();
        return mDelegate.syncLicenseState(userDownload, operationCause);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#updateDownloadDisplayMessage
     * (com.amazon.avod.userdownload.UserDownload, ImmutableList)}
     */
    public Optional<UserDownload> updateDownloadDisplayMessages(@Nonnull final UserDownload userDownload,
                                                        @Nonnull final ImmutableList<DownloadDisplayMessage> leaseErrorMessages) {
        mInitializationLatch.checkInitialized();
        return mDelegate.updateDownloadDisplayMessage(userDownload, leaseErrorMessages);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#updateDownloadPath(
     * UserDownload, File)}
     */
    @Nonnull
    public Optional<UserDownload> updateDownloadPath(
            @Nonnull final UserDownload userDownload, @Nonnull final File newPath) {
        mInitializationLatch.checkInitialized();
        return mDelegate.updateDownloadPath(userDownload, newPath);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#updateMetadata(
     * UserDownloadMetadata, ImmutableMultimap)}
     */
    public void updateMetadata(@Nonnull final UserDownloadMetadata userDownloadMetadata, @Nonnull final ImmutableMultimap<ContentType, OfferId> assets) {
        mInitializationLatch.checkInitialized();
        mDelegate.updateMetadata(userDownloadMetadata, assets);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#updateOwningAppSpecificId
     * (UserDownload, String, String)}
     */
    public Optional<UserDownload> updateOwningAppSpecificId(@Nonnull final UserDownload userDownload,
                                                    @Nonnull final String owningAppName,
                                                    @Nonnull final String appSpecificId) {
        mInitializationLatch.checkInitialized();
        return mDelegate.updateOwningAppSpecificId(userDownload, owningAppName, appSpecificId);
    }

    /**
     * @see {@link com.amazon.avod.userdownload.internal.DownloadManager#upsertToDrmPersistence(
     * String, DrmRecord)}
     */
    @Override
    public void upsertToDrmPersistence(@Nonnull final String dsn, @Nonnull final DrmRecord record) {
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        mDelegate.upsertToDrmPersistence(dsn, record);
    }

    /** @see #initialize(Context, boolean). */
    public void waitOnInitializationUninterruptibly() {
        // Blocks, ignoring interrupts, until initialize() has completed.
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /** @see #initializeWithMediaComponents(EventReporterFactory, DownloadLicenseManager, DownloadExecutorFactory, ImmutableList). */
    public void waitOnInitializationWithMediaComponentsUninterruptibly() {
        // Blocks, ignoring interrupts, until initializeWithMediaComponents has completed.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
    }

    /** Receiver that listens to an intent to refresh the download task */
    public static class DownloadRetryBroadcastReceiver extends BroadcastReceiver {

        // action that triggers a refresh of the current download task
        private static final String TARGET_ACTION = "com.amazon.avod.ACTION_REFRESH_DOWNLOAD_TASK";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Comparing from the constant side also handles an intent with a null action.
            if (TARGET_ACTION.equals(action)) {
                // Resolved through the deprecated static accessor because a manifest receiver has
                // no other way to reach the shared instance.
                final UserDownloadManager manager = UserDownloadManager.getInstance();
                // Reads the private base latch directly. A broadcast arriving before initialize()
                // completes is dropped, not deferred, so refreshCurrentTask is only reached once
                // it would pass its own check.
                if (manager.mInitializationLatch.isInitialized()) {
                    manager.refreshCurrentTask();
                }
            }
        }
    }
}
