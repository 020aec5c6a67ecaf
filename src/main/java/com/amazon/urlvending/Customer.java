/*
 * Holds four optional customer string values and builds them from JSON, either from a streaming
 * Jackson parser or from a JsonNode tree that is already built. Both Parser paths fill a mutable
 * Builder one field at a time and then call build. Build wraps each value in a Guava Optional, so
 * a missing key and an explicit JSON null both end up absent. Unknown keys are passed over. A
 * value that fails string parsing is reported through ServiceTypesProxy and not assigned, and the
 * rest of the object is still read. Each public parse call runs inside a begin/end trace pair.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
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
 * All fields are final and set once from a Builder, so instances cannot change after construction.
 */
public class Customer {
    public final Optional<String> geoToken;
    public final Optional<String> preferredLanguage;
    public final Optional<String> ipAddress;
    public final Optional<String> encryptedCustomerId;

    /**
     * Reached only through Builder.build. Optional.fromNullable turns a null builder field into
     * absent, so these fields are never null.
     */
    private Customer(Builder builder) {
        this.geoToken = Optional.fromNullable(builder.geoToken);
        this.preferredLanguage = Optional.fromNullable(builder.preferredLanguage);
        this.ipAddress = Optional.fromNullable(builder.ipAddress);
        this.encryptedCustomerId = Optional.fromNullable(builder.encryptedCustomerId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;

        if (obj instanceof Customer) {
            Customer o = (Customer) obj;
            // Equal only when all four Optionals match. An absent value is not equal to a present
            // empty string.
            return Objects.equal(this.geoToken, o.geoToken)
                && Objects.equal(this.preferredLanguage, o.preferredLanguage)
                && Objects.equal(this.ipAddress, o.ipAddress)
                && Objects.equal(this.encryptedCustomerId, o.encryptedCustomerId);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the equals/hashCode
        // contract.
        return Objects.hashCode(this.geoToken, this.preferredLanguage, this.ipAddress, this.encryptedCustomerId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("geoToken", geoToken)
            .add("preferredLanguage", preferredLanguage)
            .add("ipAddress", ipAddress)
            .add("encryptedCustomerId", encryptedCustomerId)
            .toString();
    }

    /**
     * Unsynchronized staging object whose public fields are set directly. Each build call takes a
     * snapshot of the current values into a new Customer, so one builder can produce several
     * instances.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String geoToken;
        public String preferredLanguage;
        public String ipAddress;
        public String encryptedCustomerId;

        public Customer build() {
            return new Customer(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<Customer> {
        /**
         * A JsonContractException from this parser is caught per field in the loops below.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        @Override
        public Customer parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes even when parsing throws. The streaming
            // and tree entry points use different trace names.
            final Object traceToken = serviceTypesProxy.beginTrace("Customer:Parse");
            try {
                return this.parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public Customer parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceTypesProxy.beginTrace("Customer:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private Customer parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
        JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must already have moved the parser onto the opening brace.
            // checkEqual compares the current token with START_OBJECT before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Each pass reads one token, and the loop ends once isInsideObject rejects it. Tokens
            // other than FIELD_NAME are ignored.
            for (JsonToken t = jp.nextToken(); JsonValidator.isInsideObject(t); t = jp.nextToken()) {
                if (t == JsonToken.FIELD_NAME) {
                    final String FIELD_NAME = jp.getCurrentName();
                    // Steps from the name to its value, so the string parser and skipChildren see
                    // the value token. A repeated key is parsed again, and the later value wins.
                    jp.nextToken();
                    JsonToken fieldToken = jp.getCurrentToken();
                    try {
                        switch(FIELD_NAME) {
                        case "geoToken":
                            // An explicit null is tested first and kept unset, so it never reaches
                            // the string parser.
                            builder.geoToken = (fieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;

                        case "preferredLanguage":
                            builder.preferredLanguage = (fieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;

                        case "ipAddress":
                            builder.ipAddress = (fieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;

                        case "encryptedCustomerId":
                            builder.encryptedCustomerId = (fieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;

                        default:
                            // skipChildren jumps past a whole object or array and does nothing for
                            // a scalar. For example, an unknown key holding {"a":{"b":1}} is
                            // consumed in full before the next nextToken.
                            jp.skipChildren();
                            break;
                        } // switch
                    } catch (final JsonContractException e) {
                        // The same skip after a failed value keeps a rejected object or array from
                        // leaking its inner tokens into the field loop.
                        jp.skipChildren();
                        // The failure is only reported. The builder field keeps its earlier value,
                        // and parsing moves on to the next key.
                        ServiceTypesProxy.getInstance().exception(e, FIELD_NAME +
                                                                         " failed to parse when parsing Customer so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            } // for loop

            return builder.build();
        }

        @Nonnull
        private Customer parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not an object before any field is read, naming Customer in
            // the error.
            JsonParsingUtils.throwIfNotObject(node, "Customer");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNameIter = node.fieldNames(); fieldNameIter.hasNext();) {
                final String FIELD_NAME = fieldNameIter.next();
                final JsonNode valueNode = node.get(FIELD_NAME);
                try {
                    // There is no default branch, so keys other than these four are ignored
                    // without any report. No skipping is needed because the tree is already built.
                    switch(FIELD_NAME) {
                        case "geoToken":
                        builder.geoToken = (valueNode.isNull()) ? null : mStringParser.parse(valueNode);
                        break;

                        case "preferredLanguage":
                        builder.preferredLanguage = (valueNode.isNull()) ? null : mStringParser.parse(valueNode);
                        break;

                        case "ipAddress":
                        builder.ipAddress = (valueNode.isNull()) ? null : mStringParser.parse(valueNode);
                        break;

                        case "encryptedCustomerId":
                        builder.encryptedCustomerId = (valueNode.isNull()) ? null : mStringParser.parse(valueNode);
                        break;

                    } // switch
                } catch (final JsonContractException e) {
                    // A failing tree field is reported and left unset, the same as on the
                    // streaming path.
                    ServiceTypesProxy.getInstance().exception(e, FIELD_NAME +
                                                                     " failed to parse when parsing Customer so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }


    }
}
