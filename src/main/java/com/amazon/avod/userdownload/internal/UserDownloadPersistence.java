package com.amazon.avod.userdownload.internal;

import static com.amazon.avod.userdownload.UserDownloadState.DELETED;
import static com.amazon.avod.userdownload.UserDownloadState.QUEUEING;

import android.content.Context;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.threading.ProfiledLock.Key;
import com.amazon.avod.threading.ProfiledLock.ThreadUsage;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadMetadata.SeasonMetadata;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Throwables2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Persists UserDownload object such that they may be read back during initialization
 */
@ThreadSafe
public class UserDownloadPersistence {
    /**
     * A new record must start in QUEUEING. Together with REMOVE_ALLOWED_STATES and
     * UPDATE_ALLOWED_STATES, this gives three state sets with no state in common.
     */
    private static final ImmutableSet<UserDownloadState> ADD_ALLOWED_STATES =
            ImmutableSet.of(QUEUEING);

    /**
     * Only records already marked DELETED may be removed.
     */
    private static final ImmutableSet<UserDownloadState> REMOVE_ALLOWED_STATES =
            ImmutableSet.of(DELETED);

    /** The states from which changes are allowed after adding an item. */
    public static final ImmutableSet<UserDownloadState> UPDATE_ALLOWED_STATES =
            ImmutableSet.copyOf(Sets.difference((ImmutableSet.copyOf(UserDownloadState.values())), 
                    ImmutableSet.of(UserDownloadState.DELETED, UserDownloadState.QUEUEING)));

    // Access to disk is only permitted on this thread.
    @GuardedBy("mLock") private final ListeningExecutorService mPersistanceExecutor;

    private final ProfiledLock mLock;
    @GuardedBy("mLock") private final StorageHelper mStorageHelper;
    @GuardedBy("mLock") private final UserDownloadDiskPersistence mDiskPersistance;

    /**
     * Null until initialize() assigns the set read from disk.
     */
    @GuardedBy("mLock") private UserDownloadMemoryCache mDownloadsMemoryCache;

    private final InitializationLatch mInitializationLatch;

    /**
     * Creates a UserDownloadPersistence object
     *
     * @param storageHelper helper creating file during upgrade
     * @param diskPersistance object used as a backup of the user's download state
     */
    public UserDownloadPersistence(@Nonnull final StorageHelper storageHelper, @Nonnull final UserDownloadDiskPersistence diskPersistance) {
        // A single worker thread makes every disk write run one at a time, in submission order.
        this(storageHelper, diskPersistance, MoreExecutors.listeningDecorator(ExecutorBuilder.newBuilderFor(UserDownloadPersistence.class)
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build()));
    }

    /**
     * Creates a UserDownloadPersistence object that writes to disk on the given executor.
     */
    @VisibleForTesting
    public UserDownloadPersistence(@Nonnull final StorageHelper storageHelper, @Nonnull final UserDownloadDiskPersistence diskPersistance, @Nonnull final ListeningExecutorService persistanceExecutor) {
        // The latch guards mDownloadsMemoryCache, which stays null until initialize() succeeds.
        mInitializationLatch = new InitializationLatch(this);
        mLock = new ProfiledLock(this, ThreadUsage.ANY);

        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        mDiskPersistance = Preconditions.checkNotNull(diskPersistance, "diskPersistance");
        mPersistanceExecutor = Preconditions.checkNotNull(persistanceExecutor, "persistanceExecutor");
    }

    private void createUpgradeSentinel(@Nonnull final File sentinelFile) {
        try {
            if (!sentinelFile.createNewFile()) {
                throw new IOException("Could not create file");
            }
            mStorageHelper.shareFile(sentinelFile);
        } catch (final IOException ioe) {
            Throwables2.propagateIfWeakMode("Downloads:Upgrade", ioe);
        }
    }

    /**
     * The caller must hold mLock. Only the DRM record changes: a new UserDownload is built, stored
     * in the cache and returned for the disk task.
     */
    private UserDownload updateCachedDownloadDrmRecordLocked(final UserDownload userDownload, final DrmRecord newDrmRecord) {
        DLog.devf("DWNLD Updating DRM record for download %s from %s to %s", userDownload, userDownload.getDrmRecord().orNull(), newDrmRecord);
        final UserDownload newUserDownload = UserDownload.newBuilder(userDownload).setDrmRecord(Optional.of(newDrmRecord)).build();
        mDownloadsMemoryCache.update(newUserDownload);
        return newUserDownload;
    }

    /**
     * Add a {@link UserDownload} to the collection of possible downloads.
     *
     * @param userDownload The {@link UserDownload} object to insert. Should not already exist in
     *            persistance.
     * @param offerAsins The {@link ImmutableMultimap} of offer ids for this download, keyed by
     *            content type.
     * @return A Future which completes once the title is persisted.
     */
    ListenableFuture<UserDownload> add(@Nonnull final UserDownload userDownload, @Nonnull final ImmutableMultimap<ContentType, OfferId> offerAsins) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownload, "download");
        // The offer ids are resolved against the cache inside addAndResolve, and the resolved
        // lookup is what reaches the disk.
        Preconditions.checkNotNull(offerAsins, "offerAsinsForDownload");
        final UserDownloadState state = userDownload.getState();
        // Only records in an add-allowed state may be added.
        Preconditions.checkState(ADD_ALLOWED_STATES.contains(state),
                "Cannot add a download record with state %s (%s)", state, userDownload);

        final Key key = mLock.lock("add");
        try {
            // Check that an item has not wrongly been registered twice.
            Preconditions.checkState((!contains(userDownload)),
                    "Cannot add an item that is already present in persistence: %s",
                    userDownload);

            // The memory cache changes first, so readers see the new download at once, before the
            // returned future completes.
            final ImmutableMap<ContentType, OfferIndex> offerAsinsLookup =
                    mDownloadsMemoryCache.addAndResolve(userDownload, offerAsins);

            // The task is submitted while mLock is still held and after the cache change. With one
            // executor thread, disk writes therefore run in the same order as the cache changes.
            final ListenableFuture<UserDownload> addFuture =
                    mPersistanceExecutor.submit(new InsertDiskPersistence(userDownload, offerAsinsLookup));

            return addFuture;
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Indicates whether or not a user download is known in persistence.
     *
     * @param userDownload is the {@link UserDownload} object we want to know whether exists in memory.
     * @return true if download is in memory
     */
    public boolean contains(@Nonnull final UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownload, "userDownload");

        final Key key = mLock.lock("contains");
        try {
            // The match is decided by the cache's lookup, not by comparing object identity with
            // the caller's instance.
            return mDownloadsMemoryCache.getIfPresent(userDownload).isPresent();
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Remove the given {@link DownloadDisplayMessage} from the {@link UserDownload}
     *
     * @param download the current {@link UserDownload}
     * @param toDeleteMessage to remove the {@link DownloadDisplayMessage}
     */
    void deleteDisplayMessages(
            @Nonnull final UserDownload download,
            @Nonnull final DownloadDisplayMessage toDeleteMessage) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(toDeleteMessage, "toDeleteMessage");
        mInitializationLatch.checkInitialized();

        // Only records in an update-allowed state may be changed here.
        final UserDownloadState state = download.getState();
        // This check runs before the lock is taken, on the download as given by the caller.
        Preconditions.checkState(UPDATE_ALLOWED_STATES.contains(state),
                "Cannot update a download record with state %s (%s)", state, download);

        final Key key = mLock.lock("deleteDisplayMessages");
        try {
            // The item must already be present in persistence.
            Preconditions.checkState(contains(download),
                    "Cannot update an item that is not already in persistence: %s",
                    download);

            // The cache stores the caller's download as given; only the disk task removes
            // toDeleteMessage.
            mDownloadsMemoryCache.update(download);

            // The returned future is dropped, so callers cannot wait for this disk write or see
            // whether it failed.
            mPersistanceExecutor.submit(new DeleteDisplayMessagesRecord(download, toDeleteMessage));
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Get an unordered set of all UserDownloads
     * @return {@link ImmutableSet<UserDownload>}.
     */
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloads() {
        mInitializationLatch.checkInitialized();
        final Key key = mLock.lock("getAllDownloads");
        try {
            return mDownloadsMemoryCache.getAllDownloads();
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Gets an unordered set filtered of all {@link UserDownload}s using a predicate.
     *
     * @param filter is a Predicate to filter by.
     * @return {@link ImmutableSet<UserDownload>}.
     */
    public ImmutableSet<UserDownload> getAllDownloads(@Nonnull final Predicate<UserDownload> filter) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(filter, "filter");
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG,
                "%s:getAllDownloads:%s",
                getClass().getSimpleName(), filter.getClass().getSimpleName());
        try {
            final Set<UserDownload> allDownloads = getAllDownloads();
            // Sets.filter returns a live view, so it is copied here; the predicate runs once per
            // element, on the snapshot and without mLock held.
            return ImmutableSet.copyOf(Sets.filter(allDownloads, filter));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Gets an an unordered set of all {@link UserDownload}s for a particular ASIN when that asin may
     * be alias value. i.e. All instances of a given download.
     *
     * @param titleId is the ASIN to search by.
     * @return {@link ImmutableSet<UserDownload>} list of all downloads for the title.
     */
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloads(@Nonnull final String titleId) {
        mInitializationLatch.checkInitialized();
        final Key key = mLock.lock("getAllDownloads:asin");
        try {
            final Set<UserDownload> allDownloads = getAllDownloads();
            final ImmutableSet.Builder<UserDownload> builder = ImmutableSet.builder();
            for (final UserDownload download: allDownloads) {
                // The id passed in is compared with each download's asin, either directly or
                // through the cache's alias table.
                if (isAliasTitleIdentifier(titleId, download.getAsin())) {
                    builder.add(download);
                }
            }
            return builder.build();
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Gets all {@link UserDownload}s associated with a given package.
     *
     * @param owningAppPackageName package of requesting app
     * @return {@link ImmutableSet<UserDownload>} list of all downloads for the app.
     */
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloadsForApp(@Nonnull final String owningAppPackageName) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(owningAppPackageName, "owningAppPackageName");

        final ImmutableSet<UserDownload> allDownloads;

        synchronized (mLock) {
            allDownloads = getAllDownloads();
        }
        // Filtering runs on the immutable snapshot, outside the lock, and uses an exact,
        // case-sensitive match on the package name.
        final ImmutableSet.Builder<UserDownload> builder = ImmutableSet.builder();
        for (final UserDownload download: allDownloads) {
            if (download.getOwningAppPackageName().equals(owningAppPackageName)) {
                builder.add(download);
            }
        }
        return builder.build();
    }

    /**
     * Get all UserDownload of a given season.
     *
     * @param seasonTitleId ID of the season for which to pull downloads. Can be alias ID.
     * @return List of all {@link ImmutableSet<UserDownload>} for a given season.
     */
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloadsForSeason(@Nonnull final String seasonTitleId) {
        mInitializationLatch.checkInitialized();
        final Key key = mLock.lock("getAllDownloadsForSeason");
        try {
            final Set<UserDownload> allDownloads = getAllDownloads();
            final ImmutableSet.Builder<UserDownload> builder = ImmutableSet.builder();
            for (final UserDownload download: allDownloads) {
                // Downloads without season metadata never match.
                final Optional<SeasonMetadata> optSeasonMD = download.getTitleMetadata().getSeasonMetadata();
                // Season metadata may not be present for every download
                if (optSeasonMD.isPresent()
                        && isAliasTitleIdentifier(optSeasonMD.get().getSeasonAsin(), seasonTitleId)) {
                    builder.add(download);
                }
            }
            return builder.build();
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Get all UserDownload for a given series.
     *
     * @param seriesTitleId ID of the series for which to pull downloads. Can be alias ID.
     * @return List of all {@link ImmutableSet<UserDownload>} for a given series.
     */
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloadsForSeries(@Nonnull final String seriesTitleId) {
        mInitializationLatch.checkInitialized();
        final Key key = mLock.lock("getAllDownloadsForSeries");
        try {
            final Set<UserDownload> allDownloads = getAllDownloads();
            final ImmutableSet.Builder<UserDownload> builder = ImmutableSet.builder();
            for (final UserDownload download: allDownloads) {
                // Downloads without season metadata never match a series.
                final Optional<SeasonMetadata> optSeasonMD = download.getTitleMetadata().getSeasonMetadata();
                // Season metadata may not be present for every download
                if (optSeasonMD.isPresent()
                        && isAliasTitleIdentifier(optSeasonMD.get().getSeriesAsin(), seriesTitleId)) {
                    builder.add(download);
                }
            }
            return builder.build();
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Returns the record the memory cache holds for downloadToFind, or absent if it is not
     * persisted.
     */
    @Nonnull
    public Optional<UserDownload> getPersistedDownload(@Nonnull final UserDownload downloadToFind) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(downloadToFind, "download");

        final Key readLockKey = mLock.lock("getPersistedDownload");
        try {
            return mDownloadsMemoryCache.getIfPresent(downloadToFind);
        } finally {
            mLock.unlock(readLockKey);
        }
    }

    /**
     * Sets up the UserDownloadPersistence to pull this user's downloads.
     *
     * @param context needed to initialize the UserDownloadDiskPersistence
     * @throws InitializationException if something goes wrong during initialization
     */
    public void initialize(@Nonnull final Context context, @Nonnull final DownloadSharedComponents sharedComponents) throws InitializationException {
        Preconditions.checkNotNull(context, "context");

        // Other calls check the initialization latch before proceeding.
        mInitializationLatch.start(30, TimeUnit.SECONDS);

        final UserDownloadMemoryCache downloadsMemoryWorkingSet;

        try {
            mDiskPersistance.initialize(context, sharedComponents);

            downloadsMemoryWorkingSet = mDiskPersistance.readAll();
        } catch (final RuntimeException e) {
            throw new InitializationException(InitializationErrorCode.DOWNLOAD_PERSISTENCE_NOT_READABLE,
                    "Unable to read downloads from persistence store", e);
        }

        // The disk read runs without mLock; the finished cache is then published with a single
        // assignment under the lock.
        final Key writeLockKey = mLock.lock("initialize");
        try {
            mDownloadsMemoryCache = downloadsMemoryWorkingSet;
        } finally {
            mLock.unlock(writeLockKey);
        }

        mInitializationLatch.complete();
    }

    /** Tells whether two Titles have the same Title Alias 
     * @param titleId1 is the Titles_ID of first Title
     * @param titleId2 is the Titles_ID of second Title
     * @return true/false whether the passed Titles_Id are same 
     */
    public boolean isAliasTitleIdentifier(@Nonnull final String titleId1, @Nonnull final String titleId2) {
        Preconditions.checkNotNull(titleId1, "titleId1");
        Preconditions.checkNotNull(titleId2, "titleId2");

        // Equal ids return true without touching the cache. This method does not check the latch
        // and takes no lock, so callers inside this class call it while already holding mLock.
        return (titleId1.equals(titleId2)) || (mDownloadsMemoryCache.isAliasTitleIdentifier(titleId1, titleId2));
    }

    /**
     * Removes a {@link UserDownload} object from the possible pool of titles. It is no longer
     * persisted.
     *
     * @param userDownload A {@link UserDownload} record that should be purged from all forms
     *            of persistance.
     * @return A Future which completes once the title is deleted from disk persistence.
     */
    ListenableFuture<UserDownload> remove(final UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownload, "download");

        // Only records in a remove-allowed state may be removed.
        final UserDownloadState state = userDownload.getState();
        // Callers must move the download to DELETED before removing it.
        Preconditions.checkState((REMOVE_ALLOWED_STATES.contains(state)),
                "Cannot remove a download record with state %s (%s)", state, userDownload);

        final Key key = mLock.lock("remove");
        try {
            Preconditions.checkState(mDownloadsMemoryCache.getIfPresent(userDownload).isPresent(),
                    "Cannot remove an item that is not already in persistence: %s",
                    userDownload);

            // The record leaves the cache immediately, while the disk delete runs later; the
            // returned future completes when that delete finishes.
            mDownloadsMemoryCache.remove(userDownload);

            final ListenableFuture<UserDownload> removeFuture =
                    mPersistanceExecutor.submit(new DeleteDiskPersistence(userDownload));

            return removeFuture;
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Update an existing title object stored in persistence.
     *
     * @param updateDownload {@link UserDownload} object which already exists in persistence.
     */
    void update(@Nonnull final UserDownload updateDownload) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(updateDownload, "download");

        // Only records in an update-allowed state may be updated.
        final UserDownloadState state = updateDownload.getState();
        // QUEUEING records must go through add() first, and DELETED records through remove().
        Preconditions.checkState((UPDATE_ALLOWED_STATES.contains(state)),
                "Cannot update a download record with state %s (%s)", state, updateDownload);

        final Key key = mLock.lock("update");
        try {
            Preconditions
            .checkState(contains(updateDownload),
                    "Cannot update an item that is not already in persistence: %s",
                    updateDownload);

            mDownloadsMemoryCache.update(updateDownload);

            // The future is dropped, so update() returns before the disk write and reports no disk
            // failure.
            mPersistanceExecutor.submit(new UpdateDiskPersistence(updateDownload));
        } finally {
            mLock.unlock(key);
        }
    }

    /*
     * This method filters in memory for records that belong to the given DRM asset id and updates the record.
     * @param drmAssetId drm asset id for all records to be used when updating the in memory records and records on disk
     * @param newDrmRecord to be used when updating the in memory records and records on disk
     */
    void updateDrmRecord(@Nonnull final String drmAssetId, @Nonnull final DrmRecord newDrmRecord) {
        // An empty id is rejected as well as null.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(drmAssetId), "null or empty drmAsset id");
        Preconditions.checkNotNull(newDrmRecord, "newDrmRecord");
        mInitializationLatch.checkInitialized();

        final Key key = mLock.lock("updateDrmRecord");
        ImmutableSet<UserDownload> updatedDownloadSet;
        try {
            //Filter in memory downloads based upon the drmAssetId passed in and if filtered records are found then update those records
            final ImmutableSet.Builder<UserDownload> builder = new ImmutableSet.Builder<UserDownload>();
            // getAllDownloads() returns an immutable snapshot, so the cache updates made inside
            // this loop do not disturb the iteration.
            for (final UserDownload download : getAllDownloads()) {
                final Optional<String> existingDrmAssetId = download.getDrmAssetId();
                if (existingDrmAssetId.isPresent() && existingDrmAssetId.get().equals(drmAssetId)) {
                    final UserDownload downloadWithNewRecord = updateCachedDownloadDrmRecordLocked(download, newDrmRecord);
                    builder.add(downloadWithNewRecord);
                }
            }
            updatedDownloadSet = builder.build();

            // When no download carries drmAssetId, no disk task is queued.
            if (!updatedDownloadSet.isEmpty()) {
                mPersistanceExecutor.submit(new UpdateDrmRecordRunnable(ImmutableSet.copyOf(updatedDownloadSet), drmAssetId, newDrmRecord));
            }
        } finally {
            mLock.unlock(key);
        }

    }

    /**
     * Updates season and series metadata for downloads on a given season.
     */
    void updateSeasonMetadata(
            @Nonnull final SeasonMetadata seasonMetadata, 
            @Nonnull  final ImmutableSet<OfferId> seasonOfferIds,
            @Nonnull  final ImmutableSet<OfferId> seriesOfferIds) {
        Preconditions.checkNotNull(seasonMetadata, "seasonMetadata");
        Preconditions.checkNotNull(seasonOfferIds, "seasonOffers");
        Preconditions.checkNotNull(seriesOfferIds, "seriesOffers");

        mInitializationLatch.checkInitialized();
        final Key key = mLock.lock("updateSeasonMetadata");
        try {
            final Optional<String> seriesMasterAsin = mDownloadsMemoryCache.getExistingMasterAsin(seriesOfferIds);

            // Nothing changes unless the series already has a non-empty master asin. In that case
            // the season is neither looked up nor updated.
            if (seriesMasterAsin.isPresent() && !seriesMasterAsin.get().isEmpty()) {
                mDownloadsMemoryCache.updateMasterAsinMap(seriesOfferIds);

                final Optional<String> seasonMasterAsin = mDownloadsMemoryCache.getExistingMasterAsin(seasonOfferIds);

                if (seasonMasterAsin.isPresent() && !seasonMasterAsin.get().isEmpty()) {
                    // Add season to the MasterAsinMap if it not already stored there
                    mDownloadsMemoryCache.updateMasterAsinMap(seasonOfferIds);

                    // Find all downloads for the given season
                    final ImmutableSet<UserDownload> allDownloadsForSeason = getAllDownloadsForSeason(seasonMasterAsin.get());
                    if (!allDownloadsForSeason.isEmpty()) {
                        //Build new seasonMetadata to replace the old seasonMetadata
                        final SeasonMetadata newSeasonMetadata = UserDownloadMetadata.newSeasonMetadataBuilder(seasonMetadata)
                                .setSeasonTitleId(seasonMasterAsin.get())
                                .setSeriesTitleId(seriesMasterAsin.get()).build();

                        //Update each individual download and cache it
                        for (final UserDownload download: allDownloadsForSeason) {
                            final UserDownloadMetadata newTitleMetadata = UserDownloadMetadata.newBuilder(download.getTitleMetadata())
                                    .setSeasonMetadata(Optional.of(newSeasonMetadata)).build();

                            final UserDownload newDownload = UserDownload.newBuilder(download).setTitleMetadata(newTitleMetadata).build();

                            DLog.devf("DWNLD Update season metadata for %s", newDownload);
                            mDownloadsMemoryCache.update(newDownload);
                        }
                        //Update the info in the persistence storage once the cache has been updated
                        mPersistanceExecutor.submit(new UpdateSeasonAndSeriesInfo(
                                allDownloadsForSeason,
                                new OfferIndex(seasonOfferIds, seasonMasterAsin.get()),
                                new OfferIndex(seriesOfferIds, seriesMasterAsin.get()),
                                seasonMetadata));
                    }
                }
            }
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Updates the titleMetaData stored on the cache and locally. Requires a set offerIds to find the title_id
     * for the sake of updating the cache.
     */
    void updateTitleMetadata(
            @Nonnull final UserDownloadMetadata titleMetadata, 
            @Nonnull  final ImmutableSet<OfferId> offerIds) {
        Preconditions.checkNotNull(titleMetadata, "titleMetadata");
        Preconditions.checkNotNull(offerIds, "titleOffers");

        mInitializationLatch.checkInitialized();
        final Key key = mLock.lock("updateTitleMetadata");
        try {
            final Optional<String> masterAsin = mDownloadsMemoryCache.getExistingMasterAsin(offerIds);
            if (masterAsin.isPresent() && !masterAsin.get().isEmpty()) {
                // The master asin map is updated before the downloads are looked up, so the lookup
                // below can resolve these offer ids.
                mDownloadsMemoryCache.updateMasterAsinMap(offerIds);

                // Matches downloads whose asin is the master asin or an alias of it.
                final ImmutableSet<UserDownload> allDownloads = getAllDownloads(masterAsin.get());

                if (!allDownloads.isEmpty()) {
                    // Transfer existing seasonMetadata to new titleMetadata object
                    final UserDownloadMetadata newTitleMetadata = UserDownloadMetadata.newBuilder(titleMetadata)
                                                .setSeasonMetadata(allDownloads.iterator().next().getTitleMetadata().getSeasonMetadata())
                                                .build();

                    // The new alias set holds exactly the offer ids passed in. Aliases a download
                    // had before are not carried over.
                    final Set<String> alises = Sets.newHashSet();
                    for (final OfferId offer : offerIds) {
                        alises.add(offer.getOfferId());
                    }

                    //Update each individual download and cache it
                    for (final UserDownload download : allDownloads) {
                        final UserDownload newDownload =
                                UserDownload.newBuilder(download)
                                        .setTitleMetadata(newTitleMetadata)
                                        .setTitleAliasSet(ImmutableSet.copyOf(alises)).build();

                        DLog.devf("DWNLD Update title metadata for %s", newDownload);
                        mDownloadsMemoryCache.update(newDownload);
                    }

                    //Update the info in the persistence storage once the cache has been updated
                    mPersistanceExecutor.submit(new UpdateTitleInfo(
                            allDownloads,
                            new OfferIndex(offerIds, masterAsin.get()),
                            newTitleMetadata));
                }
            }
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Returns the same download, so the future from remove() yields the record that was deleted.
     */
    private final class DeleteDiskPersistence implements Callable<UserDownload> {
        private final UserDownload mUserDownload;

        DeleteDiskPersistence(final UserDownload userDownload) {
            mUserDownload = userDownload;
        }

        @Override
        public UserDownload call() throws Exception {
            mDiskPersistance.delete(mUserDownload);
            return mUserDownload;
        }
    }

    /**
     * The future is not kept by the caller, so this runs as a plain Runnable.
     */
    private final class DeleteDisplayMessagesRecord implements Runnable {
        private final UserDownload mDownload;
        private final DownloadDisplayMessage mToDeleteMessage;

        DeleteDisplayMessagesRecord(
                @Nonnull final UserDownload download,
                @Nonnull final DownloadDisplayMessage toDeleteMessage) {
            mDownload = Preconditions.checkNotNull(download, "download");
            mToDeleteMessage = Preconditions.checkNotNull(toDeleteMessage, "toDeleteMessage");
        }

        @Override
        public void run() {
            mDiskPersistance.deleteDisplayMessageRecord(mDownload, mToDeleteMessage);
        }

    }

    /**
     * Writes a new record together with its offer lookups; the constructor accepts only QUEUEING
     * records.
     */
    private final class InsertDiskPersistence implements Callable<UserDownload> {
        private final UserDownload mDownload;
        private final ImmutableMap<ContentType, OfferIndex> mOfferAsinLookups;

        InsertDiskPersistence(final @Nonnull UserDownload download,
                final @Nonnull ImmutableMap<ContentType, OfferIndex> offerAsinLookups) {
            mDownload = Preconditions.checkNotNull(download, "download");
            mOfferAsinLookups = Preconditions.checkNotNull(offerAsinLookups, "offerAsinLookups");

            // This check runs on the calling thread while the task is being built, so a wrong
            // state throws from add() and nothing is queued.
            Preconditions.checkState(download.getState() == QUEUEING,
                    "Records for new content may not be written from the %s state (%s)",
                    download.getState(), download);
        }

        @Override
        public UserDownload call() throws Exception {
            mDiskPersistance.upsert(mDownload, mOfferAsinLookups);
            return mDownload;
        }
    }

    /**
     * Writes an existing record that has moved past QUEUEING and is not DELETED.
     */
    private final class UpdateDiskPersistence implements Callable<UserDownload> {
        private final UserDownload mDownload;

        UpdateDiskPersistence(final UserDownload download) {
            mDownload = download;

            // update() already limits states to UPDATE_ALLOWED_STATES, so these checks repeat that
            // rule on the calling thread before the task is queued.
            Preconditions.checkState(download.getState() != DELETED,
                    "Records for deleted content should never be written to disk persistence (%s)",
                    download);

            Preconditions.checkState(download.getState() != QUEUEING,
                    "Records for new records must be added before an update can be applied (%s)",
                    download);

        }

        @Override
        public UserDownload call() throws Exception {
            mDiskPersistance.upsert(mDownload);
            return mDownload;
        }
    }

    /**
     * Writes the new DRM record for the given downloads; the cache was already updated under
     * mLock.
     */
    private final class UpdateDrmRecordRunnable implements Runnable {
        private final ImmutableSet<UserDownload> mDownloads;
        private final String mDrmAssetId;
        private final DrmRecord mDrmRecord;

        /**
         * All three arguments must be non-null; each is checked before the task is queued.
         */
        UpdateDrmRecordRunnable(final @Nonnull ImmutableSet<UserDownload> downloads,
                final @Nonnull String drmAssetId, final DrmRecord drmRecord) {
            mDownloads = Preconditions.checkNotNull(downloads, "download");
            mDrmAssetId = Preconditions.checkNotNull(drmAssetId, "drmAssetId");
            mDrmRecord = Preconditions.checkNotNull(drmRecord, "drmRecord");
        }

        @Override
        public void run() {
            mDiskPersistance.updateDrmRecord(mDownloads, mDrmAssetId, mDrmRecord);
        }
    }

    /**
     * Writes season and series data for downloads whose cache entries were already updated.
     */
    private final class UpdateSeasonAndSeriesInfo implements Runnable {
        private final ImmutableSet<UserDownload> mDownloads;
        private final OfferIndex mSeasonIndex;
        private final OfferIndex mSeriesIndex;
        private final SeasonMetadata mSeasonMetadata;

        UpdateSeasonAndSeriesInfo(final @Nonnull ImmutableSet<UserDownload> downloads,
                final @Nonnull OfferIndex seasonIndex,
                final OfferIndex seriesIndex,
                final SeasonMetadata seasonMetadata) {
            // Only the set is checked; the indexes and metadata come straight from
            // updateSeasonMetadata.
            mDownloads = Preconditions.checkNotNull(downloads, "download");
            mSeasonIndex = seasonIndex;
            mSeriesIndex = seriesIndex;
            mSeasonMetadata = seasonMetadata;
        }

        @Override
        public void run() {
            mDiskPersistance.upsertSeasonAndSeriesData(mDownloads, mSeasonIndex, mSeriesIndex,
                    mSeasonMetadata);
        }
    }

    /**
     * Writes title data for downloads whose cache entries were already updated.
     */
    private final class UpdateTitleInfo implements Runnable {
        private final ImmutableSet<UserDownload> mDownloads;
        private final OfferIndex mTitleIndex;
        private final UserDownloadMetadata mTitleMetadata;

        UpdateTitleInfo(final @Nonnull ImmutableSet<UserDownload> downloads,
                final OfferIndex titleIndex,
                final UserDownloadMetadata titleMetadata) {
            // Only the set is checked; the index and metadata come straight from
            // updateTitleMetadata.
            mDownloads = Preconditions.checkNotNull(downloads, "download");
            mTitleIndex = titleIndex;
            mTitleMetadata = titleMetadata;
        }

        @Override
        public void run() {
            mDiskPersistance.upsertTitleData(mDownloads, mTitleIndex, mTitleMetadata);
        }
    }
}
