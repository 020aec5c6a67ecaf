/*
 * Extends Rating with a required reason string and adds that string to construction, equality,
 * hashing and the text form.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.concurrent.NotThreadSafe;

public class UnavailableRating extends Rating {
    
    public final String reason;
    
    /* ---------- Begin boilerplate ---------- */

    private UnavailableRating(Builder builder)
    {
        super(builder);
        // super(builder) fills the Rating fields first; a null reason then throws
        // NullPointerException, so build() needs reason set.
        reason = Preconditions.checkNotNull(builder.reason, "Unexpected null field: reason");
    }
    
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (!(obj instanceof UnavailableRating))
        {
            return false;
        }
        
        final UnavailableRating rhs = (UnavailableRating) obj;
        // Two instances are equal only when the Rating part matches through super.equals and the
        // reason strings are equal.
        return super.equals(obj) &&
            Objects.equal(this.reason, rhs.reason);
    }
    
    @Override
    public int hashCode()
    {
        return Objects.hashCode(super.hashCode(), reason);
    }
    
    @Override
    public String toString()
    {
        // Prints only reason; the inherited Rating fields are left out of the text.
        return MoreObjects.toStringHelper(this)
            .add("reason", reason)
            .toString();
    }
    
    /**
     * {@link UnavailableRating} builder static inner class.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Rating.Builder {
        
        public String reason;
        
        /**
         * Overrides Rating.Builder.build() with a covariant UnavailableRating return, so a call
         * through a Rating.Builder reference to this builder still yields the subclass.
         */
        @Override
        public UnavailableRating build() {
            return new UnavailableRating(this);
        }
    }
    /* ---------- End boilerplate ---------- */

}
