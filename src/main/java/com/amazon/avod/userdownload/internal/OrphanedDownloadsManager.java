package com.amazon.avod.userdownload.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.fileio.ExternalStorageStatusChangeListener;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Manages automatically detecting and cleaning up orphaned downloads.
 * An orphaned download is a download that was found on disk during
 * the scan but has no corresponding download in the database.
 * These downloads are cleaned up asynchronously during initialization.
 */
public class OrphanedDownloadsManager {
    /**
     * Guards clearOrphanedDownloads: the executor, reporter and rights manager are only set in
     * initialize and stay null until then.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    private final UserDownloadPersistence mUserDownloadPersistence;
    private final AndroidIdentity mIdentity;
    private final StorageHelper mStorageHelper;

    private UserDownloadExecutor mUserDownloadExecutor;
    private UserDownloadEventReporter mUserDownloadEventReporter;
    private RightsManager mRightsManager;

    private final ExternalStorageStatusChangeListener mListener = new ExternalStorageStatusChangeListener() {
        @Override
        public void onExternalStorageMounted() {
            // A newly mounted SD card may hold files with no database row, so the full scan runs
            // again. It runs on whichever thread delivers this callback.
            clearOrphanedDownloads();
        }

        @Override
        public void onExternalStorageUnmounted() {
            //do nothing
        }
    };

    OrphanedDownloadsManager(@Nonnull final UserDownloadPersistence userDownloadPersistence,
                             @Nonnull final AndroidIdentity androidIdentity,
                             @Nonnull final StorageHelper storageHelper) {
        mUserDownloadPersistence = Preconditions.checkNotNull(userDownloadPersistence);
        mIdentity = Preconditions.checkNotNull(androidIdentity);
        mStorageHelper = Preconditions.checkNotNull(storageHelper);
    }

    /**
     * Compares the canonical paths of the files on disk against those from the database.
     * Returns no files if a database path cannot be made canonical.
     *
     * Note that this method only returns the files identified as orphan files: it does not
     * delete the files themselves.
     */
    @Nonnull
    private ImmutableSet<File> identifyOrphanedFiles(@Nonnull final ImmutableSet<File> filesOnDisk,
                                                     @Nonnull final ImmutableSet<File> filesFromDatabase) {

        // Canonical paths resolve "." and ".." segments and symbolic links, so two spellings of
        // the same location compare equal.
        final ImmutableSet.Builder<File> canonicalFilesFromDatabaseBuilder = ImmutableSet.builder();
        for (final File fileFromDatabase : filesFromDatabase) {
            try {
                canonicalFilesFromDatabaseBuilder.add(fileFromDatabase.getCanonicalFile());
            } catch (final IOException e) {
                DLog.warnf("DWNLD Couldn't parse canonical file path for download: %s", DLog.maskString(fileFromDatabase));
                // One unresolvable database path aborts the whole comparison. Without the complete
                // set, that download's files would look orphaned and be deleted.
                return ImmutableSet.of();
            }
        }
        final ImmutableSet<File> canonicalFilesFromDatabase = canonicalFilesFromDatabaseBuilder.build();

        final ImmutableSet.Builder<File> canonicalFilesOnDiskBuilder = ImmutableSet.builder();
        for (final File fileOnDisk : filesOnDisk) {
            try {
                canonicalFilesOnDiskBuilder.add(fileOnDisk.getCanonicalFile());
            } catch (final IOException e) {
                // Unresolvable disk entries are only skipped, so they are never deleted in this
                // pass.
                DLog.warnf("DWNLD Couldn't parse canonical file path for content on disk: %s", DLog.maskString(fileOnDisk));
            }
        }

        // Orphans are disk entries whose canonical path matches no database path. For example,
        // disk {A, B, C} and database {B} give orphans {A, C}.
        final Set<File> orphanFiles = Sets.difference(canonicalFilesOnDiskBuilder.build(), canonicalFilesFromDatabase);
        // The same difference on the paths as given. It is only used as a cross-check on the
        // canonical result.
        final Set<File> absoluteOrphanFiles = Sets.difference(filesOnDisk, filesFromDatabase);

        // Report when the canonical and the absolute comparison disagree
        if (orphanFiles.size() < absoluteOrphanFiles.size()) {
            DLog.logf("DWNLD AIVMCCORE-2849:CanonicalFileMismatch");
            Profiler.reportCounterMetric(new SimpleCounterMetric("AIVMCCORE-2849:CanonicalFileMismatch-DownloadCount",
                    SimpleCounterMetric.DEFAULT_TYPE_LIST, absoluteOrphanFiles.size() - orphanFiles.size()));
            Profiler.incrementCounter("AIVMCCORE-2849:CanonicalFileMismatch-Occurrence");
        } else if (orphanFiles.size() > absoluteOrphanFiles.size()) {
            DLog.errorf("DWNLD AIVMCCORE-2849:UnexpectedCanonicalFileMismatch: more downloads were orphaned based on canonical file comparison than absolute file comparison. This should not be possible");
            Profiler.incrementCounter("AIVMCCORE-2849:CanonicalFileMismatch-Unexpected");
            // When canonical comparison finds more orphans than plain comparison, nothing is
            // deleted rather than risk removing tracked downloads.
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(orphanFiles);
    }

    /**
     * Lists the entries of a download directory, skipping .nomedia files
     * @param downloadDir Directory to be parsed
     */
    @Nonnull
    private ImmutableSet<File> getDownloadDirectories(@Nonnull final File downloadDir)
    {
        final FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(@Nonnull final File fileToInspect) {
                // Ensure .nomedia files are not identified as orphans
                final String filename = fileToInspect.getName();
                // .nomedia marker files never have a database row, so without this filter they
                // would be deleted on every scan.
                return !".nomedia".equals(filename);
            }
        };

        final File[] downloads = downloadDir.listFiles(fileFilter);

        // listFiles returns null when the directory is missing or cannot be read. That case is
        // treated as empty, so nothing gets deleted.
        return downloads == null
                ? ImmutableSet.<File>of()
                : ImmutableSet.copyOf(downloads);
    }

    /**
     * Identify the files in the download directory that do not have corresponding entry in the downloads database and attempts to delete them.
     *
     * @param downloadDirectoriesToScan Which directories to check for untracked downloads
     * @param canonicalFileNamesFromDatabase A set containing the filenames
     *                                       of all active downloads in the database
     * @param userDownloadLocation The download location enum from which to report metrics
     */
    private void deleteOrphansAndReport(@Nonnull final ImmutableSet<File> downloadDirectoriesToScan,
                                        @Nonnull final ImmutableSet<File> canonicalFileNamesFromDatabase,
                                        @Nonnull final UserDownloadLocation userDownloadLocation) {

        // Delete the orphaned files.
        final ImmutableSet<File> orphanedDownloadsOnDisk =
                identifyOrphanedFiles(
                        downloadDirectoriesToScan,
                        canonicalFileNamesFromDatabase);

        // Store the ones deleted successfully
        final ImmutableSet<File> orphanedDownloadsDeleted = mStorageHelper.deleteSharedStorageFilesAsync(orphanedDownloadsOnDisk);

        // Report what was deleted successfully
        for (final File orphanedDownloadDeleted : orphanedDownloadsDeleted) {
            // Only files returned by the delete call count as successes.
            mUserDownloadEventReporter.reportOrphanedFileDeletionAttempt(orphanedDownloadDeleted,
                    userDownloadLocation,
                    Result.Success);

        }

        // Report the downloads that were orphaned yet were unable to be deleted
        for (final File orphanedDownloadFailedToDelete: Sets.difference(orphanedDownloadsOnDisk, orphanedDownloadsDeleted)) {
            // Every orphan not returned by the delete call is reported once as a failure.
            mUserDownloadEventReporter.reportOrphanedFileDeletionAttempt(orphanedDownloadFailedToDelete,
                    userDownloadLocation,
                    Result.Failure);

        }
    }

    /**
     * Deletes the downloads of users who are no longer registered, then deletes the files
     * in the download directories that have no matching download in the database.
     */
    public void clearOrphanedDownloads() {

        // Throws if initialize has not completed, because the executor and reporter would still be
        // null.
        mInitializationLatch.checkInitialized();
        // Iterate over all downloads for registered users, and delete them if their
        // owner is no longer registered.
        final HouseholdInfo householdInfo = mIdentity.getHouseholdInfo();
        for (final UserDownload download : mUserDownloadPersistence.getAllDownloads(
                new DeregisteredUserDownloadFilter(householdInfo))) {
            // The database row goes first. If removing the file then fails, the file has no row
            // and is picked up by the orphan scan below or by a later pass.
            mUserDownloadExecutor.deleteSync(download, DeletionCause.AUTOMATIC_ORPHANED_USER);
            final ImmutableSet<File> downloadsToDelete = ImmutableSet.of(download.getStoragePath());
            final ImmutableSet<File> deletedDownloads = mStorageHelper.deleteSharedStorageFilesAsync(downloadsToDelete);
            // An empty result means the single storage path was not reported as deleted.
            if (deletedDownloads.isEmpty()) {
                DLog.warnf("DWNLD Download deleted for orphaned user but download file could not be removed: %s", download);
                Profiler.incrementCounter("DownloadDeletionFailed:OrphanedUser");
            }
        }

        final ImmutableSet<File> fileNamesFilteredByDirectoryInternal = getDownloadDirectories(mStorageHelper.getInternalDownloadDir());
        final Optional<File> potentialExternalDownloadsDir = mStorageHelper.getExternalDownloadDir();
        // With no external directory an empty set is scanned, so no SD card events are reported.
        final ImmutableSet<File> fileNamesFilteredByExternalDirectory =
                !potentialExternalDownloadsDir.isPresent()
                        ? ImmutableSet.<File>of()
                        : getDownloadDirectories(potentialExternalDownloadsDir.get());

        // Create a set of file names to use as a baseline in searching for orphaned downloads
        final ImmutableSet.Builder<File> canonicalFilesFromDatabaseBuilder = ImmutableSet.builder();
        // The baseline holds every remaining download regardless of owner. Downloads of
        // deregistered owners were already deleted above and no longer protect their paths.
        for (final UserDownload userDownload : mUserDownloadPersistence.getAllDownloads()) {
            // These are stored paths as recorded. identifyOrphanedFiles makes them canonical
            // before comparing.
            canonicalFilesFromDatabaseBuilder.add(userDownload.getStoragePath());
        }

        final ImmutableSet<File> canonicalFilesFromDatabase = canonicalFilesFromDatabaseBuilder.build();

        // Both locations are checked against the same full database set, so a download tracked on
        // either storage protects its path wherever it appears.
        deleteOrphansAndReport(fileNamesFilteredByDirectoryInternal,
                canonicalFilesFromDatabase,
                UserDownloadLocation.INTERNAL_STORAGE);

        deleteOrphansAndReport(fileNamesFilteredByExternalDirectory,
                canonicalFilesFromDatabase,
                UserDownloadLocation.SD_CARD);
    }

    public void initialize(@Nonnull final RightsManager rightsManager,
                           @Nonnull final UserDownloadExecutor userDownloadExecutor,
                           @Nonnull final UserDownloadEventReporter userDownloadEventReporter) {

        mInitializationLatch.start(30L, TimeUnit.SECONDS);

        // These fields are assigned between start and complete, so checkInitialized can only pass
        // once all three are set.
        mUserDownloadExecutor = Preconditions.checkNotNull(userDownloadExecutor, "userDownloadExecutor");
        mUserDownloadEventReporter = Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        mRightsManager = Preconditions.checkNotNull(rightsManager, "rightsManager");

        mInitializationLatch.complete();

        // The listener is registered after complete, so a mount callback cannot reach
        // clearOrphanedDownloads before its dependencies exist.
        mStorageHelper.addExternalStorageStatusChangeListener(mListener);

        // If the directory is deleted while the application is not running, we'll bulk release all the rights.
        mStorageHelper.runIfClearedDataOnAppStartup(
                new Runnable() {
                    @Override
                    public void run() {
                        // Rights are released for every user, not only the current one.
                        mRightsManager.bulkReleaseRightsForAllUsers();
                    }
                });

        // Use new single threaded executor to ensure only called off main thread
        final ExecutorService executorService = ExecutorBuilder.newBuilderFor(this, "DeleteOrphanedDownloads")
                .withFixedThreadPoolSize(1)
                .build();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                clearOrphanedDownloads();
            }
        });
        // shutdown still lets the queued scan run, then frees the thread. This executor accepts no
        // further tasks.
        executorService.shutdown();
    }

    private static class DeregisteredUserDownloadFilter extends UserDownloadFilter {
        private final HouseholdInfo mHouseholdInfo;
        DeregisteredUserDownloadFilter(@Nonnull final HouseholdInfo householdInfo) {
            mHouseholdInfo = Preconditions.checkNotNull(householdInfo, "householdInfo");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            // A download counts as deregistered when its owner id has no registered user in the
            // household. The household is read once at the start of each clear pass.
            return !mHouseholdInfo.getRegisteredUser(download.getOwnerId()).isPresent();
        }
    }
}
