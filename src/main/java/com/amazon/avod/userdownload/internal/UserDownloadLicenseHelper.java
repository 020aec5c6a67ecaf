package com.amazon.avod.userdownload.internal;

import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.core.AsinResolver;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.RightsOperationCause;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class with logic for refreshing licenses for UserDownloads.
 */
public class UserDownloadLicenseHelper {
    private final DownloadQueueConfig mConfig;
    private final UserDownloadEventReporter mDownloadEventReporter;
    private final DownloadLicenseManager mDownloadLicenseManager;
    private final RightsManager mRightsManager;
    private final ReadyNowFacilitator mReadyNowFacilitator;

    @VisibleForTesting
    UserDownloadLicenseHelper(@Nonnull final DownloadQueueConfig config,
                              @Nonnull final DownloadLicenseManager downloadLicenseManager,
                              @Nonnull final UserDownloadEventReporter userDownloadEventReporter,
                              @Nonnull final RightsManager rightsManager,
                              @Nonnull final ReadyNowFacilitator readyNowFacilitator) {
        mConfig = Preconditions.checkNotNull(config, "config");
        mDownloadEventReporter = Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        mDownloadLicenseManager = Preconditions.checkNotNull(downloadLicenseManager, "downloadLicenseManager");
        mRightsManager = Preconditions.checkNotNull(rightsManager, "rightsManager");
        mReadyNowFacilitator = Preconditions.checkNotNull(readyNowFacilitator, "readyNowFacilitator");
    }

    /**
     * Checks prerequisites for acquiring a license and returns an error if any prerequisite is not met.
     * @param download the UserDownload to check prerequisites for
     * @return an appropriate error code if any prerequisite is not met and {@code null} otherwise
     */
    @Nullable
    public static DownloadExecutionErrorCode checkRefreshLicensePrerequisites(@Nonnull final UserDownload download) {
        // Checks run in this order and only the first unmet prerequisite is reported, so a
        // download missing both an asset id and a record yields MISSING_ASSET_ID.
        DownloadExecutionErrorCode error = null;
        if (!download.getDrmAssetId().isPresent()) {
            DLog.devf("DWNLD Can't refresh license for %s - no DRM asset ID", download);
            error = DownloadExecutionErrorCode.MISSING_ASSET_ID;
        } else if (!download.getDrmRecord().isPresent()) {
            DLog.devf("DWNLD Can't refresh license for %s - no DRM record", download);
            error = DownloadExecutionErrorCode.MISSING_DRM_RECORD;
        } else if (!download.getUrl().isPresent()) {
            // The manifest URL is the only input to the isDash flag, which is why its absence maps
            // to a DASH-metadata error.
            DLog.devf("DWNLD Can't refresh license for %s - no manifest URL; can't determine isDash", download);
            error = DownloadExecutionErrorCode.MISSING_DASH_METADATA;
        }
        return error;
    }

    @Nonnull
    private DrmPersistenceInfo convertToDrmPersistenceInfo(@Nonnull final UserDownload download) {
        // Throws IllegalArgumentException when the asset id is absent; callers reach this only
        // after checking prerequisites or filtering on getDrmAssetId().
        final String drmAssetId = download.getDrmAssetId().orNull();
        Preconditions.checkArgument(drmAssetId != null,
                "Can't convert download without a drmAssetId to a DrmPersistenceInfo object");

        // An absent URL gives an absent isDash rather than false.
        final DrmPersistenceInfo drmPersistenceInfo = new DrmPersistenceInfo(
                download.getAsin(),
                download.getOwnerId(),
                isUrlDash(download.getUrl()),
                drmAssetId,
                download.getDrmRecord(),
                null);

        return drmPersistenceInfo;
    }

    @Nonnull
    private UserDownloadType getAdjustedUserDownloadType(@Nonnull final UserDownload userDownload) {
        // With fake FVOD detection on, a PURCHASE whose stored rights are expirable is treated as
        // FREE; any other download keeps its own type. Only isFreeReadyNowDownload uses the
        // adjusted type.
        return mConfig.shouldUseFakeFvodDetection() && userDownload.getType() == UserDownloadType.PURCHASE
                && userDownload.getDrmStoredRights().isPresent()
                && userDownload.getDrmStoredRights().get().isExpirable()
                ? UserDownloadType.FREE
                : userDownload.getType();
    }

    private static String getTitleId(@Nonnull final UserDownload download) {
        String titleId = download.getAsin();
        // Prefer the first alias that is not an ASIN when the download's own id is an ASIN
        if (AsinResolver.isAsin(titleId)) {
            // The alias set's iteration order decides which non-ASIN alias wins; when there is
            // none, the ASIN itself is returned.
            for (String potentialTitleId : download.getIdentifierAliasSet()) {
                if (!AsinResolver.isAsin(potentialTitleId)) {
                    titleId = potentialTitleId;
                    break;
                }
            }
        }
        return titleId;
    }

    @Nonnull
    private static String getTraceName(@Nonnull final String methodName) {
        // E.g. "refreshLicenseIfMissing" becomes
        // "UserDownloadLicenseHelper:refreshLicenseIfMissing".
        return UserDownloadLicenseHelper.class.getSimpleName() + ":" + methodName;
    }

    /**
     * Checks prerequisites for acquiring a license.
     * @param download the UserDownload to check prerequisites for
     * @return the {@code boolean} if all prerequisites are met
     */
    public static boolean hasRefreshLicensePrerequisites(@Nonnull final UserDownload download) {
        return checkRefreshLicensePrerequisites(download) == null;
    }

    /**
     * Determines if a download consists of a valid (i.e., not missing) license.
     *
     * @param download the UserDownload to check license stored rights on
     * @return True if the download has a license record and that record is not missing
     */
    public static boolean hasValidLicense(@Nonnull final UserDownload download) {
        // An absent record counts as no valid license.
        return download.getDrmRecord().isPresent() && !download.getDrmRecord().get().getDrmStoredRights().isMissing();
    }

    private static Optional<Boolean> isUrlDash(final Optional<String> url) {
        // An absent URL maps to absent, not false, so callers can tell an unknown stream type from
        // a non-DASH one.
        return Optional.fromNullable(url.isPresent() ? ContentUrl.isDashUrl(url.get()) : null);
    }

    public void consumeRightIfNeeded(@Nonnull final UserDownload download) {
        // Only expirable stored rights consume a right; absent or non-expirable rights leave the
        // rights manager untouched. The right is keyed by title id, which may be a non-ASIN alias.
        if (download.getDrmStoredRights().isPresent() && download.getDrmStoredRights().get().isExpirable()) {
            String titleId = getTitleId(download);
            mRightsManager.consumeDownloadRight(titleId);
        }
    }

    /**
     * Maps UserDownloads to DrmPersistenceInfo objects, while omitting those without any DrmAssetIds.
     *
     * @param allDownloads Collection of UserDownloads
     * @return ImmutableSet of DrmPersistenceInfo
     */
    @Nonnull
    public ImmutableSet<DrmPersistenceInfo> convertToDrmPersistenceInfo(@Nonnull final Iterable<UserDownload> allDownloads) {
        Preconditions.checkNotNull(allDownloads, "allDownloads");

        final ImmutableSet.Builder<DrmPersistenceInfo> builder = ImmutableSet.builder();
        for (UserDownload download : allDownloads) {
            // Skipping downloads without an asset id keeps the single-download converter from
            // throwing. Equal DrmPersistenceInfo values collapse into one set entry.
            if (download.getDrmAssetId().isPresent()) {
                builder.add(convertToDrmPersistenceInfo(download));
            }
        }
        return builder.build();
    }

    /**
     * Maps matching UserDownloads (drmAssetId) to DrmPersistenceInfo objects. Same as calling
     * {@link #convertToDrmPersistenceInfo(Iterable)} with the {@code drmAssetId}
     * {@link UserDownloadFilter} employed.
     *
     * @param allDownloads Collection of UserDownloads
     * @param drmAssetId the drmAssetId to match
     * @return ImmutableSet of DrmPersistenceInfo
     */
    @Nonnull
    public ImmutableSet<DrmPersistenceInfo> convertToDrmPersistenceInfo(@Nonnull final Iterable<UserDownload> allDownloads,
                                                                        @Nonnull final String drmAssetId) {
        Preconditions.checkNotNull(allDownloads, "allDownloads");

        // Iterables.filter is a lazy view, so allDownloads is read only during the conversion
        // below.
        return convertToDrmPersistenceInfo(Iterables.filter(allDownloads, UserDownloadFilter.newDrmAssetIdFilter(drmAssetId)));
    }

    /**
     * @param id The DrmAssetId associated with the current stored rights
     * @return StoredRights associated with this id
     * @throws LicenseQueryException if an error was reported when trying to get the stored rights.
     */
    public Optional<DrmStoredRights> getLicenseState(final String id) throws LicenseQueryException {
        return mDownloadLicenseManager.getLicenseState(id);
    }

    /**
     * Determines whether the specified download is a free ready now download.
     *
     * @param userDownload the download to check.
     * @return <code>true</code> if the specified UserDownload is a free ready now download. <code>false</code> otherwise.
     */
    public boolean isFreeReadyNowDownload(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "userDownload");
        final UserDownloadType userDownloadType = getAdjustedUserDownloadType(userDownload);

        return (mReadyNowFacilitator.isReadyNowDownload(userDownload) && (userDownloadType == UserDownloadType.FREE));
    }

    /**
     * @return true if DRM licensing is enabled on this device, false otherwise.
     */
    public boolean isLicensingEnabled() {
        return mDownloadLicenseManager.isLicensingEnabled();
    }

    /**
     * Unconditionally acquires a license for {@link UserDownload}, if prerequisites are satisfied.
     * @param download {@link UserDownload} to acquire license for
     * @param licenseOperationCause {@link LicenseOperationCause} for reporting
     * @return whether a license was refreshed
     */
    public boolean refreshLicenseIfAllowed(@Nonnull final UserDownload download,
                                           @Nonnull final LicenseOperationCause licenseOperationCause)
            throws LicenseQueryException {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(licenseOperationCause, "licenseOperationCause");

        // The finally block ends the trace on every return and on exceptions.
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, getTraceName("refreshLicenseIfAllowed"));
        try {
            // Passing prerequisites guarantees an asset id, so the conversion below cannot throw.
            if (!hasRefreshLicensePrerequisites(download)) {
                return false;
            }

            // Free ReadyNow downloads never get a license here, whatever their current license
            // state.
            if (isFreeReadyNowDownload(download)) {
                DLog.devf("DWNLD Skipping %s - special case - isFreeReadyNowDownload", download);
                return false;
            } else {
                DLog.devf("DWNLD Acquiring license for %s", download);
                // An absent session id is sent as an empty string. If refreshLicense throws,
                // nothing is reported and the exception propagates.
                mDownloadLicenseManager.refreshLicense(convertToDrmPersistenceInfo(download), download.getSessionId().or(""));
                mDownloadEventReporter.reportOperationWithCause(download, licenseOperationCause);
                return true;
            }
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Acquires a missing license for {@link UserDownload}, if prerequisites are satisfied.
     * @param download {@link UserDownload} to acquire license for
     * @param licenseOperationCause {@link LicenseOperationCause} for reporting
     * @return whether a license was refreshed
     */
    public boolean refreshLicenseIfMissing(@Nonnull final UserDownload download,
                                           @Nonnull final LicenseOperationCause licenseOperationCause)
            throws LicenseQueryException {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(licenseOperationCause, "licenseOperationCause");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, getTraceName("refreshLicenseIfMissing"));
        try {
            if (!hasRefreshLicensePrerequisites(download)) {
                return false;
            }

            // get() cannot fail because prerequisites require an asset id. A LicenseQueryException
            // from the query propagates with no refresh attempted.
            final Optional<DrmStoredRights> drmStoredRightsOptional = mDownloadLicenseManager.getLicenseState(download.getDrmAssetId().get());
            // An absent license state counts as unhealthy and triggers a refresh. Unlike
            // refreshLicenseIfAllowed, free ReadyNow downloads are not skipped here.
            final boolean alreadyHealthy = drmStoredRightsOptional.isPresent() && !drmStoredRightsOptional.get().isMissing();

            if (alreadyHealthy) {
                DLog.devf("DWNLD Skipping %s - already healthy", download);
                return false;
            } else {
                DLog.devf("DWNLD Acquiring license for %s", download);
                mDownloadLicenseManager.refreshLicense(convertToDrmPersistenceInfo(download), download.getSessionId().or(""));
                mDownloadEventReporter.reportOperationWithCause(download, licenseOperationCause);
                return true;
            }
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Releases (a.k.a frees) DownloadRights and removes the specified UserDownload's license
     * if it's the last remaining active download using that license.
     *
     * @param download UserDownload to be removed
     * @param allDownloads Collection of all known UserDownloads
     * @param ownDropCause Cause to report for removing the UserDownload's license
     * @param batchDropCause Cause to report for releasing the UserDownload's rights
     */
    public void releaseRights(@Nonnull final UserDownload download,
                              @Nonnull final ImmutableSet<UserDownload> allDownloads,
                              @Nonnull final LicenseOperationCause ownDropCause,
                              @Nonnull final RightsOperationCause batchDropCause) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(allDownloads, "allDownloads");

        // Rights are released and reported first and unconditionally, even when the shared license
        // below is kept.
        mRightsManager.releaseRights(download.getAsin(), download.getOwningAppPackageName(), download.getOwnerId());
        mDownloadEventReporter.reportOperationWithCause(download, batchDropCause);

        final DrmRecord downloadDrmRecord = download.getDrmRecord().orNull();
        if (downloadDrmRecord != null) {
            final String drmAssetId = download.getDrmAssetId().orNull();
            // A record without an asset id throws IllegalStateException, after the rights above
            // were already released.
            Preconditions.checkState(drmAssetId != null,
                    "Inconsistent state - UserDownload had drmRecord, but w/o drmAssetId");

            // allDownloads is expected to include this download, so a size of 1 means it is the
            // only user; a size of 0 also removes the license. E.g. two downloads with asset id X
            // give 2, and X's license stays.
            final ImmutableSet<DrmPersistenceInfo> drmPersistenceInfos = convertToDrmPersistenceInfo(allDownloads, drmAssetId);

            // Only remove the license when no other download shares this drmAssetId
            if (drmPersistenceInfos.size() <= 1) {
                // Removal uses the offline key, scheme and renderer type from this download's own
                // record.
                mDownloadLicenseManager.removeLicense(
                        drmAssetId,
                        downloadDrmRecord.getOfflineKeyId(),
                        downloadDrmRecord.getDrmScheme(),
                        downloadDrmRecord.getRendererSchemeType());
                mDownloadEventReporter.reportOperationWithCause(download, ownDropCause);
            }
        }
    }

    /**
     * Factory class for {@link UserDownloadLicenseHelper}.
     */
    public static class Factory {
        private final DownloadQueueConfig mConfig;
        private final UserDownloadEventReporter mDownloadEventReporter;
        private final ReadyNowFacilitator mReadyNowFacilitator;

        /**
         * Holds the collaborators shared by every helper; createHelper supplies the per-helper
         * license and rights managers.
         */
        Factory(@Nonnull final DownloadQueueConfig config,
                @Nonnull final UserDownloadEventReporter userDownloadEventReporter,
                @Nonnull final ReadyNowFacilitator readyNowFacilitator) {
            mConfig = Preconditions.checkNotNull(config, "config");
            mDownloadEventReporter = Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
            mReadyNowFacilitator = Preconditions.checkNotNull(readyNowFacilitator, "readyNowFacilitator");
        }

        /**
         * @param downloadLicenseManager Manager to remove and obtain DRM licenses
         * @param rightsManager Collaborator for consuming stored download rights
         * @return a new {@link UserDownloadLicenseHelper}
         */
        @Nonnull
        public UserDownloadLicenseHelper createHelper(@Nonnull final DownloadLicenseManager downloadLicenseManager,
                                                      @Nonnull final RightsManager rightsManager) {
            // Each call builds a new helper; nothing is cached.
            return new UserDownloadLicenseHelper(
                    mConfig,
                    downloadLicenseManager,
                    mDownloadEventReporter,
                    rightsManager,
                    mReadyNowFacilitator);
        }
    }
}
