/*
 * Bridges the app's download manager and a ReadyNow communicator, forwarding download events one
 * way and cache changes the other. initialize must run first: it starts the latch, stores the
 * communicator, decides support in initializeReadyNow (swapping in a no-op communicator when
 * unsupported), completes the latch and registers an app-visibility listener.
 * onDownloadStateChanged then routes each event to ReadyNow status reporting for downloads owned
 * by the ReadyNow package while support is on, or to per-type count reporting and license release
 * for every other download. Each return to the foreground starts a thread that removes downloads
 * ReadyNow deleted, skipped when mLastRNSyncTime shows no newer cache change.
 */
package com.amazon.avod.readynow;

import android.content.Context;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.readynow.suggestions.ReadyNowSuggestionsManager;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadChangeListener;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Intermediate AIV code that is responsible for:
 * <ol>
 *     <li>Determining if ReadyNow support should be enabled</li>
 *     <li>Handling ReadyNow downloads with special logic</li>
 *     <li>Translating UserDownload into ReadyNow API calls after filtering for downloads originating from ReadyNow app.</li>
 *     <li>Keeping the AIV's Downloads database in sync with ReadyNow's cache state</li>
 * </ol>
 */
public class ReadyNowFacilitator implements UserDownloadChangeListener {
    /**
     * Started in initialize with a 60-second limit and completed once the communicator and support
     * flag are set; most public methods call checkInitialized on it before touching
     * mReadyNowCommunicator.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Receives a do-not-download report for the ASIN of each ReadyNow download removed through
     * delete.
     */
    private final ReadyNowSuggestionsManager mReadyNowSuggestionsManager = new ReadyNowSuggestionsManager();

    private final @Nonnull AndroidIdentity mIdentity;
    private final @Nonnull ReadyNowDownloadRetryConfig mRetryConfig;
    private final @Nonnull DownloadQueueConfig mDownloadQueueConfig;
    private final @Nonnull AppUidManager mAppUidManager;
    private final @Nonnull DeviceProperties mDeviceProperties;
    private final @Nonnull UserDownloadEventReporter mUserDownloadEventReporter;

    /**
     * Not final: initialize and reinitializeOnIdentityChange assign it, and initializeReadyNow
     * replaces it with a NoOpReadyNowCommunicator when support is off; it stays null until
     * initialize runs.
     */
    private ReadyNowCommunicator mReadyNowCommunicator;

    /**
     * Written only by initializeReadyNow; because isReadyNowDownload requires it, every download
     * takes the non-ReadyNow path while it is false.
     */
    private boolean mIsReadyNowSupported = false;

    /** ReadyNow cache update time at the last sync with ReadyNow. */
    private long mLastRNSyncTime = Long.MIN_VALUE;


    /**
     * Fetches the instance of this class created by {@link Downloads}.
     *
     * @return The instance of this class created by {@link Downloads}.
     */
    @Deprecated
    @Nonnull
    public static ReadyNowFacilitator getInstance() {
        return Downloads.getInstance().getReadyNowFacilitator();
    }

    /**
     * Only null-checks and stores collaborators; the communicator is supplied later by initialize,
     * so nothing that uses it works before then.
     */
    public ReadyNowFacilitator(final @Nonnull AndroidIdentity identity,
                               final @Nonnull ReadyNowDownloadRetryConfig retryConfig,
                               final @Nonnull DownloadQueueConfig downloadQueueConfig,
                               final @Nonnull AppUidManager appUidManager,
                               final @Nonnull DeviceProperties deviceProperties,
                               final @Nonnull UserDownloadEventReporter eventReporter) {
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mRetryConfig = Preconditions.checkNotNull(retryConfig, "retryConfig");
        mDownloadQueueConfig = Preconditions.checkNotNull(downloadQueueConfig, "downloadQueueConfig");
        mAppUidManager = Preconditions.checkNotNull(appUidManager, "appUidManager");
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mUserDownloadEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
    }

    /**
     * Matches the download whose owning-app-specific id, parsed as a long, equals the given id;
     * for example id "42" matches 42, and a download with no such id never matches.
     */
    private static class ReadyNowIdFilter extends UserDownloadFilter {
        private long mReadyNowDownloadId;

        ReadyNowIdFilter(final long readyNowDownloadId) {
            mReadyNowDownloadId = readyNowDownloadId;
        }

        @Override
        public boolean apply(@Nonnull final UserDownload userDownload) {
            final Optional<String> readyNowId = userDownload.getOwningAppSpecificId();
            if (readyNowId.isPresent()) {
                try {
                    return Long.parseLong(readyNowId.get()) == mReadyNowDownloadId;
                } catch (final NumberFormatException e) {
                    // A non-numeric id is handed to propagateIfWeakMode; if that returns, the
                    // download simply does not match.
                    Throwables2.propagateIfWeakMode(DWNLD_TAG_READYNOW, e);
                }
            }

            return false;
        }
    }

    /**
     * Inner rather than static because apply calls the outer isReadyNowDownload, so it depends on
     * the current support flag.
     */
    private class TypeBasedWithoutReadyNowDownloadFilter extends UserDownloadFilter {

        private final User mUser;
        private final UserDownloadType mType;

        TypeBasedWithoutReadyNowDownloadFilter(final @Nonnull User user, final UserDownloadType type) {
            mUser = Preconditions.checkNotNull(user, "user");
            mType = Preconditions.checkNotNull(type, "type");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload userDownload) {
            // A download matches only if it is not a ReadyNow download, belongs to the user's
            // account and has exactly the filter's type.
            return !isReadyNowDownload(userDownload) && userDownload.getOwnerId().equals(mUser.getAccountId()) && mType
                    == userDownload.getType();
        }
    }

    /**
     * Both outcomes are only logged; no download state changes here.
     */
    private static class ReadyNowStorageCleanupCallback implements StorageCleanupCallback {
        @Override
        public void onCleanupComplete() {
            DLog.logf(DWNLD_TAG_READYNOW + " ReadyNow indiciated clean up for requestStorage completed successfully");
        }

        @Override
        public void onCleanupFailed() {
            DLog.warnf(DWNLD_TAG_READYNOW + " ReadyNow failed to clean up its cache");
        }
    }

    /**
     * Used by requestLicenseIfApplicable; for each item ReadyNow reports deleted it removes the
     * matching local download record, whatever the success flag says.
     */
    private static class ReleaseReadyNowDownloadLicenseCallback implements ReleaseLicenseCallback {

        @Override
        public void onDeleteOperationComplete() {
            // no-op
        }

        @Override
        public void onItemDeleteComplete(final long id, boolean wasSuccessful) {
            final UserDownloadManager downloadManager = UserDownloadManager.getInstance();
            // Blocks the callback thread until the download manager is initialized so the lookup
            // below sees its downloads.
            downloadManager.waitOnInitializationUninterruptibly();
            Optional<UserDownload> userDownload = downloadManager.getDownload(new ReadyNowIdFilter(id));
            if (userDownload.isPresent()) {
                // The deletion cause marks this as an automatic license release rather than a user
                // action.
                downloadManager.delete(userDownload.get(), DeletionCause.AUTOMATIC_RELEASE_LICENSE);
            } else {
                DLog.warnf("%s The metadata for ReadyNow download %s doesn't exist.", DWNLD_TAG_READYNOW, id);
            }
        }
    }

    private static final String DWNLD_TAG_READYNOW = "DWNLD RN";

    /**
     * Returns true for ReadyNow downloads; otherwise raises a weak state failure and returns its
     * result, which callers use to skip forwarding to the communicator.
     */
    private boolean checkReadyNowDownloadWeakly(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "download");

        return Preconditions2.checkStateWeakly(isReadyNowDownload(download), "%s This is not a ReadyNow download: %s", DWNLD_TAG_READYNOW, download);
    }

    /**
     * Every UserDownloadType becomes a key, with 0 when the user has no non-ReadyNow downloads of
     * that type.
     */
    private Map<UserDownloadType, Integer> getDownloadCountsWithoutReadyNow(final User user) {
        final UserDownloadManager userDownloadManager = UserDownloadManager.getInstance();
        final Map<UserDownloadType, Integer> downloadCounts = new HashMap<>();

        for (final UserDownloadType type : UserDownloadType.values()) {
            final Set<UserDownload> downloads = userDownloadManager.getDownloads(new TypeBasedWithoutReadyNowDownloadFilter(user, type));
            downloadCounts.put(type, downloads.size());
        }
        return downloadCounts;
    }

    /**
     * Support needs all four conditions: the caller's flag, a valid current user, ReadyNow
     * installed and a device that is not a kids-edition device.
     */
    private void initializeReadyNow(final boolean isReadyNowSupportedForCustomerByVpsDe) {
        final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();

        // validateUserForReadyNow queries mReadyNowCommunicator, so the communicator must be
        // assigned before this runs.
        if (isReadyNowSupportedForCustomerByVpsDe && validateUserForReadyNow(currentUser) && mAppUidManager.isReadyNowInstalled() && !mDeviceProperties
                .isKidsEditionDevice()) {
            DLog.logf("%s ReadyNow is installed and supported on device", DWNLD_TAG_READYNOW);
            mIsReadyNowSupported = true;
        } else {
            // The log re-evaluates each condition to show which one failed.
            DLog.logf("%s Disabling readyNow support: ReadyNow supported : %b ReadyNow supported for user: %b Installed : %b  Kids Edition flag : %b",
                    DWNLD_TAG_READYNOW, isReadyNowSupportedForCustomerByVpsDe, validateUserForReadyNow(currentUser), mAppUidManager.isReadyNowInstalled(),
                     mDeviceProperties.isKidsEditionDevice());
            // Disables ReadyNow through the real communicator before it is replaced, since the
            // no-op one would not pass the call on.
            mReadyNowCommunicator.setReadyNowEnabled(false);
            mReadyNowCommunicator = new NoOpReadyNowCommunicator();
            mIsReadyNowSupported = false;
        }

        // Runs on both paths, so when support is off it is the no-op communicator that gets
        // initialized.
        mReadyNowCommunicator.initialize(mUserDownloadEventReporter);
    }

    /**
     * Maps states to reports by progress: QUEUED, PAUSED or WAITING at 0% report ENQUEUE_SUCCESS,
     * the same states above 0% report DOWNLOAD_PAUSED, DOWNLOADING reports progress and DOWNLOADED
     * reports success; DELETED only resets retries and other states report nothing.
     */
    private void onReadyNowDownloadStateChanged(@Nonnull final UserDownload download) {
        final UserDownloadState jobState = download.getState();

        if (jobState == UserDownloadState.QUEUED && download.getPercentage() == 0.0F) {
            mReadyNowCommunicator.reportStatus(download, ReportState.ENQUEUE_SUCCESS);
        } else if (jobState == UserDownloadState.PAUSED && download.getPercentage() == 0.0F) {
            mReadyNowCommunicator.reportStatus(download, ReportState.ENQUEUE_SUCCESS);
        } else if (jobState == UserDownloadState.WAITING && download.getPercentage() == 0.0F) {
            mReadyNowCommunicator.reportStatus(download, ReportState.ENQUEUE_SUCCESS);
        } else if (jobState == UserDownloadState.DOWNLOADED) {
            mReadyNowCommunicator.reportStatus(download, ReportState.DOWNLOAD_SUCCESS);
            // The retry counter is one object shared by all ReadyNow downloads, so any completed
            // download resets it.
            mRetryConfig.resetRetryAttempt();
        } else if (jobState == UserDownloadState.DOWNLOADING) {
            mReadyNowCommunicator.reportStatus(download, ReportState.DOWNLOAD_IN_PROGRESS);
        } else if (jobState == UserDownloadState.QUEUED && download.getPercentage() > 0.0F) {
            mReadyNowCommunicator.reportStatus(download, ReportState.DOWNLOAD_PAUSED);
        } else if (jobState == UserDownloadState.PAUSED && download.getPercentage() > 0.0F) {
            mReadyNowCommunicator.reportStatus(download, ReportState.DOWNLOAD_PAUSED);
        } else if (jobState == UserDownloadState.WAITING && download.getPercentage() > 0.0F) {
            mReadyNowCommunicator.reportStatus(download, ReportState.DOWNLOAD_PAUSED);
        } else if (jobState == UserDownloadState.DELETED) {
            mRetryConfig.resetRetryAttempt();
        } else if (jobState == UserDownloadState.ERROR) {
            // A missing error code fails weakly, and a blacklisted code skips retrying; both go on
            // to report DOWNLOAD_FAILED.
            final Set<String> retryErroredDownloadErrorCodeBlacklist = mDownloadQueueConfig.getRetryErroredDownloadErrorCodeBlacklist();
            if (!download.getErrorCode().isPresent()) {
                Preconditions2.failWeakly("%s Error code is missing for errored download: %s", DWNLD_TAG_READYNOW, download);
            } else if(retryErroredDownloadErrorCodeBlacklist.contains(download.getErrorCode().get().getName())) {
                // skip retry if error code of download is set as not retry-able in config.
            } else if (mRetryConfig.getRetryAttempt() < mRetryConfig.getRetryLimit()) {
                DLog.warnf("%s download %s is in a retry-able error state with %d retries left",
                        DWNLD_TAG_READYNOW, download, mRetryConfig.getRetryLimit() - mRetryConfig.getRetryAttempt());
                mRetryConfig.incrementRetryAttempt();
                // skip report status since this download will not be removed yet
                return;
            }
            mReadyNowCommunicator.reportStatus(download, ReportState.DOWNLOAD_FAILED);
        }
    }

    /**
     * Does nothing without a current user; otherwise reports per-type counts when a download
     * starts or is deleted, and may release a license on errors.
     */
    private void onUserDownloadStateChanged(@Nonnull final UserDownload download) {
        final UserDownloadState jobState = download.getState();
        final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();

        if (currentUser.isPresent()) {
            // && binds tighter than ||, so DELETED triggers a count report at any percentage,
            // while DOWNLOADING does only at exactly 0%.
            if (jobState == UserDownloadState.DOWNLOADING && download.getPercentage() == 0.0F || jobState == UserDownloadState.DELETED) {
                final User user = currentUser.get();
                mReadyNowCommunicator.reportDownloadCounts(getDownloadCountsWithoutReadyNow(user), user);
            } else if (download.getState() == UserDownloadState.ERROR) {
                requestLicenseIfApplicable(download);
            }

            // Clears the per-ASIN deletion count once the title finishes or is removed, so later
            // errors may release licenses again.
            if (mRetryConfig.hasDeletedForRetry(download.getAsin()) && (jobState == UserDownloadState.DELETED || jobState == UserDownloadState
                    .DOWNLOADED)) {
                mRetryConfig.resetNumDeletions(download.getAsin());
            }
        }
    }

    // On a missing-download-rights error, asks ReadyNow to release a license, as long as the deletion limit for the title hasn't been reached.
    private void requestLicenseIfApplicable(final UserDownload download) {
        // The deletion count is raised right after requesting one release, so belowDeletionLimit
        // caps releases per ASIN until resetNumDeletions; the callback deletes whichever download
        // ReadyNow reports, matched by its id.
        if(!download.getErrorCode().isPresent()) {
            Throwables2.propagateIfWeakMode("Download", "Error Code is missing for Errored download job");
        } else if (download.getErrorCode().get() == ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS && mRetryConfig.belowDeletionLimit(download.getAsin())) {
            releaseReadyNowDownloadLicense(new ReleaseReadyNowDownloadLicenseCallback());
            mRetryConfig.incrementNumDeletions(download.getAsin());
        }
    }

    /**
     * A new listener each call; initialize calls it once.
     */
    private AIVAppStateListener getAIVAppStateListener() {
        return new AIVAppStateListener();
    }

    /**
     * True only when a user is present and either the optional equals the household's device
     * primary user or the communicator accepts a secondary account with that user's child flag.
     */
    private boolean validateUserForReadyNow(final @Nonnull Optional<User> user) {
        return user.isPresent() && (user.equals(mIdentity.getHouseholdInfo().getDevicePrimaryUser()) || mReadyNowCommunicator
                .isSecondaryAccountSupported(user.get().isChild()));
    }

    /**
     * Non-ReadyNow downloads fail the weak check and are neither deleted through ReadyNow nor
     * reported to the suggestions manager.
     */
    public void delete(final @Nonnull UserDownload download, final @Nonnull DeletionCause reason) {
        mInitializationLatch.checkInitialized();
        if (checkReadyNowDownloadWeakly(download)) {
            mReadyNowCommunicator.delete(download, reason);
            mReadyNowSuggestionsManager.reportDoNotDownload(download.getAsin());
        }
    }

    @Override
    @Nonnull
    public Predicate<UserDownload> getFilterForCallback() {
        // Receives every download; the ReadyNow split happens in onDownloadStateChanged.
        return Predicates.alwaysTrue();
    }

    /** {@inheritDoc} */
    @Override
    public ImmutableSet<User> getListeningUsers() {
        // Holds just the current user, or is empty when there is none.
        return ImmutableSet.copyOf(mIdentity.getHouseholdInfo().getCurrentUser().asSet());
    }

    public void initialize(final @Nonnull Context context,
                           final @Nonnull ReadyNowCommunicator readyNowCommunicator,
                           final @Nonnull ApplicationVisibilityTracker applicationVisibilityTracker,
                           final boolean isReadyNowSupported) {
        // Starting the latch first lets waitOnInitializationUninterruptibly callers block until
        // complete.
        mInitializationLatch.start(60, TimeUnit.SECONDS);

        mAppUidManager.initialize(Preconditions.checkNotNull(context, "context"));
        mReadyNowCommunicator = Preconditions.checkNotNull(readyNowCommunicator, "readyNowCommunicator");
        // Must follow the communicator assignment, since it reads and may replace
        // mReadyNowCommunicator.
        initializeReadyNow(isReadyNowSupported);

        mInitializationLatch.complete();

        Preconditions.checkNotNull(applicationVisibilityTracker, "applicationVisibilityTracker");
        // Registered after the latch completes, so visibility callbacks find the communicator and
        // support flag set.
        applicationVisibilityTracker.addListener(getAIVAppStateListener(), 0);
    }

    /**
     * Indicates whether or not the given download is a ReadyNow download, _regardless_ of _whether_ ReadyNow Download Management is enabled on the
     * current device.
     *
     * @param download The download in question.
     * @return Whether or not the given download is a ReadyNow download.
     */
    public boolean isReadyNowDownload(@Nonnull final UserDownload download) {
        mInitializationLatch.checkInitialized();

        // Returns false whenever support is off, even for a package ReadyNow owns.
        return mIsReadyNowSupported && AppUidManager.isReadyNowPackage(download.getOwningAppPackageName());
    }

    public boolean isReadyNowEnabled() {
        mInitializationLatch.checkInitialized();
        // When support is off this is the no-op communicator's answer.
        return mReadyNowCommunicator.isReadyNowEnabled();
    }

    public boolean isReadyNowSupported() {
        mInitializationLatch.checkInitialized();
        return mIsReadyNowSupported;
    }

    public boolean isReadyNowSupportedForUser(@Nonnull final Optional<User> user) {
        mInitializationLatch.checkInitialized();
        // Both the device-level flag and the per-user rules must pass.
        return mIsReadyNowSupported && validateUserForReadyNow(user);
    }

    @Override
    public void onDownloadAvailabilityChanged(@Nonnull final UserDownload download) {
        // Nothing to do.
    }

    /** {@inheritDoc} */
    @Override
    public void onDownloadProgressChanged(@Nonnull final UserDownload userDownload) {
        // Do nothing. This listener tracks download state events only.
    }

    /** {@inheritDoc} */
    @Override
    public void onDownloadStateChanged(@Nonnull final UserDownload userDownload) {
        // Depends on the support flag, so the same download may take either path before and after
        // a reinitialization.
        if (isReadyNowDownload(userDownload)) {
            onReadyNowDownloadStateChanged(userDownload);
        } else {
            onUserDownloadStateChanged(userDownload);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onDownloadsAvailabilityChanged(@Nonnull final ImmutableSet<UserDownload> userDownloads) {
        // Do nothing. This listener tracks download state events only.
    }

    /**
     * Reinitializes the ReadyNow facilitator for a new communicator and state.
     *
     * @param readyNowCommunicator Communicator which will be used from this point on.
     * @param isReadyNowEnabled Whether ReadyNow is supported for the customer.
     * @see {@link #initialize(Context, ReadyNowCommunicator, ApplicationVisibilityTracker, boolean)} which does one-time initializations.
     */
    public void reinitializeOnIdentityChange(@Nonnull final ReadyNowCommunicator readyNowCommunicator, final boolean isReadyNowEnabled) {
        // The new communicator is stored before initializeReadyNow, which validates the user
        // through it and may disable and replace it.
        mReadyNowCommunicator = Preconditions.checkNotNull(readyNowCommunicator, "readyNowCommunicator");
        mInitializationLatch.checkInitialized();
        initializeReadyNow(isReadyNowEnabled);
    }

    /**
     * Asks ReadyNow to release one download license.
     *
     * @param callback Callback that gets executed after delete is completed.
     */
    public void releaseReadyNowDownloadLicense(@Nonnull final ReleaseLicenseCallback callback) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(callback, "callback");
        // The count is fixed at one license per call.
        mReadyNowCommunicator.releaseReadyNowDownloadLicenses(1, callback);
    }

    public void reportEnqueueFailed(@Nonnull final Optional<String> errorCode) {
        mInitializationLatch.checkInitialized();
        // An absent error code is ignored without reporting anything.
        if (errorCode.isPresent()) {
            mReadyNowCommunicator.reportEnqueueFailed(errorCode.get());
        }
    }

    public void reportStatus(@Nonnull final UserDownload download, final ReportState status) {
        mInitializationLatch.checkInitialized();
        if (checkReadyNowDownloadWeakly(download)) {
            mReadyNowCommunicator.reportStatus(download, status);
        }
    }

    /**
     * The optional wrapper itself must be non-null even when no callback is wanted; the boolean
     * result comes straight from the communicator.
     */
    public boolean requestStorage(final long spaceNeeded, final @Nonnull StorageHelper.StorageLocation location, final @Nonnull Optional<StorageCleanupCallback>
            callback) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(location, "location");
        Preconditions.checkNotNull(callback, "callback");

        return mReadyNowCommunicator.requestStorage(spaceNeeded, location, callback);
    }

    public void save(@Nonnull final UserDownload download) {
        mInitializationLatch.checkInitialized();
        if (checkReadyNowDownloadWeakly(download)) {
            mReadyNowCommunicator.save(download);
        }
    }

    public void setReadyNowEnabled(final boolean enabled) {
        mInitializationLatch.checkInitialized();
        mReadyNowCommunicator.setReadyNowEnabled(enabled);
    }

    public void waitOnInitializationUninterruptibly() {
        // Blocks without throwing on interrupt until initialize completes the latch.
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * Listener to stay in sync with app state.
     */
    private class AIVAppStateListener implements ApplicationVisibilityTracker.ApplicationStateListener {

        /**
         * Acts only while supported and only on a real move between foreground and background:
         * entering the foreground registers the delete receiver and starts a sync, leaving it
         * unregisters the receiver.
         */
        @Override
        public void onApplicationStateChanged(
                final @Nonnull ApplicationVisibility oldState, final @Nonnull ApplicationVisibility newState) {
            Preconditions.checkNotNull(oldState, "oldState");
            Preconditions.checkNotNull(newState, "newState");

            DLog.logf("%s old state : %s, new state : %s", DWNLD_TAG_READYNOW, oldState, newState);

            if (!mIsReadyNowSupported) {
                DLog.devf("%s ReadyNow isn't supported.", DWNLD_TAG_READYNOW);
            } else if (oldState.isAppInForeground() == newState.isAppInForeground()){
                DLog.devf("%s Device state changed but AIV hasn't moved between foreground and background", DWNLD_TAG_READYNOW);
            } else if (newState.isAppInForeground()) { // right when we come back from the background, sync downloads in db with RN
                mReadyNowCommunicator.registerDeleteBroadcastReceiver();
                DLog.logf("%s Syncing AIV downloads DB with RN cache.", DWNLD_TAG_READYNOW);
                // The sync runs on its own thread because it waits for download manager
                // initialization and queries the communicator.
                ProfiledThread.startFor(new RemoveDownloadsDeletedByReadyNow(), "RemoveDownloadsDeletedByReadyNow");
            } else {
                mReadyNowCommunicator.unregisterDeleteBroadcastReceiver();
            }
        }
    }

    /**
     * Syncs the download database with ReadyNow's cache only when the cache changed since the last
     * recorded sync.
     */
    private class RemoveDownloadsDeletedByReadyNow implements Runnable {
        @Override
        public void run() {
            UserDownloadManager.getInstance().waitOnInitializationUninterruptibly();
            final long lastCacheUpdateTime = mReadyNowCommunicator.getLastCacheUpdateTime();
            // mLastRNSyncTime starts at Long.MIN_VALUE, so the first run syncs for any later cache
            // time; with a last sync of 1000, a cache time of 1000 skips while 1500 syncs.
            if (mLastRNSyncTime >= lastCacheUpdateTime) {
                // only sync if ReadyNow changed its cache since the last sync
                DLog.logf("%s cache has not been updated since last time", DWNLD_TAG_READYNOW);
            } else {
                DLog.logf("%s checking for download removed by ReadyNow", DWNLD_TAG_READYNOW);
                mReadyNowCommunicator.checkForDownloadsRemovedByReadyNow();
                // Recorded after the check so a later run skips until ReadyNow updates its cache
                // again.
                mLastRNSyncTime = lastCacheUpdateTime;
            }
        }
    }
}
