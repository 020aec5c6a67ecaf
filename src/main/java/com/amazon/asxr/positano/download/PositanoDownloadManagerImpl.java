/*
 * Exposes the user download manager through a simpler API keyed by title ids, with int arguments
 * used as enum ordinals. Lookups and lists are limited to downloads visible to the current
 * household user, and queued requests are made for that user. Queuing builds minimal metadata (an
 * empty title, and a season id only when one is given) plus a download action built from just the
 * offer type and window end. It then submits a request with stereo audio, the stored media quality
 * and always-visible downloads. Operations on a title id quietly do nothing when no visible
 * download matches, and getInstance returns one shared instance from a lazily loaded holder.
 */
package com.amazon.asxr.positano.download;

import com.amazon.asxr.positano.PositanoDownloadManager;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.userdownload.DownloadAction;
import com.amazon.avod.userdownload.DownloadActionException;
import com.amazon.avod.userdownload.DownloadVisibility;
import com.amazon.avod.userdownload.DownloadWanConfig;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadRequest;
import com.amazon.avod.userdownload.filter.DownloadFilterFactory;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.DisableCause;
import com.amazon.avod.userdownload.reporting.EnableCause;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.userdownload.reporting.RetryCause;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Singleton;

@Singleton
public class PositanoDownloadManagerImpl implements PositanoDownloadManager {
    /**
     * Returned by getDownloadPercentage when no visible download matches the title id.
     */
    private static final float INVALID_PERCENTAGE = -1f;
    private static final String DEFAULT_TITLE = "";
    /**
     * Placeholder season number for season metadata, since only the season title id is passed in.
     */
    private static final int DEFAULT_SEASON_NUMBER = 1;
    private final UserDownloadManager mUserDownloadManager;
    private final Identity mIdentity;
    private final DownloadFilterFactory mDownloadFilterFactory;
    /**
     * Quality for each request built after it is set; it starts at HIGHEST and only
     * setDownloadQuality changes it.
     */
    private MediaQuality mMediaQuality = MediaQuality.HIGHEST;

    private PositanoDownloadManagerImpl() {
        this(UserDownloadManager.getInstance(), Identity.getInstance(), DownloadFilterFactory.getInstance());
    }

    @VisibleForTesting
    PositanoDownloadManagerImpl(@Nonnull final UserDownloadManager userDownloadManager, @Nonnull final Identity identity,
                                @Nonnull final DownloadFilterFactory downloadFilterFactory) {
        mUserDownloadManager = Objects.requireNonNull(userDownloadManager);
        mIdentity = Objects.requireNonNull(identity);
        mDownloadFilterFactory = Objects.requireNonNull(downloadFilterFactory);
    }

    /**
     * Returns absent when the builder rejects the values with DownloadActionException, which is
     * logged; callers still pass that absent value on to the request.
     */
    private Optional<DownloadAction> getDownloadAction(@Nonnull final String offerType, final long windowEnd) {
        Objects.requireNonNull(offerType);
        Optional<DownloadAction> downloadAction = Optional.absent();
        try {
            // We don't have the full download right data, only certain properties of it (e.g. offer type, window end).
            // So we should build a new DownloadAction to work with.
            downloadAction = Optional.of(new DownloadAction.Builder()
                    .setIsDownloadRightAvailable(true)
                    .setPredictedOfferTypeFromEntitlement(offerType)
                    .setWindowEnd(windowEnd)
                    .build());
        } catch (final DownloadActionException e) {
            DLog.exceptionf(e, String.format("Unrecognized DownloadAction from service. Reason: %s", e.getMessage()));
        }
        return downloadAction;
    }

    /**
     * Looks up a title id through the manager's asin lookup, limited to downloads visible to the
     * current user.
     */
    private Optional<UserDownload> getDownloadForAsin(@Nonnull final String asin) {
        Objects.requireNonNull(asin);
        return mUserDownloadManager.getDownloadForAsin(asin, getUserDownloadFilter());
    }

    public static PositanoDownloadManagerImpl getInstance() {
        return PositanoDownloadManagerImpl.SingletonHolder.INSTANCE;
    }

    /**
     * Relies on a current user being present. The filter is rebuilt on each call, so it follows
     * whichever household user is current at that moment.
     */
    private UserDownloadFilter getUserDownloadFilter() {
        return mDownloadFilterFactory.visibleDownloadsForUser(mIdentity.getHouseholdInfo().getCurrentUser().get());
    }

    /**
     * contentType is required. A null or empty seasonTitleId leaves out season metadata entirely;
     * for example, a movie queued with a null season id gets only the base fields.
     */
    private UserDownloadMetadata getUserDownloadMetadata(@Nonnull final ContentType contentType,
                                                         @Nullable final String seasonTitleId) {
        Objects.requireNonNull(contentType);

        final UserDownloadMetadata.Builder downloadMetadataBuilder = UserDownloadMetadata.newBuilder()
                .setContentType(contentType)
                .setImageUrl(Optional.absent())
                .setImageUrl16x9(Optional.absent())
                .setHeroImageUrl(Optional.absent())
                .setTitle(DEFAULT_TITLE)
                .setSynopsis(Optional.absent())
                .setDirectors(new ArrayList<>());
        if (!Strings.isNullOrEmpty(seasonTitleId)) {
            // For season downloads, add only the seasonTitleId information
            downloadMetadataBuilder.setSeasonMetadata(Optional.of(UserDownloadMetadata.newSeasonMetadataBuilder()
                    .setSeasonTitleId(seasonTitleId)
                    .setSeasonTitle("")
                    .setSeasonNumber(DEFAULT_SEASON_NUMBER)
                    .setSeasonSynopsis(Optional.absent())
                    .setSeasonImageUrl(Optional.absent())
                    .setSeasonImageUrl16x9(Optional.absent())
                    .setSeasonHeroImageUrl(Optional.absent())
                    .setSeriesTitleId("")
                    .setSeriesTitle("")
                    .build()));
        }
        return downloadMetadataBuilder.build();
    }

    /**
     * Builds and queues one request with an empty all-title-ids set. A duplicate request is logged
     * and swallowed, so the caller sees no error, while other IllegalUserDownloadRequestException
     * failures propagate.
     */
    private void queueSingleDownload(@Nonnull final String titleId, @Nonnull final UserDownloadMetadata metadata,
                                     @Nonnull final Optional<DownloadAction> optionalDownloadAction,
                                     @Nonnull final QueueCause queueCause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException {
        Objects.requireNonNull(titleId);
        Objects.requireNonNull(metadata);
        Objects.requireNonNull(optionalDownloadAction);
        Objects.requireNonNull(queueCause);

        try {
            final UserDownloadRequest request = UserDownloadRequest.newBuilder()
                    .setTitleId(titleId)
                    .setAllTitleIds(ImmutableSet.of())
                    .setAudioFormat(AudioFormat.STEREO)
                    .setMediaQuality(mMediaQuality)
                    .setUser(mIdentity.getHouseholdInfo().getCurrentUser().get())
                    .setDownloadVisibility(DownloadVisibility.ALWAYS)
                    .setDownloadMetadata(metadata)
                    .setDownloadAction(optionalDownloadAction)
                    .build();
            mUserDownloadManager.queue(request, queueCause);
        } catch (final UserDownloadRequest.DuplicateUserDownloadRequestException e) {
            // A download for this title id already exists; log it and carry on.
            DLog.errorf("DuplicateUserDownloadRequestException, download for titleId %s already exists.", titleId);
        }
    }

    @Override
    public void deleteDownload(@Nonnull final String titleId) {
        Objects.requireNonNull(titleId);
        final Optional<UserDownload> userDownload = getDownloadForAsin(titleId);
        if (userDownload.isPresent()) {
            // Deletes with the landing-page user-delete cause.
            mUserDownloadManager.delete(userDownload.get(),
                    DeletionCause.USER_INITIATED_DOWNLOAD_LANDING_PAGE_DELETE);
        }
    }

    @Nonnull
    @Override
    public String[] getAllDownloadTitleIds() {
        final List<String> downloadTitleIdList = new ArrayList<>();

        // Collects the asin of each visible download; with no downloads the result is an empty
        // array rather than null.
        mUserDownloadManager.getDownloads(getUserDownloadFilter()).forEach(
                (UserDownload download) -> downloadTitleIdList.add(download.getAsin()));
        return downloadTitleIdList.toArray(new String[downloadTitleIdList.size()]);
    }

    @Override
    public float getDownloadPercentage(@Nonnull final String titleId) {
        Objects.requireNonNull(titleId);
        final Optional<UserDownload> userDownload = getDownloadForAsin(titleId);
        // For example, no matching download gives -1; otherwise the download's own percentage is
        // returned.
        return userDownload.isPresent() ? userDownload.get().getPercentage() : INVALID_PERCENTAGE;
    }

    @Nonnull
    @Override
    public String[] getDownloadTitleIdsForSeason(@Nonnull final String seasonTitleId) {
        Objects.requireNonNull(seasonTitleId);
        final List<String> downloadTitleIdList = new ArrayList<>();
        // Same as getAllDownloadTitleIds, but limited to the downloads of one season.
        mUserDownloadManager.getDownloadsForSeason(seasonTitleId, getUserDownloadFilter()).forEach(
                (UserDownload download) -> downloadTitleIdList.add(download.getAsin()));
        return downloadTitleIdList.toArray(new String[downloadTitleIdList.size()]);
    }

    @Override
    public void makeDownloadActive(@Nonnull final String titleId) {
        Objects.requireNonNull(titleId);
        final Optional<UserDownload> userDownload = getDownloadForAsin(titleId);
        if (userDownload.isPresent()) {
            mUserDownloadManager.makeActive(userDownload.get(),
                    MakeActiveCause.DOWNLOAD_LANDING_PAGE_MAKE_ACTIVE);
        }
    }

    @Override
    public void markDownloadAsFullyWatched(@Nonnull final String titleId) {
        Objects.requireNonNull(titleId);
        final Optional<UserDownload> userDownload = getDownloadForAsin(titleId);
        if (userDownload.isPresent()) {
            mUserDownloadManager.markDownloadAsFullyWatched(userDownload.get(), true);
        }
    }

    @Override
    public void pauseDownloads(final int cause) {
        // cause is a DisableCause ordinal; a value outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException.
        mUserDownloadManager.disable(DisableCause.values()[cause]);
    }

    @Override
    public void queueSeasonDownload(@Nonnull final String seasonTitleId, @Nonnull final String[] episodeTitleIds,
                                    @Nonnull final String offerType, final long windowEnd)
            throws UserDownloadRequest.IllegalUserDownloadRequestException {
        Objects.requireNonNull(seasonTitleId);
        Objects.requireNonNull(episodeTitleIds);
        Objects.requireNonNull(offerType);

        // Metadata and the download action are built once and shared by every episode in the
        // season.
        final UserDownloadMetadata metadata = getUserDownloadMetadata(ContentType.EPISODE, seasonTitleId);
        final Optional<DownloadAction> optionalDownloadAction = getDownloadAction(offerType, windowEnd);

        // Episodes are queued in array order. An exception on one episode stops the loop, leaving
        // earlier episodes queued and later ones not, while duplicates are skipped without
        // stopping it.
        for (final String titleId : Arrays.asList(episodeTitleIds)) {
            queueSingleDownload(titleId, metadata, optionalDownloadAction, QueueCause.SEASON_USER_QUEUE);
        }
    }

    @Override
    public void queueSingleDownload(@Nonnull final String titleId, final int contentType,
                                    @Nonnull final String offerType, final long windowEnd,
                                    @Nullable final String seasonTitleId)
            throws UserDownloadRequest.IllegalUserDownloadRequestException {
        Objects.requireNonNull(titleId);
        Objects.requireNonNull(offerType);

        // contentType is a ContentType ordinal and must be in range, or
        // ArrayIndexOutOfBoundsException is thrown. A season id, when given, adds season metadata
        // whatever the content type.
        final UserDownloadMetadata metadata = getUserDownloadMetadata(ContentType.values()[contentType],
                seasonTitleId);
        final Optional<DownloadAction> optionalDownloadAction = getDownloadAction(offerType, windowEnd);

        queueSingleDownload(titleId, metadata, optionalDownloadAction, QueueCause.USER_QUEUE);
    }

    @Override
    public void resumeDownloads(final int cause) {
        // cause is an EnableCause ordinal, with the same range rule as pauseDownloads.
        mUserDownloadManager.enable(EnableCause.values()[cause]);
    }

    @Override
    public void retryDownload(@Nonnull final String titleId) {
        Objects.requireNonNull(titleId);
        final Optional<UserDownload> userDownload = getDownloadForAsin(titleId);
        if (userDownload.isPresent()) {
            // Retries with the generic-error user retry cause; unknown titles are ignored.
            mUserDownloadManager.retry(userDownload.get(), RetryCause.USER_RETRY_GENERIC_ERROR);
        }
    }

    @Override
    public void setDownloadQuality(final int mediaQuality) {
        // Takes a MediaQuality ordinal, which must be in range; only requests built afterwards use
        // the new quality.
        mMediaQuality = MediaQuality.values()[mediaQuality];
    }

    @Override
    public void setWANDownloadStatus(final boolean status) {
        // Updates the user's WAN preference on the shared DownloadWanConfig instance rather than
        // on an injected dependency.
        DownloadWanConfig downloadWanConfig = DownloadWanConfig.getInstance();
        downloadWanConfig.setWANDownloadingEnabledByUser(status);
    }

    /**
     * Holder idiom: INSTANCE is created on first access through getInstance, using the private
     * constructor with the shared manager, identity and filter factory instances.
     */
    private static final class SingletonHolder {
        public static final PositanoDownloadManagerImpl INSTANCE = new PositanoDownloadManagerImpl();
    }
}
