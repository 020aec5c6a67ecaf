/*
 * Abstract base for typed items that carry a required ItemType, a version number, and optional
 * metadata, analytics and debug attributes. Subclasses extend both Item and its abstract Builder,
 * and pass the filled builder to the protected constructor. That constructor copies the fields and
 * rejects a missing type. The nested Parser reads no fields itself: it is a PolymorphicJsonParser
 * built with ParserConstants.ITEM_TYPE_PARSER_MAP_FUNCTION.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Represents generic item.
 */
public abstract class Item  {

    // FIELDS 
    public final ItemType type;

    public final int version;

    public final Optional<ImmutableMap<String, java.lang.String>> metadata;

    public final Optional<Analytics> analytics;

    public final Optional<String> debugAttributes;


    // CTOR
    protected Item(final Builder builder) {
        // A null type throws NullPointerException with this message, so every built item has a
        // type. version is a primitive, so a builder that never sets it yields 0.
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.version = builder.version;
        // Null optional fields become absent; metadata is an ImmutableMap, so keeping the
        // builder's reference shares no mutable state.
        this.metadata = (Optional.fromNullable(builder.metadata));
        this.analytics = (Optional.fromNullable(builder.analytics));
        this.debugAttributes = (Optional.fromNullable(builder.debugAttributes));
    }

    // EQUALITY

    @Override
    public boolean equals(Object rhs) {
        if (rhs == this) {
            return true;
        } else if (!(rhs instanceof Item)) {
            return false;
        }

        Item that = (Item)rhs;
        // Compares all five base fields; version is boxed for Objects.equal, so it is compared by
        // value.
        return Objects.equal(this.type, that.type)
                && Objects.equal(this.version, that.version)
                && Objects.equal(this.metadata, that.metadata)
                && Objects.equal(this.analytics, that.analytics)
                && Objects.equal(this.debugAttributes, that.debugAttributes);
    }

    @Override
    public int hashCode () {
        return Objects.hashCode(type, version, metadata, analytics, debugAttributes);
    }

    @Override
    public String toString() {

        
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
            .add("type",  type)
            .add("version",  version)
            .add("metadata",  metadata)
            .add("analytics",  analytics)
            .add("debugAttributes",  debugAttributes);
        return helper.toString();
    }

    // PARSER
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<Item> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            // The map function is passed to the superclass unchanged; the parser holds no state of
            // its own.
            super(mapper, ParserConstants.ITEM_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    // BUILDER

    @VisibleForTesting @NotThreadSafe
    public static abstract class Builder {
        // CSOFF: MemberName
        /**
         * The item type.
         */
        public ItemType type;
 /**
         * Model version.
         */
        public int version;
 /**
         * A map of metadata.
         */
        public ImmutableMap<String,java.lang.String> metadata;
 /**
         * Analytics data available on the item.
         */
        public Analytics analytics;
 /**
         * Debug-level log attributes.
         */
        public String debugAttributes;
    }
}
