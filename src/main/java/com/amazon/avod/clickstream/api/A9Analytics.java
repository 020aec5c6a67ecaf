package com.amazon.avod.clickstream.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builder-style implementation of the analytics data to track search related events. See
 * implementation for details of the data included.
 */
@Immutable
public class A9Analytics implements Parcelable {

    /**
     * This is the base query ID for the search event.
     */
    private final long mQid;

    /**
     * The search key(s).
     */
    @Nullable
    private final String mKeyword;

    /**
     * The total number of items returned by any given search.
     */
    @Nullable
    private final Integer mTotalFound;

    /**
     * The search index for the item that the user clicked on.
     */
    @Nullable
    private final Integer mSearchPositionIndex;

    /**
     * See {@link Builder#withKeyword(String)}.
     */
    private A9Analytics(final long qid, @Nullable final String keyword,
                        @Nullable final Integer totalFound, @Nullable final Integer searchPositionIndex) {
        mQid = qid;
        mKeyword = keyword;
        mTotalFound = totalFound;
        mSearchPositionIndex = searchPositionIndex;
    }

    /**
     * Create a new builder for an {@link A9Analytics} instance. The builder's Q ID will
     * automatically be set to {@link System#currentTimeMillis()}.
     *
     * @return The builder.
     */
    @Nonnull
    public static Builder builder() {
        // The Q ID is the current time in milliseconds, so two builders created in the same
        // millisecond get the same Q ID.
        return new Builder(generateQid());
    }

    /**
     * Create a new builder for an {@link A9Analytics} instance with the same Q ID as the given one.
     *
     * @return The builder.
     */
    @Nonnull
    public static Builder builderWithQidFrom(@Nonnull final A9Analytics other) {
        // Only the Q ID is carried over. Keyword, total and index start unset, so events from one
        // search can share a Q ID and still differ in the other fields.
        return new Builder(other.mQid);
    }

    /**
     * See {@link System#currentTimeMillis()}.
     */
    @Nonnull
    private static long generateQid() {
        return System.currentTimeMillis();
    }

    /**
     * Builder for a new {@link A9Analytics}.
     */
    public static class Builder {

        /**
         * See {@link A9Analytics#mQid}.
         */
        private final long mQid;

        /**
         * See {@link A9Analytics#mKeyword}.
         */
        @Nullable
        private String mKeyword = null;

        /**
         * See {@link A9Analytics#mTotalFound}.
         */
        @Nullable
        private Integer mTotalFound = null;
        /**
         * See {@link A9Analytics#mSearchPositionIndex}.
         */
        @Nullable
        private Integer mSearchPositionIndex = null;

        /**
         * See {@link A9Analytics#A9Analytics(long, String, Integer, Integer)}.
         */
        private Builder(final long qid) {
            mQid = qid;
        }

        /**
         * Build a {@link A9Analytics} instance with the given data.
         */
        @Nonnull
        public A9Analytics build() {
            return new A9Analytics(mQid, mKeyword, mTotalFound, mSearchPositionIndex);
        }

        /**
         * See {@link A9Analytics#mKeyword}.
         */
        public Builder withKeyword(@Nullable final String keyword) {
            mKeyword = keyword;
            return this;
        }

        /**
         * Set the place in the search results list that the item is located on for this element. This
         * is a 0-based index as expected, but will be reported as 1-based.
         *
         * @param searchPositionIndex 0-based index that will be used to report on the server.
         * @return builder
         */
        public Builder withSearchPositionIndex(@Nonnegative final int searchPositionIndex) {
            // Checked before the +1, so negative input is rejected. An input of Integer.MAX_VALUE
            // still passes the check and wraps to Integer.MIN_VALUE.
            Preconditions.checkArgument(searchPositionIndex >= 0, "Was %s", searchPositionIndex);

            // add 1 to index because it will be reported as a 1-based index
            mSearchPositionIndex = searchPositionIndex + 1;

            return this;
        }

        /**
         * See {@link A9Analytics#mTotalFound}.
         */
        public Builder withTotalFound(@Nonnegative final int totalFound) {
            // Unlike the search position, this value is stored as given, with no +1.
            Preconditions.checkArgument(totalFound >= 0, "Was %s", totalFound);
            mTotalFound = totalFound;
            return this;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof A9Analytics)) {
            return false;
        }

        final A9Analytics other = (A9Analytics) o;
        // The Q ID takes part in equality and in hashCode, so two otherwise identical events from
        // different searches are not equal.
        return Objects.equal(mQid, other.mQid)
                && Objects.equal(mKeyword, other.mKeyword)
                && Objects.equal(mTotalFound, other.mTotalFound)
                && Objects.equal(mSearchPositionIndex, other.mSearchPositionIndex);
    }

    /**
     * Formats the analytics we need into a {@link JSONObject}. Do not use this in any new code.
     *
     * @return A new {@link JSONObject} containing the A9 search related analytics data
     */
    @Deprecated
    @Nonnull
    public JSONObject getData() {
        final JSONObject data = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so unset keyword, total or index
            // are left out rather than written as JSON null.
            data.put("qid", mQid);
            data.put("keyword", mKeyword);
            data.put("totalFound", mTotalFound);
            data.put("searchPositionIndex", mSearchPositionIndex);
            return data;
        } catch (final JSONException e) {
            // put only throws for a null name or a non-finite double, and neither can occur here,
            // so this is not expected to be reached.
            throw new IllegalArgumentException("This should not have been possible with the given data", e);
        }
    }

    @VisibleForTesting
    long getQid() {
        return mQid;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mQid, mKeyword, mTotalFound, mSearchPositionIndex);
    }

    @Override
    public String toString() {
        // The keyword is masked, and the Q ID is left out of the string form even though equals
        // uses it.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("keyword", DLog.maskString(mKeyword))
                .add("total", mTotalFound)
                .add("index", mSearchPositionIndex)
                .toString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the read order in createFromParcel. writeValue is used for
        // the two Integers so that null survives the round trip, which writeInt could not do.
        dest.writeLong(mQid);
        dest.writeString(mKeyword);
        dest.writeValue(mTotalFound);
        dest.writeValue(mSearchPositionIndex);
    }

    public static final Parcelable.Creator<A9Analytics> CREATOR = new Parcelable.Creator<A9Analytics>() {
        @Override
        public A9Analytics createFromParcel(final Parcel source) {
            // Java evaluates arguments left to right, so this argument order is the read order.
            // Swapping the two readValue calls would swap total and index.
            return new A9Analytics(source.readLong(),
                    source.readString(),
                    CastUtils.castTo(source.readValue(getClass().getClassLoader()), Integer.class),
                    CastUtils.castTo(source.readValue(getClass().getClassLoader()), Integer.class));
        }

        @Override
        public A9Analytics[] newArray(final int size) {
            return new A9Analytics[size];
        }
    };
}
