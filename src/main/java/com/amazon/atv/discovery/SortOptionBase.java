package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * <p>For Sort lazy loading data. Use this to populate what the front end can use as a list of data to sort by. What data the sort method  requires will be contained in another schema object or discovered externally.</p>
 */
public abstract class SortOptionBase {
    /**
     * The version number
     */
    public final int version;
    /**
     * Required An internationalized string to present as a possible means of sorting the item.
     */
    public final String text;
    /**
     * Required
     */
    public final SortOrder order;
    /**
     * Optional PrefetchPolicy
     */
    public final Optional<PrefetchPolicy> prefetchPolicy;
    /**
     * Optional Analytics
     */
    public final Optional<Analytics> analytics;
    /**
     * Optional
     */
    public final boolean currentlyApplied;

    /**
     * text and order must be non-null, or a NullPointerException names the field. prefetchPolicy
     * and analytics become Optional.absent() when null, so those fields are never null themselves.
     * An unset version is 0 and an unset currentlyApplied is false.
     */
    protected SortOptionBase(Builder builder) {
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        this.version = builder.version;
        this.order = Preconditions.checkNotNull(builder.order, "Unexpected null field: order");
        this.prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
        this.analytics = Optional.fromNullable(builder.analytics);
        this.currentlyApplied = builder.currentlyApplied;
    }

    /**
     * Compares all six fields; two absent Optionals compare equal. Accepts any SortOptionBase
     * subclass, so subclasses must narrow the type check themselves.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof SortOptionBase)) {
            return false;
        } else {
            SortOptionBase other = (SortOptionBase) obj;
            return Objects.equal(this.text, other.text)
                    && Objects.equal(this.version, other.version)
                    && Objects.equal(this.order, other.order)
                    && Objects.equal(this.prefetchPolicy, other.prefetchPolicy)
                    && Objects.equal(this.analytics, other.analytics)
                    && Objects.equal(this.currentlyApplied, other.currentlyApplied);
        }
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, keeping hashing consistent with it.
        return Objects.hashCode(text, version, order, prefetchPolicy, analytics, currentlyApplied);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("text", text).add("version", version).add("order", order).add("prefetchPolicy", prefetchPolicy).add("analytics", analytics).add("currentlyApplied", currentlyApplied).toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder {
        /**
         * The version number
         */
        public int version;
        /**
         * Required An internationalized string to present as a possible means of sorting the item.
         */
        public String text;
        /**
         * Required
         */
        public SortOrder order;
        /**
         * Optional PrefetchPolicy
         */
        public PrefetchPolicy prefetchPolicy;
        /**
         * Optional Analytics
         */
        public Analytics analytics;
        /**
         * Optional
         */
        public boolean currentlyApplied;
    }

    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<SortOptionBase> {
        /**
         * Which subclass gets built is decided by the type map function handed to the polymorphic
         * base.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.SORTOPTIONBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
