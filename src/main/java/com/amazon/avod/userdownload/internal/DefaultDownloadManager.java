/*
 * Implements DownloadManager by forwarding calls to the download executor, the persistence layer,
 * the license helper, the orphaned downloads manager and the availability cache, with most calls
 * null-checked and many wrapped in a profiler trace that a finally block closes. Setup runs in two
 * phases: initialize prepares location config, persistence, executor and orphan manager, then
 * registers a rights-release listener and a refresh broadcast receiver;
 * initializeWithMediaComponents builds the license helper and hands it to the executor. Calls that
 * use the license helper first wait on the media latch, because that field is set only in the
 * second phase. The inner listener retries the first download that errored for lack of download
 * rights.
 */
package com.amazon.avod.userdownload.internal;

import android.content.Context;
import android.content.IntentFilter;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.core.Item;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadErrorConverter;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadRequest;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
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
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * DefaultDownloadManager passes all the functionality to its components while tracing each operation.
 */
public class DefaultDownloadManager implements DownloadManager {
    /**
     * Latch for awaiting initialization in {@link DownloadManager#initialize()}.
     */
    private final InitializationLatch mInitializationLatch;
    
    /**
     * Latch for awaiting initialization media components in {@link DownloadManager#initializeWithMediaComponents}.
     */
    private final InitializationLatch mInitializationLatchMedia;
    
    /**
     * Shared components for download classes
     */
    private final DownloadSharedComponents mSharedComponents;
    
    /**
     * The event reporter.
     */
    private final UserDownloadEventReporter mDownloadEventReporter;

    /**
     * The user download persistence.
     */
    private final UserDownloadPersistence mUserDownloadPersistence;

    /**
     * The executor.
     */
    private final UserDownloadExecutor mUserDownloadExecutor;

    /**
     * The rights manager.
     */
    private final RightsManager mRightsManager;
    
    /**
     * The helper factory.
     */
    private final UserDownloadLicenseHelper.Factory mLicenseHelperFactory;

    /**
     * The license helper, created once the media components are available.
     */
    private UserDownloadLicenseHelper mUserDownloadLicenseHelper;

    /**
     * The orphaned downloads manager.
     */
    private final OrphanedDownloadsManager mOrphanedDownloadsManager;

    /**
     * Application context.
     */
    private final Context mContext;

    /**
     * {@link DownloadManager} constructor.
     *
     * @param sharedComponents Components shared in this download system.
     * @param userDownloadPersistence Database abstraction layer.
     * @param userDownloadExecutor User download executor.
     * @param rightsManager Rights manager.
     * @param licenseHelperFactory Factory for the license helper.
     * @param orphanedDownloadsManager Finds and fixes orphaned downloads
     * @param context Android Context
     */
    DefaultDownloadManager(@Nonnull final DownloadSharedComponents sharedComponents,
            @Nonnull final UserDownloadPersistence userDownloadPersistence,
            @Nonnull final UserDownloadExecutor userDownloadExecutor,
            @Nonnull final RightsManager rightsManager,
            @Nonnull final UserDownloadLicenseHelper.Factory licenseHelperFactory,
            @Nonnull final OrphanedDownloadsManager orphanedDownloadsManager,
            @Nonnull final Context context) {
        // The general latch is labelled with this instance and the media latch with a string built
        // from the runtime class name, which for this class is "DefaultDownloadManager:Media"; a
        // subclass would put its own simple name in that label. Neither latch is started here;
        // initialize starts the first and initializeWithMediaComponents starts the second.
        mInitializationLatch = new InitializationLatch(this);
        mInitializationLatchMedia = new InitializationLatch(String.format("%s:%s", this.getClass().getSimpleName(), "Media"));
        
        // Shared components are null-checked before the event reporter is read from them, so a
        // null argument fails here with a named message instead of failing on the next line
        // without one.
        mSharedComponents = Preconditions.checkNotNull(sharedComponents, "sharedComponents");
        mDownloadEventReporter = mSharedComponents.getEventReporter();
        
        // Each remaining dependency is null-checked and stored once; every field except the
        // license helper is final, so this constructor is the only place they are set.
        mUserDownloadPersistence = Preconditions.checkNotNull(userDownloadPersistence, "userDownloadPersistence");
        mUserDownloadExecutor = Preconditions.checkNotNull(userDownloadExecutor, "userDownloadExecutor");
        mRightsManager = Preconditions.checkNotNull(rightsManager, "rightsManager");
        mLicenseHelperFactory = Preconditions.checkNotNull(licenseHelperFactory, "licenseHelperFactory");
        mOrphanedDownloadsManager = Preconditions.checkNotNull(orphanedDownloadsManager, "orphanedDownloadsManager");
        mContext = Preconditions.checkNotNull(context, "context");
    }
    
    /**
     * Returns an {@code Optional} containing the first {@link UserDownload} stored under any of the given
     * title id aliases that matches {@code filter}.
     *
     * @param aliasList List of asin aliases to try.
     * @param filter A restriction filter for the result set returned.
     * @return An {@code Optional} containing a matching {@link UserDownload}, or {@code Optional.absent}
     *         if there is no such download.
     */
    @Nonnull
    private Optional<UserDownload> getDownloadForAliasList(@Nonnull final Set<String> aliasList,
            @Nonnull final UserDownloadFilter filter) {
        // Downloads stored under every alias are gathered into one list in the set's iteration
        // order, and the first one that passes the filter wins. For aliases {A, B}, where A holds
        // only a download the filter rejects and B holds a matching one, B's download is returned;
        // an empty alias set yields absent.
        Preconditions.checkNotNull(aliasList, "aliasList");
        Preconditions.checkNotNull(filter, "filter");

        final TraceKey traceKey = Profiler.beginTrace(
                Profiler.TraceLevel.DEBUG, "%s:getDownloadForAliasList:filter", getClass().getSimpleName());
        try {
            // If persistence returned the same download under two aliases, it would appear twice
            // in this list, which does not change the outcome because tryFind stops at the first
            // match.
            ImmutableList.Builder<UserDownload> downloads = ImmutableList.builder();
            for (final String titleId : aliasList) {
                downloads.addAll(mUserDownloadPersistence.getAllDownloads(titleId));
            }
            return Iterables.tryFind(downloads.build(), filter);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * True only when the download's current state is one of the states that persistence lists as
     * allowing updates.
     */
    private static boolean isDownloadPersistenceUpdateable(final UserDownload userDownload) {
        return UserDownloadPersistence.UPDATE_ALLOWED_STATES.contains(userDownload.getState());
    }

    @Override
    public boolean canRefreshLicenses() {
        // mUserDownloadLicenseHelper is assigned only in initializeWithMediaComponents, so this
        // method waits on the media latch before reading it; without the wait, a caller arriving
        // before that phase would read a null field.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mUserDownloadLicenseHelper.isLicensingEnabled();
    }

    @Override
    @Nonnull
    public Optional<UserDownload> changeQuality(@Nonnull final UserDownload userDownload,
            @Nonnull final MediaQuality downloadQualityOption,
            @Nonnull final AudioFormat audioFormat,
            @Nonnull final ChangeQualityCause cause) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(downloadQualityOption, "downloadQualityOption");
        Preconditions.checkNotNull(audioFormat, "audioFormat");
        Preconditions.checkNotNull(cause, "cause");

        // The quality change itself, including what the returned Optional holds, comes from the
        // executor; this layer adds the argument checks and an INFO trace that the finally block
        // closes whether the call returns or throws.
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:changeQuality", getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.changeQuality(userDownload, downloadQualityOption, audioFormat, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void consumeRightIfNeeded(@Nonnull final UserDownload newDownload) {
        // This uses the same media-latch wait as canRefreshLicenses, and no null check is made
        // here, so the argument goes to the license helper as given.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        mUserDownloadLicenseHelper.consumeRightIfNeeded(newDownload);
    }

    @Override
    @Nonnull
    public Optional<UserDownload> delete(@Nonnull final UserDownload userDownload, @Nonnull final DeletionCause cause) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(cause, "cause");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:delete", getClass().getSimpleName());
        try {
            // The executor decides what the Optional holds after deletion; the trace still closes
            // if deletion throws.
            return mUserDownloadExecutor.delete(userDownload, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void deleteDisplayMessage(@Nonnull final UserDownload userDownload,
            @Nonnull final DownloadDisplayMessage.MessageLocation location) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(location, "location");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:deleteDisplayMessage", getClass().getSimpleName());
        try {
            // The download and location go straight to the executor, and nothing is returned, so a
            // caller cannot learn from this method whether a message was removed.
            mUserDownloadExecutor.deleteDisplayMessage(userDownload, location);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void deleteOrphanedDownloads() {
        // There is no trace and no latch wait here. The orphaned downloads manager receives the
        // rights manager, executor and event reporter only in initialize, and this call does not
        // wait for that.
        mOrphanedDownloadsManager.clearOrphanedDownloads();
    }

    @Override
    public void disable(final DisableCause cause) {
        // The one-argument form fills in this app's own package name from the context and reuses
        // the traced two-argument form, so both paths share the same checks and trace.
        this.disable(cause, mContext.getPackageName());
    }

    @Override
    public void disable(@Nonnull final DisableCause cause, @Nonnull final String appPackageName) {
        Preconditions.checkNotNull(cause, "cause");
        Preconditions.checkNotNull(appPackageName, "appPackageName");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:disable", getClass().getSimpleName());
        try {
            // The cause and the package name reach the executor unchanged.
            mUserDownloadExecutor.disable(cause, appPackageName);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void enable(@Nonnull final EnableCause cause) {
        // This mirrors disable(cause): the app's own package name is supplied from the context,
        // and the traced two-argument form does the work.
        this.enable(cause, mContext.getPackageName());
    }

    @Override
    public void enable(@Nonnull final EnableCause cause, @Nonnull final String appPackageName) {
        Preconditions.checkNotNull(cause, "cause");
        Preconditions.checkNotNull(appPackageName, "appPackageName");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:enable", getClass().getSimpleName());
        try {
            mUserDownloadExecutor.enable(cause, appPackageName);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloadsForAllUsers() {
        final TraceKey traceKey = Profiler.beginTrace(
                Profiler.TraceLevel.DEBUG, "%s:getAllDownloadsForAllUsers", getClass().getSimpleName());
        try {
            // Unlike getDownloads, no filter is applied: every stored download for every user is
            // returned, and this is the set the rights-release listener scans.
            return mUserDownloadPersistence.getAllDownloads();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public Set<DrmPersistenceInfo> getAllRecords() {
        // There is no trace here; the records are logged at dev level with their count and full
        // contents, then returned unchanged.
        final Set<DrmPersistenceInfo> recordInfos = mUserDownloadExecutor.getAllRecords();
        DLog.devf("DWNLD DrmPersistence.getAllRecords() returning %d entries: %s", recordInfos.size(), recordInfos);
        return recordInfos;
    }

    @Override
    @Nonnull
    public Optional<UserDownload> getDownload(@Nonnull final UserDownloadFilter filter) {
        Preconditions.checkNotNull(filter, "filter");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:getDownload:%s",
                getClass().getSimpleName(), filter.getClass().getSimpleName());
        try {
            // The filter is meant to match zero or one download, and the weak state check tests
            // that the size is below 2.
            final ImmutableSet<UserDownload> allownloads = getDownloads(filter);
            Preconditions2.checkStateWeakly(allownloads.size() < 2,
                    "More than one download matched filter %s when only 0 or 1 are allowed to match", filter.getClass().getSimpleName());
            // The result is the set's first element, or absent when nothing matched. For a set of
            // two, the one first in iteration order is returned if execution continues past the
            // check.
            return FluentIterable.from(allownloads).first();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public Optional<UserDownload> getDownloadForAsin(@Nonnull final String titleId, @Nonnull final UserDownloadFilter filter) {
        Preconditions.checkNotNull(titleId, "asin");
        Preconditions.checkNotNull(filter, "filter");

        final TraceKey traceKey = Profiler.beginTrace(
                Profiler.TraceLevel.DEBUG, "%s:getDownloadForAsin:filter", getClass().getSimpleName());
        try {
            // Only downloads stored under this exact title id are searched, with no alias list
            // consulted, and the first match in the order persistence returns wins.
            return Iterables.tryFind(mUserDownloadPersistence.getAllDownloads(titleId), filter);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public Optional<UserDownload> getDownloadForItem(@Nonnull final Item item, @Nonnull final UserDownloadFilter filter) {
        Preconditions.checkNotNull(item, "item");
        Preconditions.checkNotNull(filter, "filter");

        final TraceKey traceKey = Profiler.beginTrace(
                Profiler.TraceLevel.DEBUG, "%s:getDownloadForItem:filter", getClass().getSimpleName());
        try {
            // Items with no alias title ids fall back to a single-id lookup by getTitleId;
            // otherwise all aliases are searched through getDownloadForAliasList.
            return item.getAllTitleIds().isEmpty()
                    ? getDownloadForAsin(item.getTitleId(), filter)
                    : getDownloadForAliasList(item.getAllTitleIds(), filter);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public ImmutableSet<PauseCause> getDownloadWaitingCauses() {
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:getDownloadWaitingCause", getClass().getSimpleName());
        try {
            // The set is returned unchanged from the executor's pause status; its elements are the
            // same PauseCause type that pause accepts.
            return mUserDownloadExecutor.getPauseStatus();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public ImmutableSet<UserDownload> getDownloads(@Nonnull final UserDownloadFilter filter) {
        Preconditions.checkNotNull(filter, "filter");

        final TraceKey traceKey = Profiler.beginTrace(
                Profiler.TraceLevel.DEBUG, "%s:getAllDownloads:%s", getClass().getSimpleName(), filter.getClass().getSimpleName());
        try {
            // Filtering happens inside persistence here, whereas the season and series lookups
            // below fetch every matching download and filter in memory.
            return mUserDownloadPersistence.getAllDownloads(filter);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public ImmutableSet<UserDownload> getDownloadsForSeason(@Nonnull final String seasonAsin, @Nonnull final UserDownloadFilter filter) {
        Preconditions.checkNotNull(seasonAsin, "seasonAsin");
        Preconditions.checkNotNull(filter, "filter");

        final TraceKey traceKey = Profiler.beginTrace(
                Profiler.TraceLevel.DEBUG, "%s:getDownloadsForSeason:filter", getClass().getSimpleName());
        try {
            // All downloads of the season are fetched, Iterables.filter applies the filter lazily,
            // and ImmutableSet.copyOf materialises the matches, dropping duplicates while keeping
            // first-seen order. A season with three downloads of which one passes the filter
            // yields a one-element set.
            return ImmutableSet.copyOf(Iterables.filter(mUserDownloadPersistence.getAllDownloadsForSeason(seasonAsin), filter));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public ImmutableSet<UserDownload> getDownloadsForSeries(@Nonnull final String seriesAsin, @Nonnull final UserDownloadFilter filter) {
        Preconditions.checkNotNull(seriesAsin, "seriesAsin");
        Preconditions.checkNotNull(filter, "filter");

        final TraceKey traceKey = Profiler.beginTrace(
                Profiler.TraceLevel.DEBUG, "%s:getDownloadsForSeries:filter", getClass().getSimpleName());
        try {
            // This follows the same fetch-then-filter-then-copy pattern as the season lookup,
            // keyed by the series asin.
            return ImmutableSet.copyOf(Iterables.filter(mUserDownloadPersistence.getAllDownloadsForSeries(seriesAsin), filter));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public UserDownloadEventReporter getEventReporter() {
        // The reporter was read from the shared components in the constructor, so every call
        // returns that same instance.
        return mDownloadEventReporter;
    }

    @Override
    @Nonnull
    public Set<DrmPersistenceInfo> getLicenseRecordsFromDrmPersistence(final String titleId) {
        final Set<DrmPersistenceInfo> recordInfos = mUserDownloadExecutor.getFromDrmPersistence(titleId);
        DLog.devf("DWNLD DrmPersistence.getLicenseRecordsFromDrmPersistence(%s) returning %d entries: %s",
                titleId, recordInfos.size(), recordInfos);
        return recordInfos;
    }

    @Override
    @Nonnull
    public UserDownloadPlaybackReporter getReporterForPlaybackRequest(@Nonnull final UserDownload userDownload) {
        // A new playback reporter is built on each call, tied to the given download and sharing
        // this manager's event reporter.
        return new UserDownloadPlaybackReporter(userDownload, mDownloadEventReporter);
    }

    @Override
    public void handleAvMarketplaceChange(@Nonnull final User user) {
        Preconditions.checkNotNull(user, "user");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:handleAvMarketplaceChange", getClass().getSimpleName());
        try {
            // The executor carries out the whole marketplace change for the user; this layer adds
            // only the null check and the trace.
            mUserDownloadExecutor.handleAvMarketplaceChange(user);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void initialize() throws InitializationException {
        // The latch is started with a 120-second bound before any component is touched. Order
        // matters: location config first, then persistence (given the context and shared
        // components), then the executor, and only then the orphaned downloads manager, which
        // receives the executor after its initialize has run, along with the rights manager and
        // reporter.
        mInitializationLatch.start(120L, TimeUnit.SECONDS);

        mSharedComponents.getLocationConfig().initialize();
        mUserDownloadPersistence.initialize(mContext, mSharedComponents);

        mUserDownloadExecutor.initialize();

        mOrphanedDownloadsManager.initialize(mRightsManager, mUserDownloadExecutor, mDownloadEventReporter);

        // The latch is completed before the listener and receiver are registered, so those
        // registrations happen after the latched phase ends.
        mInitializationLatch.complete();

        // A listener which retries a download every time a release rights event completes.
        mRightsManager.addReleaseRightsEventCompletionListener(new ReleaseRightsForDownloadRetryListener());

        // A receiver which retries downloads when the refresh download task broadcast is received.
        UserDownloadManager.DownloadRetryBroadcastReceiver receiver = new UserDownloadManager.DownloadRetryBroadcastReceiver();
        // The receiver fires only for broadcasts carrying exactly this action string.
        IntentFilter userDownloadingIntentFilter = new IntentFilter("com.amazon.avod.ACTION_REFRESH_DOWNLOAD_TASK");
        // The receiver is registered with a null broadcast permission, so senders need no
        // permission, and with a null handler, so onReceive runs on the main thread.
        mContext.registerReceiver(receiver, userDownloadingIntentFilter, null, null);
    }

    @Override
    public void initializeWithMediaComponents(
            @Nonnull final DownloadExecutorFactory downloadExecutorFactory,
            @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> contentFetcherPluginProviders,
            @Nonnull final DownloadLicenseManager licenseManager) throws InitializationException {
        // This uses a separate latch from initialize, so callers of the license methods wait only
        // for this media phase, again bounded at 120 seconds.
        mInitializationLatchMedia.start(120L, TimeUnit.SECONDS);

        // The helper is created before the executor's media setup because the executor receives
        // this same instance; the field and the executor therefore share one helper.
        mUserDownloadLicenseHelper = mLicenseHelperFactory.createHelper(licenseManager, mRightsManager);

        mUserDownloadExecutor.initializeWithMediaComponents(downloadExecutorFactory, contentFetcherPluginProviders, mUserDownloadLicenseHelper);
        // Completing the latch after the executor's media setup releases callers blocked in the
        // license methods only once both the helper and the executor have been set up; the
        // pending-task refresh runs after that release.
        mInitializationLatchMedia.complete();

        // Trigger any pending tasks on startup.
        mUserDownloadExecutor.refreshCurrentTask();
    }

    @Override
    public boolean isDownloadPathAvailable(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "userDownload");

        // The answer comes from the availability cache in the shared components, with no trace and
        // no latch wait.
        return mSharedComponents.getAvailabilityCache().isDownloadAvailable(userDownload);
    }

    @Override
    public boolean isFreeReadyNowDownload(@Nonnull final UserDownload download) {
        // This waits on the media latch like the other license-helper calls, then asks the helper.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mUserDownloadLicenseHelper.isFreeReadyNowDownload(download);
    }

    @Override
    @Nonnull
    public UserDownload makeActive(@Nonnull final UserDownload userDownload, @Nonnull final MakeActiveCause cause) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(cause, "cause");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:makeActive", getClass().getSimpleName());
        try {
            // Unlike most operations here, the result is a non-null UserDownload rather than an
            // Optional, taken directly from the executor.
            return mUserDownloadExecutor.makeActive(userDownload, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public Optional<UserDownload> markAsErrored(@Nonnull final UserDownload userDownload, @Nonnull final MediaErrorCode reason, @Nonnull final MarkAsErroredCause cause) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(reason, "mediaErrorCode");
        Preconditions.checkNotNull(cause, "cause");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:markAsErrored", getClass().getSimpleName());
        try {
            // The media error code and the cause travel to the executor as separate arguments, and
            // the executor decides what the returned Optional holds.
            return mUserDownloadExecutor.markAsErrored(userDownload, reason, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void markDownloadAsFullyWatched(@Nonnull final UserDownload userDownload, final boolean isFullyWatched) {
        Preconditions.checkNotNull(userDownload, "download");

        final TraceKey traceKey = Profiler.beginTrace(
                Profiler.TraceLevel.INFO, "%s:markDownloadAsFullyWatched", getClass().getSimpleName());
        try {
            // The flag is passed through as given, so the same call can set or clear the
            // fully-watched mark.
            mUserDownloadExecutor.markDownloadAsFullyWatched(userDownload, isFullyWatched);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public boolean matchesAsin(@Nonnull final UserDownload userDownload, @Nonnull final String titleId) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(titleId, "asin");

        // The decision is made by persistence's isAliasTitleIdentifier, given the download's asin
        // and the supplied title id; this method adds only the null checks.
        return mUserDownloadPersistence.isAliasTitleIdentifier(userDownload.getAsin(), titleId);
    }

    @Override
    public void onPlaybackLicenseError(
            @Nonnull final UserDownload userDownload,
            @Nonnull final LicenseQueryException ex,
            @Nonnull final LicenseOperationCause cause) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(ex, "ex");
        Preconditions.checkNotNull(cause, "cause");

        // The executor handles the license error code before any sync is attempted, so that
        // handling happens even when the sync below fails or is skipped.
        mUserDownloadExecutor.handleLicenseError(userDownload, ex.getErrorCode());

        // Sync the license state with the backend if the offline license is missing
        // or the base license has expired.
        if (ex.getErrorCode() == DrmErrorCode.OFFLINE_LICENSE_MISSING
                || UserDownloadErrorConverter.getBaseLicenseExpiryCodes().contains(ex.getErrorCode())) {
            // For example, OFFLINE_LICENSE_MISSING leads to handleLicenseError followed by
            // syncLicenseState, while a code outside both checks leads to handleLicenseError only;
            // no trace wraps this method.
            try {
                mUserDownloadExecutor.syncLicenseState(userDownload, cause);
            } catch (final LicenseQueryException exception) {
                // A failed sync is only logged.
                DLog.warnf("DWNLD Sync with store failed: %s", exception);
            }
        }
    }

    @Override
    @Nonnull
    public PauseToken pause(@Nonnull final PauseCause cause) {
        Preconditions.checkNotNull(cause, "cause");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:pause", getClass().getSimpleName());
        try {
            // resume takes a PauseToken, and this is where callers obtain one; the executor
            // creates the token for the given cause.
            return mUserDownloadExecutor.pause(cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void performAvailabilityBaseline(final boolean forceRefresh) {
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:performAvailabilityBaseline", getClass().getSimpleName());
        try {
            // forceRefresh is passed straight to the executor; this layer neither caches the
            // result nor decides when a refresh happens.
            mUserDownloadExecutor.performAvailabilityBaseline(forceRefresh);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public UserDownload queue(
        @Nonnull final UserDownloadRequest requests,
        @Nonnull final QueueCause cause)
        throws UserDownloadRequest.IllegalUserDownloadRequestException,
        UserDownloadRequest.DuplicateUserDownloadRequestException {
        Preconditions.checkNotNull(requests, "request");
        Preconditions.checkNotNull(cause, "cause");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:queue", getClass().getSimpleName());
        try {
            // Illegal or duplicate requests surface as the declared checked exceptions from the
            // executor. There is no catch, so they propagate, and the finally block still closes
            // the trace.
            return mUserDownloadExecutor.queue(requests, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public ImmutableList<UserDownload> queue(
            @Nonnull final ImmutableList<UserDownloadRequest> requests,
            @Nonnull final QueueCause cause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException,
            UserDownloadRequest.DuplicateUserDownloadRequestException {
        Preconditions.checkNotNull(requests, "request");
        Preconditions.checkNotNull(cause, "cause");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:queue", getClass().getSimpleName());
        try {
            // This batch form has the same checks and trace name as the single-request form; one
            // trace covers the whole list, and the resulting downloads come from the executor.
            return mUserDownloadExecutor.queue(requests, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public Optional<UserDownload> redownload(@Nonnull final UserDownload newDownload, @Nonnull final RedownloadCause cause) {
        Preconditions.checkNotNull(newDownload, "download");
        Preconditions.checkNotNull(cause, "cause");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:redownload", getClass().getSimpleName());
        try {
            // The executor produces the Optional for the redownload; this layer adds null checks
            // and a trace.
            return mUserDownloadExecutor.redownload(newDownload, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void refreshCurrentTask() {
        // There is no trace or latch wait here; initializeWithMediaComponents also calls the
        // executor's refreshCurrentTask at its end to start pending tasks.
        mUserDownloadExecutor.refreshCurrentTask();
    }

    @Override
    public boolean refreshLicenseIfAllowed(@Nonnull final UserDownload userDownload, @Nonnull final LicenseOperationCause cause)
            throws LicenseQueryException {
        // No argument checks are made; the wait is needed because the next line dereferences the
        // license helper.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();

        try {
            return mUserDownloadLicenseHelper.refreshLicenseIfAllowed(userDownload, cause);
        } catch (final LicenseQueryException ex) {
            // The license helper failed; let the executor handle the license error before rethrowing.
            mUserDownloadExecutor.handleLicenseError(userDownload, ex.getErrorCode());
            // The original exception object is rethrown after the executor has seen its code, so
            // callers get the helper's error code and stack trace unchanged.
            throw ex;
        }
    }

    @Override
    public boolean refreshLicenseIfMissing(@Nonnull final UserDownload userDownload, @Nonnull final LicenseOperationCause cause)
            throws LicenseQueryException {
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();

        try {
            // This uses the same wait, delegation and error handling as refreshLicenseIfAllowed,
            // differing only in which helper method is called.
            return mUserDownloadLicenseHelper.refreshLicenseIfMissing(userDownload, cause);
        } catch (final LicenseQueryException ex) {
            // The license helper failed; let the executor handle the license error before rethrowing.
            mUserDownloadExecutor.handleLicenseError(userDownload, ex.getErrorCode());
            throw ex;
        }
    }

    @Override
    public void registerStreamingDownloadEventListener(@Nonnull final UserDownload userDownload, @Nonnull final ContentSession contentSession) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(contentSession, "session");

        // The download and session are handed to the executor without a trace.
        mUserDownloadExecutor.registerStreamingDownloadEventListener(userDownload, contentSession);
    }

    @Override
    @Nonnull
    public Optional<UserDownload> releaseRightsAndDisableDownload(@Nonnull final UserDownload userDownload, @Nonnull final MediaErrorCode errorCode) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(errorCode, "errorCode");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:releaseRightsAndDisableDownload",
                getClass().getSimpleName());
        try {
            // The executor performs both the rights release and the disabling under the given
            // error code; this layer adds null checks and a trace.
            return mUserDownloadExecutor.releaseRightsAndDisableDownload(userDownload, errorCode);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void resume(@Nonnull final PauseToken pauseToken) {
        Preconditions.checkNotNull(pauseToken, "token");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:resume", getClass().getSimpleName());
        try {
            // The token is handed back to the executor unchanged.
            mUserDownloadExecutor.resume(pauseToken);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public Optional<UserDownload> retry(@Nonnull final UserDownload userDownload, @Nonnull final RetryCause cause) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(cause, "cause");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:retry", getClass().getSimpleName());
        try {
            // ReleaseRightsForDownloadRetryListener also uses this as its entry point after a
            // rights release event, so those retries pass through these checks and this trace.
            return mUserDownloadExecutor.retry(userDownload, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public boolean syncLicenseState(
            @Nonnull final UserDownload userDownload,
            @Nonnull final LicenseOperationCause cause) throws LicenseQueryException {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(cause, "cause");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:syncLicenseState", getClass().getSimpleName());
        try {
            // Unlike onPlaybackLicenseError, a LicenseQueryException from the sync is not caught
            // here; it propagates to the caller after the trace closes.
            return mUserDownloadExecutor.syncLicenseState(userDownload, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public Optional<UserDownload> updateDownloadDisplayMessage(@Nonnull final UserDownload userDownload, @Nonnull final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(downloadDisplayMessages, "downloadDisplayMessages");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:downloadDisplayMessageUpdate", getClass().getSimpleName());
        try {
            // The list is forwarded as given; the checks reject only null, so an empty list
            // reaches the executor.
            return mUserDownloadExecutor.updateDisplayMessages(userDownload, downloadDisplayMessages);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    @Nonnull
    public Optional<UserDownload> updateDownloadPath(@Nonnull final UserDownload userDownload, @Nonnull final File newAbsolutePath) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(newAbsolutePath, "newAbsolutePath");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:downloadPathUpdate", getClass().getSimpleName());
        try {
            // Besides the new path, this app's package name from the context is passed, so the
            // owner is updated in the same executor call as the path.
            return mUserDownloadExecutor.updatePathAndOwner(userDownload, newAbsolutePath, mContext.getPackageName());
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void updateMetadata(@Nonnull final UserDownloadMetadata userDownloadMetadata,
                               @Nonnull final ImmutableMultimap<ContentType, OfferId> partnerOfferIds) {
        Preconditions.checkNotNull(userDownloadMetadata, "downloadMetadata");
        Preconditions.checkNotNull(partnerOfferIds, "allOfferIds");

        // Only offer ids stored under the metadata's own content type are used.
        // ImmutableMultimap.get yields an empty collection for a missing key, so the update then
        // receives an empty set, never null.
        mUserDownloadExecutor.updateDownloadMetadata(userDownloadMetadata, ImmutableSet.copyOf(partnerOfferIds.get(
                userDownloadMetadata.getContentType())));

        // Season metadata, when present, is updated with the SEASON and SERIES offer ids. For
        // example, a multimap holding two ids under the item's type and one under SEASON sends two
        // ids with the item update, then one season id and an empty series set.
        if (userDownloadMetadata.getSeasonMetadata().isPresent()) {
            mUserDownloadExecutor.updateSeasonMetadata(userDownloadMetadata.getSeasonMetadata().get(),
                    ImmutableSet.copyOf(partnerOfferIds.get(ContentType.SEASON)),
                    ImmutableSet.copyOf(partnerOfferIds.get(ContentType.SERIES)));
        }
    }

    @Override
    @Nonnull
    public Optional<UserDownload> updateOwningAppSpecificId(@Nonnull final UserDownload userDownload,
            @Nonnull final String newAppSpecificId,
            @Nonnull final String requesterAppPackageName) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(newAppSpecificId, "newId");
        Preconditions.checkNotNull(requesterAppPackageName, "requesterAppPackageName");

        final TraceKey traceKey = Profiler.beginTrace(
                Profiler.TraceLevel.INFO, "%s:owningAppSpecificIdUpdate", getClass().getSimpleName());
        try {
            // The requester's package name goes to the executor with the new id, unlike
            // updateDownloadPath, which passes this app's own package name.
            return mUserDownloadExecutor.updateOwningAppSpecificId(userDownload, newAppSpecificId, requesterAppPackageName);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void upsertToDrmPersistence(@Nonnull final String recordId, @Nonnull final DrmRecord drmRecord) {
        // This is forwarded with no checks and no trace.
        mUserDownloadExecutor.upsertToDrmPersistence(recordId, drmRecord);
    }

    /**
     * {@link RightsManager} listener that retries the first {@link UserDownload} which errored
     * for lack of available download rights.
     */
    class ReleaseRightsForDownloadRetryListener implements RightsManager.ReleaseRightsEventCompletionListener {

        /**
         * The constructor is private, so only DefaultDownloadManager creates this listener. As an
         * inner class, each instance is bound to the manager that made it, which is how
         * DefaultDownloadManager.this is reached below.
         */
        private ReleaseRightsForDownloadRetryListener() {}

        /**
        * This method retrieves the list of all {@link UserDownload}s and retries a download.
        */
        @Override
        public void onReleaseRightsEventCompletion() {
            // All downloads for all users are narrowed with ShouldRetryPredicate.
            // Collections2.filter returns a live filtered view and FluentIterable only wraps it,
            // so nothing is copied.
            final FluentIterable<UserDownload> filteredDownloads = FluentIterable.from(Collections2.filter(
                    DefaultDownloadManager.this.getAllDownloadsForAllUsers(),
                            new ShouldRetryPredicate(this)));

            // At most one download is retried per event. With three downloads in ERROR for lack of
            // rights, one event retries only the first in iteration order and leaves the other two
            // as they are.
            if (!filteredDownloads.isEmpty()) {
                final UserDownload downloadToRetry = filteredDownloads.iterator().next();
                DLog.logf("DWNLD ReleaseRights event successful; retrying download with asin: %s.",
                        downloadToRetry.getAsin());
                // Going through the outer retry applies its null checks and INFO trace, and the
                // retry cause records that the retry follows a rights release.
                DefaultDownloadManager.this.retry(downloadToRetry,
                        RetryCause.NO_AVAILABLE_DOWNLOAD_RIGHTS_FOLLOWING_LICENSE_RELEASE);
            }
        }
    }

}
