/*
 * Stands in for the download manager where downloads are unsupported: it implements
 * DownloadManager so callers can use it unchanged, but queries answer with empty sets, absent
 * Optionals or false, and most update and license calls do nothing. Queue requests are refused
 * with IllegalUserDownloadRequestException instead of creating downloads. Three pieces still work.
 * Pause and resume hand out and release tokens through the PauseTokenVendor, whose causes
 * getDownloadWaitingCauses reports. The event reporter is exposed and feeds playback reporters.
 * Finally, initialize deletes any downloads database left in the global shared directory and
 * records the outcome as a counter metric.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.core.Item;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.db.DBOpenHelper;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadRequest;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.internal.database.DownloadsDatabase;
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
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * A download manager what will do nothing for the purposes of running
 * on unsupported platforms.
 */
public class NoOpDownloadManager implements DownloadManager {
    /**
     * Counter name for the cleanup in initialize; each report adds a Counter dimension of Success,
     * Failure or Exception:<simple class name>.
     */
    private static final String DB_CLEANUP_METRIC = "DownloadsDatabaseCleanup";

    /**
     * Returned by getEventReporter and passed to every playback reporter built here, so playback
     * events are still reported.
     */
    private final UserDownloadEventReporter mDownloadEventReporter;
    /**
     * The only collaborator whose state changes here: pause requests tokens from it, resume
     * releases them, and getDownloadWaitingCauses reads the causes of vended tokens.
     */
    private final PauseTokenVendor mPauseTokenVendor;
    /**
     * Supplies the global shared directory under which initialize resolves the downloads database
     * file.
     */
    private final StorageHelper mStorageHelper;
    /**
     * Used only to resolve the database file path; no downloads are read from or written to it
     * here.
     */
    private final DownloadsDatabase mDownloadsDatabase;

    /**
     * Constructor.
     *
     * @param downloadEventReporter
     *            The {@link UserDownloadEventReporter} to report metrics to.
     * @param pauseTokenVendor A vendor to hand out pause tokens if needed.
     * @param storageHelper To identify local path and providing an interface to perform files on disk.
     * @param downloadsDatabase The database that stores downloads data.
     */
    NoOpDownloadManager(@Nonnull final UserDownloadEventReporter downloadEventReporter,
                        @Nonnull final PauseTokenVendor pauseTokenVendor,
                        @Nonnull final StorageHelper storageHelper,
                        @Nonnull final DownloadsDatabase downloadsDatabase) {
        // Each argument is checked in turn, so a null fails construction at once with a
        // NullPointerException carrying the argument's name rather than later inside initialize or
        // pause.
        mDownloadEventReporter = Preconditions.checkNotNull(downloadEventReporter, "downloadEventReporter");
        mPauseTokenVendor = Preconditions.checkNotNull(pauseTokenVendor, "pauseTokenVendor");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        mDownloadsDatabase = Preconditions.checkNotNull(downloadsDatabase, "downloadsDatabase");
    }

    /**
     * Always false; refreshLicenseIfAllowed, refreshLicenseIfMissing and syncLicenseState likewise
     * return false without querying any license.
     */
    @Override
    public boolean canRefreshLicenses() {
        return false;
    }

    /**
     * Absent means no download was changed; the same convention holds for delete, markAsErrored,
     * redownload, retry and the update methods below.
     */
    @Nonnull
    @Override
    public Optional<UserDownload> changeQuality(@Nonnull final UserDownload download,
                                                @Nonnull final MediaQuality newMediaQuality,
                                                @Nonnull final AudioFormat newSelectedAudioFormat,
                                                @Nonnull final ChangeQualityCause cause) {
        return Optional.absent();
    }

    /**
     * Left empty, like the other void operations here, so callers may invoke it on any download
     * without side effects or errors.
     */
    @Override
    public void consumeRightIfNeeded(@Nonnull final UserDownload download) {
    }

    @Nonnull
    @Override
    public Optional<UserDownload> delete(@Nonnull final UserDownload download,
                                         @Nonnull final DeletionCause deletionCause) {
        // Nothing is deleted because nothing is stored; callers get absent just as for an unknown
        // download.
        return Optional.absent();
    }

    @Override
    public void deleteDisplayMessage(@Nonnull final UserDownload userDownload,
                                     @Nonnull final DownloadDisplayMessage.MessageLocation location) {
    }

    /**
     * No orphan scan runs; initialize instead removes the whole leftover database file.
     */
    @Override
    public void deleteOrphanedDownloads() {
    }

    @Override
    public void disable(final DisableCause disableCause) {
    }

    @Override
    public void disable(@Nonnull final DisableCause disableCause,
                        @Nonnull final String details) {
    }

    @Override
    public void enable(@Nonnull final EnableCause enableCause) {
    }

    @Override
    public void enable(@Nonnull final EnableCause enableCause,
                       @Nonnull final String details) {
    }

    /**
     * Empty because nothing is ever stored; every download lookup below returns an empty set or
     * absent regardless of filter, ASIN or item.
     */
    @Nonnull
    @Override
    public ImmutableSet<UserDownload> getAllDownloadsForAllUsers() {
        return ImmutableSet.of();
    }

    /**
     * DRM persistence is not kept, so this and getLicenseRecordsFromDrmPersistence return empty
     * sets and upsertToDrmPersistence discards records.
     */
    @Nonnull
    @Override
    public Set<DrmPersistenceInfo> getAllRecords() {
        return ImmutableSet.of();
    }

    @Nonnull
    @Override
    public Optional<UserDownload> getDownload(@Nonnull final UserDownloadFilter filter) {
        return Optional.absent();
    }

    @Nonnull
    @Override
    public Optional<UserDownload> getDownloadForAsin(@Nonnull final String asin,
                                                     @Nonnull final UserDownloadFilter filter) {
        return Optional.absent();
    }

    @Nonnull
    @Override
    public Optional<UserDownload> getDownloadForItem(@Nonnull final Item item,
                                                     @Nonnull final UserDownloadFilter filter) {
        return Optional.absent();
    }

    @Nonnull
    @Override
    public ImmutableSet<PauseCause> getDownloadWaitingCauses() {
        // Unlike the other queries this is not fixed: it delegates to the vendor, so the result
        // follows the tokens handed out by pause and released by resume.
        return mPauseTokenVendor.getVendedTokenCauses();
    }

    @Nonnull
    @Override
    public ImmutableSet<UserDownload> getDownloads(@Nonnull final UserDownloadFilter filter) {
        return ImmutableSet.of();
    }

    @Nonnull
    @Override
    public ImmutableSet<UserDownload> getDownloadsForSeason(@Nonnull final String seasonAsin,
                                                            @Nonnull final UserDownloadFilter filter) {
        return ImmutableSet.of();
    }

    @Nonnull
    @Override
    public ImmutableSet<UserDownload> getDownloadsForSeries(@Nonnull final String seriesAsin,
                                                            @Nonnull final UserDownloadFilter filter) {
        return ImmutableSet.of();
    }

    @Nonnull
    @Override
    public UserDownloadEventReporter getEventReporter() {
        return mDownloadEventReporter;
    }

    @Nonnull
    @Override
    public Set<DrmPersistenceInfo> getLicenseRecordsFromDrmPersistence(final String deviceType) {
        return ImmutableSet.of();
    }

    @Nonnull
    @Override
    public UserDownloadPlaybackReporter getReporterForPlaybackRequest(@Nonnull UserDownload userDownload) {
        // A new reporter is built on every call, tying the given download to the shared event
        // reporter; nothing is cached between calls.
        return new UserDownloadPlaybackReporter(userDownload, mDownloadEventReporter);
    }

    @Override
    public void handleAvMarketplaceChange(@Nonnull final User currentUser) {
    }

    /**
     * Runs a one-time cleanup that reports a metric only when a database file was found, and turns
     * runtime failures during deletion into a log line and a metric so initialize returns
     * normally.
     */
    @Override
    public void initialize() {
        // Downloads are not supported here, so remove any leftover downloads database.
        final File downloadsDbPath = new File(mDownloadsDatabase.getFullDatabasePath(mStorageHelper.getGlobalSharedDir()));
        // A missing file is logged and returns early, so the cleanup metric counts only attempts
        // on an existing database.
        if (!downloadsDbPath.exists()) {
            DLog.logf("DWNLD Downloads database doesn't exist, not attempting to clean it up");
            return;
        }

        try {
            final boolean deleteSuccess = DBOpenHelper.deleteDatabase(downloadsDbPath);

            // The boolean from the delete decides the metric value: true gives Success, false
            // gives Failure.
            final String counterValue = deleteSuccess ? "Success" : "Failure";

            // Reported once per cleanup attempt, with a single Counter dimension.
            Profiler.reportCounterMetric(new SimpleCounterMetric(DB_CLEANUP_METRIC,
                    ImmutableList.of("Counter", counterValue)));
        } catch (final RuntimeException e) {
            DLog.exceptionf(e, "DWNLD Exception cleaning up the downloads database");
            // The metric value embeds the exception type, for example an IllegalStateException is
            // recorded as Exception:IllegalStateException, so failure kinds can be told apart.
            Profiler.reportCounterMetric(new SimpleCounterMetric(DB_CLEANUP_METRIC,
                    ImmutableList.of("Counter", String.format("Exception:%s", e.getClass().getSimpleName()))));
        }
    }

    /**
     * Media components are accepted and ignored, since no download executor or license manager is
     * ever started here.
     */
    @Override
    public void initializeWithMediaComponents(@Nonnull final DownloadExecutorFactory factory,
                                              @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders,
                                              @Nonnull final DownloadLicenseManager licenseManager) {
    }

    /**
     * Both checks below report false because no download ever exists here to have a path or offer
     * state.
     */
    @Override
    public boolean isDownloadPathAvailable(@Nonnull final UserDownload download) {
        return false;
    }

    @Override
    public boolean isFreeReadyNowDownload(@Nonnull final UserDownload download) {
        return false;
    }

    @Nonnull
    @Override
    public UserDownload makeActive(@Nonnull final UserDownload pausedDownload,
                                   @Nonnull final MakeActiveCause cause) {
        // Returns the same object unchanged after a null check whose NullPointerException message
        // is download; the return type is not Optional, so it cannot answer absent like retry or
        // redownload.
        return Preconditions.checkNotNull(pausedDownload, "download");
    }

    @Nonnull
    @Override
    public Optional<UserDownload> markAsErrored(@Nonnull final UserDownload userDownload,
                                                @Nonnull final MediaErrorCode mediaErrorCode,
                                                @Nonnull final MarkAsErroredCause cause) {
        return Optional.absent();
    }

    @Override
    public void markDownloadAsFullyWatched(@Nonnull final UserDownload userDownload,
                                           final boolean fullyWatched) {
    }

    @Override
    public boolean matchesAsin(@Nonnull final UserDownload userDownload, @Nonnull final String baseAsin) {
        return false;
    }

    @Override
    public void onPlaybackLicenseError(@Nonnull final UserDownload download,
                                       @Nonnull final LicenseQueryException ex,
                                       @Nonnull final LicenseOperationCause cause) {
    }

    /**
     * Pausing works here even though nothing downloads: each token returned is meant to be handed
     * back to resume, which releases it through the same vendor.
     */
    @Nonnull
    @Override
    public PauseToken pause(@Nonnull final PauseCause cause) {
        Preconditions.checkNotNull(cause, "cause");
        return mPauseTokenVendor.requestToken(cause);
    }

    @Override
    public void performAvailabilityBaseline(final boolean initialScan) {
    }

    @Nonnull
    @Override
    public UserDownload queue(@Nonnull final UserDownloadRequest request,
                              @Nonnull final QueueCause cause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException,
            UserDownloadRequest.DuplicateUserDownloadRequestException {
        // Both queue overloads throw instead of returning, so callers handle the refusal through
        // their existing illegal-request path; the duplicate-request exception is declared but
        // never thrown here.
        throw new UserDownloadRequest.IllegalUserDownloadRequestException("Download queue request on an unsupported platform");
    }

    @Nonnull
    @Override
    public ImmutableList<UserDownload> queue(@Nonnull final ImmutableList<UserDownloadRequest> requests,
                                             @Nonnull final QueueCause cause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException,
            UserDownloadRequest.DuplicateUserDownloadRequestException {
        // The whole list is refused at once, even when it is empty; no partial result is returned.
        throw new UserDownloadRequest.IllegalUserDownloadRequestException("Download queue request on an unsupported platform");
    }

    @Nonnull
    @Override
    public Optional<UserDownload> redownload(@Nonnull final UserDownload download,
                                             @Nonnull final RedownloadCause cause) {
        return Optional.absent();
    }

    @Override
    public void refreshCurrentTask() {
    }

    @Override
    public boolean refreshLicenseIfAllowed(@Nonnull final UserDownload download,
                                           @Nonnull final LicenseOperationCause cause)
            throws LicenseQueryException {
        return false;
    }

    @Override
    public boolean refreshLicenseIfMissing(@Nonnull final UserDownload download,
                                           @Nonnull final LicenseOperationCause cause)
            throws LicenseQueryException {
        return false;
    }

    @Override
    public void registerStreamingDownloadEventListener(@Nonnull final UserDownload userDownload,
                                                       @Nonnull final ContentSession contentSession) {
    }

    @Nonnull
    @Override
    public Optional<UserDownload> releaseRightsAndDisableDownload(@Nonnull final UserDownload userDownload,
                                                                  @Nonnull final MediaErrorCode mediaErrorCode) {
        // Rights are neither released nor disabled; absent reports that no download was affected.
        return Optional.absent();
    }

    @Override
    public void resume(@Nonnull final PauseToken token) {
        // A null token fails here with a NullPointerException before reaching the vendor.
        Preconditions.checkNotNull(token, "token");
        mPauseTokenVendor.releaseToken(token);
    }

    @Nonnull
    @Override
    public Optional<UserDownload> retry(@Nonnull final UserDownload download, @Nonnull final RetryCause retryCause) {
        return Optional.absent();
    }

    @Override
    public boolean syncLicenseState(@Nonnull final UserDownload download,
                                    @Nonnull final LicenseOperationCause cause)
            throws LicenseQueryException {
        return false;
    }

    @Nonnull
    @Override
    public Optional<UserDownload> updateDownloadDisplayMessage(@Nonnull final UserDownload targetDownload,
                                                               @Nonnull final ImmutableList<DownloadDisplayMessage> displayMessages) {
        return Optional.absent();
    }

    @Nonnull
    @Override
    public Optional<UserDownload> updateDownloadPath(@Nonnull final UserDownload download,
                                                     @Nonnull final File downloadPath) {
        return Optional.absent();
    }

    /**
     * Metadata and offer ids are dropped; nothing records them.
     */
    @Override
    public void updateMetadata(@Nonnull final UserDownloadMetadata userDownloadMetadata,
                               @Nonnull final ImmutableMultimap<ContentType, OfferId> offerIds) {
    }

    @Nonnull
    @Override
    public Optional<UserDownload> updateOwningAppSpecificId(@Nonnull final UserDownload userDownload,
                                                            @Nonnull final String debugReason,
                                                            @Nonnull final String appSpecificId) {
        return Optional.absent();
    }

    @Override
    public void upsertToDrmPersistence(@Nonnull final String deviceType,
                                       @Nonnull final DrmRecord newRecord) {
    }
}
