/*
 * Holds the version and display text shared by sort types such as SortV2, which extends it through
 * its own Builder. A subclass fills the public Builder fields, then passes the Builder up to this
 * constructor. Equality, hashing and the string form all use these two fields.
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
 * <p>Base for SortV2</p>
 */
public abstract class SortBase {
    public final int version;
    public final String text;

    protected SortBase(Builder builder) {
        this.version = builder.version;
        // Text is required, so a Builder left with null text throws NullPointerException here.
        // Version is a primitive and stays 0 when never set.
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof SortBase)) {
            return false;
        } else {
            SortBase other = (SortBase) obj;
            return Objects.equal(this.version, other.version)
                    && Objects.equal(this.text, other.text);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects get equal hash codes.
        return Objects.hashCode(version, text);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("version", version).add("text", text).toString();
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
    }

    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<SortBase> {
        public Parser(@Nonnull ObjectMapper objectMapper) {
            // Which concrete parser handles the JSON is decided by the map function from
            // ParserConstants.
            super(objectMapper, ParserConstants.SORTBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
