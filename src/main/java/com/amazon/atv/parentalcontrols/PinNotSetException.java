package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * An error class to indicate if a PIN has not been set
 */
public class PinNotSetException {

    /**
     * This type carries no fields and is not a Throwable, so it cannot be thrown. Its only content
     * is the fact that it was parsed.
     */
    private PinNotSetException(Builder builder) {
    }

    @Override
    public boolean equals(Object object) {
        Object another = object;
        // With no state to compare, any two instances are equal.
        return another == this || another instanceof PinNotSetException;
    }

    @Override
    public int hashCode() {
        // The class hash gives every instance of this exact class the same hash code, matching the
        // equality above.
        return getClass().hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public PinNotSetException build() {
            return new PinNotSetException(this);
        }
    }

    /**
     * A parser to parse PinNotSetException.
     */
    public static class Parser extends JacksonJsonParserBase<PinNotSetException> {

        /**
         * Create a parser.
         * @param mapper - object mapper to use.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private PinNotSetException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Consume the object's tokens so the enclosing parser stays in step.
            parser.skipChildren();
            final Builder builder = new Builder();
            return builder.build();
        }

        @Nonnull
        private PinNotSetException parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Unlike the streaming form, the tree form rejects any node that is not an object,
            // though its fields are never read.
            JsonParsingUtils.throwIfNotObject(node, "PinNotSetException");
            final Builder builder = new Builder();
            return builder.build();
        }

        /**
         * Parse a jackson parser into the POJO
         * @param parser - the jackson parser
         * @return created PinNotSetException
         * @throws IOException things could go wrong
         * @throws JsonParseException might be an invalid JSON
         * @throws JsonContractException more things could go wrong
         */
        @Override
        @Nonnull
        public PinNotSetException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it is closed even when parsing throws.
            final Object serviceTransactionContext = serviceTypesProxy.beginTrace("PinNotSetException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(serviceTransactionContext);
            }
        }

        /**
         * Convert from a JsonNode tree to a PinNotSetException
         * @param node - json node
         * @return an POJO
         * @throws IOException something went wrong
         * @throws JsonContractException more things could go wrong
         */
        @Override
        @Nonnull
        public PinNotSetException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object serviceTransactionContext = serviceTypesProxy.beginTrace("PinNotSetException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(serviceTransactionContext);
            }
        }
    }
}
