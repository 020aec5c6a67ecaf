/*
 * Holds the fields that page types share: analytics, text, subtext, an int version and a required
 * cache policy. They are copied from an abstract Builder that subclasses such as Page extend and
 * fill. Nullable builder fields become Optional values, version is copied as is (0 if never set),
 * and a null cache makes construction fail. PageBase has no parsing logic of its own: its Parser
 * hands the work to PolymorphicJsonParser together with a mapping function from ParserConstants.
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

public abstract class PageBase {

    public final Optional<Analytics> analytics;
    public final Optional<String> text;
    public final int version;
    public final Optional<String> subtext;
    @Nonnull
    public final CacheControlPolicy cache;

    protected PageBase(@Nonnull final Builder builder) {
        analytics = Optional.fromNullable(builder.analytics);
        text = Optional.fromNullable(builder.text);
        version = builder.version;
        subtext = Optional.fromNullable(builder.subtext);
        // Throws NullPointerException with this message if cache was never set; this runs before
        // any subclass constructor body.
        cache = Preconditions.checkNotNull(builder.cache, "Unexpected null field: cache");
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        if (other == PageBase.this) {
            // They are the same instance
            return true;
        } else if (!(other instanceof PageBase)) {
            // other Object is not of type PageBase (may be null)
            return false;
        }

        PageBase obj = (PageBase) other;
        // version is boxed for Objects.equal and compared by value; the other fields compare with
        // equals.
        return Objects.equal(analytics, obj.analytics) &&
                Objects.equal(text, obj.text) &&
                Objects.equal(version, obj.version) &&
                Objects.equal(subtext, obj.subtext) &&
                Objects.equal(cache, obj.cache);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(analytics, text, version, subtext, cache);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("analytics", analytics)
                .add("text", text)
                .add("version", version)
                .add("subtext", subtext)
                .add("cache", cache)
                .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static abstract class Builder {
        @Nullable
        public Analytics analytics;
        @Nullable
        public String text;
        public int version;
        @Nullable
        public String subtext;
        @Nullable
        public CacheControlPolicy cache;
    }

    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<PageBase> {
        /**
         * Passes ParserConstants.PAGEBASE_TYPE_PARSER_MAP_FUNCTION to PolymorphicJsonParser, which
         * does all the reading.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.PAGEBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
