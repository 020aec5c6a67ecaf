package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.VisibleForTesting;

import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * This class is a type that holds summary information about customer reviews.
 */
public class CustomerReviewSummary implements Parcelable, Serializable {
    /**
     * Star ratings span 1 to 5. writeToParcel and createFromParcel both loop over this range, so
     * changing either bound changes the parcel layout.
     */
    @VisibleForTesting public static final int MAX_STAR_RATING = 5;
    @VisibleForTesting public static final int MIN_STAR_RATING = 1;
    public static final Parcelable.Creator<CustomerReviewSummary> CREATOR = new ParcelableCreator();
    /**
     * This field is the total number of reviews.
     */
    private final int mTotalReviewCount;
    /**
     * This field is the average overall rating across all reviews.
     */
    private final double mAvgOverallRating;
    /**
     * This field is a map of number of stars to number of reviews; It lets you quickly determine how many reviews by star rating exist.
     */
    private final ImmutableMap<Integer, Integer> mReviewCountMap;

    /**
     * Takes the builder's values unchanged. The builder has already clamped the rating and checked
     * the total.
     */
    private CustomerReviewSummary(@Nonnull final Builder builder) {
        mTotalReviewCount = builder.mTotalReviewCount;
        mAvgOverallRating = builder.mAverageOverallRating;
        mReviewCountMap = builder.mReviewCountMap;
    }

    /**
     * Creates and returns a new {@code CustomerReviewSummary.Builder} instance that builds a new {@code CustomerReviewSummary}.
     */
    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CustomerReviewSummary)) {
            return false;
        }

        final CustomerReviewSummary rhs = (CustomerReviewSummary) obj;
        // Objects.equal boxes the double, so NaN equals NaN while 0.0 differs from -0.0. This is
        // consistent with hashCode.
        return Objects.equal(mTotalReviewCount, rhs.mTotalReviewCount)
            && Objects.equal(mAvgOverallRating, rhs.mAvgOverallRating)
            && Objects.equal(mReviewCountMap, rhs.mReviewCountMap);
    }

    /**
     * Retrieves the average overall rating value from all the customer reviews.
     *
     * @return
     *  the average overall rating; this will be in the range of [{@value #MIN_STAR_RATING},{@value #MAX_STAR_RATING}]
     */
    @Nonnegative
    public double getAvgOverallRating() {
        return mAvgOverallRating;
    }

    /**
     * Retrieves the number of {@code CustomerReview} items for the specified {@code starRating}.
     *
     * @param starRating
     *  the star rating number whose number of associated {@code CustomerReview} items are queried; this can range from [{@value #MIN_STAR_RATING},{@value #MAX_STAR_RATING}]
     *
     * @return
     *  the number of {@code CustomerReview} with the specified {@code starRating}; a return value of 0 indicates an invalid {@code starRating} given to this method
     */
    @Nonnegative
    public int getReviewCountForRating(final int starRating) {
        // A rating missing from the map, or stored with a negative count, logs an error and
        // returns 0. Callers therefore can't tell an unsupported rating from a rating with no
        // reviews. For example, with the map {5=12}, asking for 3 returns 0.
        final Integer ratingCount = mReviewCountMap.get(starRating);
        if (ratingCount == null || ratingCount < 0) {
            DLog.errorf("Invalid rating (so returning review count of 0); this summary does not support a rating of %s", starRating);
            return 0;
        }
        return ratingCount;
    }

    /**
     * Retrieves the total number of reviews across all ratings.
     *
     * @return
     *  the total number of reviews; a return value of 0 indicates there are no reviews associated with this {@code CustomerReviewSummary} object
     */
    @Nonnegative
    public int getTotalReviewCount() {
        return mTotalReviewCount;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mTotalReviewCount, mAvgOverallRating, mReviewCountMap);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The layout is the average (double), then the total (int), then exactly five counts for
        // ratings 1 through 5 in ascending order. createFromParcel reads the same sequence.
        dest.writeDouble(mAvgOverallRating);
        dest.writeInt(mTotalReviewCount);
        for (int i = MIN_STAR_RATING; i <= MAX_STAR_RATING; ++i) {
            final Integer count = mReviewCountMap.get(i);
            dest.writeInt(count == null ? 0 : count);
        }
    }

    /**
     * This builder class constructs CustomerReviewSummary instances.
     */
    public static class Builder {
        /**
         * This field is the total number of reviews.
         */
        private int mTotalReviewCount = 0;
        /**
         * This field is the average overall rating across all reviews.
         */
        private double mAverageOverallRating = 0.0d;
        /**
         * This field is a map of number of stars to number of reviews; It lets you quickly determine how many reviews by star rating exist.
         */
        private ImmutableMap<Integer, Integer> mReviewCountMap = ImmutableMap.of();

        /**
         * @return the constructed CustomerReviewSummary instance.
         */
        @Nonnull
        public CustomerReviewSummary build() {
            return new CustomerReviewSummary(this);
        }

        /**
         * Sets {@link #mAverageOverallRating}.
         *
         * @param averageOverallRating
         *  the value used to set {@link #mAverageOverallRating}; valid range is [{@value #MIN_STAR_RATING},{@value #MAX_STAR_RATING}]
         */
        @Nonnull
        public Builder setAverageOverallRating(final double averageOverallRating) {
            // Clamps the value into [1, 5]: 0.4 becomes 1, 5.8 becomes 5, and 3.7 stays 3.7. NaN
            // fails both comparisons and is stored unchanged.
            if (averageOverallRating < MIN_STAR_RATING) {
                mAverageOverallRating = MIN_STAR_RATING;
            } else if (averageOverallRating > MAX_STAR_RATING) {
                mAverageOverallRating = MAX_STAR_RATING;
            } else {
                mAverageOverallRating = averageOverallRating;
            }
            return this;
        }

        /**
         * Sets {@link #mReviewCountMap}.
         *
         * @param histogram
         *  the map that associates star rating number to number of reviews; this hold the 'histogram'
         *  data
         */
        @Nonnull
        public Builder setStarCountHistogram(@Nonnull final Optional<Map<Integer, Integer>> histogram) {
            Preconditions.checkNotNull(histogram, "histogram");
            // An absent histogram becomes an empty map, after which every getReviewCountForRating
            // call returns 0. A present map is copied, so later edits to the caller's map don't
            // show here.
            mReviewCountMap = histogram.isPresent()
                ? ImmutableMap.copyOf(histogram.get())
                : ImmutableMap.<Integer, Integer> of();
            return this;
        }

        /**
         * Sets {@link #mTotalReviewCount}.
         *
         * @param totalReviewCount
         *  the value used to set {@link #mTotalReviewCount}; this must be non-negative
         */
        @Nonnull
        public Builder setTotalReviewCount(@Nonnegative final int totalReviewCount) {
            Preconditions2.checkNonNegative(totalReviewCount, "totalReviewCount");
            mTotalReviewCount = totalReviewCount;
            return this;
        }
    }

    /**
     * This class is used to parcel {@code CustomerReviewSummary} instances.
     */
    public static class ParcelableCreator implements Parcelable.Creator<CustomerReviewSummary> {
        @Override
        public CustomerReviewSummary createFromParcel(final Parcel source) {
            final double avgOverallRating = source.readDouble();
            final int totalReviewCount = source.readInt();
            // Each key from 1 to 5 is put exactly once. ImmutableMap.Builder rejects duplicate
            // keys when built.
            final ImmutableMap.Builder<Integer, Integer> starCountHistogram = ImmutableMap.builder();
            for (int i = MIN_STAR_RATING; i <= MAX_STAR_RATING; ++i) {
                starCountHistogram.put(i, source.readInt());
            }

            // Rebuilds through the Builder, so parcelled values get the same clamping and
            // total-count check as newly built ones.
            return new Builder()
                .setTotalReviewCount(totalReviewCount)
                .setAverageOverallRating(avgOverallRating)
                .setStarCountHistogram(Optional.<Map<Integer, Integer>>of(starCountHistogram.build()))
                .build();
        }

        @Override
        public CustomerReviewSummary[] newArray(final int size) {
            return new CustomerReviewSummary[size];
        }
    }
}
