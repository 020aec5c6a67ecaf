/*
 * Holds the content restriction facts for one title: a Restrictions value, optional regulatory and
 * maturity ratings, the title id and a client creation timestamp. Instances come only from the
 * nested Builder, either by calling setters and then build, or through buildFromTitleCard, which
 * reads a TitleV1 card's catalog fragment and restrictions and fills the same builder in one
 * chain. The constructor copies the builder's field values, so later setter calls on that builder
 * don't change a model already built. Restriction types and PIN lengths are read straight through
 * from the held Restrictions.
 */
package com.amazon.avod.core;

import com.amazon.atv.title.Title;
import com.amazon.atv.title.v1.TitleV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.CatalogFragmentV1;
import com.amazon.avod.contentrestriction.Restrictions;
import com.amazon.avod.contentrestriction.RestrictionsParser;
import com.amazon.avod.core.constants.RestrictionType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public class ContentRestrictionDataModel implements Serializable {
    private final Restrictions mRestrictions;
    private final Optional<String> mRegulatoryRating;
    private final Optional<String> mAmazonMaturityRating;
    private final String mTitleId;
    private final long mClientCreationTime;

    /** A builder for ContentRestrictionDataModel. */
    public static Builder newBuilder() {
        return new Builder();
    }

    private ContentRestrictionDataModel(@Nonnull final Builder builder) {
        // The title id is the only required field, so build throws IllegalArgumentException when
        // it was never set or was set to an empty string. Every other field falls back to a
        // builder default.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(builder.mTitleId), "TitleId cannot be null or empty");

        mRestrictions = builder.mRestrictions;
        mTitleId = builder.mTitleId;
        // The builder keeps ratings as nullable strings, null by default, and wrapping them here
        // turns null into absent.
        mRegulatoryRating = Optional.fromNullable(builder.mRegulatoryRating);
        mAmazonMaturityRating = Optional.fromNullable(builder.mAmazonMaturityRating);
        mClientCreationTime = builder.mClientCreationTime;
    }

    public @Nonnull Optional<String> getRegulatoryRating() {
        return mRegulatoryRating;
    }

    public @Nonnull Optional<String> getAmazonMaturityRating() {
        return mAmazonMaturityRating;
    }

    /**
     * These four getters delegate to mRestrictions, which is
     * Restrictions.UNDETERMINED_RESTRICTIONS when setRestrictions was never called.
     */
    public @Nonnull RestrictionType getPlaybackRestriction() {
        return mRestrictions.getPlaybackRestriction();
    }

    public @Nonnull RestrictionType getPurchaseRestriction() {
        return mRestrictions.getPurchaseRestriction();
    }

    public int getPlaybackPinLength() {
        return mRestrictions.getPlaybackPinLength();
    }

    public int getPurchasePinLength() {
        return mRestrictions.getPurchasePinLength();
    }

    public @Nonnull String getTitleId() {
        return mTitleId;
    }

    /**
     * Returns -1 when no creation time was set on the builder. buildFromTitleCard always sets it
     * to the current wall-clock time.
     */
    public long getClientCreationTime() {
        return mClientCreationTime;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ContentRestrictionDataModel)) {
            return false;
        }

        final ContentRestrictionDataModel other = (ContentRestrictionDataModel) obj;
        // Equality covers the title id, the restrictions and both ratings, but not the client
        // creation time. Two models built from the same card at different moments therefore
        // compare equal, and hashCode uses the same four fields to stay consistent.
        return (Objects.equal(other.mTitleId, mTitleId))
                && (Objects.equal(other.mRestrictions, mRestrictions))
                && (Objects.equal(other.mRegulatoryRating, mRegulatoryRating))
                && (Objects.equal(other.mAmazonMaturityRating, mAmazonMaturityRating))
                ;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mTitleId, mRestrictions, mRegulatoryRating, mAmazonMaturityRating);
    }

    @Override
    public String toString() {
        // Only the title id and regulatory rating are printed
        return MoreObjects.toStringHelper(this)
                .add("titleId", getTitleId())
                .add("regulatoryRating", getRegulatoryRating()).toString();
    }

    public static class Builder {
        private static final long NO_TIME_SET = -1;
        private static final String NO_RATING = null;

        /**
         * Defaults used by build when a setter is never called. Ratings stay null here and become
         * absent in the model.
         */
        private Restrictions mRestrictions = Restrictions.UNDETERMINED_RESTRICTIONS;
        private String mRegulatoryRating = NO_RATING;
        private String mAmazonMaturityRating = NO_RATING;
        private String mTitleId = null;
        private long mClientCreationTime = NO_TIME_SET;

        private final RestrictionsParser mRestrictionsParser;

        private Builder() {
            this(new RestrictionsParser());
        }

        /**
         * Package-visible so a different RestrictionsParser can be passed in. The private no-arg
         * constructor uses a new default parser instead.
         */
        @VisibleForTesting Builder(@Nonnull final RestrictionsParser restrictionsParser) {
            Preconditions.checkNotNull(restrictionsParser, "restrictionsParser");

            mRestrictionsParser = restrictionsParser;
        }

        public Builder setAmazonMaturityRating(@Nullable String amazonMaturityRating) {
            mAmazonMaturityRating = amazonMaturityRating;
            return this;
        }

        public Builder setRegulatoryRating(@Nullable String regulatoryRating) {
            mRegulatoryRating = regulatoryRating;
            return this;
        }

        public Builder setRestrictions(@Nonnull final Restrictions restrictions) {
            Preconditions.checkNotNull(restrictions, "restrictions");

            mRestrictions = restrictions;
            return this;
        }

        /**
         * No check happens here; a null or empty id is rejected only when build runs.
         */
        public Builder setTitleId(final String titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder setClientCreationTime(final long creationTime) {
            mClientCreationTime = creationTime;
            return this;
        }

        public ContentRestrictionDataModel build() {
            return new ContentRestrictionDataModel(this);
        }

        /**
         * Build an instance of {@link ContentRestrictionDataModel} from a Title Card response.
         * @param title Title card response.
         * @return an instance of {@link ContentRestrictionDataModel}
         */
        public Optional<ContentRestrictionDataModel> buildFromTitleCard(@Nonnull final Optional<Title> title) {
            return buildFromTitleCard(title, Optional.<Restrictions> absent());
        }

        /**
         * Build an instance of {@link ContentRestrictionDataModel} from a Title Card response.
         * @param title Title card response.
         * @param optionalRestrictions If optionalRestrictions is present use it, else try to parse {@link Restrictions}
         *                             from the title card response.
         * @return an instance of {@link ContentRestrictionDataModel}
         */
        public Optional<ContentRestrictionDataModel> buildFromTitleCard(
                @Nonnull final Optional<Title> title,
                @Nonnull final Optional<Restrictions> optionalRestrictions) {
            Preconditions.checkNotNull(title, "title");

            final Optional<ContentRestrictionDataModel> dataModel;
            // Returns absent rather than throwing in several cases: the card is missing or not a
            // TitleV1, its catalog is missing or not a CatalogFragmentV1, or no restrictions can
            // be obtained.
            if (!title.isPresent() || !(title.get() instanceof TitleV1)) {
                dataModel = Optional.absent();
            } else {
                final TitleV1 parsedTitle = (TitleV1) title.get();
                if (!parsedTitle.catalog.isPresent() || !(parsedTitle.catalog.get() instanceof CatalogFragmentV1)) {
                    dataModel = Optional.absent();
                } else {
                    final CatalogFragmentV1 catalog = (CatalogFragmentV1) parsedTitle.catalog.get();
                    final Optional<Restrictions> optionalResponseRestrictions;
                    // Caller-supplied restrictions take precedence. Only when they are absent is
                    // the card's playback section parsed, and an absent parse result yields no
                    // model.
                    if (optionalRestrictions.isPresent()) {
                        optionalResponseRestrictions = optionalRestrictions;
                    } else {
                        optionalResponseRestrictions = mRestrictionsParser.parse(parsedTitle.playback);
                    }
                    if (!optionalResponseRestrictions.isPresent()) {
                        dataModel = Optional.absent();
                    } else {
                        // Calls the setters on this builder itself, so the card's values overwrite
                        // its state and remain after the call; a reused builder keeps the last
                        // card's fields. build still throws if catalog.id is null or empty.
                        dataModel = Optional.of(setTitleId(catalog.id)
                                .setRestrictions(optionalResponseRestrictions.get())
                                .setRegulatoryRating(catalog.regulatoryRating.orNull())
                                .setAmazonMaturityRating(catalog.amazonMaturityRating.orNull())
                                .setClientCreationTime(System.currentTimeMillis())
                                .build());
                    }
                }
            }

            return dataModel;
        }
    }
}
