package com.amazon.avod.userdownload.internal;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.core.Item;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import java.io.File;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * Manages the downloads of all users on the device.
 */
public interface DownloadManager extends DrmPersistence {
    void initialize() throws InitializationException;

    /**
     * Unlike initialize(), this one needs the executor factory, the fetcher plugin providers and
     * the license manager. Both initialize methods declare InitializationException.
     */
    void initializeWithMediaComponents(@Nonnull DownloadExecutorFactory downloadExecutorFactory,
            @Nonnull ImmutableList<Provider<? extends ContentFetcherPlugin>> contentFetcherPlugins,
            @Nonnull DownloadLicenseManager downloadLicenseManager) throws InitializationException;

    /**
     * Refreshes the current task, if a device setting enabling download has changed.
     */
    public void refreshCurrentTask();

    /**
     * Disable downloading of content.
     *
     * @param disableCause the reason we are disabling downloading.
     */
    void disable(DisableCause disableCause);

    /**
     * Disable downloading of content for given app package name.
     *
     * @param disableCause the reason we are disabling downloading.
     * @param packageName is the name of the owner app.
     */
    void disable(@Nonnull DisableCause disableCause, @Nonnull String packageName);

    /**
     * Enables downloading of content.
     *
     * @param enableCause  the reason we are enabling downloading.
     */
    void enable(@Nonnull EnableCause enableCause);

    /**
     * Enables downloading of content for given app package name.
     *
     * @param enableCause the reason we are enabling downloading.
     * @param packageName is the name of the owner app.
     */
    void enable(@Nonnull EnableCause enableCause, @Nonnull String packageName);

    /**
     * Update the metadata associated with a download.
     *
     * @param metadata the metadata to update.
     * @param clubbingTag the offer IDs by content type.
     */
    void updateMetadata(@Nonnull UserDownloadMetadata metadata, @Nonnull ImmutableMultimap<ContentType, OfferId> clubbingTag);

    /**
     * Retries the given download.
     */
    @Nonnull
    Optional<UserDownload> retry(@Nonnull UserDownload download, @Nonnull RetryCause retryCause);

    /**
     * Determines if it is possible to refresh a license.
     */
    boolean canRefreshLicenses();

    /**
     * Refreshes the license for {@code userDownload} if the download has expired DRM rights. This method
     * will attempt to refresh the DRM rights from the server and as a result, may block momentarily.
     *
     * @param userDownload the download to sync the license state with the DRM service.
     * @param licenseOperationCause the method entry-point that initiated this request.
     * @return true if the Download's rights were refreshed, false if the rights were still valid.
     * @throws LicenseQueryException if the license's rights were expired and the attempt to refresh them failed with an error.
     */
    boolean refreshLicenseIfMissing(@Nonnull UserDownload userDownload, @Nonnull LicenseOperationCause licenseOperationCause) throws LicenseQueryException;

    /**
     * Refreshes the license for {@code userDownload} if the associated rights allow it. This method
     * will attempt to refresh the DRM rights from the server and as a result, may block momentarily.
     *
     * @param userDownload the download to sync the license state with the DRM service.
     * @param licenseOperationCause the method entry-point that initiated this request.
     * @return true if the Download's rights were refreshed, false if the rights were still valid.
     * @throws LicenseQueryException if the license's rights were expired and the attempt to refresh them failed with an error.
     */
    boolean refreshLicenseIfAllowed(@Nonnull UserDownload userDownload, @Nonnull LicenseOperationCause licenseOperationCause) throws LicenseQueryException;

    /**
     * Syncs the license state with the DRM service.
     * This may block during network I/O.
     * @param userDownload The download to sync the license state with the DRM service.
     * @param licenseOperationCause The cause of the operation.
     * @throws LicenseQueryException if there is an issue with the license or rights.
     */
    boolean syncLicenseState(@Nonnull UserDownload userDownload, @Nonnull LicenseOperationCause licenseOperationCause) throws LicenseQueryException;

    /**
     * Pause downloading.
     * @param pauseCause Identifies the cause of the pause.
     * @return a key that can be used to resume downloading.
     */
    @Nonnull
    PauseToken pause(@Nonnull PauseCause pauseCause);

    /**
     * Resume downloading.
     *
     * @param key the key returned by a call to {@link DownloadManager#pause}
     */
    void resume(@Nonnull PauseToken key);

    /**
     * The result is an immutable set, so it is a snapshot that later pause or resume calls do not
     * alter.
     */
    ImmutableSet<PauseCause> getDownloadWaitingCauses();

    /**
     * @param downloadQueuePreference specifies which downloads will be returned if more than 1 is present.
     * @return An {@link Optional} holding a matching {@link UserDownload} if it exists, otherwise {@link Optional#absent()}.
     */
    Optional<UserDownload> getDownload(@Nonnull UserDownloadFilter downloadQueuePreference);

    /**
     * @param downloadQueuePreference specifies which {@link UserDownload}s will be returned.
     * @return an {@link Optional} holding a {@link UserDownload} with the given asin if it exists, otherwise returns {@link Optional#absent()}.
     */
    @Nonnull
    Optional<UserDownload> getDownloadForAsin(@Nonnull String asin, @Nonnull UserDownloadFilter downloadQueuePreference);

    /**
     * @return an {@link Optional} holding an {@link UserDownload} matching the given item if it exists, otherwise returns {@link Optional#absent()}.
     */
    @Nonnull
    Optional<UserDownload> getDownloadForItem(@Nonnull Item item, @Nonnull UserDownloadFilter downloadQueuePreference);

    /**
     * @param downloadQueuePreference specifies which {@link UserDownload}s will be returned
     * @return all downloads matching the filter.
     */
    ImmutableSet<UserDownload> getDownloads(@Nonnull UserDownloadFilter downloadQueuePreference);

    /**
     * @return all {@link UserDownload}s that are part of the given seasonAsin.
     */
    @Nonnull
    ImmutableSet<UserDownload> getDownloadsForSeason(@Nonnull String seasonAsin, @Nonnull UserDownloadFilter downloadQueuePreference);

    /**
     * @return all {@link UserDownload}s that are part of the series.
     */
    @Nonnull
    ImmutableSet<UserDownload> getDownloadsForSeries(@Nonnull String seriesAsin, @Nonnull UserDownloadFilter downloadQueuePreference);

    /**
     * @return all downloads, including downloads that are owned by different users on this device.
     */
    @Nonnull
    ImmutableSet<UserDownload> getAllDownloadsForAllUsers();

    /**
     * Queues the given request for download.
     * @return an instance of the UserDownload that was queued.
     * @throws UserDownloadRequest.DuplicateUserDownloadRequestException if the request is an exact duplicate of an existing download request.
     */
    @Nonnull
    UserDownload queue(@Nonnull UserDownloadRequest request, @Nonnull QueueCause cause) throws UserDownloadRequest.IllegalUserDownloadRequestException,
            UserDownloadRequest.DuplicateUserDownloadRequestException;

    /**
     * Batch form of queue. It declares the same request exceptions as the single form, and the
     * requests come as an immutable list.
     */
    @Nonnull
    ImmutableList<UserDownload> queue(@Nonnull final ImmutableList<UserDownloadRequest> request, @Nonnull QueueCause cause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException, UserDownloadRequest.DuplicateUserDownloadRequestException;

    /**
     * Deletes {@code userDownload}. It may not be deleted immediately.
     *
     * @param deletionCause the reason for the deletion.
     */
    @Nonnull
    Optional<UserDownload> delete(@Nonnull UserDownload userDownload, @Nonnull DeletionCause deletionCause);

    /**
     * Delete all files not associated with {@link UserDownload}
     */
    void deleteOrphanedDownloads();

    /**
     * Deprecated, so new callers should not rely on it.
     */
    @Deprecated
    void onPlaybackLicenseError(@Nonnull UserDownload userDownload, @Nonnull LicenseQueryException licenseQueryException,
                                @Nonnull LicenseOperationCause licenseOperationCause);

    /**
     * Sets a flag whether the {@link UserDownload} has been fully watched or not.
     */
    void markDownloadAsFullyWatched(@Nonnull UserDownload userDownload, boolean fullyWatched);

    boolean matchesAsin(@Nonnull UserDownload userDownload, @Nonnull String asin);

    /**
     * Changes the {@link UserDownload}'s audio format and MediaQuality
     */
    Optional<UserDownload> changeQuality(@Nonnull UserDownload userDownload, @Nonnull MediaQuality targetMediaQuality,
                                         @Nonnull AudioFormat targetAudioFormat, @Nonnull ChangeQualityCause cause);

    /**
     * Removes the display messages at the given location from the download.
     */
    void deleteDisplayMessage(@Nonnull UserDownload userDownload, @Nonnull DownloadDisplayMessage.MessageLocation downloadDisplayMessageLocation);

    /**
     * Like the other Optional-returning mutators, callers must handle an absent result instead of
     * assuming the update took effect.
     */
    Optional<UserDownload> updateDownloadDisplayMessage(@Nonnull UserDownload userDownload, @Nonnull ImmutableList<DownloadDisplayMessage> messages);

    /**
     * When the download's file is missing or corrupt, attempt to download it again.
     */
    Optional<UserDownload> redownload(@Nonnull UserDownload userDownload, @Nonnull RedownloadCause redownloadCause);

    /**
     * Updates the app specific ID of a download for the requesting app.
     */
    Optional<UserDownload> updateOwningAppSpecificId(@Nonnull UserDownload userDownload, @Nonnull String requestingAppPackageName,
                                                     @Nonnull String appSpecificId);

    /**
     * Updates the path of the download's files.
     */
    Optional<UserDownload> updateDownloadPath(@Nonnull UserDownload userDownload, @Nonnull File downloadPath);

    /**
     * Returns a reporter for a playback request of the given download.
     */
    @Nonnull
    UserDownloadPlaybackReporter getReporterForPlaybackRequest(@Nonnull UserDownload userDownload);

    /**
     * Returns the reporter associated with this downloadManager.
     */
    @Nonnull
    UserDownloadEventReporter getEventReporter();

    /**
     * Ensures correct alignment of the UserDownloads when the AV marketplace changes (AKA Home territory).
     */
    void handleAvMarketplaceChange(@Nonnull User user);

    void consumeRightIfNeeded(@Nonnull UserDownload userDownload);

    boolean isFreeReadyNowDownload(@Nonnull UserDownload userDownload);

    /**
     * Unlike most mutators here, this returns a non-null download, never an absent Optional.
     */
    @Nonnull
    UserDownload makeActive(@Nonnull UserDownload userDownload, @Nonnull MakeActiveCause cause);

    /**
     * Both the error code and the cause must be non-null.
     */
    Optional<UserDownload> markAsErrored(@Nonnull UserDownload userDownload, @Nonnull MediaErrorCode errorCode,
                                         @Nonnull MarkAsErroredCause cause);

    boolean isDownloadPathAvailable(@Nonnull UserDownload userDownload);

    void registerStreamingDownloadEventListener(@Nonnull UserDownload userDownload, @Nonnull ContentSession contentSession);

    /**
     * This takes an error code but no cause, unlike markAsErrored.
     */
    Optional<UserDownload> releaseRightsAndDisableDownload(@Nonnull UserDownload userDownload, @Nonnull MediaErrorCode errorCode);

    /**
     * BackgroundDownloadMonitor calls a no-argument performAvailabilityBaseline on
     * UserDownloadManager, not this overload.
     */
    void performAvailabilityBaseline(boolean checkPauseCause);
}
