package com.amazon.atvplaybackresource;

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
 * Exceptions thrown by the PRS service will conform to this format.
 */
public class PRSException {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    public final Optional<String> downstreamReason;

    public final Optional<String> errorCode;

    public final Optional<String> type;

    public final Optional<String> message;

    /**
     * Default exception returned by the PRS service.
     */
    protected PRSException(final @Nonnull PRSException.Builder builder) {
        // fromNullable turns each null builder field into Optional.absent(), so these fields
        // themselves are never null.
        downstreamReason = Optional.fromNullable(builder.downstreamReason);
        errorCode = Optional.fromNullable(builder.errorCode);
        type = Optional.fromNullable(builder.type);
        message = Optional.fromNullable(builder.message);
    }

    /**
     * Checks whether two instances of PRSException are equal.
     *
     * @param o
     *            the reference object to compare.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof PRSException)) {
            return false;
        }

        final PRSException other = (PRSException) o;
        // Compares all four Optionals. Two instances with every field absent are equal. Subclasses
        // narrow the accepted type with their own instanceof check before reaching this.
        return Objects.equal(downstreamReason, other.downstreamReason)
                && Objects.equal(errorCode, other.errorCode)
                && Objects.equal(type, other.type)
                && Objects.equal(message, other.message);
    }

    /**
     * Return a hash value of this object.
     */
    @SuppressWarnings("deprecation")
    @Override @Nonnull
    public int hashCode() {
        // Hashes exactly the four fields that equals compares, keeping the two consistent.
        return Objects.hashCode(downstreamReason, errorCode, type, message);
    }

    /**
     * Return the string form of this object.
     */
    @Override @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("downstreamReason", downstreamReason)
                .add("errorCode", errorCode)
                .add("type", type)
                .add("message", message)
                .toString();
    }

    /**
     * Builder for PRSException instances.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        //~ Instance fields --------------------------------------------------------------------------------------------

        public String downstreamReason;

        /**
         * Public and mutable so the parsers can assign directly. A null here builds as an absent
         * Optional.
         */
        public String errorCode;

        public String type;

        public String message;

        //~ Methods ----------------------------------------------------------------------------------------------------

        /**
         * Build a new instance of PRSException.
         */
        public PRSException build() {
            // Later changes to the builder do not affect the built object, since the constructor
            // copies each field into its own Optional.
            return new PRSException(this);
        }
    }

    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<PRSException> {
        //~ Constructors -----------------------------------------------------------------------------------------------

        /**
         * Construct a Parser for PRSException objects.
         */
        public Parser(final @Nonnull ObjectMapper objectMapper) {
            // Parsing is handed to the parsers supplied by
            // ParserConstants.PRSEXCEPTION_TYPE_PARSER_MAP_FUNCTION. This class reads no fields
            // itself.
            super(objectMapper, ParserConstants.PRSEXCEPTION_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
