/*
 * Abstract base for titles that holds only the optional version, with an abstract Builder for
 * subclasses and a Parser that passes ParserConstants.TITLE_TYPE_PARSER_MAP_FUNCTION to
 * PolymorphicJsonParser.
 */
package com.amazon.atv.title;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Abstraction for a title.
 * This is an abstract class that must be instantiated using one of the specific implementations.
 * All fields are optional unless otherwise specified.
 */
public abstract class Title {
    /**
     * The version id of the title.
     */
    public final Optional<String> version;

    /**
     * Subclass constructors pass their Builder here; a null version becomes absent.
     */
    protected Title(final Builder builder) {
        this.version = Optional.fromNullable(builder.version);
    }

    /**
     * Compares only version and accepts any Title subclass as the other side.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof Title) {
            final Title casted = (Title) obj;
            return Objects.equal(version, casted.version);
        } else {
            return false;
        }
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

    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder {
        public String version;
    }

    /**
     * Adds no parsing logic of its own; the ObjectMapper and the map function are fixed when the
     * superclass is constructed.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<Title> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.TITLE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
