/*
 * Holds display-only details of a downloaded title as immutable values, built through a fluent
 * Builder that either starts empty or copies an existing instance. The Builder stores values
 * without checking them, and build passes them all to the private constructor. The constructor
 * null-checks required fields, turns null ratings into empty strings, derives the release date in
 * milliseconds and copies the directors into an immutable list. An episode may carry a nested
 * SeasonMetadata, made the same way by SeasonMetadataBuilder. A copy builder lets callers change a
 * few fields of an existing instance and build a new one.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.core.constants.ContentType;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Stores metadata about a download that is not needed to execute the download, but that is used
 * for displaying information about the download for the user's benefit.
 */
@Immutable
public class UserDownloadMetadata {
    /**
     * Absent for content without season data. The Builder defaults it to absent, so unlike the
     * image URLs it need not be set before build.
     */
    private final Optional<SeasonMetadata> mSeasonMetadata;
    /**
     * This and the next two image URL fields are never null but may be absent. The Builder gives
     * them no default, so build throws NullPointerException unless each setter was called.
     */
    private final Optional<String> mImageUrl;
    private final Optional<String> mImageUrl16x9;
    private final Optional<String> mHeroImageUrl;
    private final boolean mIsAdultContent;
    private final int mEpisodeNumber;
    private final String mTitle;
    private final ContentType mContentType;
    private final long mRuntime;
    private final long mCreditsStartTimeMillis;
    /**
     * Source of the release date. mReleaseDateEpochMillis is derived from it once, so both
     * describe the same instant at their own precision.
     */
    private final long mReleaseDateEpochMicros;
    /**
     * Derived in the constructor and never set directly. The copy Builder copies only the micros
     * value, and build recomputes this one from it.
     */
    private final long mReleaseDateEpochMillis;
    private final String mSynopsis;
    private final int mAmazonRating;
    private final int mAmazonRatingCount;
    /**
     * Never null, because a null rating given to the constructor is stored as an empty string. The
     * same holds for mAmazonMaturityRating.
     */
    private final String mMPAARating;
    private final String mAmazonMaturityRating;
    /**
     * Immutable copy, so later changes to the list handed to the Builder do not show through
     * getDirectors.
     */
    private final ImmutableList<String> mDirectors;
    private final boolean mHasCaptions;

    /**
     * Reached only through Builder.build, and all validation happens here. A missing required
     * value therefore surfaces at build time as a NullPointerException naming the parameter, not
     * when a setter is called.
     */
    private UserDownloadMetadata(@Nonnull final Optional<SeasonMetadata> seasonMetadata,
                                 @Nonnull final Optional<String> imageUrl,
                                 @Nonnull final Optional<String> imageUrl16x9,
                                 @Nonnull final Optional<String> heroImageUrl,
                                 final boolean isAdultContent,
                                 final int episodeNumber,
                                 @Nonnull final String title,
                                 @Nonnull final ContentType contentType,
                                 final long runtime,
                                 final long creditsStartTimeMillis,
                                 final long releaseDateEpochMicros,
                                 @Nonnull final String synopsis,
                                 final int amazonRating,
                                 final int amazonRatingCount,
                                 @Nullable final String mpaaRating,
                                 @Nullable final String amazonMaturityRating,
                                 @Nonnull final List<String> directors,
                                 final boolean hasCaptions) {
        mSeasonMetadata = Preconditions.checkNotNull(seasonMetadata, "seasonMetadata");
        mImageUrl = Preconditions.checkNotNull(imageUrl, "imageUrl");
        mImageUrl16x9 = Preconditions.checkNotNull(imageUrl16x9, "imageUrl16x9");
        mHeroImageUrl = Preconditions.checkNotNull(heroImageUrl, "heroImageUrl");
        mIsAdultContent = isAdultContent;
        mEpisodeNumber = episodeNumber;
        mTitle = Preconditions.checkNotNull(title, "title");
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
        mRuntime = runtime;
        mCreditsStartTimeMillis = creditsStartTimeMillis;
        mReleaseDateEpochMicros = releaseDateEpochMicros;
        // Truncates toward zero. For example, 1,234,567,890 micros becomes 1,234,567 millis, and a
        // pre-epoch value of -1,500 micros becomes -1 millis.
        mReleaseDateEpochMillis = TimeUnit.MICROSECONDS.toMillis(mReleaseDateEpochMicros);
        mSynopsis = Preconditions.checkNotNull(synopsis, "synopsis");
        mAmazonRating = amazonRating;
        mAmazonRatingCount = amazonRatingCount;
        // Both ratings are optional inputs. Mapping null to an empty string lets the getters
        // promise non-null, so callers test for emptiness instead of null.
        mMPAARating = Strings.nullToEmpty(mpaaRating);
        mAmazonMaturityRating = Strings.nullToEmpty(amazonMaturityRating);
        // The null check runs before copyOf. ImmutableList.copyOf also rejects null elements, so a
        // directors list containing null fails here.
        mDirectors = ImmutableList.copyOf(Preconditions.checkNotNull(directors, "directors"));
        mHasCaptions = hasCaptions;
    }

    /**
     * Creates a new {@code Builder} that can be used to construct its parent.
     *
     * @return {@code Builder}.
     */
    @Nonnull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Creates a new {@code Builder} that contains data from {@code metadata}.
     *
     * @param metadata Source of data for new {@code Builder}.
     * @return {@code Builder}.
     */
    @Nonnull
    public static Builder newBuilder(@Nonnull final UserDownloadMetadata metadata) {
        // The copy reads every field through the getters, so the new Builder already passes every
        // null check and can be built without calling further setters.
        return new Builder(metadata);
    }

    /**
     * Creates a {@code SeasonMetadataBuilder} that can be used to construct a {@code SeasonMetadata}.
     *
     * @return {@code SeasonMetadataBuilder}.
     */
    @Nonnull
    public static SeasonMetadataBuilder newSeasonMetadataBuilder() {
      return new SeasonMetadataBuilder();
    }

    /**
     * Creates a {@code SeasonMetadataBuilder} that contains data from {@code metadata}.
     *
     * @param metadata Source of data for new {@code SeasonMetadataBuilder}.
     * @return {@code SeasonMetadataBuilder}.
     */
    @Nonnull
    public static SeasonMetadataBuilder newSeasonMetadataBuilder(@Nonnull final SeasonMetadata metadata) {
      // Copying fills every field, so build succeeds without calling any setter.
      return new SeasonMetadataBuilder(metadata);
    }

    @Nonnull
    public String getAmazonMaturityRating() {
        // Never null; empty when no maturity rating was supplied.
        return mAmazonMaturityRating;
    }

    public int getAmazonRating() {
        return mAmazonRating;
    }

    public int getAmazonRatingCount() {
        return mAmazonRatingCount;
    }

    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }

    /**
     * @return Time in milliseconds when credits begin in the content.
     */
    public long getCreditsStartTimeMillis() {
        return mCreditsStartTimeMillis;
    }

    @Nonnull
    public ImmutableList<String> getDirectors() {
        return mDirectors;
    }

    public int getEpisodeNumber() {
        return mEpisodeNumber;
    }

    @Nonnull
    public Optional<String> getHeroImageUrl() {
        return mHeroImageUrl;
    }

    @Nonnull
    public Optional<String> getImageUrl() {
        return mImageUrl;
    }

    @Nonnull
    public Optional<String> getImageUrl16x9() {
        return mImageUrl16x9;
    }

    @Nonnull
    public String getMPAARating() {
        // Empty string, not null, when no rating was supplied.
        return mMPAARating;
    }

    public long getReleaseDateEpochMicros() {
        return mReleaseDateEpochMicros;
    }

    public long getReleaseDateEpochMillis() {
        // Millisecond form of getReleaseDateEpochMicros, truncated rather than rounded.
        return mReleaseDateEpochMillis;
    }

    /**
     * @return The total runtime of the content.
     */
    public long getRuntime() {
        return mRuntime;
    }

    @Nonnull
    public Optional<SeasonMetadata> getSeasonMetadata() {
        // Never null; absent for content built without season data.
        return mSeasonMetadata;
    }

    @Nonnull
    public String getSynopsis() {
        // Empty when the Builder's setSynopsis was given an absent value.
        return mSynopsis;
    }

    @Nonnull
    public String getTitle() {
        return mTitle;
    }

    public boolean hasCaptions() {
        return mHasCaptions;
    }

    public boolean isAdultContent() {
        return mIsAdultContent;
    }

    /**
     * Builder for UserDownloadMetadata.
     */
    public static class Builder {
        /**
         * The only reference field with a default. Image URLs, title, content type, synopsis and
         * directors start null and must be set before build, or the constructor's null checks
         * throw. Primitive fields left unset build as 0 or false.
         */
        private Optional<SeasonMetadata> mSeasonMetadata = Optional.absent();
        private Optional<String> mImageUrl;
        private Optional<String> mImageUrl16x9;
        private Optional<String> mHeroImageUrl;
        private boolean mIsAdultContent;
        private int mEpisodeNumber;
        private String mTitle;
        private ContentType mContentType;
        private long mRuntime;
        private long mCreditsStartTimeMillis;
        private long mReleaseDateEpochMicros;
        private String mSynopsis;
        private int mAmazonRating;
        private int mAmazonRatingCount;
        private String mMPAARating;
        private String mAmazonMaturityRating;
        private List<String> mDirectors;
        private boolean mHasCaptions;

        private Builder() {
            // empty
        }

        /**
         * Copying through the getters means the ratings arrive as empty strings rather than null.
         * Only the micros date is carried over, so build recomputes the same millis value.
         */
        private Builder(@Nonnull final UserDownloadMetadata metadata) {
            Preconditions.checkNotNull(metadata, "metadata");

            mSeasonMetadata = metadata.getSeasonMetadata();
            mImageUrl = metadata.getImageUrl();
            mImageUrl16x9 = metadata.getImageUrl16x9();
            mHeroImageUrl = metadata.getHeroImageUrl();
            mIsAdultContent = metadata.isAdultContent();
            mEpisodeNumber = metadata.getEpisodeNumber();
            mTitle = metadata.getTitle();
            mContentType = metadata.getContentType();
            mRuntime = metadata.getRuntime();
            mCreditsStartTimeMillis = metadata.getCreditsStartTimeMillis();
            mReleaseDateEpochMicros = metadata.getReleaseDateEpochMicros();
            mSynopsis = metadata.getSynopsis();
            mAmazonRating = metadata.getAmazonRating();
            mAmazonRatingCount = metadata.getAmazonRatingCount();
            mMPAARating = metadata.getMPAARating();
            mAmazonMaturityRating = metadata.getAmazonMaturityRating();
            // Holds the source's immutable list. Calling setDirectors replaces it rather than
            // editing it.
            mDirectors = metadata.getDirectors();
            mHasCaptions = metadata.hasCaptions();
        }

        @Nonnull
        public UserDownloadMetadata build() {
            // Each call creates a new instance from the current values. One Builder can therefore
            // produce several objects, and changing the Builder afterwards does not affect objects
            // already built.
            return new UserDownloadMetadata(mSeasonMetadata, mImageUrl, mImageUrl16x9, mHeroImageUrl, mIsAdultContent,
                    mEpisodeNumber, mTitle, mContentType, mRuntime, mCreditsStartTimeMillis, mReleaseDateEpochMicros,
                    mSynopsis, mAmazonRating, mAmazonRatingCount, mMPAARating, mAmazonMaturityRating, mDirectors,
                    mHasCaptions);
        }

        public Builder setAdultContent(final boolean isAdultContent) {
            mIsAdultContent = isAdultContent;
            return this;
        }

        public Builder setAmazonMaturityRating(final String amazonMaturityRating) {
            mAmazonMaturityRating = amazonMaturityRating;
            return this;
        }

        public Builder setAmazonRating(final int amazonRating) {
            mAmazonRating = amazonRating;
            return this;
        }

        public Builder setAmazonRatingsCount(final int amazonRatingCount) {
            mAmazonRatingCount = amazonRatingCount;
            return this;
        }

        public Builder setContentType(final ContentType contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder setCreditsStartTimeMillis(final long creditsStartTimeMillis) {
            mCreditsStartTimeMillis = creditsStartTimeMillis;
            return this;
        }

        /**
         * The list is not copied here but at build, so changes made to it between this call and
         * build are included.
         */
        public Builder setDirectors(final List<String> directors) {
            mDirectors = directors;
            return this;
        }

        public Builder setEpisodeNumber(final int episodeNumber) {
            mEpisodeNumber = episodeNumber;
            return this;
        }

        public Builder setHasCaptions(final boolean hasCaptions) {
            mHasCaptions = hasCaptions;
            return this;
        }

        /**
         * Pass Optional.absent() rather than null when there is no image. A null is kept here and
         * rejected only at build, and the other two image URL setters behave the same.
         */
        public Builder setHeroImageUrl(final Optional<String> heroImageUrl) {
            mHeroImageUrl = heroImageUrl;
            return this;
        }

        public Builder setImageUrl(final Optional<String> imageUrl) {
            mImageUrl = imageUrl;
            return this;
        }

        public Builder setImageUrl16x9(final Optional<String> imageUrl16x9) {
            mImageUrl16x9 = imageUrl16x9;
            return this;
        }

        /**
         * Null is allowed here and becomes an empty string at build. setAmazonMaturityRating
         * behaves the same.
         */
        public Builder setMpaaRating(final String mpaaRating) {
            mMPAARating = mpaaRating;
            return this;
        }

        /**
         * Microseconds since the epoch; the milliseconds value is derived from this at build.
         */
        public Builder setReleaseDateEpochMicros(final long releaseDateEpochMicros) {
            mReleaseDateEpochMicros = releaseDateEpochMicros;
            return this;
        }

        public Builder setRuntime(final long runtime) {
            mRuntime = runtime;
            return this;
        }

        @Nonnull
        public Builder setSeasonMetadata(@Nonnull final Optional<SeasonMetadata> seasonMetadata) {
            mSeasonMetadata = Preconditions.checkNotNull(seasonMetadata, "seasonMetadata");
            return this;
        }

        public Builder setSynopsis(final Optional<String> synopsis) {
            // An absent value yields an empty synopsis, so build succeeds. A null Optional throws
            // NullPointerException at orNull. If this is never called, mSynopsis stays null and
            // build fails.
            mSynopsis = Strings.nullToEmpty(synopsis.orNull());
            return this;
        }

        /**
         * Required: build throws if no title was set, and the same holds for the content type.
         */
        public Builder setTitle(final String title) {
            mTitle = title;
            return this;
        }
    }

    /**
     * Stores information about the Season containing the user download content.
     */
    @Immutable
    public static class SeasonMetadata {
        private final String mSeasonAsin;
        private final String mSeasonTitle;
        private final int mSeasonNumber;
        private final Optional<String> mSeasonImageUrl;
        private final Optional<String> mSeasonImageUrl16x9;
        private final Optional<String> mSeasonHeroImageUrl;
        private final String mSeasonSynopsis;
        private final String mSeriesAsin;
        private final String mSeriesTitle;

        /**
         * Called only from SeasonMetadataBuilder.build. The synopsis is the fourth parameter,
         * ahead of the image URLs, so arguments must be matched by name when editing either side.
         */
        private SeasonMetadata(@Nonnull final String seasonAsin,
                               @Nonnull final String seasonTitle,
                               final int seasonNumber,
                               @Nonnull final String seasonSynopsis,
                               @Nonnull final Optional<String> seasonImageUrl,
                               @Nonnull final Optional<String> seasonImageUrl16x9,
                               @Nonnull final Optional<String> seasonHeroImageUrl,
                               @Nonnull final String seriesAsin,
                               @Nonnull final String seriesTitle) {
            mSeasonAsin = Preconditions.checkNotNull(seasonAsin, "seasonAsin");
            mSeasonTitle = Preconditions.checkNotNull(seasonTitle, "seasonTitle");
            mSeasonNumber = seasonNumber;
            mSeasonImageUrl = Preconditions.checkNotNull(seasonImageUrl, "seasonImageUrl");
            mSeasonImageUrl16x9 = Preconditions.checkNotNull(seasonImageUrl16x9, "seasonImageUrl16x9");
            mSeasonHeroImageUrl = Preconditions.checkNotNull(seasonHeroImageUrl, "seasonHeroImageUrl");
            mSeasonSynopsis = Preconditions.checkNotNull(seasonSynopsis, "seasonSynopsis");
            mSeriesAsin = Preconditions.checkNotNull(seriesAsin, "seriesAsin");
            mSeriesTitle = Preconditions.checkNotNull(seriesTitle, "seriesTitle");
        }

        @Nonnull
        public String getSeasonAsin() {
            return mSeasonAsin;
        }

        @Nonnull
        public Optional<String> getSeasonHeroImageUrl() {
            return mSeasonHeroImageUrl;
        }

        @Nonnull
        public Optional<String> getSeasonImageUrl() {
            return mSeasonImageUrl;
        }

        @Nonnull
        public Optional<String> getSeasonImageUrl16x9() {
            return mSeasonImageUrl16x9;
        }

        public int getSeasonNumber() {
            return mSeasonNumber;
        }

        @Nonnull
        public String getSeasonSynopsis() {
            return mSeasonSynopsis;
        }

        @Nonnull
        public String getSeasonTitle() {
            return mSeasonTitle;
        }

        @Nonnull
        public String getSeriesAsin() {
            return mSeriesAsin;
        }

        @Nonnull
        public String getSeriesTitle() {
            return mSeriesTitle;
        }
    }

    /**
     * Builder for SeasonMetadata.
     */
    public static class SeasonMetadataBuilder {
        /**
         * Synopsis and image URLs default to absent, and the season number defaults to 0. Only the
         * season and series ids and titles must be set before build.
         */
        private Optional<String> mSeasonSynopsis = Optional.absent();
        private Optional<String> mSeasonImageUrl = Optional.absent();
        private Optional<String> mSeasonImageUrl16x9 = Optional.absent();
        private Optional<String> mSeasonHeroImageUrl = Optional.absent();
        /**
         * Passed to SeasonMetadata as seasonAsin; mSeriesTitleId likewise becomes seriesAsin.
         */
        private String mSeasonTitleId;
        private String mSeasonTitle;
        private int mSeasonNumber;
        private String mSeriesTitleId;
        private String mSeriesTitle;

        private SeasonMetadataBuilder() {
            // empty
        }

        private SeasonMetadataBuilder(@Nonnull final SeasonMetadata metadata) {
            Preconditions.checkNotNull(metadata, "metadata");

            mSeasonTitleId = metadata.getSeasonAsin();
            mSeasonTitle = metadata.getSeasonTitle();
            mSeasonNumber = metadata.getSeasonNumber();
            // The stored synopsis is never null, so Optional.of cannot throw here. An empty stored
            // synopsis comes back present but empty, and build keeps it empty.
            mSeasonSynopsis = Optional.of(metadata.getSeasonSynopsis());
            mSeasonImageUrl = metadata.getSeasonImageUrl();
            mSeasonImageUrl16x9 = metadata.getSeasonImageUrl16x9();
            mSeasonHeroImageUrl = metadata.getSeasonHeroImageUrl();
            mSeriesTitleId = metadata.getSeriesAsin();
            mSeriesTitle = metadata.getSeriesTitle();
        }

        @Nonnull
        public SeasonMetadata build() {
            // An absent synopsis becomes an empty string, so getSeasonSynopsis never returns null.
            // A missing id or title throws NullPointerException from the constructor.
            return new SeasonMetadata(mSeasonTitleId, mSeasonTitle, mSeasonNumber,
                    Strings.nullToEmpty(mSeasonSynopsis.orNull()), mSeasonImageUrl, mSeasonImageUrl16x9,
                    mSeasonHeroImageUrl, mSeriesTitleId, mSeriesTitle);
        }

        public SeasonMetadataBuilder setSeasonHeroImageUrl(final Optional<String> seasonHeroImageUrl) {
            mSeasonHeroImageUrl = seasonHeroImageUrl;
            return this;
        }

        public SeasonMetadataBuilder setSeasonImageUrl(final Optional<String> seasonImageUrl) {
            mSeasonImageUrl = seasonImageUrl;
            return this;
        }

        public SeasonMetadataBuilder setSeasonImageUrl16x9(final Optional<String> seasonImageUrl16x9) {
            mSeasonImageUrl16x9 = seasonImageUrl16x9;
            return this;
        }

        public SeasonMetadataBuilder setSeasonNumber(final int seasonNumber) {
            mSeasonNumber = seasonNumber;
            return this;
        }

        /**
         * Pass absent, not null, for no synopsis; a null would fail in build at orNull.
         */
        public SeasonMetadataBuilder setSeasonSynopsis(final Optional<String> seasonSynopsis) {
            mSeasonSynopsis = seasonSynopsis;
            return this;
        }

        public SeasonMetadataBuilder setSeasonTitle(final String seasonTitle) {
            mSeasonTitle = seasonTitle;
            return this;
        }

        public SeasonMetadataBuilder setSeasonTitleId(final String seasonTitleId) {
            mSeasonTitleId = seasonTitleId;
            return this;
        }

        public SeasonMetadataBuilder setSeriesTitle(final String seriesTitle) {
            mSeriesTitle = seriesTitle;
            return this;
        }

        public SeasonMetadataBuilder setSeriesTitleId(final String seriesTitleId) {
            mSeriesTitleId = seriesTitleId;
            return this;
        }
    }
}
