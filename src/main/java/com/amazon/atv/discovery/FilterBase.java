/*
 * Holds the fields shared by filters (text, a FilterType, an integer version and a filter key
 * string) as an immutable abstract base that subclasses build from a mutable Builder. The
 * constructor reads the Builder's public fields once and rejects nulls; equals, hashCode and
 * toString then work on the same four fields. The nested Parser passes the ObjectMapper and
 * ParserConstants.FILTERBASE_TYPE_PARSER_MAP_FUNCTION to PolymorphicJsonParser, and since
 * FilterBase is abstract, any result is an instance of some concrete subclass.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * This is a base class for filters.
 */
public abstract class FilterBase {

    /** The filter text. */
    public final String text;

    /** The filter type. */
    public final FilterType type;

    /** The version. */
    public final int version;

    /** The filter key. */
    public final String filterKey;

    /**
     * Throws NullPointerException naming the field when text, type or filterKey is unset; version
     * is a primitive, so an unset builder value becomes 0 rather than failing.
     */
    protected FilterBase(@Nonnull final Builder builder) {
        text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        version = builder.version;
        filterKey = Preconditions.checkNotNull(builder.filterKey, "Unexpected null field: filterKey");
    }

    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder {

        @Nonnull
        public String text;

        @Nonnull
        public FilterType type;

        public int version;

        @Nonnull
        public String filterKey;
    }

    /**
     * The check is instanceof against the base class, so instances of two different FilterBase
     * subclasses with equal text, type, version and filterKey compare equal; hashCode hashes the
     * same four fields, which keeps it consistent with this.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof FilterBase)) {
            return false;
        }

        final FilterBase other = (FilterBase)obj;
        return Objects.equal(text, other.text)
            && Objects.equal(type, other.type)
            && Objects.equal(version, other.version)
            && Objects.equal(filterKey, other.filterKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
            text,
            type,
            version,
            filterKey);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("text", text)
            .add("type", type)
            .add("version", version)
            .add("filterKey", filterKey)
            .toString();
    }

    /** Parser for FilterBase. */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<FilterBase> {

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.FILTERBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
