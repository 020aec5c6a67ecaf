package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class holds information about a collection of customer reviews.
 */
public class CustomerReviewCollection implements Iterable<CustomerReview>, Parcelable, Serializable {

    /**
     * Android uses this creator to rebuild instances. It reads the fields in the same order that
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<CustomerReviewCollection> CREATOR = new ParcelableCreator();
    /**
     * This field is the list of customer reviews.
     */
    private final ImmutableList<CustomerReview> mCustomerReviews;
    /**
     * This field is a summary of the collection of customer reviews.
     */
    private final Optional<CustomerReviewSummary> mCustomerReviewSummary;
    /**
     * This field is the URL fragment to use to load more reviews.
     */
    private final Optional<String> mMoreReviewsUrlFragment;

    /**
     * The builder's list is copied into an ImmutableList, so later changes to the builder never
     * reach the built collection. Guava's copyOf rejects null elements. A builder with nothing set
     * yields an empty list and an absent summary and fragment.
     */
    private CustomerReviewCollection(@Nonnull final Builder builder) {
        this(ImmutableList.copyOf(builder.mCustomerReviews), builder.mCustomerReviewSummary, builder.mMoreReviewsUrlFragment);
    }

    /**
     * Both Optionals must be non-null, and absence is shown with Optional.absent(). The list is
     * stored as given, so callers must already pass an ImmutableList.
     */
    private CustomerReviewCollection(
        @Nonnull final ImmutableList<CustomerReview> customerReviews,
        @Nonnull final Optional<CustomerReviewSummary> customerReviewSummary,
        @Nonnull final Optional<String> moreReviewsUrlFragment) {
        mCustomerReviews = customerReviews;
        mCustomerReviewSummary = Preconditions.checkNotNull(customerReviewSummary, "customerReviewSummary");
        mMoreReviewsUrlFragment = Preconditions.checkNotNull(moreReviewsUrlFragment, "moreReviewsUrlFragment");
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
        if (!(obj instanceof CustomerReviewCollection)) {
            return false;
        }

        final CustomerReviewCollection rhs = (CustomerReviewCollection) obj;
        // Compares the same three fields that hashCode hashes, so equal collections always hash
        // alike.
        return Objects.equal(mMoreReviewsUrlFragment, rhs.mMoreReviewsUrlFragment)
            && Objects.equal(mCustomerReviews, rhs.mCustomerReviews)
            && Objects.equal(mCustomerReviewSummary, rhs.mCustomerReviewSummary);
    }

    /**
     * Retrieves the customer's review summary.
     */
    @Nonnull
    public Optional<CustomerReviewSummary> getCustomerReviewSummary() {
        return mCustomerReviewSummary;
    }

    /**
     * Retrieves the customer's reviews.
     */
    @Nonnull
    public ImmutableList<CustomerReview> getCustomerReviews() {
        return mCustomerReviews;
    }

    /**
     * Retrieves the URL fragment to use to load more reviews.
     */
    @Nonnull
    public Optional<String> getMoreReviewsUrlFragment() {
        return mMoreReviewsUrlFragment;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mMoreReviewsUrlFragment, mCustomerReviews, mCustomerReviewSummary);
    }

    @Override
    public Iterator<CustomerReview> iterator() {
        // Iteration is read-only, and remove() throws UnsupportedOperationException.
        return Collections.unmodifiableCollection(mCustomerReviews).iterator();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The wire format is the fragment string (null when absent), then the review array, then
        // the summary (null when absent). createFromParcel must read in exactly this order.
        dest.writeString(mMoreReviewsUrlFragment.orNull());
        dest.writeParcelableArray(mCustomerReviews.toArray(new CustomerReview[mCustomerReviews.size()]), 0);
        dest.writeParcelable(mCustomerReviewSummary.orNull(), 0);
    }

    /**
     * This builder class constructs CustomerReviewCollection instances.
     */
    public static class Builder {
        /**
         * This field is the list of customer reviews.
         */
        private List<CustomerReview> mCustomerReviews = Lists.newLinkedList();
        /**
         * This field is a summary of the collection of customer reviews.
         */
        private Optional<CustomerReviewSummary> mCustomerReviewSummary = Optional.absent();
        /**
         * This field is the URL fragment to use to load more reviews.
         */
        private Optional<String> mMoreReviewsUrlFragment = Optional.absent();

        /**
         * @return the constructed CustomerReviewCollection instance.
         */
        @Nonnull
        public CustomerReviewCollection build() {
            return new CustomerReviewCollection(this);
        }

        /**
         * Sets {@link #mCustomerReviewSummary}.
         *
         * @param customerReviewSummary
         *  the value used to set {@link #mCustomerReviewSummary}; this is the aggregated data from the customer
         *  reviews
         */
        @Nonnull
        public Builder setCustomerReviewSummary(@Nonnull final Optional<CustomerReviewSummary> customerReviewSummary) {
            mCustomerReviewSummary = Preconditions.checkNotNull(customerReviewSummary);
            return this;
        }

        /**
         * Sets {@link #mCustomerReviews}.
         *
         * @param customerReviews
         *  the value used to set {@link #mCustomerReviews}; these customer reviews will be owned by this {@link CustomerReviewCollection}
         */
        @Nonnull
        public Builder setCustomerReviews(@Nonnull final ImmutableList<CustomerReview> customerReviews) {
            mCustomerReviews = Preconditions.checkNotNull(customerReviews, "customerReviews");
            return this;
        }

        /**
         * Sets {@link #mMoreReviewsUrlFragment}.
         *
         * @param moreReviewsUrlFragment
         *  the value used to set {@link #mMoreReviewsUrlFragment}; the URL fragment used to load more reviews
         */
        @Nonnull
        public Builder setMoreReviewsUrlFragment(@Nonnull final Optional<String> moreReviewsUrlFragment) {
            mMoreReviewsUrlFragment = Preconditions.checkNotNull(moreReviewsUrlFragment, "moreReviewsUrlFragment");
            return this;
        }
    }

    /**
     * This class is used to parcel {@code CustomerReviewCollection} instances.
     */
    public static class ParcelableCreator implements Parcelable.Creator<CustomerReviewCollection> {
       @Override
       public CustomerReviewCollection createFromParcel(final Parcel source) {
           // Read in the same order as writeToParcel writes
           final String moreReviewsUrlFragment = source.readString();
           // The array comes back as Parcelable[]. Arrays.copyOf below converts it to
           // CustomerReview[] and throws ArrayStoreException on any other element type.
           final Parcelable[] reviews = source.readParcelableArray(CustomerReview.class.getClassLoader());
           // Java evaluates arguments left to right, so the summary is read after the review
           // array, which matches the write order. A null written for a missing summary or
           // fragment comes back as Optional.absent().
           return new CustomerReviewCollection(
               ImmutableList.copyOf(Arrays.copyOf(reviews, reviews.length, CustomerReview[].class)),
               Optional.fromNullable((CustomerReviewSummary) source.readParcelable(CustomerReviewSummary.class.getClassLoader())),
               Optional.fromNullable(moreReviewsUrlFragment));
        }

        @Override
        public CustomerReviewCollection[] newArray(final int size) {
            return new CustomerReviewCollection[size];
        }
    }
}
