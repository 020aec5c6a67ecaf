/*
 * Abstract base for filters that holds four required fields, text, type, filterKey and version,
 * plus an optional debugAttribute, with equals and hashCode over all five. Its abstract Builder
 * declares no build(), and the constructor is protected, so only concrete subclasses can create a
 * Filter. The Parser hands JSON to PolymorphicJsonParser together with the mapping function
 * ParserConstants.FILTER_TYPE_PARSER_MAP_FUNCTION.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

public abstract class Filter {
    public final String text;

    public final FilterType type;

    public final String filterKey;

    public final Optional<String> debugAttribute;
    public final String version;

    // Protected constructor used for inheritance
    protected Filter(@Nonnull final Builder builder) {
        // Each required field throws NullPointerException naming the field when the builder left
        // it null; note version is a String here.
        text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        filterKey = Preconditions.checkNotNull(builder.filterKey, "Unexpected null field: filterKey");
        // A null debugAttribute becomes Optional.absent() rather than null.
        debugAttribute = Optional.fromNullable(builder.debugAttribute);
        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
    }

    @Override
    public boolean equals(@Nullable final Object another) {
        if (another == this) {
            return true;
        }
        // Any Filter subclass passes this instanceof test, and only the five fields declared here
        // are compared below.
        if (!(another instanceof Filter)) {
            return false;
        }

        // Compute the equality of the member fields.
        @Nonnull final Filter that = (Filter)another;
        if (!Objects.equal(text, that.text) ||
            !Objects.equal(type, that.type) ||
            !Objects.equal(filterKey, that.filterKey) ||
            !Objects.equal(debugAttribute, that.debugAttribute) ||
            !Objects.equal(version, that.version)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal filters get equal hash codes.
        return Objects.hashCode(text,
                                type,
                                filterKey,
                                debugAttribute,
                                version);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("text", text)
                .add("type", type)
                .add("filterKey", filterKey)
                .add("debugAttribute", debugAttribute)
                .add("version", version)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static abstract class Builder {
        public Builder() {
        }

        public String text;
        public FilterType type;
        public String filterKey;
        public String debugAttribute;
        public String version;
    }

    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<Filter> {
        public Parser(@Nonnull final ObjectMapper om) {
            // Passes the ObjectMapper and the mapping function from ParserConstants to
            // PolymorphicJsonParser; this class adds no parsing logic of its own.
            super(
                om,
                ParserConstants.FILTER_TYPE_PARSER_MAP_FUNCTION);
        }

    }
}
