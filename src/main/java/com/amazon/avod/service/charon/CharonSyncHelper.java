/*
 * Builds a Charon sync request from the device's user downloads and runs it synchronously.
 * getOnDeviceDownloads turns each UserDownload into an OnDeviceDownload, deriving download state,
 * title state, viewing end time, last refresh time and owner application from its milestone,
 * state, error code and DRM record. The set overload of getSyncResponse feeds that list to the
 * list overload. That overload adds every entry to a CharonSyncServiceClient request for the
 * owner's account, executes it, reports a failure or success metric depending on whether the
 * response carries an exception, and returns the response value if there is one. The only shared
 * state is the user and service client fixed at construction.
 */
package com.amazon.avod.service.charon;

import com.amazon.av.clientdownloadservice.DownloadState;
import com.amazon.av.clientdownloadservice.OnDeviceDownload;
import com.amazon.av.clientdownloadservice.OwnerApplicationType;
import com.amazon.av.clientdownloadservice.TitleState;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.error.PurchaseErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.metrics.CharonSyncErrorType;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class to get the sync response from Charon
 */
public class CharonSyncHelper {
    /**
     * User for this sync request
     */
    private final User mCurrentUser;

    /**
     * ServiceClient to execute requests on
     */
    private final ServiceClient mServiceClient;

    /**
     * Both arguments are required. The user only seeds the request builder in getRequestBuilder,
     * and the service client executes every sync request.
     */
    public CharonSyncHelper(@Nonnull final User user,
                            @Nonnull final ServiceClient serviceClient) {
        mCurrentUser = Preconditions.checkNotNull(user, "user");
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
    }

    @Nonnull
    private DownloadState getDownloadState(@Nonnull final UserDownload userDownload) {
        // Only a furthest milestone of COMPLETED counts as complete. Every other milestone,
        // including a partly downloaded title, is reported as INCOMPLETE.
        return userDownload.getFurthestMilestone().equals(ProgressMilestone.COMPLETED)
            ? DownloadState.COMPLETE
            : DownloadState.INCOMPLETE;
    }

    @Nullable
    private DrmStoredRights getDrmStoredRights(@Nonnull final UserDownload userDownload) {
        // A download without a DRM record yields null, which getTitleState and getViewingEndTime
        // treat as having no rights.
        final Optional<DrmRecord> drmRecord = userDownload.getDrmRecord();
        if (!drmRecord.isPresent()) {
            return null;
        }

        return drmRecord.get().getDrmStoredRights();
    }

    @Nullable
    private Long getLastRefreshTime(@Nonnull final UserDownload userDownload) {
        // Null when there is no DRM record, so the sync entry then carries no last refresh time.
        final Optional<DrmRecord> drmRecord = userDownload.getDrmRecord();
        if (!drmRecord.isPresent()) {
            return null;
        }

        return drmRecord.get().getLastLicenseRefreshSecs();
    }

    /**
     * Maps the owning application package to its owner application type. If the package name
     * is null or empty, {@link OwnerApplicationType#DEFAULT_ANDROID} is used.
     */
    @Nonnull
    private OwnerApplicationType getOwnerApplication(@Nonnull final UserDownload userDownload) {
        final String packageName = userDownload.getOwningAppPackageName();
        // Non-empty package names are mapped by CharonTypes.toOwnerApplication, so only a null or
        // empty name falls back to the default.
        return Strings.isNullOrEmpty(packageName)
               ? OwnerApplicationType.DEFAULT_ANDROID
               : CharonTypes.toOwnerApplication(packageName);
    }

    /**
     *
     * @param userDownload - The user download to invoke Charon for.
     * @param downloadState - the download state to associate with this user download.
     * @return - One of the values pointed to by
     * {@link com.amazon.av.clientdownloadservice.TitleState}.
     */
    @Nullable
    private TitleState getTitleState(@Nonnull final UserDownload userDownload,
                                     @Nonnull final DownloadState downloadState) {

        // License checks come first, so an errored download whose rights are absent, missing or
        // expired reports INVALID_LICENSE rather than DISABLED. Only downloads that still have
        // usable rights reach the DISABLED case that getOnDeviceDownloads refines by error code.
        final DrmStoredRights drmStoredRights = getDrmStoredRights(userDownload);
        if (drmStoredRights == null || drmStoredRights.isMissing() || drmStoredRights.isExpired()) {
            return TitleState.INVALID_LICENSE;
        }

        if (userDownload.getState().equals(UserDownloadState.ERROR)) {
            return TitleState.DISABLED;
        }

        // A fixed-period license reports PLAYED_SINCE_LAST_REFRESH, and any other valid license
        // type falls through to READY_TO_PLAY.
        if (drmStoredRights.getLicenseType().equals(DrmStoredRights.LicenseType.FIXED_PERIOD)) {
            return TitleState.PLAYED_SINCE_LAST_REFRESH;
        }

        return TitleState.READY_TO_PLAY;
    }

    @Nullable
    private Long getViewingEndTime(@Nonnull final UserDownload userDownload) {
        final DrmStoredRights drmStoredRights = getDrmStoredRights(userDownload);

        // MISSING and ETERNAL licenses have no end time, so null is returned. This method does not
        // check expiry, so an expired license still reports its expiry time.
        if (drmStoredRights == null
                || drmStoredRights.getLicenseType().equals(DrmStoredRights.LicenseType.MISSING)
                || drmStoredRights.getLicenseType().equals(DrmStoredRights.LicenseType.ETERNAL)) {
            return null;
        }

        return drmStoredRights.getExpiryTimeInSeconds();
    }

    @Nonnull
    @VisibleForTesting
    public ImmutableList<OnDeviceDownload> getOnDeviceDownloads(
            @Nonnull final ImmutableSet<UserDownload> userDownloads) {

        Preconditions.checkNotNull(userDownloads, "userDownloads");
        final ImmutableList.Builder<OnDeviceDownload> onDeviceDownloadsBuilder = ImmutableList.builder();

        // An ImmutableSet iterates in insertion order, so the output list keeps that order, minus
        // any skipped downloads.
        for (final UserDownload userDownload : userDownloads) {
            final OnDeviceDownload.Builder onDeviceDownloadBuilder = new OnDeviceDownload.Builder();

            onDeviceDownloadBuilder.downloadState = getDownloadState(userDownload);

            onDeviceDownloadBuilder.titleState = getTitleState(userDownload, onDeviceDownloadBuilder.downloadState);

            // DISABLED is refined as follows. With no error code it becomes INVALID_LICENSE.
            // PURCHASE_CHARGE_ERROR drops the entry. MEDIA_EJECTED becomes INCOMPLETE with a null
            // title state. A missing asset id, DRM record or URL becomes INVALID_LICENSE. Any
            // other error code with all three present stays DISABLED.
            if (onDeviceDownloadBuilder.titleState != null && onDeviceDownloadBuilder.titleState.equals(TitleState.DISABLED)) {
                // The user download is in error state.
                if (!userDownload.getErrorCode().isPresent()) {
                    onDeviceDownloadBuilder.titleState = TitleState.INVALID_LICENSE;
                } else {
                    if (userDownload.getErrorCode().get().equals(PurchaseErrorCode.PURCHASE_CHARGE_ERROR)) {
                        // Downloads with a purchase charge error are left out of the sync request
                        continue;
                    } else if (userDownload.getErrorCode().get().equals(StandardErrorCode.MEDIA_EJECTED)) {
                        // Set download state back to Incomplete and send no title state,
                        // so the license is not dropped by the sync.
                        onDeviceDownloadBuilder.downloadState = DownloadState.INCOMPLETE;
                        onDeviceDownloadBuilder.titleState = null;
                    } else if (!userDownload.getDrmAssetId().isPresent() || !userDownload.getDrmRecord().isPresent() || !userDownload.getUrl().isPresent()) {
                        // Missing DRM asset id, DRM record or URL: report the license as invalid
                        onDeviceDownloadBuilder.titleState = TitleState.INVALID_LICENSE;
                    }
                }
            }

            // This method can return a null viewing end time.
            onDeviceDownloadBuilder.viewingEndTime = getViewingEndTime(userDownload);
            // The download's ASIN is sent as the Charon title id.
            onDeviceDownloadBuilder.titleId = userDownload.getAsin();
            onDeviceDownloadBuilder.lastRefreshTime = getLastRefreshTime(userDownload);
            onDeviceDownloadBuilder.ownerApplication = getOwnerApplication(userDownload);

            onDeviceDownloadsBuilder.add(onDeviceDownloadBuilder.build());
        }

        return onDeviceDownloadsBuilder.build();
    }

    @Nonnull
    @VisibleForTesting
    CharonSyncServiceClient.RequestBuilder getRequestBuilder() {
        // The builder starts with the current user's account id. getSyncResponse then sets the
        // download owner's account id on it.
        return CharonSyncServiceClient.requestBuilder(mCurrentUser.getAccountId());
    }

    @Nonnull
    public Optional<CharonSyncServiceClient.SyncResponse> getSyncResponse(
            @Nonnull final ImmutableList<OnDeviceDownload> onDeviceDownloads,
            @Nonnull final User downloadOwner) {

        Preconditions.checkNotNull(onDeviceDownloads, "onDeviceDownloads");
        Preconditions.checkNotNull(downloadOwner, "downloadOwner");

        // Construct a charon sync service client request.
        final CharonSyncServiceClient.RequestBuilder requestBuilder = getRequestBuilder();
        // The account comes from the download owner, not the current user, so downloads owned by
        // another profile sync under that owner. Titles are added in list order.
        requestBuilder.setAccountId(downloadOwner.getAccountId());
        for (final OnDeviceDownload onDeviceDownload : onDeviceDownloads) {
            requestBuilder.addTitle(onDeviceDownload);
        }

        Optional<CharonSyncServiceClient.SyncResponse> syncResponseOptional;

        try {
            // A RequestBuildException from build is caught below and turned into an absent result,
            // and no success or failure metric is reported in that case.
            final Request<CharonSyncServiceClient.SyncResponse> syncRequest = requestBuilder.build();

            // Execute the sync request synchronously.
            final Response<CharonSyncServiceClient.SyncResponse> syncResponse =
                mServiceClient.executeSync(syncRequest);

            // Execution failures come back on the response rather than being thrown. After
            // logging, the value is still read, so the result is absent whenever the response
            // carries no value.
            final BoltException exception = syncResponse.getException();
            if (exception != null) {
                UserDownloadEventReporter.reportCharonSyncServiceFailurePmet(CharonSyncErrorType.CHARON_SYNC_RESPONSE_ERROR);
                DLog.exceptionf(exception, "Error executing Charon Sync request: %s", exception.getCause());
            } else {
                UserDownloadEventReporter.reportCharonSyncServiceSuccessPmet();
            }

            syncResponseOptional = Optional.fromNullable(syncResponse.getValue());
        } catch (final RequestBuildException error) {
            DLog.exceptionf(error, "DWNLD Charon Sync Request failed : %s", error.getCause());
            syncResponseOptional = Optional.absent();
        }

        return syncResponseOptional;
    }

    @Nonnull
    public Optional<CharonSyncServiceClient.SyncResponse> getSyncResponse(
            @Nonnull final ImmutableSet<UserDownload> userDownloads,
            @Nonnull final User downloadOwner) {

        Preconditions.checkNotNull(userDownloads, "userDownloads");
        Preconditions.checkNotNull(downloadOwner, "downloadOwner");

        // Converting first means downloads with a purchase charge error are left out before the
        // request is built. The request's titles follow the set's iteration order.
        return getSyncResponse(getOnDeviceDownloads(userDownloads), downloadOwner);
    }
}
