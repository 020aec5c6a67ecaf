/*
 * Holds one title's cover-art data as an immutable value that can travel through JSON, Android
 * Parcels and Java serialization. Instances are built only through the self-typed Builder, which
 * is filled in one of three ways: Jackson calls the @JsonProperty setters, buildFromItem copies
 * from an Item, or fromParcel reads a Parcel. The constructor checks the builder's state, so every
 * path passes the same rules before an object exists. writeToParcel and Builder.fromParcel must
 * read and write fields in exactly the same order, because a Parcel has no field names. Entity
 * type and remove action are not parcelled, so a copy rebuilt from a Parcel has them absent.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.amazon.atv.playbackauthority.service.EntitlementType;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.core.titlemodel.PlaybackMetadata;
import com.amazon.avod.core.titlemodel.TitleImageUrls;
import com.amazon.avod.core.titlemodel.UserEntitlementMetadata;
import com.amazon.avod.core.util.ParcelableUtils;
import com.amazon.avod.discovery.collections.RemoveAction;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.GeneralUtils;
import com.amazon.avod.util.ParcelUtils;
import com.amazon.avod.playback.util.Preconditions2;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Immutable, parcelable model holding the data needed to render a title's cover art.
 */
@JsonDeserialize(builder = CoverArtTitleModel.Builder.class)
public @Immutable class CoverArtTitleModel implements Parcelable, Serializable {
    
    /**
     * Sentinel for a rating with no value; the builder's three rating fields start at this same -1
     * and keep it unless a setter replaces it.
     */
    public static final int UNKNOWN_RATING = -1;

    /**
     * Taken from the builder's mTitleId; the constructor rejects null or empty, so this is never
     * blank.
     */
    private final String mAsin;
    private final String mTitle;
    private final Optional<String> mSeriesTitle;
    private final Optional<Integer> mEpisodeNumber;
    private final Optional<Integer> mSeasonNumber;
    private final Optional<String> mSeasonTitleId;
    private final Optional<String> mSeasonTitle;
    private final String mDescription;
    private final Optional<String> mSynopsis;
    /**
     * Written with TextUtils.writeToParcel and read back with TextUtils.CHAR_SEQUENCE_CREATOR, so
     * it goes through the Parcel as a CharSequence rather than a plain String.
     */
    private final Optional<CharSequence> mOffersString;
    private final ContentType mContentType;
    private final Optional<String> mRegulatoryRating;
    /**
     * Milliseconds since the epoch; buildFromItem fills it by converting the Item's microsecond
     * value.
     */
    private final Optional<Long> mReleaseDateEpochMillis;
    private final Optional<Long> mTitleLengthMillis;
    private final Optional<String> mAmazonMaturityRating;
    /**
     * May be null but never empty; when no TitleImageUrls is given, the constructor also uses it
     * as the TITLE image.
     */
    private final String mRawImageUrl;
    /**
     * Never null after construction: it is the builder's value, a one-entry list built from the
     * raw URL, or an empty list.
     */
    private final TitleImageUrls mTitleImageUrls;
    /**
     * Nullable and kept as a plain String; equals and hashCode ignore it.
     */
    private final String mHeroImageUrl;
    private final Optional<String> mSeasonHeroImageUrl;
    private final boolean mIsAdultContent;
    /**
     * Non-negative when set through the builder's setter; otherwise -1.
     */
    private final double mAmazonAverageRating;
    private final int mAmazonRatingsCount;
    /**
     * Its setter has no range check, so any double may be stored here, including the -1 default.
     */
    private final double mImdbRating;
    private final ImmutableList<String> mStarringCast;
    private final boolean mShowHdEmblem;
    private final boolean mShowPrimeEmblem;
    private final boolean mHasSubtitles;
    private final boolean mHasXray;
    private final boolean mHasServerSideDescription;
    private final ImmutableMap<String, String> mAnalytics;
    /**
     * Parcelled, but left out of equals and hashCode, so two models that differ only here compare
     * equal.
     */
    private final ImmutableMap<String, String> mCascadeAnalytics;
    /**
     * Neither parcelled nor compared in equals, so it is lost in a Parcel round trip.
     */
    private final Optional<String> mEntityType;
    private final Optional<PlaybackMetadata> mPlaybackMetadata;
    private final boolean mIsPlayable;
    private final Optional<UserEntitlementMetadata> mUserEntitlementMetadata;
    /**
     * Like mEntityType, it is not parcelled and not compared in equals; a copy rebuilt from a
     * Parcel has it absent.
     */
    private final Optional<RemoveAction> mRemoveAction;

    /**
     * Default and the only constructor, used by the Builder.
     */
    protected CoverArtTitleModel(@Nonnull final Builder builder) {
        // Runs first, so a missing or empty id fails with IllegalArgumentException before any
        // other field is checked.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(builder.mTitleId),
                "titleId cannot be null or empty");

        this.mAsin = builder.mTitleId;
        // Title, description and content type have no builder default, so a caller must set all
        // three or the constructor throws NullPointerException.
        this.mTitle = Preconditions.checkNotNull(builder.mTitle, "builder.mTitle");
        this.mSeriesTitle = Preconditions.checkNotNull(builder.mSeriesTitle, "builder.mSeriesTitle");
        // The episode and season numbers have no null check here; their builder defaults are
        // absent and their setters reject null.
        this.mEpisodeNumber = builder.mEpisodeNumber;
        this.mSeasonNumber = builder.mSeasonNumber;
        this.mSeasonTitleId = Preconditions.checkNotNull(builder.mSeasonTitleId, "builder.mSeasonTitleId");
        this.mSeasonTitle = Preconditions.checkNotNull(builder.mSeasonTitle, "builder.mSeasonTitle");
        this.mDescription = Preconditions.checkNotNull(builder.mDescription, "builder.mDescription");
        this.mSynopsis = Preconditions.checkNotNull(builder.mSynopsis, "builder.mSynopsis");
        this.mOffersString = Preconditions.checkNotNull(builder.mOffersString, "builder.mOffersString");
        this.mContentType = Preconditions.checkNotNull(builder.mContentType, "builder.mContentType");
        this.mRegulatoryRating = Preconditions.checkNotNull(builder.mRegulatoryRating, "builder.mRegulatoryRating");
        this.mReleaseDateEpochMillis = Preconditions.checkNotNull(builder.mPublicReleaseDate, "builder.mPublicReleaseDate");
        this.mTitleLengthMillis = Preconditions.checkNotNull(builder.mTitleLengthMillis, "builder.mTitleLengthMillis");
        this.mAmazonMaturityRating = Preconditions.checkNotNull(builder.mAmazonMaturityRating, "builder.mAmazonMaturityRating");
        this.mRawImageUrl = builder.mRawImageUrl;
        // Picks the image set in priority order: an explicit TitleImageUrls wins, then the raw
        // URL, then an empty set.
        if (builder.mTitleImageUrls != null) {
            this.mTitleImageUrls = builder.mTitleImageUrls;
        } else if (builder.mRawImageUrl != null){
            // Reads mRawImageUrl, which was assigned on the line above, so that assignment must
            // stay before this branch. A raw URL "a.jpg" with no TitleImageUrls gives a set
            // holding only a TITLE entry for "a.jpg".
            this.mTitleImageUrls = (new TitleImageUrls.Builder())
                    .addImageUrl(TitleImageUrls.ImageUrlType.TITLE, mRawImageUrl).build();
        } else {
            this.mTitleImageUrls = (new TitleImageUrls.Builder()).build();
        }
        // Makes sure no branch above left the field null, in case a TitleImageUrls builder returns
        // null.
        Preconditions.checkNotNull(this.mTitleImageUrls, "mTitleImageUrls");
        this.mHeroImageUrl = builder.mHeroImageUrl;
        this.mSeasonHeroImageUrl = Preconditions.checkNotNull(builder.mSeasonHeroImageUrl, "builder.mSeasonHeroImageUrl");
        this.mIsAdultContent = builder.mIsAdultContent;
        this.mAmazonAverageRating = builder.mAmazonAverageRating;
        this.mAmazonRatingsCount = builder.mAmazonRatingsCount;
        this.mImdbRating = builder.mImdbRating;
        this.mStarringCast = Preconditions.checkNotNull(builder.mStarringCast, "builder.mStarringCast");
        this.mShowHdEmblem = builder.mShowHdEmblem;
        this.mShowPrimeEmblem = builder.mShowPrimeEmblem;
        this.mHasSubtitles = builder.mHasSubtitles;
        this.mHasXray = builder.mHasXray;
        this.mHasServerSideDescription = builder.mHasServerSideDescription;
        this.mAnalytics = Preconditions.checkNotNull(builder.mAnalytics, "builder.mAnalytics");
        this.mCascadeAnalytics = Preconditions.checkNotNull(builder.mCascadeAnalytics, "builder.mCascadeAnalytics");
        this.mEntityType = Preconditions.checkNotNull(builder.mEntityType, "builder.mEntityType");
        this.mPlaybackMetadata = Preconditions.checkNotNull(builder.mPlaybackMetadata, "builder.mPlaybackMetadata");
        this.mIsPlayable = builder.mIsPlayable;
        this.mUserEntitlementMetadata = Preconditions.checkNotNull(builder.mUserEntitlementMetadata, "builder.mUserEntitlementMetadata");
        this.mRemoveAction = Preconditions.checkNotNull(builder.mRemoveAction, "builder.mRemoveAction");

        // Runs after all fields are assigned. A null raw URL passes, but "" throws
        // IllegalArgumentException even if a TitleImageUrls was also supplied.
        Preconditions.checkArgument((this.mRawImageUrl == null || !this.mRawImageUrl.isEmpty()), "RawImageUrl cannot be an empty string");
    }

    /**
     * Get a new builder
     *
     * @return The new Builder.
     */
    @Nonnull
    public static Builder newBuilder() {
        // Returns a raw Builder, so chained setters return Builder; subclasses that bind T get
        // their own type back.
        return new Builder();
    }

    /**
     * Self-typed builder: a subclass declares itself as T, so each setter returns that subclass
     * through self() and chains keep working across subclass setters.
     */
    public static class Builder<T extends Builder<T>> {

        /**
         * Package-private so the model's constructor can read them directly. The title id, title,
         * description and content type start null and must be set before build.
         */
        String mTitleId;
        String mRawImageUrl;
        String mHeroImageUrl;
        String mTitle;
        Optional<String> mSeriesTitle = Optional.absent();
        Optional<String> mSeasonTitle = Optional.absent();
        Optional<Integer> mEpisodeNumber = Optional.absent();
        Optional<Integer> mSeasonNumber = Optional.absent();
        String mDescription;
        Optional<String> mSynopsis = Optional.absent();
        Optional<CharSequence> mOffersString = Optional.absent();
        ContentType mContentType;
        Optional<String> mRegulatoryRating = Optional.absent();
        Optional<Long> mPublicReleaseDate = Optional.absent();
        Optional<Long> mTitleLengthMillis = Optional.absent();
        Optional<String> mAmazonMaturityRating = Optional.absent();
        boolean mIsAdultContent;
        /**
         * The three ratings start at -1, the same value as UNKNOWN_RATING.
         */
        double mAmazonAverageRating = -1;
        int mAmazonRatingsCount = -1;
        double mImdbRating = -1;
        TitleImageUrls mTitleImageUrls;
        ImmutableList<String> mStarringCast = ImmutableList.of();
        boolean mShowHdEmblem;
        boolean mShowPrimeEmblem;
        boolean mHasSubtitles;
        boolean mHasXray;
        boolean mHasServerSideDescription;
        ImmutableMap<String, String> mAnalytics = ImmutableMap.of();
        ImmutableMap<String, String> mCascadeAnalytics = ImmutableMap.of();
        Optional<String> mSeasonHeroImageUrl = Optional.absent();
        Optional<String> mEntityType = Optional.absent();
        Optional<String> mSeasonTitleId = Optional.absent();
        Optional<PlaybackMetadata> mPlaybackMetadata = Optional.absent();
        boolean mIsPlayable;
        Optional<UserEntitlementMetadata> mUserEntitlementMetadata = Optional.absent();
        Optional<RemoveAction> mRemoveAction = Optional.absent();

        /**
         * Default and only constructor for Builders.
         */
        protected Builder() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Adding, removing or
         * reordering a field on one side only shifts every later read and corrupts the result.
         */
        @Nonnull
        private Builder fromParcel(@Nonnull final Parcel parcel) {
            this.mTitleId = parcel.readString();
            this.mTitle = parcel.readString();
            this.mSeriesTitle = Optional.fromNullable(parcel.readString());
            // Episode and season numbers use the ParcelableUtils read and write pair, so the
            // encoding of an absent value stays with that helper.
            this.mEpisodeNumber = ParcelableUtils.readOptionalNonnegativeInt(parcel);
            this.mSeasonNumber = ParcelableUtils.readOptionalNonnegativeInt(parcel);
            this.mSeasonTitleId = Optional.fromNullable(parcel.readString());
            this.mDescription = parcel.readString();
            this.mSynopsis = Optional.fromNullable(parcel.readString());
            // Mirrors TextUtils.writeToParcel in writeToParcel; a null CharSequence comes back as
            // absent through fromNullable.
            this.mOffersString = Optional.fromNullable(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel));
            // The name() string written in writeToParcel is turned back into a ContentType through
            // ContentType.lookup.
            this.mContentType = ContentType.lookup(parcel.readString());
            this.mRegulatoryRating = Optional.fromNullable(parcel.readString());
            this.mAmazonMaturityRating = Optional.fromNullable(parcel.readString());
            this.mRawImageUrl = parcel.readString();
            this.mTitleImageUrls = parcel.readParcelable(TitleImageUrls.class.getClassLoader());
            this.mHeroImageUrl = parcel.readString();
            // Booleans travel as ints; only 1 reads as true, matching the 1/0 that writeToParcel
            // writes.
            this.mIsAdultContent = 1 == parcel.readInt();
            this.mAmazonAverageRating = parcel.readDouble();
            this.mAmazonRatingsCount = parcel.readInt();
            this.mImdbRating = parcel.readDouble();
            // createStringArrayList can return null, which maps to an empty list so the
            // constructor's null check passes.
            final List<String> starringCast = parcel.createStringArrayList();
            this.mStarringCast = starringCast == null ? ImmutableList.<String>of() : ImmutableList.copyOf(starringCast);
            this.mShowHdEmblem = parcel.readInt() == 1;
            this.mShowPrimeEmblem = parcel.readInt() == 1;
            this.mHasSubtitles = parcel.readInt() == 1;
            this.mHasXray = parcel.readInt() == 1;
            this.mHasServerSideDescription = parcel.readInt() == 1;
            // Reads the two maps that writeMap wrote, in the same order: analytics, then cascade
            // analytics.
            this.mAnalytics = ParcelUtils.readImmutableMap(parcel, String.class, String.class);
            this.mCascadeAnalytics = ParcelUtils.readImmutableMap(parcel, String.class, String.class);
            this.mSeasonTitle = Optional.fromNullable(parcel.readString());
            this.mSeasonHeroImageUrl = Optional.fromNullable(parcel.readString());
            // readValue returns null for a null written by writeValue, so an absent Long survives
            // the round trip as absent.
            this.mPublicReleaseDate = Optional.fromNullable((Long) parcel.readValue(Long.class.getClassLoader()));
            this.mTitleLengthMillis = Optional.fromNullable((Long) parcel.readValue(Long.class.getClassLoader()));
            this.mIsPlayable = parcel.readInt() == 1;
            this.mPlaybackMetadata = Optional.fromNullable(
                    (PlaybackMetadata) parcel.readParcelable(PlaybackMetadata.class.getClassLoader()));
            // A 1 here means the entitlement fields follow; a 0 leaves the builder default,
            // absent, in place.
            if (parcel.readInt() == 1) {
                final boolean isRentalClockStarted = parcel.readInt() == 1;
                // The window start is always written as a primitive long, so it always reads back
                // as a Date.
                final Date windowStart = new Date(parcel.readLong());
                final Long windowEnd = (Long) parcel.readValue(Long.class.getClassLoader());
                // Java evaluates constructor arguments left to right, so the reads inside this
                // call happen in argument order. That order must match the writes: entitlement
                // type name, hours to start, hours to playback, then benefit name. A null window
                // end becomes absent.
                this.mUserEntitlementMetadata = Optional.of(new UserEntitlementMetadata(isRentalClockStarted, windowStart,
                        windowEnd == null ? Optional.<Date>absent() : Optional.of(new Date(windowEnd)),
                        EntitlementType.valueOf(parcel.readString()),
                        Optional.fromNullable((Integer) parcel.readValue(Integer.class.getClassLoader())),
                        Optional.fromNullable((Integer) parcel.readValue(Integer.class.getClassLoader())),
                        Optional.fromNullable(parcel.readString())));
            }
            // Returns through self() so a subclass caller keeps its own builder type.
            return self();
        }

        /**
         * Build the specified Title instance.
         *
         * @return The newly created Title instance.
         */
        @Nonnull
        public CoverArtTitleModel build() {
            // Each call makes a new instance from the builder's current state and runs every check
            // in the constructor.
            return new CoverArtTitleModel(this);
        }

        /**
         * Build the specified Builder instance from a {@link Item}.
         *
         * @return The newly created Title instance.
         */
        @Nonnull
        public CoverArtTitleModel buildFromItem(@Nonnull final Item item) {
            // Fails fast on a null item before any builder field changes.
            Preconditions.checkNotNull(item, "item");

            // The id comes from TitleOwnershipModel.getDownloadAsinToUse, not directly from the
            // item.
            setAsin(TitleOwnershipModel.getDownloadAsinToUse(item));

            final ContentType contentType = item.getContentType();
            // Episodes use the season title as the display title and join it with the episode
            // title. A season "Season 1" and an episode "Pilot" give the description "Season 1.
            // Pilot".
            if (ContentType.isEpisode(contentType)) {
                this.setTitle(item.getSeasonTitle());
                this.setDescription(item.getSeasonTitle() + ". " + item.getTitle());
            } else {
                this.setTitle(item.getTitle());
                this.setDescription(item.getTitle());
            }
            // Movies reuse their own title as the series title; every other type takes the item's
            // series title. Optional.of requires the chosen value to be non-null.
            final String seriesTitle = ContentType.isMovie(contentType) ? item.getTitle() : item.getSeriesTitle();
            // The raw URL and the TITLE entry of the image set come from the same item image URL.
            // The constructor therefore takes the explicit-set branch, and an empty item URL still
            // fails the non-empty check. The release date is truncated from microseconds:
            // 1,500,000,000,123,456 µs gives 1,500,000,000,123 ms. The cast string is wrapped as a
            // one-element list.
            this.setSeriesTitle(Optional.of(seriesTitle))
                .setEpisodeNumber(Optional.of((item.getEpisodeNumber())))
                .setSeasonNumber(Optional.of(item.getSeasonNumber()))
                .setSeasonTitleId(item.getSeasonAsin())
                .setSeasonTitle(Optional.fromNullable(item.getSeasonTitle()))
                .setSynopsis(item.getSynopsis())
                .setContentType(contentType)
                .setRegulatoryRating(Optional.fromNullable(item.getMPAARating()))
                .setAmazonMaturityRating(Optional.fromNullable(item.getAmazonMaturityRating()))
                .setRawImageUrl(item.getImageUrl())
                .setTitleImageUrls((new TitleImageUrls.Builder())
                        .addImageUrl(TitleImageUrls.ImageUrlType.TITLE, item.getImageUrl()).build())
                .setHeroImageUrl(item.getHeroImageUrl())
                .setIsAdultContent(item.isAdultContent())
                .setPublicReleaseDate(Optional.of(TimeUnit.MICROSECONDS
                        .toMillis(item.getReleaseDateEpochMicros())))
                .setTitleLengthMillis(Optional.of(item.getRuntime()))
                .setStarringCast((item.getStarringCast() == null) ? ImmutableList.<String>of() : ImmutableList.of(item.getStarringCast()));

            // The item's rating is converted to the rating-bar scale first. The result then goes
            // through setAmazonAverageRating and its checkNonNegative guard, like any other
            // caller's value.
            final float barScaleAmazonRating = GeneralUtils.convertAmazonRatingToRatingBarScale(item.getAmazonCustomerRatings());
            this.setAmazonRatingsCount(item.getAmazonRatingsCount())
                .setAmazonAverageRating(barScaleAmazonRating)
                .setShowHdEmblem(item.showHdEmblem())
                .setShowPrimeEmblem(item.showPrimeEmblem())
                .setHasXray(item.hasXRay());

            Subtitles subtitles = item.getSubtitles();
            // True only when the item has a Subtitles object that reports subtitles for the
            // CONTENT URL type; a null Subtitles gives false.
            this.setHasSubtitles(subtitles != null && subtitles.hasSubtitlesForUrlType(UrlType.CONTENT));

            // Offers, analytics, playback and entitlement data are not taken from the item. They
            // keep whatever this builder held before the call.
            return build();
        }

        /**
         * @return Returns self instance.
         */
        @Nonnull
        protected final T self() {
            // The unchecked cast holds when T is the builder's actual runtime class. A raw Builder
            // from newBuilder erases T, so this cast does nothing at run time.
            @SuppressWarnings("unchecked")
            final T self = (T) this;
            return self;
        }

        @Nonnull
        @JsonProperty("amazonAverageRating")
        public T setAmazonAverageRating(@Nonnegative final double averageRating) {
            // Goes through Preconditions2.checkNonNegative, so this setter does not store the -1
            // unknown marker.
            this.mAmazonAverageRating = Preconditions2.checkNonNegative(averageRating, "averageRating");
            return self();
        }

        @Nonnull
        @JsonProperty("amazonMaturityRating")
        public T setAmazonMaturityRating(@Nonnull final Optional<String> amazonMaturityRating) {
            this.mAmazonMaturityRating = Preconditions.checkNotNull(amazonMaturityRating, "amazonMaturityRating");
            return self();
        }

        @Nonnull
        @JsonProperty("amazonRatingsCount")
        public T setAmazonRatingsCount(@Nonnegative final int ratingsCount) {
            // Same guard as the average rating. Buildfromitem passes the item's count straight
            // into it.
            this.mAmazonRatingsCount = Preconditions2.checkNonNegative(ratingsCount, "ratingsCount");
            return self();
        }

        @Nonnull
        public T setAnalytics(@Nonnull final ImmutableMap<String, String> analytics) {
            this.mAnalytics = Preconditions.checkNotNull(analytics, "analytics");
            return self();
        }

        @Nonnull
        @JsonProperty("id")
        public T setAsin(@Nonnull final String asin) {
            // Checks only for null; an empty id gets through here and is rejected later in build.
            this.mTitleId = Preconditions.checkNotNull(asin, "asin");
            return self();
        }

        @Nonnull
        public T setCascadeAnalytics(@Nonnull final ImmutableMap<String, String> cascadeAnalytics) {
            this.mCascadeAnalytics = Preconditions.checkNotNull(cascadeAnalytics, "cascadeAnalytics");
            return self();
        }

        @Nonnull
        @JsonProperty("contentType")
        public T setContentType(@Nonnull final ContentType contentType) {
            this.mContentType = Preconditions.checkNotNull(contentType, "contentType");
            return self();
        }

        @Nonnull
        @JsonProperty("accessibilityDescription")
        public T setDescription(@Nonnull final String description) {
            // Jackson fills the description from the JSON key "accessibilityDescription", not
            // "description".
            this.mDescription = Preconditions.checkNotNull(description, "description");
            return self();
        }

        @Nonnull
        @JsonProperty("entityType")
        public T setEntityType(@Nonnull final Optional<String> entityType) {
            this.mEntityType = Preconditions.checkNotNull(entityType, "entityType");
            return self();
        }

        @Nonnull
        @JsonProperty("episodeNumber")
        public T setEpisodeNumber(@Nonnull final Optional<Integer> episodeNumber) {
            this.mEpisodeNumber = Preconditions.checkNotNull(episodeNumber, "episodeNumber");
            return self();
        }

        @Nonnull
        @JsonProperty("hasServerSideDescription")
        public T setHasServerSideDescription(final boolean hasServerSideDescription) {
            this.mHasServerSideDescription = hasServerSideDescription;
            return self();
        }

        @Nonnull
        @JsonProperty("hasSubtitles")
        public T setHasSubtitles(final boolean hasSubtitles) {
            this.mHasSubtitles = hasSubtitles;
            return self();
        }

        @Nonnull
        @JsonProperty("hasXray")
        public T setHasXray(final boolean hasXray) {
            this.mHasXray = hasXray;
            return self();
        }

        /**
         * Sets the hero art url for this title.
         *
         * @return This Builder instance.
         */
        @Nonnull
        @JsonProperty("heroImageUrl")
        public T setHeroImageUrl(@Nullable final String heroImageUrl) {
            // Stored as given, null included, with no Optional wrapper.
            this.mHeroImageUrl = heroImageUrl;
            return self();
        }

        @Nonnull
        public T setImdbRating(final double imdbRating) {
            // Has no range check and no @JsonProperty name, unlike the Amazon rating setters.
            this.mImdbRating = imdbRating;
            return self();
        }

        @Nonnull
        @JsonProperty("isAdultContent")
        public T setIsAdultContent(final boolean isAdultContent) {
            this.mIsAdultContent = isAdultContent;
            return self();
        }

        @Nonnull
        public T setIsPlayable(final boolean isPlayable) {
            this.mIsPlayable = isPlayable;
            return self();
        }

        @Nonnull
        public T setOffersString(@Nonnull final Optional<CharSequence> offersString) {
            this.mOffersString = Preconditions.checkNotNull(offersString, "offersString");
            return self();
        }

        @Nonnull
        public T setPlaybackMetadata(@Nonnull final Optional<PlaybackMetadata> playbackMetadata) {
            this.mPlaybackMetadata = Preconditions.checkNotNull(playbackMetadata, "playbackMetadata");
            return self();
        }

        @Nonnull
        @JsonProperty("publicReleaseDate")
        public T setPublicReleaseDate(@Nonnull final Optional<Long> publicReleaseDate) {
            this.mPublicReleaseDate = Preconditions.checkNotNull(publicReleaseDate, "publicReleaseDate");
            return self();
        }

        @Nonnull
        @JsonProperty("rawImageUrl")
        public T setRawImageUrl(@Nullable final String rawImageUrl) {
            // Accepts null, but an empty string is rejected when build runs the constructor.
            this.mRawImageUrl = rawImageUrl;
            return self();
        }

        @Nonnull
        @JsonProperty("regulatoryRating")
        public T setRegulatoryRating(@Nonnull final Optional<String> regulatoryRating) {
            this.mRegulatoryRating = Preconditions.checkNotNull(regulatoryRating, "regulatoryRating");
            return self();
        }

        @JsonProperty("removeAction")
        public T setRemoveAction(@Nonnull final Optional<RemoveAction> removeAction) {
            this.mRemoveAction = Preconditions.checkNotNull(removeAction, "removeAction");
            return self();
        }

        @Nonnull
        @JsonProperty("seasonHeroImageUrl")
        public T setSeasonHeroImageUrl(@Nullable final String heroImageUrl) {
            // Unlike the other Optional fields, this setter takes a nullable String and wraps it,
            // so null becomes absent.
            this.mSeasonHeroImageUrl = Optional.fromNullable(heroImageUrl);
            return self();
        }

        @Nonnull
        @JsonProperty("seasonNumber")
        public T setSeasonNumber(@Nonnull final Optional<Integer> seasonNumber) {
            this.mSeasonNumber = Preconditions.checkNotNull(seasonNumber, "seasonNumber");
            return self();
        }

        @Nonnull
        @JsonProperty("seasonTitle")
        public T setSeasonTitle(@Nonnull final Optional<String> seasonTitle) {
            this.mSeasonTitle = Preconditions.checkNotNull(seasonTitle, "seasonTitle");
            return self();
        }

        @Nonnull
        @JsonProperty("seasonTitleId")
        public T setSeasonTitleId(@Nonnull final Optional<String> seasonTitleId) {
            this.mSeasonTitleId = Preconditions.checkNotNull(seasonTitleId, "seasonTitleId");
            return self();
        }

        @Nonnull
        @JsonProperty("seriesTitle")
        public T setSeriesTitle(@Nonnull final Optional<String> seriesTitle) {
            this.mSeriesTitle = Preconditions.checkNotNull(seriesTitle, "seriesTitle");
            return self();
        }

        @Nonnull
        public T setShowHdEmblem(final boolean showHdEmblem) {
            this.mShowHdEmblem = showHdEmblem;
            return self();
        }

        @Nonnull
        @JsonProperty("showPrimeEmblem")
        public T setShowPrimeEmblem(final boolean showPrimeEmblem) {
            this.mShowPrimeEmblem = showPrimeEmblem;
            return self();
        }

        @Nonnull
        @JsonProperty("starringCast")
        public T setStarringCast(@Nonnull final ImmutableList<String> starringCast) {
            // Null is rejected; an empty list is allowed and is the default.
            this.mStarringCast = Preconditions.checkNotNull(starringCast);
            return self();
        }

        @Nonnull
        @JsonProperty("synopsis")
        public T setSynopsis(@Nonnull final Optional<String> synopsis) {
            this.mSynopsis = Preconditions.checkNotNull(synopsis, "synopsis");
            return self();
        }

        @Nonnull
        @JsonProperty("title")
        public T setTitle(@Nonnull final String title) {
            this.mTitle = Preconditions.checkNotNull(title, "title");
            return self();
        }

        @Nonnull
        @JsonProperty("titleImageUrls")
        public T setTitleImageUrls(@Nonnull final TitleImageUrls titleImageUrls) {
            // Once this is set, the constructor uses it as is and does not build an image set from
            // the raw URL.
            this.mTitleImageUrls = Preconditions.checkNotNull(titleImageUrls, "titleImageUrls");
            return self();
        }

        @Nonnull
        @JsonProperty("runtimeMillis")
        public T setTitleLengthMillis(@Nonnull final Optional<Long> durationMillis) {
            // Jackson maps the JSON key "runtimeMillis" to this field.
            this.mTitleLengthMillis = Preconditions.checkNotNull(durationMillis, "titleLengthMillis");
            return  self();
        }

        @Nonnull
        public T setUserEntitlementMetadata(@Nonnull final Optional<UserEntitlementMetadata> userEntitlementMetadata) {
            this.mUserEntitlementMetadata = Preconditions.checkNotNull(userEntitlementMetadata, "userEntitlementMetadata");
            return self();
        }
    }

    // Creator used to rebuild instances from a Parcel.
    public static final Parcelable.Creator<CoverArtTitleModel> CREATOR = new Parcelable.Creator<CoverArtTitleModel>() {
        /** {@inheritDoc} */
        @Override
        public CoverArtTitleModel createFromParcel(final Parcel parcel) {
            // Rebuilds through a fresh builder and build(), so a parcelled copy passes the same
            // constructor checks as a new one.
            return CoverArtTitleModel.newBuilder().fromParcel(parcel).build();
        }

        /** {@inheritDoc} */
        @Override
        public CoverArtTitleModel[] newArray(final int size) {
            // Only allocates the array; its slots are null.
            return new CoverArtTitleModel[size];
        }
    };

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        // The model writes no file descriptors into the Parcel.
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        // Same reference is equal at once; any non-CoverArtTitleModel, null included, is not
        // equal.
        if (obj == this) {
            return true;
        } else if (!(obj instanceof CoverArtTitleModel)){
            return false;
        } else {
            final CoverArtTitleModel casted = (CoverArtTitleModel) obj;
            // Compares the same fields that hashCode hashes. Season title, hero and season-hero
            // URLs, cascade analytics, entity type and remove action are not compared. Both
            // methods must gain or lose the same fields together.
            return Objects.equal(casted.mAsin, this.mAsin) &&
                    Objects.equal(casted.mRawImageUrl, this.mRawImageUrl) &&
                    Objects.equal(casted.mTitleImageUrls, this.mTitleImageUrls) &&
                    Objects.equal(casted.mTitle, this.mTitle) &&
                    Objects.equal(casted.mSeriesTitle, this.mSeriesTitle) &&
                    Objects.equal(casted.mEpisodeNumber, this.mEpisodeNumber) &&
                    Objects.equal(casted.mSeasonNumber, this.mSeasonNumber) &&
                    Objects.equal(casted.mSeasonTitleId, this.mSeasonTitleId) &&
                    Objects.equal(casted.mDescription, this.mDescription) &&
                    Objects.equal(casted.mSynopsis, this.mSynopsis) &&
                    Objects.equal(casted.mOffersString, this.mOffersString) &&
                    Objects.equal(casted.mContentType, this.mContentType) &&
                    Objects.equal(casted.mRegulatoryRating, this.mRegulatoryRating) &&
                    Objects.equal(casted.mReleaseDateEpochMillis, this.mReleaseDateEpochMillis) &&
                    Objects.equal(casted.mTitleLengthMillis, this.mTitleLengthMillis) &&
                    Objects.equal(casted.mAmazonMaturityRating, this.mAmazonMaturityRating) &&
                    Objects.equal(casted.mIsAdultContent, this.mIsAdultContent) &&
                    Objects.equal(casted.mAmazonAverageRating, this.mAmazonAverageRating) &&
                    Objects.equal(casted.mAmazonRatingsCount, this.mAmazonRatingsCount) &&
                    Objects.equal(casted.mImdbRating, this.mImdbRating) &&
                    Objects.equal(casted.mStarringCast, this.mStarringCast) &&
                    Objects.equal(casted.mShowHdEmblem, this.mShowHdEmblem) &&
                    Objects.equal(casted.mShowPrimeEmblem, this.mShowPrimeEmblem) &&
                    Objects.equal(casted.mHasSubtitles, this.mHasSubtitles) &&
                    Objects.equal(casted.mHasXray, this.mHasXray) &&
                    Objects.equal(casted.mHasServerSideDescription, this.mHasServerSideDescription) &&
                    Objects.equal(casted.mAnalytics, this.mAnalytics) &&
                    Objects.equal(casted.mPlaybackMetadata, this.mPlaybackMetadata) &&
                    Objects.equal(casted.mIsPlayable, this.mIsPlayable) &&
                    Objects.equal(casted.mUserEntitlementMetadata, this.mUserEntitlementMetadata);
        }
    }

    /**
     * @return Returns the average Amazon rating.
     */
    public double getAmazonAverageRating() {
        // Holds -1 (UNKNOWN_RATING) when the builder's setter was never called.
        return mAmazonAverageRating;
    }

    @Nonnull
    public Optional<String> getAmazonMaturityRating() {
        return mAmazonMaturityRating;
    }

    /**
     * @return Returns the count of Amazon ratings.
     */
    public int getAmazonRatingsCount() {
        // Holds -1 when no count was set.
        return mAmazonRatingsCount;
    }

    /**
     * @return Returns the UI analytics for the current title.
     */
    @Nonnull
    public ImmutableMap<String, String> getAnalytics() {
        return this.mAnalytics;
    }

    /**
     * @return The Asin of this title.
     */
    @Nonnull
    public String getAsin() {
        return this.mAsin;
    }

    /**
     * Returns the cascade analytics for this model.
     *
     * @return the cascade analytics for this model.
     */
    @Nonnull
    public ImmutableMap<String, String> getCascadeAnalytics() {
        return mCascadeAnalytics;
    }

    /**
     * @return ContentType for the current title.
     */
    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }

    /**
     * @return The description for the current title.
     */
    @Nonnull
    public String getDescription() {
        return this.mDescription;
    }

    /**
     * Returns the entity type.
     * @return the type of item the CoverArtTitleModel contains.
     */
    @Nonnull
    public Optional<String> getEntityType() {
        return this.mEntityType;
    }

    /**
     * @return Returns the episode number for the current title.
     */
    @Nonnull
    public Optional<Integer> getEpisodeNumber() {
        return mEpisodeNumber;
    }

    /**
     * @return The hero art url
     */
    @Nullable
    @Deprecated
    public String getHeroImageUrl() {
        // May be null, since the builder accepts null.
        return this.mHeroImageUrl;
    }

    /**
     * @return Returns the IMDB rating.
     */
    public double getImdbRating() {
        // Holds -1 when unset; it may also hold any value the unchecked setter received.
        return mImdbRating;
    }

    /**
     * @return Returns whether this title is playable.
     */
    @Nonnull
    public boolean getIsPlayable() {
        return mIsPlayable;
    }

    /**
     * @return Returns the offers string for this title.
     */
    @Nonnull
    public Optional<CharSequence> getOffersString() {
        return mOffersString;
    }

    /**
     * @return An optional PlaybackMetadata object if populated in the response
     */
    @Nonnull
    public Optional<PlaybackMetadata> getPlaybackMetadata() {
        return mPlaybackMetadata;
    }

    /**
     * @return The raw image url for the current title.
     *
     * @deprecated Please use {@see getTitleImageUrls()} instead.
     */
    @Nullable
    @Deprecated
    public String getRawImageUrl() {
        // Null when not set; never an empty string.
        return this.mRawImageUrl;
    }

    /**
     * @return An optional regulatory rating from industry bodies, like MPAA
     */
    @Nonnull
    public Optional<String> getRegulatoryRating() {
        return this.mRegulatoryRating;
    }

    /**
     * @return An optional Long representing the release date of the movie from epoch in milliseconds
     */
    @Nonnull
    public Optional<Long> getReleaseDateEpochMillis() {
        return this.mReleaseDateEpochMillis;
    }

    @Nonnull
    public Optional<RemoveAction> getRemoveAction() {
        return mRemoveAction;
    }

    /**
     * @return The hero art url for the Season level if applicable
     */
    @Nonnull
    @Deprecated
    public Optional<String> getSeasonHeroImageUrl() {
        return mSeasonHeroImageUrl;
    }

    /**
     * @return The season number for this title.
     */
    @Nonnull
    public Optional<Integer> getSeasonNumber() {
        return this.mSeasonNumber;
    }

    @Nonnull
    public Optional<String> getSeasonTitle() {
        return this.mSeasonTitle;
    }

    @Nonnull
    public Optional<String> getSeasonTitleId() {
        return this.mSeasonTitleId;
    }

    /**
     * @return The series title the current title belongs to.
     */
    @Nonnull
    public Optional<String> getSeriesTitle() {
        return mSeriesTitle;
    }

    /**
     * @return List of the top starring actors.
     */
    @Nonnull
    public ImmutableList<String> getStarringCast() {
        return mStarringCast;
    }

    /**
     * @return synopsis
     */
    @Nonnull
    public Optional<String> getSynopsis() {
        return this.mSynopsis;
    }

    /**
     * @return The title for the current title.
     */
    @Nonnull
    public String getTitle() {
        return this.mTitle;
    }

    /**
     * @return The image urls for the current title.
     */
    @Nonnull
    public TitleImageUrls getTitleImageUrls() {
        // Never null: the constructor always ends up with at least an empty image set.
        return this.mTitleImageUrls;
    }

    /**
     * @return An optional Long representing the length of the movie in milliseconds
     */
    @Nonnull
    public Optional<Long> getTitleLengthMillis() {
        return this.mTitleLengthMillis;
    }

    @Nonnull
    public Optional<UserEntitlementMetadata> getUserEntitlementMetadata() {
        return mUserEntitlementMetadata;
    }

    /**
     * @return Returns if the current title has server side descriptions.
     */
    public boolean hasServerSideDescription() {
        return mHasServerSideDescription;
    }

    /**
     * @return Returns if the current title has subtitles.
     */
    public boolean hasSubtitles() {
        return mHasSubtitles;
    }

    /**
     * @return Returns if the current title has X-ray.
     */
    public boolean hasXray() {
        return mHasXray;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes the same field list that equals compares, so equal objects always get equal hash
        // codes.
        return Objects.hashCode(mAsin, mRawImageUrl, mTitleImageUrls, mTitle, mSeriesTitle,
                mEpisodeNumber, mSeasonNumber, mSeasonTitleId, mDescription, mSynopsis, mOffersString,
                mContentType, mRegulatoryRating, mReleaseDateEpochMillis, mTitleLengthMillis,
                mAmazonMaturityRating, mIsAdultContent, mAmazonAverageRating, mAmazonRatingsCount,
                mImdbRating, mStarringCast, mShowHdEmblem, mShowPrimeEmblem, mHasSubtitles, mHasXray,
                mHasServerSideDescription, mAnalytics, mPlaybackMetadata, mIsPlayable, mUserEntitlementMetadata);
    }

    /**
     * @return True if the title is marked as adult by Amazon.
     */
    public boolean isAdultContent() {
        return mIsAdultContent;
    }

    /**
     * @return Returns whether to show the hd emblem.
     */
    public boolean showHdEmblem() {
        return mShowHdEmblem;
    }

    /**
     * @return Returns whether to show the prime emblem.
     */
    public boolean showPrimeEmblem() {
        return mShowPrimeEmblem;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Prints only the id and the title passed through DLog.maskString, so log output does not
        // carry the plain title.
        return MoreObjects.toStringHelper(this.getClass().getSimpleName())
                            .add("asin", this.mAsin)
                            .add("title", DLog.maskString(this.mTitle))
                            .toString();
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Field order here is the wire format that Builder.fromParcel reads back one field at a
        // time.
        dest.writeString(mAsin);
        dest.writeString(mTitle);
        dest.writeString(mSeriesTitle.orNull());
        ParcelableUtils.writeOptionalNonnegativeInt(dest, mEpisodeNumber);
        ParcelableUtils.writeOptionalNonnegativeInt(dest, mSeasonNumber);
        dest.writeString(mSeasonTitleId.orNull());
        dest.writeString(mDescription);
        dest.writeString(mSynopsis.orNull());
        // Writes the offers text as a CharSequence; a null entry reads back as absent.
        TextUtils.writeToParcel(mOffersString.orNull(), dest, flags);
        // The enum is written by name() and read back with ContentType.lookup.
        dest.writeString(mContentType.name());
        dest.writeString(mRegulatoryRating.orNull());
        dest.writeString(mAmazonMaturityRating.orNull());
        dest.writeString(mRawImageUrl);
        // Written with flags 0; fromParcel reads it with the TitleImageUrls class loader.
        dest.writeParcelable(mTitleImageUrls, 0);
        dest.writeString(mHeroImageUrl);
        dest.writeInt(mIsAdultContent ? 1 : 0);
        dest.writeDouble(mAmazonAverageRating);
        dest.writeInt(mAmazonRatingsCount);
        dest.writeDouble(mImdbRating);
        // Paired with createStringArrayList on the read side.
        dest.writeStringList(mStarringCast);
        dest.writeInt(mShowHdEmblem ? 1 : 0);
        dest.writeInt(mShowPrimeEmblem ? 1 : 0);
        dest.writeInt(mHasSubtitles ? 1 : 0);
        dest.writeInt(mHasXray ? 1 : 0);
        dest.writeInt(mHasServerSideDescription ? 1 : 0);
        // Analytics first, then cascade analytics; the read side expects this order.
        dest.writeMap(mAnalytics);
        dest.writeMap(mCascadeAnalytics);
        dest.writeString(mSeasonTitle.orNull());
        dest.writeString(mSeasonHeroImageUrl.orNull());
        // writeValue keeps the boxing, so an absent Long is written as null and read back as
        // absent.
        dest.writeValue(mReleaseDateEpochMillis.orNull());
        dest.writeValue(mTitleLengthMillis.orNull());
        dest.writeInt(mIsPlayable ? 1 : 0);
        // A null here reads back as null and becomes absent through fromNullable.
        dest.writeParcelable(mPlaybackMetadata.orNull(), flags);
        // The presence flag comes first so the reader knows whether the entitlement block follows.
        dest.writeInt(mUserEntitlementMetadata.isPresent() ? 1 : 0);
        if (mUserEntitlementMetadata.isPresent()) {
            final UserEntitlementMetadata entitlement = mUserEntitlementMetadata.get();
            dest.writeInt(entitlement.isRentalClockStarted() ? 1 : 0);
            // Calls getTime directly, so the window start must be present for a model holding
            // entitlement data.
            dest.writeLong(entitlement.getWindowStart().getTime());
            // The window end is written as a boxed Long, or null when absent, to match readValue
            // on the read side.
            dest.writeValue(entitlement.getWindowEnd().isPresent() ? entitlement.getWindowEnd().get().getTime() : null);
            // Written by name() and read back with EntitlementType.valueOf. An unknown name would
            // throw IllegalArgumentException when read.
            dest.writeString(entitlement.getEntitlementType().name());
            dest.writeValue(entitlement.getRentalTermHoursToStart().orNull());
            dest.writeValue(entitlement.getRentalTermHoursToPlayback().orNull());
            dest.writeString(entitlement.getBenefitName().orNull());
        }
    }
}
