package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Abstract base that holds the version shared by the filter container types.
 */
public abstract class FiltersBase {
    
    public final int version;
    
    protected FiltersBase(@Nonnull final Builder builder) {
        // Copied as a primitive. It is 0 when the builder never set it.
        this.version = builder.version;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FiltersBase)) {
            return false;
        }
        final FiltersBase other = (FiltersBase)o;
        // Both ints are boxed and compared by value.
        return Objects.equal(version, other.version);
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(version);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .toString();
    }
    
    /**
     * Builder for {@link FiltersBase}
     * <p>
     * This Builder is not thread-safe by design and should not be shared across threads. Please
     * build separate instances if needed in multi-thread environment.
     */
    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder {
        
        /**
         * Defaults to 0 when never assigned.
         */
        public int version;
    }
    
    /**
     * A parser for {@link FiltersBase}
     * Thread-safe.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<FiltersBase> {
        
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper,
                  ParserConstants.FILTERSBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
