/*
 * Holds a customer's request details as an immutable value with one required string,
 * encryptedCustomerId, and five optional fields, one of them a nested GeoInfo. Instances come only
 * from the Builder, which is filled either by hand or by the Parser. The Parser reads the same
 * JSON either token by token from a JsonParser or from an already built JsonNode tree. Both paths
 * write each recognised key into a fresh Builder, report and pass over a value that fails to
 * parse, ignore unknown keys, and check encryptedCustomerId after the loop before calling build().
 * Each parse runs inside a ServiceTypesProxy trace that a finally block closes.
 */
package com.amazon.atvplaybackoptimizationservice;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * <p>Customer related information.<p>
 */
public class Customer {
    /**
     * Absent when the builder's geoToken was null. After parsing, that means the key was missing,
     * was JSON null, or held a value that failed to parse.
     */
    public final Optional<String> geoToken;

    public final Optional<String> ip;

    /**
     * The only required field. It is never null, because the constructor rejects a null builder
     * value.
     */
    public final String encryptedCustomerId;

    /**
     * Filled by GeoInfo.Parser, the only field not read with the string parser. It is absent under
     * the same conditions as the string fields.
     */
    public final Optional<GeoInfo> geoInfo;

    public final Optional<String> marketplaceId;

    public final Optional<String> countryOfResidence;

    /**
     * Copies each builder value into its own final field, so reassigning a builder field after
     * build() does not change a built instance.
     */
    private Customer(final Builder builder) {
        // Optional.fromNullable turns a null builder value into an absent Optional rather than
        // throwing.
        geoToken = Optional.fromNullable(builder.geoToken);
        ip = Optional.fromNullable(builder.ip);
        // Throws NullPointerException with this message when encryptedCustomerId is null. An empty
        // string passes.
        encryptedCustomerId = Preconditions.checkNotNull(builder.encryptedCustomerId, "Unexpected null field: encryptedCustomerId");
        geoInfo = Optional.fromNullable(builder.geoInfo);
        marketplaceId = Optional.fromNullable(builder.marketplaceId);
        countryOfResidence = Optional.fromNullable(builder.countryOfResidence);
    }

    /**
     * Two customers are equal when all six fields match. Absent compares equal to absent, so a
     * customer parsed without ip equals one built with ip left null.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Customer)) {
            return false;
        } else {
            final Customer other = (Customer) obj;
            return Objects.equal(geoToken, other.geoToken) && Objects.equal(ip, other.ip) && Objects.equal(encryptedCustomerId, other.encryptedCustomerId)
                    && Objects.equal(geoInfo, other.geoInfo) && Objects.equal(marketplaceId, other.marketplaceId)
                    && Objects.equal(countryOfResidence, other.countryOfResidence);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, keeping the two consistent for sets and
        // map keys.
        return Objects.hashCode(geoToken, ip, encryptedCustomerId, geoInfo, marketplaceId, countryOfResidence);
    }

    @Override
    public String toString() {
        // Optional fields print in their Optional form, so an unset field shows as
        // Optional.absent() rather than null.
        return MoreObjects.toStringHelper(this).add("geoToken", geoToken).add("ip", ip).add("encryptedCustomerId", encryptedCustomerId).add("geoInfo", geoInfo)
                .add("marketplaceId", marketplaceId).add("countryOfResidence", countryOfResidence).toString();
    }

    /**
     * <p>Builder class to help with manually created instances of Customer.</p>
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Every field may be set in any order and may be left null. Only encryptedCustomerId must
         * be non-null by the time build() runs.
         */
        public String geoToken;

        public String ip;

        public String encryptedCustomerId;

        public GeoInfo geoInfo;

        public String marketplaceId;

        public String countryOfResidence;

        /**
         * Each call makes a new Customer from the current field values, so one builder can yield
         * several instances. It throws NullPointerException while encryptedCustomerId is null.
         */
        public Customer build() {
            return new Customer(this);
        }
    }

    /**
     * <p>Jackson helper class to help with parsing JSON into Customer.</p>
     */
    public static class Parser extends JacksonJsonParserBase<Customer> {
        /**
         * Shared StringParser singleton used for all five string fields.
         */
        private final SimpleParsers.StringParser stringParser;

        /**
         * Made once per Customer.Parser with the same ObjectMapper and reused for every geoInfo
         * value this parser reads.
         */
        private final GeoInfo.Parser geoInfoParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            geoInfoParser = new GeoInfo.Parser(objectMapper);
            stringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * <p>This reads elements of Customer from a Jackson JSON stream (preferred) to build Customer.</p>
         * @param parser responsible for turning JSON into local objects
         * @return a new instance of Customer which is populated according to the provided JSON stream
         *
         * @throws IOException
         * @throws JsonContractException if there's a JSON parsing error, or inconsistency with the expected schema
         */
        @Override
        @Nonnull
        public Customer parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy metricsProxy = ServiceTypesProxy.getInstance();
            // The trace is opened before any parsing, so the finally block closes it on a normal
            // return and on any thrown exception.
            final Object requestProfiler = metricsProxy.beginTrace("Customer:Parse");
            try {
                final Builder builder = new Builder();

                // The caller must leave the parser on this object's START_OBJECT token. The first
                // nextToken in the loop then moves to the first key or to the closing brace.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                // Each pass starts on a token inside the object. The body steps onto the value,
                // and the update's nextToken moves past wherever reading or skipping the value
                // left the parser. Example: for {"encryptedCustomerId":"abc","ip":null,"x":[1]},
                // the loop stores "abc", stores null for ip, skips the array under x, and builds a
                // Customer whose other four fields are absent.
                for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                    // Only a field name starts a field. Any other token reached here is passed
                    // over by the loop update.
                    if (currentToken == JsonToken.FIELD_NAME) {
                        final String consumerName = parser.getCurrentName();

                        // Moves from the key onto its value, so each case, and skipChildren, works
                        // on the value token rather than the key.
                        currentToken = parser.nextToken();

                        // Keys match exactly and case-sensitively. A repeated key overwrites the
                        // earlier value, including with a later null, unless the later value fails
                        // to parse.
                        switch (consumerName) {

                        case "geoToken":
                            try {
                                // A JSON null becomes null without calling the string parser,
                                // giving an absent Optional rather than a parse failure.
                                builder.geoToken = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                            } catch (final JsonContractException exception) {
                                // If the bad value was an object or array, skipChildren moves to
                                // its matching end so its inner keys are not read as Customer
                                // fields. For a scalar it does nothing. The builder field keeps
                                // its earlier value, which is null unless a repeated key set it.
                                parser.skipChildren();
                                // The failure is reported instead of thrown, and parsing goes on
                                // with the next key rather than failing the whole Customer.
                                metricsProxy.exception(exception,
                                        consumerName
                                                + " failed to parse when parsing Customer so we may drop this from the response (if field was required). "
                                                + "Will try to continue parsing.");
                            }
                            break;

                        case "ip":
                            try {
                                // Same null mapping and failure recovery as geoToken.
                                builder.ip = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                            } catch (final JsonContractException exception) {
                                parser.skipChildren();
                                metricsProxy.exception(exception,
                                        consumerName
                                                + " failed to parse when parsing Customer so we may drop this from the response (if field was required). "
                                                + "Will try to continue parsing.");
                            }
                            break;

                        case "encryptedCustomerId":
                            try {
                                // A failure here leaves encryptedCustomerId null, and that null
                                // then reaches the check after the loop.
                                builder.encryptedCustomerId = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                            } catch (final JsonContractException exception) {
                                parser.skipChildren();
                                metricsProxy.exception(exception,
                                        consumerName
                                                + " failed to parse when parsing Customer so we may drop this from the response (if field was required). "
                                                + "Will try to continue parsing.");
                            }
                            break;

                        case "geoInfo":
                            try {
                                // GeoInfo.Parser receives the parser positioned on the value's
                                // first token. The loop update then advances from whatever token
                                // it stops on.
                                builder.geoInfo = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : geoInfoParser.parse(parser);
                            } catch (final JsonContractException exception) {
                                parser.skipChildren();
                                metricsProxy.exception(exception,
                                        consumerName
                                                + " failed to parse when parsing Customer so we may drop this from the response (if field was required). "
                                                + "Will try to continue parsing.");
                            }
                            break;

                        case "marketplaceId":
                            try {
                                builder.marketplaceId = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                            } catch (final JsonContractException exception) {
                                parser.skipChildren();
                                metricsProxy.exception(exception,
                                        consumerName
                                                + " failed to parse when parsing Customer so we may drop this from the response (if field was required). "
                                                + "Will try to continue parsing.");
                            }
                            break;

                        case "countryOfResidence":
                            try {
                                builder.countryOfResidence = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                            } catch (final JsonContractException exception) {
                                parser.skipChildren();
                                metricsProxy.exception(exception,
                                        consumerName
                                                + " failed to parse when parsing Customer so we may drop this from the response (if field was required). "
                                                + "Will try to continue parsing.");
                            }
                            break;

                        default:
                            // Unknown keys are ignored. skipChildren jumps over a nested object or
                            // array so its contents are not mistaken for Customer keys.
                            parser.skipChildren();
                        }
                    }
                }

                // Checks encryptedCustomerId through the JSON utilities, passing this parser and
                // the field name, before build(). Without this check, a missing, null or
                // unparseable id would reach only the constructor's NullPointerException.
                JsonParsingUtils.checkNotNull(builder.encryptedCustomerId, this, "encryptedCustomerId");

                return builder.build();

            } finally {
                // Runs on every exit, including a thrown JsonContractException or
                // NullPointerException, so each beginTrace is paired with exactly one endTrace.
                metricsProxy.endTrace(requestProfiler);
            }
        }

        /**
         * <p>This reads elements of Customer from a Jackson JsonNode tree to build Customer.</p>
         * @param node responsible for providing the implementation carrying the JSON data
         * @return a new instance of Customer which is populated according to the provided JSON stream
         * @throws IOException
         * @throws JsonContractException if there's a JSON parsing error, or inconsistency with the expected schema
         */
        @Override
        @Nonnull
        public Customer parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy metricsProxy = ServiceTypesProxy.getInstance();
            // A separate trace name keeps tree parsing timed apart from stream parsing.
            final Object requestProfiler = metricsProxy.beginTrace("Customer:ParseTree");
            try {
                // The node's type is checked before any field is read.
                JsonParsingUtils.throwIfNotObject(node, "Customer");
                final Builder builder = new Builder();

                // The tree already holds every value separately, so unlike the stream path,
                // nothing needs skipping after a failure or for an unknown key.
                final Iterator<String> consumerNames = node.fieldNames();

                while (consumerNames.hasNext()) {
                    final String consumerName = consumerNames.next();

                    // An explicit JSON null arrives as a NullNode, not Java null, which is why
                    // each case tests isNull().
                    final JsonNode child = node.get(consumerName);

                    switch (consumerName) {

                    case "geoToken":
                        try {
                            // A null child gives null. Any other child goes to the string parser,
                            // and if that fails the field keeps its earlier value.
                            builder.geoToken = child.isNull() ? null : stringParser.parse(child);
                        } catch (final JsonContractException exception) {
                            // Reported and passed over as on the stream path, so one bad field
                            // does not fail the whole Customer.
                            metricsProxy.exception(exception,
                                    consumerName
                                            + " failed to parse when parsing Customer so we may drop this from the response (if field was required). "
                                            + "Will try to continue parsing.");
                        }
                        break;

                    case "ip":
                        try {
                            builder.ip = child.isNull() ? null : stringParser.parse(child);
                        } catch (final JsonContractException exception) {
                            metricsProxy.exception(exception,
                                    consumerName
                                            + " failed to parse when parsing Customer so we may drop this from the response (if field was required). "
                                            + "Will try to continue parsing.");
                        }
                        break;

                    case "encryptedCustomerId":
                        try {
                            builder.encryptedCustomerId = child.isNull() ? null : stringParser.parse(child);
                        } catch (final JsonContractException exception) {
                            metricsProxy.exception(exception,
                                    consumerName
                                            + " failed to parse when parsing Customer so we may drop this from the response (if field was required). "
                                            + "Will try to continue parsing.");
                        }
                        break;

                    case "geoInfo":
                        try {
                            // A geoInfo child that GeoInfo.Parser cannot read leaves geoInfo
                            // unset, and the parse continues.
                            builder.geoInfo = child.isNull() ? null : geoInfoParser.parse(child);
                        } catch (final JsonContractException exception) {
                            metricsProxy.exception(exception,
                                    consumerName
                                            + " failed to parse when parsing Customer so we may drop this from the response (if field was required). "
                                            + "Will try to continue parsing.");
                        }
                        break;

                    case "marketplaceId":
                        try {
                            builder.marketplaceId = child.isNull() ? null : stringParser.parse(child);
                        } catch (final JsonContractException exception) {
                            metricsProxy.exception(exception,
                                    consumerName
                                            + " failed to parse when parsing Customer so we may drop this from the response (if field was required). "
                                            + "Will try to continue parsing.");
                        }
                        break;

                    case "countryOfResidence":
                        try {
                            builder.countryOfResidence = child.isNull() ? null : stringParser.parse(child);
                        } catch (final JsonContractException exception) {
                            metricsProxy.exception(exception,
                                    consumerName
                                            + " failed to parse when parsing Customer so we may drop this from the response (if field was required). "
                                            + "Will try to continue parsing.");
                        }
                        break;

                    // Unknown keys are ignored. No skip is needed because each child is already a
                    // separate tree.
                    default:
                    }
                }

                // The same required-field check as the stream path, applied before build().
                JsonParsingUtils.checkNotNull(builder.encryptedCustomerId, this, "encryptedCustomerId");

                return builder.build();

            } finally {
                // Closes the tree-parse trace on both return and exception.
                metricsProxy.endTrace(requestProfiler);
            }
        }
    }

}
