/*
 * Immutable snapshot of one title's data for an upsert, assembled through the nested Builder:
 * newBuilder takes the three required values, optional setters fill in the rest, and build copies
 * the builder's fields into the model. Nullable string inputs become Guava Optional values, so the
 * getters never return null. Nullable Boolean and Integer inputs are converted by an
 * ObjectMapperHelperUtil, and the season number is clamped so it cannot go below zero. After
 * construction only getters are exposed, and no field changes.
 */
package com.amazon.avod.cms;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.util.ObjectMapperHelperUtil;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CMSUpsertModel {

    private final ContentType mContentType;
    private final String mTitle;
    private final String mTitleId;
    private final Optional<String> mTitleImageUrl;
    private final Optional<String> mSeasonTitleImageUrl;
    private final Optional<String> mDetailPageHeroImageUrl;
    private final Optional<String> mSeriesTitle;
    private final Optional<String> mSeasonTitleId;
    private final Optional<String> mSeasonTitle;
    private final boolean mAdult;
    private final boolean mXray;
    private final int mSeasonNumber;

    /**
     * Reads the builder's package-visible fields directly. The three required values were already
     * null-checked in the Builder constructor, so only the Optional fields are checked here. Those
     * always hold an Optional, because they start absent and every setter uses fromNullable.
     */
    private CMSUpsertModel(@Nonnull final Builder builder) {
        mContentType = builder.mContentType;
        mTitle = builder.mTitle;
        mTitleId = builder.mTitleId;
        mTitleImageUrl = Preconditions.checkNotNull(builder.mTitleImageUrl, "builder.mTitleImageUrl");
        mSeasonTitleImageUrl = Preconditions.checkNotNull(builder.mSeasonTitleImageUrl, "builder.mSeasonTitleImageUrl");
        mDetailPageHeroImageUrl = Preconditions.checkNotNull(builder.mDetailPageHeroImageUrl, "builder.mDetailPageHeroImageUrl");
        mSeriesTitle = Preconditions.checkNotNull(builder.mSeriesTitle, "builder.mSeriesTitle");
        mSeasonTitleId = Preconditions.checkNotNull(builder.mSeasonTitleId, "builder.mSeasonTitleId");
        mSeasonTitle = Preconditions.checkNotNull(builder.mSeasonTitle, "builder.mSeasonTitle");
        mAdult = builder.mAdult;
        mXray = builder.mXray;
        mSeasonNumber = Preconditions2.checkNonNegative(builder.mSeasonNumber, "mSeasonNumber");
    }

    @Nonnull
    public static Builder newBuilder(@Nonnull final ContentType contentType, @Nonnull final String title, @Nonnull final String titleId) {
        // Each builder gets its own new ObjectMapperHelperUtil, which only the Boolean and Integer
        // setters use.
        return new Builder(new ObjectMapperHelperUtil(), contentType, title, titleId);
    }

    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }

    @Nonnull
    public Optional<String> getDetailPageHeroImageUrl() {
        return mDetailPageHeroImageUrl;
    }

    public boolean getHasXray() {
        return mXray;
    }

    public boolean getIsAdult() {
        return mAdult;
    }

    public int getSeasonNumber() {
        return mSeasonNumber;
    }

    @Nonnull
    public Optional<String> getSeasonTitle() {
        return mSeasonTitle;
    }

    @Nonnull
    public Optional<String> getSeasonTitleId() {
        return mSeasonTitleId;
    }

    @Nonnull
    public Optional<String> getSeasonTitleImageUrl() {
        return mSeasonTitleImageUrl;
    }

    @Nonnull
    public Optional<String> getSeriesTitle() {
        return mSeriesTitle;
    }

    @Nonnull
    public String getTitle() {
        return mTitle;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public Optional<String> getTitleImageUrl() {
        return mTitleImageUrl;
    }

    /**
     * Required values are fixed when the builder is created. All other fields are mutable and
     * package-visible so the enclosing class's constructor can read them.
     */
    public static class Builder {

        /**
         * Serves as both the lower bound and the starting value for the season number, so a
         * builder with no season set yields 0.
         */
        private static final int DEFAULT_INT = 0;

        final ContentType mContentType;
        final String mTitle;
        final String mTitleId;
        /**
         * Optional fields start absent, so build succeeds without any setter being called; a later
         * setter call with null puts the field back to absent.
         */
        Optional<String> mTitleImageUrl = Optional.absent();
        Optional<String> mSeasonTitleImageUrl = Optional.absent();
        Optional<String> mDetailPageHeroImageUrl = Optional.absent();
        Optional<String> mSeriesTitle = Optional.absent();
        Optional<String> mSeasonTitleId = Optional.absent();
        Optional<String> mSeasonTitle = Optional.absent();
        boolean mAdult = false;
        boolean mXray = false;
        int mSeasonNumber = DEFAULT_INT;
        private final ObjectMapperHelperUtil mObjectMapperHelperUtil;

        private Builder(@Nonnull final ObjectMapperHelperUtil objectMapperHelperUtil,
                        @Nonnull final ContentType contentType,
                        @Nonnull final String title,
                        @Nonnull final String titleId) {
            // Throws a NullPointerException naming the argument if any required value is null,
            // before any setter can run.
            mObjectMapperHelperUtil = Preconditions.checkNotNull(objectMapperHelperUtil, "objectMapperHelperUtil");
            mContentType = Preconditions.checkNotNull(contentType, "contentType");
            mTitle = Preconditions.checkNotNull(title, "title");
            mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        }

        @Nonnull
        public CMSUpsertModel build() {
            // Copies the current field values, so the same builder can be changed and built again
            // without affecting models already built.
            return new CMSUpsertModel(this);
        }

        @Nonnull
        public Builder setDetailPageHeroImageUrl(@Nullable final String detailPageHeroUrl) {
            // Passing null clears any earlier value; the other String setters follow the same
            // pattern.
            mDetailPageHeroImageUrl = Optional.fromNullable(detailPageHeroUrl);
            return this;
        }

        @Nonnull
        public Builder setHasXray(@Nullable final Boolean hasXray) {
            // Handling of a null Boolean is left to convertOrDefault; setIsAdult below works the
            // same way.
            mXray = mObjectMapperHelperUtil.convertOrDefault(hasXray);
            return this;
        }

        @Nonnull
        public Builder setIsAdult(@Nullable final Boolean isAdult) {
            mAdult = mObjectMapperHelperUtil.convertOrDefault(isAdult);
            return this;
        }

        @Nonnull
        public Builder setSeasonNumber(@Nullable final Integer seasonNumber) {
            // Clamps after conversion: an input of -3 becomes max(-3, 0) = 0 and 5 stays 5, so the
            // value reaching the constructor's checkNonNegative is never below zero.
            mSeasonNumber = Math.max(mObjectMapperHelperUtil.convertOrDefault(seasonNumber), DEFAULT_INT);
            return this;
        }

        @Nonnull
        public Builder setSeasonTitle(@Nullable final String seasonTitle) {
            mSeasonTitle = Optional.fromNullable(seasonTitle);
            return this;
        }

        @Nonnull
        public Builder setSeasonTitleId(@Nullable final String seasonTitleId) {
            mSeasonTitleId = Optional.fromNullable(seasonTitleId);
            return this;
        }

        @Nonnull
        public Builder setSeasonTitleImageUrl(@Nullable final String seasonTitleImageUrl) {
            mSeasonTitleImageUrl = Optional.fromNullable(seasonTitleImageUrl);
            return this;
        }

        @Nonnull
        public Builder setSeriesTitle(@Nullable final String seriesTitle) {
            mSeriesTitle = Optional.fromNullable(seriesTitle);
            return this;
        }

        @Nonnull
        public Builder setTitleImageUrl(@Nullable final String titleImageUrl) {
            mTitleImageUrl = Optional.fromNullable(titleImageUrl);
            return this;
        }
    }
}
