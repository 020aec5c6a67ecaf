/*
 * Immutable value holding the available and unavailable rating lists plus an optional age
 * verification status. It is made by filling the mutable Builder's public fields and calling
 * build(), which hands the builder to the private constructor. Both lists are required: a null
 * list throws a NullPointerException naming the field. The age verification status may stay null
 * and becomes an absent Optional. equals, hashCode and toString all cover the same three fields.
 * The Builder is marked not thread-safe, so one thread should fill it and call build().
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.concurrent.NotThreadSafe;

public class ParentalControlsSettingsMetadata
{

    public final ImmutableList<Rating> availableRatings;

    public final ImmutableList<UnavailableRating> unavailableRatings;

    public final Optional<AgeVerificationStatus> ageVerification;



    private ParentalControlsSettingsMetadata(final Builder builder)
    {

        // Only null is rejected; an empty list such as ImmutableList.of() is accepted. Because the
        // type is ImmutableList, storing the builder's reference keeps this object immutable.
        this.availableRatings = Preconditions.checkNotNull(builder.availableRatings, "Unexpected null field: availableRatings");

        this.unavailableRatings = Preconditions.checkNotNull(builder.unavailableRatings, "Unexpected null field: unavailableRatings");

        // A null status maps to Optional.absent(), so two instances with no status compare equal
        // on this field.
        this.ageVerification = Optional.fromNullable(builder.ageVerification);

    }


    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof ParentalControlsSettingsMetadata))
        {
            return false;
        }
        final ParentalControlsSettingsMetadata rhs = (ParentalControlsSettingsMetadata) obj;
        // List equality depends on order, so the same ratings in a different order make two
        // instances unequal.
        return Objects.equal(this.availableRatings, rhs.availableRatings) && Objects.equal(this.unavailableRatings, rhs.unavailableRatings)
                && Objects.equal(this.ageVerification, rhs.ageVerification);

    }


    @Override
    public int hashCode()
    {
        return Objects.hashCode(this.availableRatings, this.unavailableRatings, this.ageVerification);

    }


    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this).add("availableRatings", this.availableRatings).add("unavailableRatings", this.unavailableRatings)
                .add("ageVerification", this.ageVerification).toString();

    }


    @NotThreadSafe
    @VisibleForTesting
    public static class Builder
    {
        public ImmutableList<Rating> availableRatings;

        public ImmutableList<UnavailableRating> unavailableRatings;

        public AgeVerificationStatus ageVerification;



        public Builder()
        {
            super();
        }


        /**
         * Each call creates a new instance from the builder's current fields. Changing the builder
         * afterwards does not affect instances already built.
         */
        public ParentalControlsSettingsMetadata build()
        {
            return new ParentalControlsSettingsMetadata(this);

        }



    }

}
