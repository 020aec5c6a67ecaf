package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.util.MarkupUtils;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import org.json.JSONObject;

/**
 * Container to hold all information relevant to a customer review of a Title. A customer's review consists of
 * an overall rating, and some textual feedback.
 */
public class CustomerReview implements Parcelable, Serializable {

    /** JSON Data element. */
    private static final String HELPFUL_VOTES = "helpfulVotes";

    /** JSON Data element. */
    private static final String TOTAL_VOTES = "totalVotes";

    /** JSON Data element. */
    private static final String SUBMITTED_DATE = "submittedDate";

    /** JSON Data element. */
    private static final String OVERALL_RATING = "overallRating";

    /** JSON Data element. */
    private static final String TITLE = "title";

    /** JSON Data element. */
    private static final String TEXT = "text";

    /** JSON Data element. */
    private static final String AUTHOR_DISPLAY_NAME = "authorDisplayName";

    /** JSON Data element. */
    private static final String AUTHOR_NAME = "authorName";

    /** JSON Data element. */
    private static final String AUTHOR_LOCATION = "authorLocation";

    /** JSON Data element. */
    private static final String WRITTEN_LANGUAGE_CODE = "writtenLanguageCode";

    /** Default value. */
    public static final int DEFAULT_NUM_HELPFUL_VOTES = 0;

    /** Default value. */
    public static final int DEFAULT_NUM_TOTAL_VOTES = 0;

    /** Default value. */
    public static final long DEFAULT_SUBMITTED_DATE_IN_MILLIS = 0;

    /** Default value. */
    public static final String DEFAULT_TITLE = "";

    /** Default value. */
    public static final String DEFAULT_TEXT = "";

    /** Default value. */
    public static final String DEFAULT_AUTHOR_DISPLAY_NAME = "";

    /** Default value. */
    public static final String DEFAULT_AUTHOR_NAME = "";

    /** Default value. */
    public static final String DEFAULT_AUTHOR_LOCATION = "";

    /** Default value. */
    public static final String DEFAULT_WRITTEN_LANGUAGE_CODE = "";

    /** Default value. */
    public static final double DEFAULT_OVERALL_RATING = 4.0;

    // Instance fields
    private final int mNumHelpfulVotes;
    private final int mNumTotalVotes;
    private final long mSubmittedDateInMillis;
    private final String mTitle;
    private final String mText;
    private final String mAuthorDisplayName;
    private final String mAuthorName;
    private final String mAuthorLocation;
    private final String mWrittenLanguageCode;
    /**
     * When no rating is given, both the JSON constructor and the builder default to 4.0, not 0.
     */
    private final double mReviewRating;

    /**
     * Read order must match writeToParcel exactly: two ints, one long, six strings, then the
     * double. Any change on one side must be made on the other, or the fields are misread.
     */
    public CustomerReview(final Parcel parcel) {
        mNumHelpfulVotes = parcel.readInt();
        mNumTotalVotes = parcel.readInt();
        mSubmittedDateInMillis = parcel.readLong();

        mTitle = parcel.readString();
        mText = parcel.readString();
        mAuthorDisplayName = parcel.readString();
        mAuthorName = parcel.readString();
        mAuthorLocation = parcel.readString();
        mWrittenLanguageCode = parcel.readString();
        mReviewRating = parcel.readDouble();
    }

    /**
     * Constructor
     *
     * @param json Json holding all customer review information.
     */
    public CustomerReview(final JSONObject json) {
        // Missing or non-numeric keys fall back to the defaults instead of throwing.
        mNumHelpfulVotes = json.optInt(HELPFUL_VOTES, DEFAULT_NUM_HELPFUL_VOTES);
        mNumTotalVotes = json.optInt(TOTAL_VOTES, DEFAULT_NUM_TOTAL_VOTES);
        mSubmittedDateInMillis = json.optLong(SUBMITTED_DATE, DEFAULT_SUBMITTED_DATE_IN_MILLIS);

        // An absent rating becomes 4.0, not 0.
        mReviewRating = json.optDouble(OVERALL_RATING, DEFAULT_OVERALL_RATING);

        // Only the title, text and display name pass through MarkupUtils.format. Author name,
        // location and language code are kept exactly as received.
        mTitle = MarkupUtils.format(json.optString(TITLE, DEFAULT_TITLE));
        mText = MarkupUtils.format(json.optString(TEXT, DEFAULT_TEXT));
        mAuthorDisplayName = MarkupUtils.format(json.optString(AUTHOR_DISPLAY_NAME, DEFAULT_AUTHOR_DISPLAY_NAME));
        mAuthorName = json.optString(AUTHOR_NAME, DEFAULT_AUTHOR_NAME);
        mAuthorLocation = json.optString(AUTHOR_LOCATION, DEFAULT_AUTHOR_LOCATION);
        mWrittenLanguageCode = json.optString(WRITTEN_LANGUAGE_CODE, DEFAULT_WRITTEN_LANGUAGE_CODE);
    }

    private CustomerReview(final @Nonnull Builder builder) {
        // The builder does not set these fields, so they keep their defaults
        mAuthorName = DEFAULT_AUTHOR_NAME;
        mAuthorLocation = DEFAULT_AUTHOR_LOCATION;
        mWrittenLanguageCode = DEFAULT_WRITTEN_LANGUAGE_CODE;

        // The builder setters checked these values when they were set, and anything left unset
        // keeps the class defaults.
        mNumHelpfulVotes = builder.mNumHelpfulVotes;
        mNumTotalVotes = builder.mNumTotalVotes;
        mSubmittedDateInMillis = builder.mSubmittedDate;
        mReviewRating = builder.mOverallRating;
        mTitle = builder.mTitle;
        mText = builder.mText;
        mAuthorDisplayName = builder.mAuthorDisplayName;
    }

    /**
     * Returns a builder to build a customer review instance.
     */
    public static @Nonnull Builder builder() {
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

        if (!(obj instanceof CustomerReview)) {
            return false;
        }

        final CustomerReview other = (CustomerReview) obj;
        // Objects.equal boxes the primitives. For the rating this uses Double.equals, so NaN
        // equals NaN while 0.0 and -0.0 are not equal.
        return (Objects.equal(mNumHelpfulVotes, other.mNumHelpfulVotes))
                && (Objects.equal(mNumTotalVotes, other.mNumTotalVotes))
                && (Objects.equal(mSubmittedDateInMillis, other.mSubmittedDateInMillis))
                && (Objects.equal(mReviewRating, other.mReviewRating))
                && (Objects.equal(mTitle, other.mTitle))
                && (Objects.equal(mText, other.mText))
                && (Objects.equal(mAuthorDisplayName, other.mAuthorDisplayName))
                && (Objects.equal(mAuthorName, other.mAuthorName))
                && (Objects.equal(mAuthorLocation, other.mAuthorLocation))
                && (Objects.equal(mWrittenLanguageCode, other.mWrittenLanguageCode));
    }

    /**
     * @return the customer display name
     */
    public String getAuthorDisplayName() {
        return mAuthorDisplayName;
    }

    /**
     * @return the location of the customer who wrote the review
     */
    public String getAuthorLocation() {
        return mAuthorLocation;
    }

    /**
     * @return the name of the customer who wrote the review
     */
    public String getAuthorName() {
        return mAuthorName;
    }

    /**
     * @return the number of people who voted that this review was helpful
     */
    public int getNumHelpfulVotes() {
        return mNumHelpfulVotes;
    }

    /**
     * @return the number of people who voted that this review was either helpful or unhelpful
     */
    public int getNumTotalVotes() {
        return mNumTotalVotes;
    }

    /**
     * @return The rating a customer assigned to a title
     */
    public double getReviewRating() {
        return mReviewRating;
    }

    /**
     * @return the date (in milliseconds) of when the review was submitted.
     */
    public long getSubmittedDateInMillis() {
        return mSubmittedDateInMillis;
    }

    /**
     * @return the text written by a customer giving feedback about the title
     */
    public String getText() {
        return mText;
    }

    /**
     * @return the title for the customer's review
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return a code representing the language in which the review was written
     */
    public String getWrittenLanguageCode() {
        return mWrittenLanguageCode;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps the two consistent.
        return Objects.hashCode(mNumHelpfulVotes, mNumTotalVotes, mSubmittedDateInMillis,
                mReviewRating, mTitle, mText, mAuthorDisplayName,
                mAuthorName, mAuthorLocation, mWrittenLanguageCode);
    }
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // This order is mirrored by the Parcel constructor, so any reordering must be made in both
        // places.
        dest.writeInt(mNumHelpfulVotes);
        dest.writeInt(mNumTotalVotes);
        dest.writeLong(mSubmittedDateInMillis);

        dest.writeString(mTitle);
        dest.writeString(mText);
        dest.writeString(mAuthorDisplayName);
        dest.writeString(mAuthorName);
        dest.writeString(mAuthorLocation);
        dest.writeString(mWrittenLanguageCode);
        dest.writeDouble(mReviewRating);
    }

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in writeToParcel
     * order.
     */
    public static final Parcelable.Creator<CustomerReview> CREATOR = new Parcelable.Creator<CustomerReview>() {
        @Override
        public CustomerReview createFromParcel(final Parcel parcel) {
            return new CustomerReview(parcel);
        }

        @Override
        public CustomerReview[] newArray(final int size) {
            return new CustomerReview[size];
        }
    };

    /**
     * Unset fields keep the same defaults the JSON constructor uses. Built instances always have
     * empty author name, location and language code.
     */
    public static class Builder {
        private int mNumHelpfulVotes = DEFAULT_NUM_HELPFUL_VOTES;
        private int mNumTotalVotes = DEFAULT_NUM_TOTAL_VOTES;
        private String mAuthorDisplayName = DEFAULT_AUTHOR_DISPLAY_NAME;
        private double mOverallRating = DEFAULT_OVERALL_RATING;
        private long mSubmittedDate = DEFAULT_SUBMITTED_DATE_IN_MILLIS;
        private String mTitle = DEFAULT_TITLE;
        private String mText = DEFAULT_TEXT;

        /**
         * @param authorDisplayName the display name of the author of the customer review.
         *    Cannot be {@code null}.
         */
        public @Nonnull Builder setAuthorDisplayName(final @Nonnull String authorDisplayName) {
            // A null display name is rejected here rather than at build().
            mAuthorDisplayName = Preconditions.checkNotNull(authorDisplayName, "authorDisplayName");
            return this;
        }

        /**
         * @param numHelpfulVotes the number of people who voted that the review was helpful.
         *    Cannot be a negative value.
         */
        public @Nonnull Builder setNumHelpfulVotes(@Nonnegative final int numHelpfulVotes) {
            mNumHelpfulVotes = Preconditions2.checkNonNegative(numHelpfulVotes, "numHelpfulVotes");
            return this;
        }

        /**
         * @param numTotalVotes the number of people who voted that the review was useful
         *    or not useful. Cannot be a negative value.
         */
        public @Nonnull Builder setNumTotalVotes(@Nonnegative final int numTotalVotes) {
            mNumTotalVotes = Preconditions2.checkNonNegative(numTotalVotes, "numTotalVotes");
            return this;
        }

        /**
         * Negative ratings are rejected, but no upper bound is enforced here.
         */
        public @Nonnull Builder setOverallRating(@Nonnegative final double overallRating) {
            mOverallRating = Preconditions2.checkNonNegative(overallRating, "overallRating");
            return this;
        }

        /**
         * @param submittedDate when the review was submitted in milliseconds since the UNIX
         *    epoch.  Cannot be a negative value.
         */
        public @Nonnull Builder setSubmittedDate(@Nonnegative final long submittedDate) {
            // Milliseconds since the epoch. Zero, the default, is accepted.
            mSubmittedDate = Preconditions2.checkNonNegative(submittedDate, "submittedDate");
            return this;
        }

        /**
         * @param text the body of the customer review.  Cannot be {@code null}.
         */
        public @Nonnull Builder setText(final @Nonnull String text) {
            mText = Preconditions.checkNotNull(text, "text");
            return this;
        }

        /**
         * @param title the title of the customer review.  Cannot be {@code null}.
         */
        public @Nonnull Builder setTitle(final @Nonnull String title) {
            mTitle = Preconditions.checkNotNull(title, "title");
            return this;
        }

        public @Nonnull CustomerReview build() {
            return new CustomerReview(this);
        }
    }
}
