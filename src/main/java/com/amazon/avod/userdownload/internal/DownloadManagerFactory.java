/*
 * Builds DownloadManager instances from one set of shared download components, returning either a
 * working manager or a no-op one. The constructor checks its dependencies and builds a single
 * license helper factory that every real manager from this factory reuses. For a real manager, one
 * persistence object is made first and handed to the executor, the orphaned-downloads manager and
 * the manager itself, so all three work on the same download records. The executor and its queue
 * manager in turn share one pause token vendor and one enabled-status object. The protected create
 * methods can be overridden by subclasses.
 */
package com.amazon.avod.userdownload.internal;

import android.content.Context;

import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.QueuedInSessionNotificationManager;
import com.amazon.avod.userdownload.internal.database.DownloadsDatabase;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import javax.annotation.Nonnull;

/**
 * Factory for DownloadManager objects.
 */
public class DownloadManagerFactory {

    private final DownloadSharedComponents mSharedComponents;
    private final RightsManager mRightsManager;
    private final ReadyNowFacilitator mReadyNowFacilitator;
    private final UserDownloadLicenseHelper.Factory mLicenseHelperFactory;
    private final Supplier<QueuedInSessionNotificationManager> mSessionNotificationManager;

    @Nonnull
    public DownloadManagerFactory(@Nonnull final DownloadSharedComponents sharedComponents,
                                  @Nonnull final RightsManager rightsManager,
                                  @Nonnull final ReadyNowFacilitator readyNowFacilitator,
                                  @Nonnull final Supplier<QueuedInSessionNotificationManager> sessionNotificationManager) {
        mSharedComponents = Preconditions.checkNotNull(sharedComponents, "sharedComponents");
        mRightsManager = Preconditions.checkNotNull(rightsManager, "rightsManager");
        mReadyNowFacilitator = Preconditions.checkNotNull(readyNowFacilitator, "readyNowFacilitator");
        mSessionNotificationManager = Preconditions.checkNotNull(sessionNotificationManager, "sessionNotificationManager");
        // Built once here from the queue config, event reporter and ready-now facilitator, so all
        // real managers created by this factory share the same license helper factory.
        mLicenseHelperFactory = new UserDownloadLicenseHelper.Factory(mSharedComponents.getQueueConfig(),
                mSharedComponents.getEventReporter(),
                mReadyNowFacilitator);
    }

    @Nonnull
    private DownloadManager createNoopManager(@Nonnull final Context context) {
        // The no-op manager gets its own new PauseTokenVendor and DownloadsDatabase, which no real
        // manager shares.
        return new NoOpDownloadManager(mSharedComponents.getEventReporter(),
                new PauseTokenVendor(),
                mSharedComponents.getStorageHelper(),
                new DownloadsDatabase());
    }

    @Nonnull
    private DownloadManager createRealManager(@Nonnull final Context context) {
        // Each call makes a new persistence, so two real managers from one factory do not share
        // download records; within one manager the executor, orphaned-downloads manager and
        // manager all receive this same instance.
        final UserDownloadPersistence userDownloadPersistence = createPersistence();

        final UserDownloadExecutor userDownloadExecutor = createExecutor(context, userDownloadPersistence);

        final OrphanedDownloadsManager orphanedDownloadsManager = createOrphanedDownloadsManager(userDownloadPersistence);
        return new DefaultDownloadManager(
                mSharedComponents,
                userDownloadPersistence,
                userDownloadExecutor,
                mRightsManager,
                mLicenseHelperFactory,
                orphanedDownloadsManager,
                context);
    }

    @Nonnull
    @VisibleForTesting
    protected UserDownloadExecutor createExecutor(@Nonnull final Context context,
                                                  @Nonnull final UserDownloadPersistence userDownloadPersistence) {
        // The same vendor and enabled-status objects go to both the queue manager and the executor
        // below, so a pause or enable change seen by one is seen by the other.
        final PauseTokenVendor pauseTokenVendor = new PauseTokenVendor();
        final DownloadEnabledStatus downloadEnabledStatus = new DownloadEnabledStatus();
        final DownloadQueueManager downloadQueueManager = new DownloadQueueManager(
                userDownloadPersistence,
                mSharedComponents.getQueueConfig(),
                mSharedComponents.getConnectionManager(),
                mSharedComponents.getDownloadSharing(),
                mSharedComponents.getIdentity(),
                downloadEnabledStatus,
                pauseTokenVendor);
        // The session notification supplier is read here, once per executor, rather than in the
        // constructor.
        return new UserDownloadExecutor(userDownloadPersistence,
                mSharedComponents.getDownloadNotifier(),
                mSharedComponents.getAvailabilityCache(),
                mSharedComponents.getDownloadSharing(),
                downloadQueueManager,
                mSharedComponents.getEventReporter(),
                mSharedComponents.getLocationConfig(),
                pauseTokenVendor,
                downloadEnabledStatus,
                mSharedComponents.getQueueConfig(),
                mSharedComponents.getStorageHelper(),
                mSharedComponents.getIdentity(),
                mReadyNowFacilitator,
                mSharedComponents.getAppUidManager(),
                context,
                mSessionNotificationManager.get());
    }

    @Nonnull
    public DownloadManager createManager(@Nonnull final Context context, final boolean useRealDownloadManager) {
        // true builds the full persistence, executor and orphan-handling stack; false gives a
        // manager backed only by the event reporter, storage helper and a fresh database.
        if (useRealDownloadManager) {
            return createRealManager(context);
        } else {
            return createNoopManager(context);
        }
    }

    @Nonnull
    @VisibleForTesting
    protected OrphanedDownloadsManager createOrphanedDownloadsManager(
            @Nonnull final UserDownloadPersistence userDownloadPersistence) {
        return new OrphanedDownloadsManager(userDownloadPersistence, mSharedComponents.getIdentity(), mSharedComponents.getStorageHelper());
    }

    @Nonnull
    @VisibleForTesting
    protected UserDownloadPersistence createPersistence() {
        // Combines the shared storage helper with a new disk persistence, so each call yields
        // independent disk state.
        return new UserDownloadPersistence(mSharedComponents.getStorageHelper(), new UserDownloadDiskPersistence());
    }

}
