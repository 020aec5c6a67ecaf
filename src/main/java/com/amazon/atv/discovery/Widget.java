/*
 * Holds the attributes shared by widgets: version and type are always present, and the rest are
 * wrapped in Guava Optional. It also supplies a mutable Builder that subclasses extend and that
 * their parsers fill field by field. The constructor turns null builder fields into
 * Optional.absent() and rejects a null type, so subclasses calling super(builder) get that check
 * first. Parser hands the work to PolymorphicJsonParser with a map function from ParserConstants.
 * equals, hashCode and toString all cover the same six fields.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Base class for all Widgets.  Widgets 
 * encapsulate the data and metadata about a presentable "widget" that can be 
 * rendered on the client.  This class provides all the possible metadata 
 * attributes.  For the associated data please see the various different Widget types.
 */
public abstract class Widget {
    public final com.google.common.base.Optional<Analytics> analytics;
    /**
     * Plain int, so a builder value that was never set arrives as 0.
     */
    public final int version;
    public final com.google.common.base.Optional<Blueprint> blueprint;
    public final com.google.common.base.Optional<String> debugAttributes;
    public final com.google.common.base.Optional<String> id;
    /**
     * Type of "widget" this is.
     * @see WidgetType for possible values
     */
    public final String type;

    /**
     * A builder with id null and type "widgetGroup" gives id == Optional.absent() and type
     * "widgetGroup"; a null type throws NullPointerException with the message shown.
     */
    protected Widget(final Builder builder) {
        this.analytics = com.google.common.base.Optional.fromNullable(builder.analytics);
        this.version = builder.version;
        this.blueprint = com.google.common.base.Optional.fromNullable(builder.blueprint);
        this.debugAttributes = com.google.common.base.Optional.fromNullable(builder.debugAttributes);
        this.id = com.google.common.base.Optional.fromNullable(builder.id);
        this.type = com.google.common.base.Preconditions.checkNotNull(builder.type,
                                                                      "Unexpected null field: type");
    }

    @VisibleForTesting
    @NotThreadSafe
    public static abstract class Builder {
        public Analytics analytics;
        public int version;
        public Blueprint blueprint;
        public String debugAttributes;
        public String id;
        public String type;
    }

    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<Widget> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper,
                  ParserConstants.WIDGET_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Widget)) {
            return false;
        }
        final Widget other = (Widget)o;
        // Optional fields compare by content, so two absent values are equal; version is autoboxed
        // and compared by value.
        return com.google.common.base.Objects.equal(this.analytics,
                                                    other.analytics) &&
                com.google.common.base.Objects.equal(this.version,
                                                     other.version) &&
                com.google.common.base.Objects.equal(this.blueprint,
                                                     other.blueprint) &&
                com.google.common.base.Objects.equal(this.debugAttributes,
                                                     other.debugAttributes) &&
                com.google.common.base.Objects.equal(this.id,
                                                     other.id) &&
                com.google.common.base.Objects.equal(this.type,
                                                     other.type);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, keeping the two consistent.
        return com.google.common.base.Objects.hashCode(this.analytics,
                                                       this.version,
                                                       this.blueprint,
                                                       this.debugAttributes,
                                                       this.id,
                                                       this.type);
    }

    @Override
    public String toString() {
        return com.google.common.base.MoreObjects.toStringHelper(this)
                .add("analytics",
                     this.analytics)
                .add("version",
                     this.version)
                .add("blueprint",
                     this.blueprint)
                .add("debugAttributes",
                     this.debugAttributes)
                .add("id",
                     this.id)
                .add("type",
                     this.type)
                .toString();
    }
}
