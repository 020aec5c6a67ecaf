/*
 * Holds the fields shared by filter value types as an immutable abstract base that subclasses fill
 * from a mutable Builder. Compared with FilterValue in this package, it carries a version and has
 * no id, parameters, refTag or debugAttribute. The constructor requires text and value, wraps
 * analytics and prefetchPolicy in Optional, and copies the primitives, which default to 0 or false
 * when unset. The nested Parser gives the ObjectMapper and
 * ParserConstants.FILTERVALUEBASE_TYPE_PARSER_MAP_FUNCTION to PolymorphicJsonParser; since this
 * class is abstract, any result is a concrete subclass.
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

/**
 * This is a base class for filter values.
 */
public abstract class FilterValueBase {

    /** The filter analytics. */
    public final Optional<Analytics> analytics;

    /** The filter text. */
    public final String text;

    /** If the filter is currently applied. */
    public final boolean currentlyApplied;

    /** The version. */
    public final int version;

    /** The filter prefetch policy. */
    public final Optional<PrefetchPolicy> prefetchPolicy;

    /** The filter value. */
    public final String value;

    /** The filter item count. */
    public final int expectedItemCount;

    /** If the filter value is enabled. */
    public final boolean enabled;

    /**
     * Throws NullPointerException naming the field when text or value is null; null analytics or
     * prefetchPolicy becomes Optional.absent(), and version, expectedItemCount, currentlyApplied
     * and enabled are taken as they are.
     */
    protected FilterValueBase(@Nonnull final Builder builder) {
        analytics = Optional.fromNullable(builder.analytics);
        text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        currentlyApplied = builder.currentlyApplied;
        version = builder.version;
        prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
        value = Preconditions.checkNotNull(builder.value, "Unexpected null field: value");
        expectedItemCount = builder.expectedItemCount;
        enabled = builder.enabled;
    }

    /**
     * Abstract so that only subclass builders can be instantiated; fields are unchecked until a
     * subclass constructor passes the builder to this class's constructor.
     */
    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder {

        @Nullable
        public Analytics analytics;

        @Nonnull
        public String text;

        public boolean currentlyApplied;

        public int version;

        @Nullable
        public PrefetchPolicy prefetchPolicy;

        @Nonnull
        public String value;

        public int expectedItemCount;

        public boolean enabled;
    }

    /**
     * Uses instanceof on the base class, so values of different subclasses with the same eight
     * base fields compare equal; hashCode covers the same eight fields.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof FilterValueBase)) {
            return false;
        }

        final FilterValueBase other = (FilterValueBase)obj;
        return Objects.equal(analytics, other.analytics)
            && Objects.equal(text, other.text)
            && Objects.equal(currentlyApplied, other.currentlyApplied)
            && Objects.equal(version, other.version)
            && Objects.equal(prefetchPolicy, other.prefetchPolicy)
            && Objects.equal(value, other.value)
            && Objects.equal(expectedItemCount, other.expectedItemCount)
            && Objects.equal(enabled, other.enabled);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
            analytics,
            text,
            currentlyApplied,
            version,
            prefetchPolicy,
            value,
            expectedItemCount,
            enabled);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("analytics", analytics)
            .add("text", text)
            .add("currentlyApplied", currentlyApplied)
            .add("version", version)
            .add("prefetchPolicy", prefetchPolicy)
            .add("value", value)
            .add("expectedItemCount", expectedItemCount)
            .add("enabled", enabled)
            .toString();
    }

    /** Parser for FilterValueBase. */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<FilterValueBase> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.FILTERVALUEBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
