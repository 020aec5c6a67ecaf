/*
 * Abstract base for navigational actions that adds no fields of its own. Equality, hashing and the
 * builder defer to Action, and Parser picks a concrete subtype through a type map function held in
 * ParserConstants.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

public abstract class NavigationalActionBase extends Action {

    protected NavigationalActionBase(final Builder builder) {
        super(builder);

    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof NavigationalActionBase)) {
            return false;
        }

        final NavigationalActionBase o = (NavigationalActionBase) other;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Wrapping the one inherited hash in Objects.hashCode gives a value different from
        // super.hashCode, but equal objects still hash alike.
        return Objects.hashCode(
            super.hashCode()
        );
    }

    @Override
    public String toString() {
        // With no fields added, this prints only the simple class name followed by empty braces.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public abstract static class Builder extends Action.Builder {
    }

    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<NavigationalActionBase> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.NAVIGATIONALACTIONBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
