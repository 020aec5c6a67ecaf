package com.amazon.atv.title.v1;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Common base of all fragment types, holding the fragment version and an
 * optional expiry.
 */
public abstract class Fragment {
    /**
     * The version of this fragment format.
     */
    public final String version;
    
    /**
     * When this fragment becomes invalid, if known.
     */
    public final Optional<String> validUntil;
    
    /**
     * Internal constructor only for use by subclasses.
     */
    protected Fragment(final Builder builder) {
        // A null version fails here with a NullPointerException carrying this message, so every
        // built fragment has a version.
        this.version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        // A null validUntil becomes Optional.absent(), so the field itself is never null.
        this.validUntil = Optional.fromNullable(builder.validUntil);
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof Fragment)) {
            return false;
        }
        Fragment rhs = (Fragment) that;
        // Objects.equal tolerates nulls and Optional compares by contained value, so two absent
        // expiries count as equal.
        return Objects.equal(this.version, rhs.version)
                && Objects.equal(this.validUntil, rhs.validUntil)
                ;
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(this.version
                , this.validUntil
                );
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("version", this.version)
                .add("validUntil", this.validUntil)
                .toString();
    }
    
    /**
     * Values are copied into final fields at construction; later changes to the builder don't
     * affect fragments already built.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static abstract class Builder {
        /**
         * The version of this fragment format.
         */
        public String version;
        
        /**
         * When this fragment becomes invalid, if known.
         */
        public String validUntil;

        public abstract Fragment build();
    }
}
