/*
 * Immutable value that pairs the ratings allowed by a parental-controls setting with an optional
 * list of unavailable ratings, built through a mutable Builder. The constructor requires
 * allowedRatings and throws NullPointerException when the builder left it null. It wraps
 * unavailableRatings in a Guava Optional that is absent when the builder field is null.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class IntlParentalControlsSettingsMetadata {
    @Nonnull
    public final ImmutableList<Rating> allowedRatings;
    /**
     * Absent when the builder field was null; a present list may still be empty.
     */
    @Nonnull
    public final Optional<ImmutableList<UnavailableRating>> unavailableRatings;

    private IntlParentalControlsSettingsMetadata(@Nonnull final IntlParentalControlsSettingsMetadata.Builder builder) {
        this.allowedRatings = Preconditions.checkNotNull(builder.allowedRatings, "Unexpected null field: allowedRatings");
        this.unavailableRatings = Optional.fromNullable(builder.unavailableRatings);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IntlParentalControlsSettingsMetadata)) {
            return false;
        }
        final IntlParentalControlsSettingsMetadata other = (IntlParentalControlsSettingsMetadata)obj;
        // Compares both lists by value, so the same ratings in a different order are not equal.
        return Objects.equal(allowedRatings, other.allowedRatings) &&
               Objects.equal(unavailableRatings, other.unavailableRatings);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(allowedRatings, unavailableRatings);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("allowedRatings", allowedRatings)
            .add("unavailableRatings", unavailableRatings)
            .toString();
    }

    /**
     * Both fields start null; build() reads them at call time and may be called repeatedly.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        @Nullable
        public ImmutableList<Rating> allowedRatings;
        @Nullable
        public ImmutableList<UnavailableRating> unavailableRatings;

        public Builder() {
        }

        @Nonnull
        public IntlParentalControlsSettingsMetadata build() {
            return new IntlParentalControlsSettingsMetadata(this);
        }
    }
}
