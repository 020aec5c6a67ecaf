package com.amazon.avod.cms;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.core.constants.ContentType;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.EnumMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Value object for one launcher entry, built only through newBuilder, which rejects a missing
 * update reason, content type or user id and an empty ASIN or title. Every field is final and the
 * class has no setters.
 */
public class LauncherItem {

    /**
     * Keys for the image URL map. Each type holds at most one URL, and setting a type again
     * replaces its earlier URL.
     */
    public enum CMSImageType {
        COVER_ART_IMAGE,
        HERO_IMAGE,
        SEASON_HERO_IMAGE,
        LAST_PLAYED_FRAME_IMAGE,
        EXPLORE_IMAGE
    }

    public enum UpdateReason {
        CMS_SYNC,
        USER_PURCHASE,
        USER_DOWNLOAD,
        USER_CONSUMPTION,
        THUMBNAIL_UPDATE,
        SYSTEM_QUERY
    }

    private final UpdateReason mUpdateReason;
    private final String mAsin;
    private final String mSeasonAsin;
    private final String mTitle;
    private final String mSeriesTitle;
    private final String mUserId;
    private final ContentType mContentType;
    /**
     * Keyed by CMSImageType, so there is at most one URL per type. Iteration follows the enum's
     * declaration order.
     */
    private final EnumMap<CMSImageType, String> mImageTypeToUrlMap;
    private final boolean mSupportsExplore;
    private final boolean mIsAdultContent;
    /**
     * The Optional fields are never null when the item comes from Builder, because each one starts
     * absent and its setter wraps the value. Season ASIN and series title are plain nullable
     * Strings instead, and their getters can return null.
     */
    private final Optional<String> mSeasonTitle;
    private final Optional<Long> mTitleLengthMillis;
    private final Optional<Long> mCreditsStartTimeMillis;
    private final Optional<Long> mWatchedPositionMillis;
    private final Optional<Long> mPublicReleaseDate;
    private final boolean mShowInLauncher;
    private final Optional<String> mMaturityRating;
    private final Optional<Integer> mSeasonNumber;
    private final Optional<Integer> mEpisodeNumber;
    private final Optional<Long> mLastAccessed;
    private final Optional<String> mExternalCardPrimaryText;
    private final Optional<String> mExternalCardSecondaryText;
    private final Optional<String> mExternalCardContinueWatchingText;
    private final Optional<String> mExternalCardStartWatchingText;
    private final Optional<String> mExternalCardGoToDetailText;
    private final Optional<VideoMaterialType> mVideoMaterialType;
    private final boolean mContentPlayable;
    private final Optional<String> mNextUpTitleId;

    /**
     * Collects the optional fields before build(). Only newBuilder can create one, so the five
     * required values have already been checked.
     */
    public static class Builder {
        private final UpdateReason mUpdateReason;
        private final String mAsin;
        private String mSeasonAsin = null;
        private final ContentType mContentType;
        private final String mTitle;
        private String mSeriesTitle = null;
        private final String mUserId;
        private final EnumMap<CMSImageType, String> mImageTypeToUrlMap;
        private boolean mSupportsExplore = false;
        private boolean mIsAdultContent = false;
        private Optional<String> mSeasonTitle = Optional.absent();
        private Optional<Long> mTitleLengthMillis = Optional.absent();
        private Optional<Long> mCreditsStartTimeMillis = Optional.absent();
        private Optional<Long> mWatchedPositionMillis = Optional.absent();
        private Optional<Long> mPublicReleaseDate = Optional.absent();
        /**
         * Items are not shown in the launcher unless setShowInLauncher(true) is called.
         */
        private boolean mShowInLauncher = false;
        private Optional<String> mMaturityRating = Optional.absent();
        private Optional<Integer> mSeasonNumber = Optional.absent();
        private Optional<Integer> mEpisodeNumber = Optional.absent();
        private Optional<Long> mLastAccessed = Optional.absent();
        private Optional<String> mExternalCardPrimaryText = Optional.absent();
        private Optional<String> mExternalCardSecondaryText = Optional.absent();
        private Optional<String> mExternalCardContinueWatchingText = Optional.absent();
        private Optional<String> mExternalCardStartWatchingText = Optional.absent();
        private Optional<String> mExternalCardGoToDetailText = Optional.absent();
        private Optional<VideoMaterialType> mVideoMaterialType = Optional.absent();
        private Optional<String> mNextUpTitleId = Optional.absent();
        /**
         * Unlike the other boolean flags, this one defaults to true, so content counts as playable
         * unless it is explicitly cleared.
         */
        private boolean mContentPlayable = true;

        /**
         * Private, so the required-argument checks in newBuilder cannot be bypassed.
         */
        private Builder(@Nonnull final UpdateReason updateReason, @Nonnull final String asin,
                        @Nonnull final ContentType contentType, @Nonnull final String title,
                        @Nonnull final String userId) {
            mUpdateReason = updateReason;
            mAsin = asin;
            mContentType = contentType;
            mTitle = title;
            mUserId = userId;
            // Each builder starts with an empty map. Image types that are never set make
            // getImageUrl return null.
            mImageTypeToUrlMap = Maps.newEnumMap(CMSImageType.class);
        }

        /**
         * @return a new {@link LauncherItem} with all the fields set in this {@link Builder}.
         */
        @Nonnull
        public LauncherItem build() {
            // The argument order here differs from the field order above and must match the
            // LauncherItem constructor exactly. Several neighbouring parameters share a type
            // (Optional<String>, Optional<Long>), so swapping two of them still compiles and
            // silently moves data into the wrong field.
            return new LauncherItem(mUpdateReason, mAsin, mTitle, mUserId, mContentType, mImageTypeToUrlMap,
                                    mSeasonTitle, mSupportsExplore, mIsAdultContent, mSeasonAsin, mSeriesTitle,
                                    mTitleLengthMillis, mCreditsStartTimeMillis, mWatchedPositionMillis, mPublicReleaseDate,
                                    mShowInLauncher, mMaturityRating, mSeasonNumber, mEpisodeNumber, mLastAccessed,
                                    mExternalCardPrimaryText, mExternalCardSecondaryText, mExternalCardContinueWatchingText,
                                    mExternalCardStartWatchingText, mExternalCardGoToDetailText, mVideoMaterialType,
                                    mContentPlayable, mNextUpTitleId);
        }

        /**
         * @param isPlayable whether the content is playable to the current device or account
         */
        @Nonnull
        public Builder setContentPlayable(final boolean isPlayable) {
            mContentPlayable = isPlayable;
            return this;
        }

        /**
         * @param creditsStartTimeMillis if it exists, then the time from the start of a movie or series where the
         * customer usually starts seeing credits, in milliseconds.
         */
        @Nonnull
        public Builder setCreditsStartTimeMillis(@Nullable final Long creditsStartTimeMillis) {
            // Passing null stores absent, which also clears a value set earlier. The other
            // Optional setters in this builder behave the same way.
            mCreditsStartTimeMillis = Optional.fromNullable(creditsStartTimeMillis);
            return this;
        }

        /**
         * @param episodeNumber the {@link LauncherItem}'s episode number within its season.
         */
        @Nonnull
        public Builder setEpisodeNumber(@Nullable final Integer episodeNumber) {
            mEpisodeNumber = Optional.fromNullable(episodeNumber);
            return this;
        }

        /**
         * @param text text used in the context of continuing to play an already-started Feature.
         */
        @Nonnull
        public Builder setExternalCardContinueWatchingText(@Nullable final String text) {
            mExternalCardContinueWatchingText = Optional.fromNullable(text);
            return this;
        }

        /**
         * @param text text used in the context of going to the detail page of a content item.
         */
        @Nonnull
        public Builder setExternalCardGoToDetailText(@Nullable final String text) {
            mExternalCardGoToDetailText = Optional.fromNullable(text);
            return this;
        }

        /**
         * @param text the primary text of the external card
         */
        @Nonnull
        public Builder setExternalCardPrimaryText(@Nullable final String text) {
            mExternalCardPrimaryText = Optional.fromNullable(text);
            return this;
        }

        /**
         * @param text the secondary text of the external card
         */
        @Nonnull
        public Builder setExternalCardSecondaryText(@Nullable final String text) {
            mExternalCardSecondaryText = Optional.fromNullable(text);
            return this;
        }

        /**
         * @param text text used in the context of starting to play a Feature.
         */
        @Nonnull
        public Builder setExternalCardStartWatchingText(@Nullable final String text) {
            mExternalCardStartWatchingText = Optional.fromNullable(text);
            return this;
        }

        /**
         * @param imageType one of the existing {@link CMSImageType}
         * @param url the URL for this image type
         */
        @Nonnull
        public Builder setImageUrl(@Nonnull final CMSImageType imageType, @Nullable final String url) {
            // The explicit check gives a named error for a null key instead of a bare
            // NullPointerException from the EnumMap.
            Preconditions.checkNotNull(imageType, "imageType");
            // A null URL is stored as a null value, and getImageUrl then returns null, just as for
            // a type that was never set.
            mImageTypeToUrlMap.put(imageType, url);
            return this;
        }

        /** @param isAdultContent true if this content is rated Adult Content
         */
        @Nonnull
        public Builder setIsAdultContent(final boolean isAdultContent) {
            mIsAdultContent = isAdultContent;
            return this;
        }

        /**
         * @param lastAccessedTimestamp epoch (unix style) timestamp of when this item was last accessed
         */
        @Nonnull
        public Builder setLastAccessed(final long lastAccessedTimestamp) {
            // Takes a primitive, so once set it cannot be cleared back to absent. The value is not
            // range-checked.
            mLastAccessed = Optional.of(lastAccessedTimestamp);
            return this;
        }

        /**
         * @param maturityRating for e.g. "TV-14"
         */
        @Nonnull
        public Builder setMaturityRating(@Nullable final String maturityRating) {
            mMaturityRating = Optional.fromNullable(maturityRating);
            return this;
        }

        /**
         * @param nextUpTitleId the title Id of the video to be watched next.
         */
        @Nonnull
        public Builder setNextUpTitleId(@Nullable final String nextUpTitleId) {
            mNextUpTitleId = Optional.fromNullable(nextUpTitleId);
            return this;
        }

        /**
         * @param publicReleaseDate the {@link LauncherItem}'s release date.
         */
        @Nonnull
        public Builder setPublicReleaseDate(@Nullable final Long publicReleaseDate) {
            mPublicReleaseDate = Optional.fromNullable(publicReleaseDate);
            return this;
        }

        @Nonnull
        public Builder setSeasonAsin(@Nullable final String seasonAsin) {
            // Stored as-is, not wrapped in Optional; null leaves the season ASIN unset.
            mSeasonAsin = seasonAsin;
            return this;
        }

        /**
         * @param seasonNumber the {@link LauncherItem}'s season number within its series.
         */
        @Nonnull
        public Builder setSeasonNumber(@Nullable final Integer seasonNumber) {
            mSeasonNumber = Optional.fromNullable(seasonNumber);
            return this;
        }

        /**
         * @param seasonTitle the {@link LauncherItem}'s season title
         */
        @Nonnull
        public Builder setSeasonTitle(@Nullable final String seasonTitle) {
            mSeasonTitle = Optional.fromNullable(seasonTitle);
            return this;
        }

        @Nonnull
        public Builder setSeriesTitle(@Nullable final String seriesTitle) {
            // Stored as-is, not wrapped in Optional; null leaves the series title unset.
            mSeriesTitle = seriesTitle;
            return this;
        }

        @Nonnull
        public Builder setShowInLauncher(final boolean showInLauncher) {
            mShowInLauncher = showInLauncher;
            return this;
        }

        @Nonnull
        public Builder setSupportsExplore(final boolean supportsExplore) {
            mSupportsExplore = supportsExplore;
            return this;
        }

        /**
         * @param titleLengthMillis expected usual running time of the title, in milliseconds.
         */
        @Nonnull
        public Builder setTitleLengthMillis(@Nullable final Long titleLengthMillis) {
            mTitleLengthMillis = Optional.fromNullable(titleLengthMillis);
            return this;
        }

        /**
         * @param videoMaterialType the {@link LauncherItem}'s VideoMaterialType.
         */
        @Nonnull
        public Builder setVideoMaterialType(@Nullable final VideoMaterialType videoMaterialType) {
            mVideoMaterialType = Optional.fromNullable(videoMaterialType);
            return this;
        }

        /**
         * @param watchedPositionMillis the {@link LauncherItem}'s watched position, in milliseconds.
         */
        @Nonnull
        public Builder setWatchedPositionMillis(@Nullable final Long watchedPositionMillis) {
            mWatchedPositionMillis = Optional.fromNullable(watchedPositionMillis);
            return this;
        }
    }

    /**
     * Stores every argument as given, except that the image map is copied, and does no checking of its own. All validation
     * happens in newBuilder.
     */
    private LauncherItem(@Nonnull final UpdateReason updateReason,
                         @Nonnull final String asin,
                         @Nonnull final String title,
                         @Nonnull final String userId,
                         @Nonnull final ContentType contentType,
                         @Nonnull final EnumMap<CMSImageType, String> imageTypeToUrlMap,
                         @Nonnull final Optional<String> seasonTitle,
                         final boolean supportsExplore,
                         final boolean isAdultContent,
                         @Nullable final String seasonAsin,
                         @Nullable final String seriesTitle,
                         @Nonnull final Optional<Long> titleLengthMillis,
                         @Nonnull final Optional<Long> creditsStartTimeMillis,
                         @Nonnull final Optional<Long> watchedPositionMillis,
                         @Nonnull final Optional<Long> publicReleaseDate,
                         final boolean showInLauncher,
                         @Nonnull final Optional<String> maturityRating,
                         @Nonnull final Optional<Integer> seasonNumber,
                         @Nonnull final Optional<Integer> episodeNumber,
                         @Nonnull final Optional<Long> lastAccessed,
                         @Nonnull final Optional<String> externalCardPrimaryText,
                         @Nonnull final Optional<String> externalCardSecondaryText,
                         @Nonnull final Optional<String> externalCardContinueWatchingText,
                         @Nonnull final Optional<String> externalCardStartWatchingText,
                         @Nonnull final Optional<String> externalCardGoToDetailText,
                         @Nonnull final Optional<VideoMaterialType> videoMaterialType,
                         final boolean contentPlayable,
                         @Nonnull final Optional<String> nextUpTitleId) {
        mUpdateReason = updateReason;
        mAsin = asin;
        mSeasonAsin = seasonAsin;
        mTitle = title;
        mSeriesTitle = seriesTitle;
        mUserId = userId;
        mContentType = contentType;
        mImageTypeToUrlMap = new EnumMap<CMSImageType, String>(imageTypeToUrlMap);
        mSupportsExplore = supportsExplore;
        mIsAdultContent = isAdultContent;
        mSeasonTitle = seasonTitle;
        mTitleLengthMillis = titleLengthMillis;
        mCreditsStartTimeMillis = creditsStartTimeMillis;
        mWatchedPositionMillis = watchedPositionMillis;
        mPublicReleaseDate = publicReleaseDate;
        mShowInLauncher = showInLauncher;
        mMaturityRating = maturityRating;
        mSeasonNumber = seasonNumber;
        mEpisodeNumber = episodeNumber;
        mLastAccessed = lastAccessed;
        mExternalCardPrimaryText = externalCardPrimaryText;
        mExternalCardSecondaryText = externalCardSecondaryText;
        mExternalCardContinueWatchingText = externalCardContinueWatchingText;
        mExternalCardStartWatchingText = externalCardStartWatchingText;
        mExternalCardGoToDetailText = externalCardGoToDetailText;
        mVideoMaterialType = videoMaterialType;
        mContentPlayable = contentPlayable;
        mNextUpTitleId = nextUpTitleId;
    }

    @Nonnull
    public static Builder newBuilder(@Nonnull final UpdateReason updateReason,
                                     @Nonnull final String asin,
                                     @Nonnull final ContentType contentType,
                                     @Nonnull final String title,
                                     @Nonnull final String userId) {
        // ASIN and title must be non-empty, but userId is only null-checked, so an empty user id
        // is accepted.
        Preconditions.checkNotNull(updateReason, "UpdateReason cannot be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(asin), "Asin cannot be null or empty");
        Preconditions.checkNotNull(contentType, "Content type cannot be null.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(title), "Title cannot be null or empty.");
        Preconditions.checkNotNull(userId, "userId");

        // Nothing else reaches the Builder constructor, so these checks are the only guard on the
        // required fields.
        return new Builder(updateReason, asin, contentType, title, userId);
    }

    /** @return the Content Id */
    @Nonnull
    public String getAsin() {
        return mAsin;
    }

    /**
     * @deprecated use {@link #getContentTypeString()} instead
     * @return the Content Type
     */
    @Deprecated
    @Nonnull
    public String getContentType() {
        // Delegates so that both getters always return the same string.
        return getContentTypeString();
    }

    /** @return the Content Type string, serialized from the {@link ContentType} enum
     */
    @Nonnull
    public String getContentTypeString() {
        // Uses the enum constant's declared name. Renaming a ContentType constant therefore
        // changes the string returned here, for example "MOVIE" for a constant declared as MOVIE.
        return mContentType.name();
    }

    /** @return time from the start of the content that credits usually start, in milliseconds */
    @Nonnull
    public Optional<Long> getCreditsStartTimeMillis() {
        return mCreditsStartTimeMillis;
    }

    /** @return the episode number within the season */
    @Nonnull
    public Optional<Integer> getEpisodeNumber() {
        return mEpisodeNumber;
    }

    /** @return the message used in the context of continuing to play an already-started Feature.
     */
    @Nonnull
    public Optional<String> getExternalCardContinueWatchingText() {
        return mExternalCardContinueWatchingText;
    }

    /** @return the message used in the context of going to the detail page of a content item.
     */
    @Nonnull
    public Optional<String> getExternalCardGoToDetailText() {
        return mExternalCardGoToDetailText;
    }

    /** @return the primary text of the external card
     */
    @Nonnull
    public Optional<String> getExternalCardPrimaryText() {
        return mExternalCardPrimaryText;
    }

    /** @return the secondary text of the external card
     */
    @Nonnull
    public Optional<String> getExternalCardSecondaryText() {
        return mExternalCardSecondaryText;
    }

    /** @return the message used in the context of starting to play a Feature.
     */
    @Nonnull
    public Optional<String> getExternalCardStartWatchingText() {
        return mExternalCardStartWatchingText;
    }

    /**
     * @param imageType one of the existing {@link CMSImageType}
     * @return the requested image's URL
     */
    @Nullable
    public String getImageUrl(final CMSImageType imageType) {
        // Returns null for a type that was never set, for one set to a null URL, and for a null
        // imageType, since EnumMap.get(null) returns null rather than throwing.
        return mImageTypeToUrlMap.get(imageType);
    }

    /** @return epoch (unix style) timestamp of when this item was last accessed */
    @Nonnull
    public Optional<Long> getLastAccessed() {
        return mLastAccessed;
    }

    /** @return the maturity rating string */
    @Nonnull
    public Optional<String> getMaturityRating() {
        return mMaturityRating;
    }

    /** @return the title Id of the video to be watched next */
    public Optional<String> getNextUpTitleId() {
        return mNextUpTitleId;
    }

    /** @return the public release date of this item */
    @Nonnull
    public Optional<Long> getPublicReleaseDate() {
        return mPublicReleaseDate;
    }

    /** @return the season Id, if set */
    @Nullable
    public String getSeasonAsin() {
        // Can be null because the builder stores the season ASIN without wrapping it.
        return mSeasonAsin;
    }

    /** @return the season number for this item's season, within its series */
    @Nonnull
    public Optional<Integer> getSeasonNumber() {
        return mSeasonNumber;
    }

    /** @return the season title associated with this title, if set */
    @Nonnull
    public Optional<String> getSeasonTitle() {
        return mSeasonTitle;
    }

    /** @return the series title, if set */
    @Nullable
    public String getSeriesTitle() {
        // Can be null because the builder stores the series title without wrapping it.
        return mSeriesTitle;
    }

    /** @return true if this {@link LauncherItem} is to be shown in the launcher */
    public boolean getShowInLauncher() {
        // Defaults to false when the builder never set it.
        return mShowInLauncher;
    }

    /** @return the Title of this {@link LauncherItem} */
    @Nonnull
    public String getTitle() {
        return mTitle;
    }

    /** @return the running time of this {@link LauncherItem} in milliseconds */
    @Nonnull
    public Optional<Long> getTitleLengthMillis() {
        return mTitleLengthMillis;
    }

    /** @return the {@code UpdateReason} */
    @Nonnull
    public UpdateReason getUpdateReason() {
        return mUpdateReason;
    }

    /** @return the user Id */
    @Nonnull
    public String getUserId() {
        return mUserId;
    }

    @Nonnull
    public Optional<VideoMaterialType> getVideoMaterialType() {
        return mVideoMaterialType;
    }

    /** @return the watched position of this {@link LauncherItem} in milliseconds */
    @Nonnull
    public Optional<Long> getWatchedPositionMillis() {
        return mWatchedPositionMillis;
    }

    /**
     * Defaults to false when the builder never set it.
     */
    public boolean isAdultContent() {
        return mIsAdultContent;
    }

    @Nonnull
    public boolean isContentPlayable() {
        // Defaults to true when the builder never set it.
        return mContentPlayable;
    }

    /** @return true if this program should be advertised as being able to support Explore */
    public boolean supportsExplore() {
        // Defaults to false when the builder never set it.
        return mSupportsExplore;
    }
}
