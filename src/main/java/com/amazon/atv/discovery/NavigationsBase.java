package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Abstract base for navigation widgets. It adds no fields, so equality and hashing rest on Widget
 * state plus the runtime type check.
 */
public abstract class NavigationsBase extends Widget {

    protected NavigationsBase(@Nonnull final NavigationsBase.Builder builder) {
        super(builder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NavigationsBase)) {
            return false;
        }
        final NavigationsBase other = (NavigationsBase)obj;

        return super.equals(obj)
        ;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode()
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // This prints only the runtime class's simple name with empty braces, such as
        // "NavigationsV2{}", for any subclass that does not override it.
        return MoreObjects
            .toStringHelper(this)
            .toString()
        ;
    }

    /**
     * Builder for {@link NavigationsBase}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder extends Widget.Builder {

    }

    /**
     * Parses JSON for a {@link NavigationsBase}, constructing the appropriate subtype
     * based on the type attribute of the object.
     */
    @ThreadSafe
    public static class Parser
            extends PolymorphicJsonParser<NavigationsBase> {

        /**
         * Constructs a {@link NavigationsBase} parser.
         * @param mapper ObjectMapper to use when instantiating a new parser.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            // The concrete subtype is chosen from the object's type attribute through this shared
            // map function. A subtype that cannot be reached from it is never produced by this
            // parser.
            super(mapper, ParserConstants.NAVIGATIONSBASE_TYPE_PARSER_MAP_FUNCTION);
        }

    }

}
