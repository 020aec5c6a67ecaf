package com.amazon.atv.title.v1;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Abstract base for the computed fragment types; concrete instances are
 * picked by {@link Parser} from the type found in the JSON.
 */
public abstract class ComputedFragment extends Fragment {
    /**
     * Internal constructor only for use by subclasses.
     */
    protected ComputedFragment(@Nonnull final ComputedFragment.Builder builder) {
        // Fragment's constructor throws NullPointerException when the builder's version is null,
        // so set it first.
        super(builder);
    }

    /**
     * Accepts any ComputedFragment subtype, then compares only version and validUntil.
     */
    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof ComputedFragment)) {
            return false;
        }
        ComputedFragment rhs = (ComputedFragment) that;
        
        return super.equals(that);
    }
    
    @Override
    public int hashCode() {
        // Guava hashes the parent hash as a one-element array, so a parent hash of 100 gives 31 +
        // 100 = 131.
        return Objects.hashCode(super.hashCode());
    }
    
    @Override
    public String toString() {
        // Prints only the runtime class name with empty braces; version and validUntil are
        // omitted.
        return MoreObjects.toStringHelper(this).toString();
    }
    
    @VisibleForTesting
    @NotThreadSafe
    public static abstract class Builder extends Fragment.Builder {
    }
    
    /**
     * Base class for polymorphic parsers of
     * {@link ComputedFragment}.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<ComputedFragment> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper, ParserConstants.COMPUTEDFRAGMENT_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
