/*
 * Collects the details of one title download through a Builder, checks them, and turns the request
 * into a queued UserDownload. Builder.build first checks that episode metadata carries season
 * metadata and that other content does not. It then computes the content-type-to-OfferId alias map
 * and passes itself to the private constructor, which copies the fields, rejects missing required
 * values and allows only internal storage or SD card locations. convertToUserDownload later checks
 * the download action's right and entitlement type, then resolves the storage path either under an
 * explicit root directory or through the location config's best available path. It fills a
 * UserDownload.Builder with state QUEUEING and the current time as the queue time.
 */
package com.amazon.avod.userdownload;

import android.util.Pair;

import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.internal.OfferId;
import com.amazon.avod.util.DLog;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Represents a single request to download a user-requested title.
 */
public class UserDownloadRequest {
    /**
     * Primary title ID: it names the storage path, appears in the conversion error message and is
     * compared with each alias so that exactly the matching OfferId is marked primary.
     */
    private final String mTitleId;

    /**
     * Passed to the UserDownload as its alias set; the Builder also iterates it to build
     * mTitleIdAliases, so it must be set before build().
     */
    private final ImmutableSet<String> mAllTitleIds;

    /**
     * convertToUserDownload needs this Optional to be non-null and present, so setDownloadAction
     * must have been called, even though build() does not check it.
     */
    private final Optional<DownloadAction> mDownloadAction;

    private final UserDownloadMetadata mUserDownloadMetadata;

    /**
     * Computed by Builder.buildTitleIdAliases during build() and returned unchanged by
     * getAllOfferIds.
     */
    private final ImmutableMultimap<ContentType, OfferId> mTitleIdAliases;

    private final DownloadLocationConfig mDownloadLocationConfig;

    private final User mUser;

    private final MediaQuality mMediaQuality;

    private final AudioFormat mAudioFormat;

    /**
     * Defaults to an empty list in the Builder and is handed to the UserDownload as is.
     */
    private ImmutableList<String> mAudioTrackIds;

    /**
     * Limited by the constructor to INTERNAL_STORAGE or SD_CARD; conversion may still store the
     * download at a different location returned by the location config.
     */
    private final UserDownloadLocation mDownloadLocation;

    /**
     * Defaults in the Builder constructor to the AIV package name taken from the AppUidManager.
     */
    @Nonnull
    private final String mOwningAppPackageName;

    /**
     * Absent unless setOwningAppSpecificId is called.
     */
    @Nonnull
    private final Optional<String> mOwningAppSpecificId;

    /**
     * Explicit download location directory for cases where the download app would like to specify
     * a top-level directory instead of a location type and letting the Download Manager choose
     * where the files go relative to the location type.
     */
    private final Optional<String> mDownloadRootDir;

    /**
     * The Builder gives this no default, so setDownloadVisibility must be called or the
     * constructor's null check throws.
     */
    @Nonnull
    private final DownloadVisibility mVisibility;

    /**
     * Not null-checked by the constructor; the Builder default is an empty list.
     */
    @Nonnull
    private final ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;

    /**
     * Read only at conversion time to choose between the single-file and fragmented store types.
     */
    @Nonnull
    private final GeneralDownloadConfig mGeneralDownloadConfig;

    /**
     * Flag that allows bypassing of the rights check for download.
     *
     * @see {@link UserDownloadRequest#isValidDownloadAction}
     */
    private boolean mIgnoreRightAvailabilityForTesting;

    /**
     * Absent by default; setProfileId rejects a null Optional.
     */
    private final Optional<String> mProfileId;

    /**
     * Used by Builder.build(); takes the location config from the Downloads singleton and the
     * general config from GeneralDownloadConfig.getInstance().
     */
    private UserDownloadRequest(@Nonnull final Builder builder) {
        this(builder, Downloads.getInstance().getLocationConfig(), GeneralDownloadConfig.getInstance());
    }

    /**
     * Copies every Builder field. User, media quality, audio format, location, owning package,
     * app-specific ID, root dir, visibility and both configs must be non-null. The title ID, alias
     * sets, metadata, download action and audio lists are copied without checks.
     */
    private UserDownloadRequest(@Nonnull final Builder builder, @Nonnull final DownloadLocationConfig downloadLocationConfig, @Nonnull final GeneralDownloadConfig generalDownloadConfig) {
        mTitleId = builder.mTitleId;
        mAllTitleIds = builder.mAllTitleIds;
        mDownloadAction = builder.mDownloadAction;
        mUserDownloadMetadata = builder.mUserDownloadMetadata;
        mTitleIdAliases = builder.mTitleIdAliases;
        mDownloadLocationConfig = checkNotNull(downloadLocationConfig, "downloadLocationConfig");
        mUser = checkNotNull(builder.mUser, "builder.mUser");
        mMediaQuality = checkNotNull(builder.mMediaQuality, "builder.mMediaQuality");
        mAudioFormat = checkNotNull(builder.mAudioFormat, "builder.mAudioFormat");
        mAudioTrackIds = builder.mAudioTrackIds;
        mDownloadLocation = checkNotNull(builder.mDownloadLocation, "builder.mDownloadLocation");
        mOwningAppPackageName = checkNotNull(builder.mOwningAppPackageName, "builder.mOwningAppPackageName");
        mOwningAppSpecificId = checkNotNull(builder.mOwningAppSpecificId, "builder.mOwningAppSpecificId");
        mDownloadRootDir = checkNotNull(builder.mDownloadRootDir, "builder.mDownloadRootDir");
        mVisibility = checkNotNull(builder.mVisibility, "builder.mVisibility");
        mAudioTrackMetadataList = builder.mAudioTrackMetadataList;
        mGeneralDownloadConfig = checkNotNull(generalDownloadConfig, "generalDownloadConfig");
        mIgnoreRightAvailabilityForTesting = builder.mIgnoreRightAvailabilityForTesting;
        mProfileId = builder.mProfileId;
        // Runs after all assignments, so it also catches a value passed through
        // setDownloadLocation, which accepts any location without checking it.
        checkState(mDownloadLocation == UserDownloadLocation.INTERNAL_STORAGE
                || mDownloadLocation == UserDownloadLocation.SD_CARD, "Unsupported download location: %s", mDownloadLocation);
    }

    /**
     * @return True if the {@link DownloadAction} is present and non-null, its download right is available
     * (or {@code mIgnoreRightAvailabilityForTesting} is {@code true}) and it has an entitlement type
     */
    private boolean isValidDownloadAction(@Nonnull final Optional<DownloadAction> downloadAction) {
        checkNotNull(downloadAction, "downloadAction");

        // Starts false, so an absent action yields false. For a present action whose right is
        // unavailable, the result is true only when the testing flag is set and
        // getEntitlementData().getEntitlementType() is non-null. With the flag false, the &&
        // short-circuits and the entitlement type is not read.
        boolean isValid = false;
        if (downloadAction.isPresent()) {
            final DownloadAction action = downloadAction.get();
            if (action != null) {
                isValid = (action.isDownloadRightAvailable() || mIgnoreRightAvailabilityForTesting)
                        && action.getEntitlementData().getEntitlementType() != null;
            }
        }

        return isValid;
    }

    @Nonnull
    public static Builder newBuilder() {
        // Uses the singleton AppUidManager, so every builder from here starts with the AIV package
        // name as the owning app.
        return new Builder(Downloads.getInstance().getAppUidManager());
    }

    @Nonnull
    public UserDownload convertToUserDownload() throws IllegalUserDownloadRequestException {
        final Optional<DownloadAction> downloadAction = mDownloadAction;
        final String titleId = mTitleId;

        // Must stay ahead of the get() below, which relies on this check having proved the action
        // present.
        if (!isValidDownloadAction(downloadAction)) {
            throw new IllegalUserDownloadRequestException(String.format("DownloadAction invalid for title: %s", titleId));
        }

        // Every new download starts as QUEUEING with no session ID and the current wall-clock time
        // as its queue time. Its time-to-download and error KPI metrics are reset.
        final UserDownload.Builder builder = UserDownload.newBuilder(titleId, mUser.getAccountId())
                .setTitleAliasSet(mAllTitleIds)
                .setAudioFormat(mAudioFormat)
                .setAudioTrackIds(mAudioTrackIds)
                .setDownloadQuality(mMediaQuality)
                .setQueueTimeMs(System.currentTimeMillis())
                .setSessionId(Optional.<String>absent())
                .setState(UserDownloadState.QUEUEING)
                .setOwningAppPackageName(mOwningAppPackageName)
                .setOwningAppSpecificId(mOwningAppSpecificId)
                .setVisibility(mVisibility)
                .setProfileId(mProfileId)
                .resetTimeToDownloadMetrics()
                .resetErrorKPIMetrics();

        // The relative path comes from the location config and depends only on the title ID; both
        // branches below build on it.
        final File relativePathFromTitleId = mDownloadLocationConfig.getRelativePathFromTitleId(titleId);

        // With an explicit root the requested location is kept as given and no relative path is
        // stored. For example, root "/data/dl" and relative path "t1" give the directory
        // "/data/dl/t1".
        if (mDownloadRootDir.isPresent()) {
            // If we get here, then we have a specific directory to use as the root of the download location.
            // Combine that with the relative path from the title ID for our full directory path.
            final File fullDownloadDirectory = new File(mDownloadRootDir.get(), relativePathFromTitleId.getPath());

            builder.setStoragePath(mDownloadLocation, fullDownloadDirectory, Optional.<File>absent());
        } else {
            // Without an explicit root, the config chooses the location and absolute path; its
            // chosen location (first) replaces the requested one, and the relative path is stored
            // alongside.
            final Pair<UserDownloadLocation, File> castPair = mDownloadLocationConfig.getBestAvailableAbsolutePath(
                    mDownloadLocation, relativePathFromTitleId);
            builder.setStoragePath(castPair.first, castPair.second, Optional.of(relativePathFromTitleId));
        }

        // The entitlement type, already checked to be non-null by isValidDownloadAction, becomes
        // the download's type.
        builder.setType(mDownloadAction.get().getEntitlementData().getEntitlementType());
        builder.setTitleMetadata(mUserDownloadMetadata);
        builder.setAudioTrackMetadataList(mAudioTrackMetadataList);

        // The config is consulted at conversion time, so two requests built at different times can
        // get different store types.
        if (mGeneralDownloadConfig.isSingleFileDownloadEnabled()) {
            builder.setDownloadStoreType(DownloadStoreType.SINGLE_FILE);
        } else {
            builder.setDownloadStoreType(DownloadStoreType.FRAGMENTED);
        }

        final UserDownload download = builder.build();
        return download;
    }

    /**
     * Returns the map computed during build(), not a copy.
     */
    public ImmutableMultimap<ContentType, OfferId> getAllOfferIds() {
        return mTitleIdAliases;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public User getUser() {
        return mUser;
    }

    public static class DuplicateUserDownloadRequestException extends Exception {
        public DuplicateUserDownloadRequestException(@Nonnull final String exceptionMessage) {
            super(exceptionMessage);
        }
    }

    /**
     * Exception in the event the UserDownload object could not be properly
     * constructed due to an invalid {@code UserDownloadRequest}.
     */
    public static class IllegalUserDownloadRequestException extends Exception {
        public IllegalUserDownloadRequestException(@Nonnull final String exceptionMessage) {
            super(exceptionMessage);
        }
    }

    /**
     * Builder for {@link UserDownloadRequest}.
     */
    public static class Builder {
        private String mTitleId;
        private ImmutableSet<String> mAllTitleIds;
        /**
         * Defaults to empty, so an episode's SEASON entry then holds only the season ASIN as its
         * primary OfferId.
         */
        private ImmutableSet<String> mSeasonAllTitleIds = ImmutableSet.of();
        private Optional<DownloadAction> mDownloadAction;
        private UserDownloadMetadata mUserDownloadMetadata;
        private ImmutableMultimap<ContentType, OfferId> mTitleIdAliases;
        private User mUser;
        private MediaQuality mMediaQuality;
        private AudioFormat mAudioFormat;
        /**
         * Default empty list: no specific audio tracks.
         */
        private ImmutableList<String> mAudioTrackIds = ImmutableList.of();
        /**
         * Default location; setExplicitDownloadRootDir and setStorageLocation overwrite it.
         */
        private UserDownloadLocation mDownloadLocation = UserDownloadLocation.INTERNAL_STORAGE;
        private String mOwningAppPackageName;
        private Optional<String> mOwningAppSpecificId = Optional.absent();
        private Optional<String> mDownloadRootDir = Optional.absent();
        private DownloadVisibility mVisibility;
        private ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList = ImmutableList.of();
        /**
         * The owning package default is read from this only in the constructor, so replacing it
         * later with setAppUidManager does not change mOwningAppPackageName.
         */
        private AppUidManager mAppUidManager;
        private boolean mIgnoreRightAvailabilityForTesting = false;
        private Optional<String> mProfileId = Optional.absent();

        private Builder(@Nonnull final AppUidManager appUidManager) {
            mAppUidManager = checkNotNull(appUidManager, "appUidManager");

            // Defaults to the AIV package name.
            mOwningAppPackageName = mAppUidManager.getAIVPackageName();
        }

        /**
         * Adds one OfferId per alias under contentType, with both offer fields fixed to
         * "Unknown:Default", and marks primary the alias equal to titleId. For titleId "A" and
         * aliases {"A","B"} this gives A primary and B not. For aliases {"B"} or an empty set, B
         * (if any) is added as non-primary and A is then added as primary. A null alias set throws
         * when the loop iterates it.
         */
        private void addTitleIdAliasesToMap(@Nonnull final Multimap<ContentType, OfferId> multimap,
                @Nonnull final String titleId,
                @Nonnull final ImmutableSet<String> allTitleIds,
                @Nonnull final ContentType contentType) {
            boolean primaryTitleAdded = false;
            for (final String aliasTitleId : allTitleIds) {
                final boolean isPrimary = Objects.equal(aliasTitleId, titleId);
                multimap.put(contentType, new OfferId(aliasTitleId, "Unknown:Default", "Unknown:Default", isPrimary));
                // Once true it stays true, so later non-matching aliases cannot clear it.
                primaryTitleAdded = primaryTitleAdded || isPrimary;
            }

            // Make sure the title itself is present as the primary alias
            if (!primaryTitleAdded) {
                multimap.put(contentType, new OfferId(titleId, "Unknown:Default", "Unknown:Default", true));
            }
        }

        @Nonnull
        public UserDownloadRequest build() {
            // Must run first: it proves the metadata non-null and consistent before
            // buildTitleIdAliases reads its content type and season metadata.
            verifyDownloadMetadata();
            // Stores the map in the builder field that the constructor copies; skipping this would
            // leave the request's alias map null or stale.
            buildTitleIdAliases();

            return new UserDownloadRequest(this);
        }

        @Nonnull
        public ImmutableMultimap<ContentType, OfferId> buildTitleIdAliases() {
            // Hash-based, so entry order carries no meaning; copyOf below makes the final map
            // immutable.
            final Multimap<ContentType, OfferId> multimap = HashMultimap.create();

            addTitleIdAliasesToMap(multimap, mTitleId, mAllTitleIds, mUserDownloadMetadata.getContentType());

            final Optional<UserDownloadMetadata.SeasonMetadata> seasonMetadata = mUserDownloadMetadata.getSeasonMetadata();
            // After verifyDownloadMetadata, season metadata is present exactly for episodes. An
            // episode therefore also gets SEASON aliases from mSeasonAllTitleIds and one primary
            // SERIES OfferId whose offer fields are "Unknown:NoItem".
            if (seasonMetadata.isPresent()) {
                addTitleIdAliasesToMap(multimap, seasonMetadata.get().getSeasonAsin(), mSeasonAllTitleIds,
                        ContentType.SEASON);
                multimap.put(ContentType.SERIES, new OfferId(seasonMetadata.get().getSeriesAsin(), "Unknown:NoItem",
                        "Unknown:NoItem", true));
            }

            mTitleIdAliases = ImmutableSetMultimap.copyOf(multimap);
            return mTitleIdAliases;
        }

        /**
         * Does not re-derive the owning package name; call setOwningAppPackageName to change that
         * too.
         */
        public Builder setAppUidManager(final AppUidManager mAppUidManager) {
            this.mAppUidManager = mAppUidManager;
            return this;
        }

        @Nonnull
        public Builder setOwningAppPackageName(@Nonnull final String owningAppPackageName) {
            mOwningAppPackageName = checkNotNull(owningAppPackageName, "owningAppPackageName");
            return this;
        }

        @Nonnull
        public Builder setOwningAppSpecificId(@Nullable final String owningAppSpecificId) {
            // A null ID becomes absent here.
            mOwningAppSpecificId = Optional.fromNullable(owningAppSpecificId);
            return this;
        }

        @Nonnull
        public Builder setOwningAppSpecificId(Optional<String> mOwningAppSpecificId) {
            this.mOwningAppSpecificId = mOwningAppSpecificId;
            return this;
        }

        /**
         * Sets the audio track metadata for the download.
         */
        @Nonnull
        public Builder setAudioTrackMetadataList(final ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList) {
            // Not null-checked here or in the constructor.
            this.mAudioTrackMetadataList = mAudioTrackMetadataList;
            return this;
        }

        /**
         * Sets the download action of the request.
         *
         * @param mDownloadAction The download action, if any
         */
        @Nonnull
        public Builder setDownloadAction(final Optional<DownloadAction> mDownloadAction) {
            // Not checked at build time; convertToUserDownload throws unless it is present with an
            // available right, or the testing flag is set, and an entitlement type.
            this.mDownloadAction = mDownloadAction;
            return this;
        }

        /**
         * Sets the audio format preference to be associated with this download request.
         *
         * @param audioFormat The preferred audio format.
         */
        @Nonnull
        public Builder setAudioFormat(@Nonnull final AudioFormat audioFormat) {
            mAudioFormat = checkNotNull(audioFormat, "audioFormat");
            return this;
        }

        /**
         * Sets the audio tracks to be associated with this download request.
         *
         * @param audioTrackIds The preferred audio tracks.
         */
        @Nonnull
        public Builder setAudioTrackIds (@Nonnull final ImmutableList<String> audioTrackIds) {
            mAudioTrackIds = checkNotNull(audioTrackIds, "audioTrackIds");
            return this;
        }

        /**
         * Required before build(), because buildTitleIdAliases iterates this set.
         */
        @Nonnull
        public Builder setAllTitleIds(final ImmutableSet<String> mAllTitleIds) {
            this.mAllTitleIds = mAllTitleIds;
            return this;
        }

        /**
         * Sets the download location for this request.
         *
         * @param mDownloadLocation Target download location for this title.
         */
        @Nonnull
        public Builder setDownloadLocation(final UserDownloadLocation mDownloadLocation) {
            // Unlike setStorageLocation, this neither checks for a root-dir override nor rejects
            // null; the constructor then rejects null or unsupported values.
            this.mDownloadLocation = mDownloadLocation;
            return this;
        }

        /**
         * Sets the download metadata object to be associated with this download.
         *
         * @param downloadMetadata The metadata for this download.
         */
        @Nonnull
        public Builder setDownloadMetadata(@Nonnull final UserDownloadMetadata downloadMetadata) {
            mUserDownloadMetadata = checkNotNull(downloadMetadata, "downloadMetadata");
            return this;
        }

        /**
         * A null Optional is rejected by the constructor; a present value makes conversion skip
         * the location config's path choice.
         */
        public Builder setDownloadRootDir(final Optional<String> mDownloadRootDir) {
            this.mDownloadRootDir = mDownloadRootDir;
            return this;
        }

        @Nonnull
        public Builder setDownloadVisibility(@Nonnull final DownloadVisibility downloadVisibility) {
            mVisibility = checkNotNull(downloadVisibility, "visibility");
            return this;
        }

        /**
         * Sets the location and root together. Conversion keeps this location unchanged and stores
         * files under the root plus the title's relative path.
         */
        @Nonnull
        public Builder setExplicitDownloadRootDir(@Nonnull final UserDownloadLocation downloadLocation,
                                                  @Nonnull final String downloadRootDir) {
            mDownloadLocation = checkNotNull(downloadLocation, "downloadLocation");
            mDownloadRootDir = Optional.of(checkNotNull(downloadRootDir, "downloadRootDir"));
            return this;
        }

        /**
         * Ignores all checks for download rights on the request.
         * <br><b>USAGE: Tests only!</b>
         *
         * @param mIgnoreRightAvailabilityForTesting <tt>True</tt> ignores checks for an associated right.
         */
        @Nonnull
        public Builder setIgnoreRightAvailabilityForTesting(final boolean mIgnoreRightAvailabilityForTesting) {
            // Logs a warning only when enabling the bypass; disabling it is silent.
            if (mIgnoreRightAvailabilityForTesting) {
                DLog.warnf("DWNLD Overriding initial rights availability check to ignored=%b.", mIgnoreRightAvailabilityForTesting);
            }
            this.mIgnoreRightAvailabilityForTesting = mIgnoreRightAvailabilityForTesting;
            return this;
        }

        /**
         * Sets the media quality to be associated with this download request.
         *
         * @param mediaQuality The preferred media quality.
         */
        @Nonnull
        public Builder setMediaQuality(@Nonnull final MediaQuality mediaQuality) {
            mMediaQuality = checkNotNull(mediaQuality, "mediaQuality");
            return this;
        }

        @Nonnull
        public Builder setProfileId(@Nonnull final Optional<String> profileId) {
            mProfileId = checkNotNull(profileId, "profileId");
            return this;
        }

        @Nonnull
        public Builder setSeasonAllTitleIds(final ImmutableSet<String> mSeasonAllTitleIds) {
            this.mSeasonAllTitleIds = mSeasonAllTitleIds;
            return this;
        }

        @Nonnull
        public Builder setStorageLocation(@Nonnull final UserDownloadLocation downloadLocation) {
            // Fails once a root-dir override is present, so setStorageLocation must come before
            // setExplicitDownloadRootDir, or the location should be passed through that method
            // instead.
            checkState(!mDownloadRootDir.isPresent(), "Not allowed to specify explicit download location (%s) if download root directory override is in use", downloadLocation);

            mDownloadLocation = checkNotNull(downloadLocation, "downloadLocation");
            return this;
        }

        @Nonnull
        public Builder setTitleId(final String mTitleId) {
            // Not validated here or in the constructor.
            this.mTitleId = mTitleId;
            return this;
        }

        /**
         * Sets the user object to be associated with this download request.
         *
         * @param user The user making this download request.
         */
        @Nonnull
        public Builder setUser(@Nonnull final User user) {
            mUser = checkNotNull(user, "user");
            return this;
        }

        @Nonnull
        public UserDownloadMetadata verifyDownloadMetadata() {
            // Metadata is required: both this check and buildTitleIdAliases read it.
            checkState(mUserDownloadMetadata != null, "setDownloadMetadata() is a required call before building");

            // An episode must carry season metadata and any other content type must not; for
            // example, a movie with season metadata fails this check.
            final boolean isEpisode = ContentType.isEpisode(mUserDownloadMetadata.getContentType());
            checkState(isEpisode == mUserDownloadMetadata.getSeasonMetadata().isPresent(),
                    "Must %s season metadata when queueing an %s download",
                    isEpisode ? "include" : "not include",
                    mUserDownloadMetadata.getContentType());

            return mUserDownloadMetadata;
        }
    }
}
