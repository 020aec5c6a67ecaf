package com.amazon.syeurlvendingservice.type;

import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Value type for parsed customer data. Each field is absent when its key was missing, was JSON
 * null, or failed to parse, and the three cases look the same to callers.
 */
public class Customer {
    public final Optional<String> geoToken;
    public final Optional<String> customerId;
    public final Optional<String> currentTerritory;

    /**
     * Builder values are wrapped here, so a built Customer is unaffected by later Builder changes.
     */
    private Customer(Builder builder) {
        this.geoToken = Optional.fromNullable(builder.geoToken);
        this.customerId = Optional.fromNullable(builder.customerId);
        this.currentTerritory = Optional.fromNullable(builder.currentTerritory);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Customer)) {
            return false;
        }

        final Customer rhs = (Customer)obj;
        // Compares the Optionals field by field. A Customer with no fields set equals any other
        // empty Customer.
        return Objects.equal(geoToken, rhs.geoToken)
            && Objects.equal(customerId, rhs.customerId)
            && Objects.equal(currentTerritory, rhs.currentTerritory)
            ;
    }

    @Override
    public int hashCode() {
        // Same field list as equals. Keep them matched so equal Customers hash alike.
        return Objects.hashCode(
            geoToken,
            customerId,
            currentTerritory
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("geoToken", geoToken)
            .add("customerId", customerId)
            .add("currentTerritory", currentTerritory)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String geoToken;
        public String customerId;
        public String currentTerritory;

        public Customer build() {
            return new Customer(this);
        }
    }

    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<Customer>
    {
        /**
         * Field parsers.
         */
        private final SimpleParsers.StringParser mnonEmptyStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Construct the parser with the relevant object mapper.
         * @param objectMapper Object mapper used by the parser.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Internal implementation of the parse method used for streaming JSON.
         * @param jsonParser The input stream containing the JSON.
         * @return The JSON response object.
         * @throws com.fasterxml.jackson.core.JsonParseException When JSON parsing fails.
         * @throws com.amazon.avod.util.json.JsonContractException When parsed JSON does not adhere to the expected input specification.
         */
        @Nonnull
        private Customer parseInternal(@Nonnull final com.fasterxml.jackson.core.JsonParser jsonParser)
            throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the parser must be positioned on START_OBJECT for this Customer.
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT,
                jsonParser.getCurrentToken(), jsonParser);
            com.fasterxml.jackson.core.JsonToken token = jsonParser.nextToken();
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(token)) {
                if (token == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Move onto the value token so the null check and the parsers read the value,
                    // not the name.
                    jsonParser.nextToken();
                    final com.fasterxml.jackson.core.JsonToken valueToken = jsonParser.getCurrentToken();
                    // A JsonContractException for one field is reported and the loop goes on. That
                    // field keeps its earlier value, which is null unless a previous duplicate key
                    // set it. Other exceptions abort the parse.
                    try {
                        switch (fieldName) {
                        case "geoToken":
                            // JSON null stores null without calling the parser. A repeated key
                            // keeps the last value.
                            builder.geoToken = valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mnonEmptyStringParser.parse(jsonParser);
                            break;
                        case "customerId":
                            builder.customerId = valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mnonEmptyStringParser.parse(jsonParser);
                            break;
                        case "currentTerritory":
                            builder.currentTerritory = valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mnonEmptyStringParser.parse(jsonParser);
                            break;
                        default:
                            // Skips an unknown field's nested object or array as a whole. In
                            // {"extra":{"customerId":"a"}} the inner customerId is never assigned.
                            jsonParser.skipChildren();
                            break;
                        }
                    } catch (final com.amazon.avod.util.json.JsonContractException e) {
                        jsonParser.skipChildren();
                        // Report the failed field and keep parsing the rest of the object.
                        com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(e, String.format("%s failed to parse "
                                + "when parsing Customer so we may drop this from the response (if field was required). Will try to continue parsing.",
                                            fieldName));
                    }
                }
                token = jsonParser.nextToken();
            }
            return builder.build();
        }

        /**
         * Internal implementation of the parse method used for tree format JSON.
         * @param jsonNode The JSON node for parsing.
         * @return The JSON response object.
         * @throws com.amazon.avod.util.json.JsonContractException When parsed JSON does not adhere to the expected input specification.
         */
        @Nonnull
        private Customer parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Non-object nodes are rejected before any field is read.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(jsonNode, "Customer");
            final Builder builder = new Builder();
            // Unknown fields are ignored. A built tree needs no skipping.
            for (Iterator<String> fieldNameIterator = jsonNode.fieldNames(); fieldNameIterator.hasNext();) {
                final String fieldName = fieldNameIterator.next();
                // Cannot be null, because the name comes from this node's iterator.
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                    case "geoToken":
                        // JSON null becomes absent, the same as in the streaming path.
                        builder.geoToken = fieldNode.isNull() ? null : mnonEmptyStringParser.parse(fieldNode);
                        break;
                    case "customerId":
                        builder.customerId = fieldNode.isNull() ? null : mnonEmptyStringParser.parse(fieldNode);
                        break;
                    case "currentTerritory":
                        builder.currentTerritory = fieldNode.isNull() ? null : mnonEmptyStringParser.parse(fieldNode);
                        break;
                    default:
                        break;
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException e) {
                    // Report the failed field and keep parsing the rest of the object.
                    com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(e,
                        String.format("%s failed to parse when parsing Customer so we may drop this from the response (if field was required). Will try to continue parsing.", fieldName));
                }
            }
            return builder.build();
        }

        /**
         * Parse a JSON stream conforming to the Customer definition and create a populated response object.
         *
         * @param jsonParser JSON parser providing the input stream.
         * @return The newly created and populated Customer response object.
         * @throws java.io.IOException Thrown on errors reading from the stream.
         * @throws com.fasterxml.jackson.core.JsonParseException Thrown on JSON parsing errors.
         * @throws com.amazon.avod.util.json.JsonContractException Thrown if parsed JSON does not adhere to the expected input specification.
         */
        @Override
        @Nonnull
        public Customer parse(@Nonnull final JsonParser jsonParser)
            throws IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("Customer:Parse");
            // The trace ends in finally, whether parsing returns or throws.
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Parse a JSON tree object conforming to the Customer definition and create a populated response object.
         *
         * @param jsonNode The JSON tree object providing the input for parsing.
         * @return The newly created and populated Customer response object.
         * @throws java.io.IOException Thrown on errors reading from the stream.
         * @throws com.amazon.avod.util.json.JsonContractException Thrown if parsed JSON does not adhere to the expected input specification.
         */
        @Override
        @Nonnull
        public Customer parse(@Nonnull final JsonNode jsonNode) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance();
            // A separate trace name tells tree parses apart from streaming ones.
            final Object traceToken = proxy.beginTrace("Customer:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
