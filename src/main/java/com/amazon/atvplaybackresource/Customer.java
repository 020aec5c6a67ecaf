/*
 * Holds a customer's session and location details and builds them from JSON. Three fields,
 * customerSessionId, encryptedCustomerId and ip, are required and stored as plain non-null
 * Strings; the other five are Optionals, absent when missing or null. A mutable Builder collects
 * values, and build() enforces the required fields with Preconditions. The nested Parser reads a
 * streaming JsonParser or a JsonNode tree, reports and skips a field whose parsing fails, checks
 * the three required fields once the whole object has been read, and only then calls build(), all
 * inside a ServiceTypesProxy trace.
 */
package com.amazon.atvplaybackresource;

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
 * Immutable once built; the required fields can be read directly, while each optional field needs
 * an isPresent() check.
 */
public class Customer {

    /**
     * Optional: absent when the key is missing, null, or failed to parse.
     */
    public final Optional<String> currentCountry;

    /**
     * Required: construction throws if no value was supplied.
     */
    public final String customerSessionId;

    /**
     * Optional, handled the same way as currentCountry.
     */
    public final Optional<String> preferredLanguage;

    /**
     * Required, like customerSessionId.
     */
    public final String encryptedCustomerId;

    /**
     * Optional and independent of currentCountry; nothing here ties the two values together.
     */
    public final Optional<String> countryOfResidence;

    public final Optional<String> currentTerritory;

    /**
     * Optional, read with the same string parser as the other string fields.
     */
    public final Optional<String> geoToken;

    /**
     * Required, like customerSessionId and encryptedCustomerId.
     */
    public final String ip;

    /**
     * Reached only through Builder.build(). Optional fields turn null into absent, while required
     * fields pass through Preconditions.checkNotNull, which throws NullPointerException with the
     * named message when one is null.
     */
    private Customer(final Builder builder) {
        this.currentCountry = Optional.fromNullable(builder.currentCountry);
        // Enforces the required field whatever path built the Builder, including a Builder filled
        // by hand in a test.
        this.customerSessionId = Preconditions.checkNotNull(builder.customerSessionId, "Unexpected null field: customerSessionId");
        this.preferredLanguage = Optional.fromNullable(builder.preferredLanguage);
        this.encryptedCustomerId = Preconditions.checkNotNull(builder.encryptedCustomerId, "Unexpected null field: encryptedCustomerId");
        this.countryOfResidence = Optional.fromNullable(builder.countryOfResidence);
        this.currentTerritory = Optional.fromNullable(builder.currentTerritory);
        this.geoToken = Optional.fromNullable(builder.geoToken);
        this.ip = Preconditions.checkNotNull(builder.ip, "Unexpected null field: ip");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Customer)) {
            return false;
        } else {
            final Customer other = (Customer) obj;
            // Compares all eight fields; Optionals count as equal when both are absent or both
            // hold equal strings.
            return Objects.equal(this.currentCountry, other.currentCountry)
                && Objects.equal(this.customerSessionId, other.customerSessionId)
                && Objects.equal(this.preferredLanguage, other.preferredLanguage)
                && Objects.equal(this.encryptedCustomerId, other.encryptedCustomerId)
                && Objects.equal(this.countryOfResidence, other.countryOfResidence)
                && Objects.equal(this.currentTerritory, other.currentTerritory)
                && Objects.equal(this.geoToken, other.geoToken)
                && Objects.equal(this.ip, other.ip);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields, in the same order, as equals compares.
        return Objects.hashCode(this.currentCountry, this.customerSessionId, this.preferredLanguage, this.encryptedCustomerId, this.countryOfResidence, this.currentTerritory, this.geoToken, this.ip);
    }

    @Override
    public String toString() {
        // Prints every field, including the required identifiers and ip, in the order they are
        // declared.
        return MoreObjects
                .toStringHelper(this)
                    .add("currentCountry", this.currentCountry)
                    .add("customerSessionId", this.customerSessionId)
                    .add("preferredLanguage", this.preferredLanguage)
                    .add("encryptedCustomerId", this.encryptedCustomerId)
                    .add("countryOfResidence", this.countryOfResidence)
                    .add("currentTerritory", this.currentTerritory)
                    .add("geoToken", this.geoToken)
                    .add("ip", this.ip)
                .toString();    
    }

    /**
     * Plain public fields with no checks until build(); forgetting any of the three required
     * fields makes build() throw, and build() may be called again after the fields are fixed.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        public String currentCountry;

        public String customerSessionId;

        public String preferredLanguage;

        public String encryptedCustomerId;

        public String countryOfResidence;

        public String currentTerritory;

        public String geoToken;

        public String ip;

        /**
         * Create a {@link Customer} instance with the fields set on the {@link Builder} instance.
         * @return a new instance based on the Builder values
         */
        public Customer build() {
            // Each call returns a new Customer from the fields' current values.
            return new Customer(this);
        }
    }

    /**
     * Keeps no per-call state in fields, since each parse uses a local Builder, so one Parser can
     * serve many documents.
     */
    public static class Parser extends JacksonJsonParserBase<Customer> {
       
        /**
         * All eight string parser fields hold the same SimpleParsers.StringParser.INSTANCE; a
         * separate field per JSON key only picks which reference each case uses.
         */
        private final SimpleParsers.StringParser mcurrentCountryParser = SimpleParsers.StringParser.INSTANCE;
        
        private final SimpleParsers.StringParser mcustomerSessionIdParser = SimpleParsers.StringParser.INSTANCE;
        
        private final SimpleParsers.StringParser mpreferredLanguageParser = SimpleParsers.StringParser.INSTANCE;
        
        private final SimpleParsers.StringParser mencryptedCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
        
        private final SimpleParsers.StringParser mcountryOfResidenceParser = SimpleParsers.StringParser.INSTANCE;
        
        private final SimpleParsers.StringParser mcurrentTerritoryParser = SimpleParsers.StringParser.INSTANCE;
        
        /**
         * Used for the geoToken key.
         */
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        
        private final SimpleParsers.StringParser mipParser = SimpleParsers.StringParser.INSTANCE;
        
        
        /**
         * No nested object parsers are needed, because every field is a string.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streaming path: the parser must start on the object's START_OBJECT, and tokens are read
         * until JsonValidator.isInsideObject reports the end of the object.
         */
        @Nonnull
        private Customer parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Fails at once if the current token is not the start of an object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Only FIELD_NAME tokens are acted on; every value is consumed or skipped inside the
            // same iteration.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();

                    // Steps onto the value so the string parser or skipChildren starts at the
                    // right token.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "currentCountry":
                                builder.currentCountry = (fieldToken == JsonToken.VALUE_NULL ? null : mcurrentCountryParser.parse(parser));
                                break;
                            case "customerSessionId":
                                // A JSON null leaves a required field null, and the check after
                                // the loop then catches it; a repeated key overwrites the earlier
                                // value.
                                builder.customerSessionId = (fieldToken == JsonToken.VALUE_NULL ? null : mcustomerSessionIdParser.parse(parser));
                                break;
                            case "preferredLanguage":
                                builder.preferredLanguage = (fieldToken == JsonToken.VALUE_NULL ? null : mpreferredLanguageParser.parse(parser));
                                break;
                            case "encryptedCustomerId":
                                builder.encryptedCustomerId = (fieldToken == JsonToken.VALUE_NULL ? null : mencryptedCustomerIdParser.parse(parser));
                                break;
                            case "countryOfResidence":
                                builder.countryOfResidence = (fieldToken == JsonToken.VALUE_NULL ? null : mcountryOfResidenceParser.parse(parser));
                                break;
                            case "currentTerritory":
                                builder.currentTerritory = (fieldToken == JsonToken.VALUE_NULL ? null : mcurrentTerritoryParser.parse(parser));
                                break;
                            case "geoToken":
                                builder.geoToken = (fieldToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser));
                                break;
                            case "ip":
                                builder.ip = (fieldToken == JsonToken.VALUE_NULL ? null : mipParser.parse(parser));
                                break;
                            default:
                                // Unknown key: skipChildren jumps over a nested object or array so
                                // the next nextToken lands on the following field; for a scalar it
                                // does nothing.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Skips any nested structure at the current token so the loop can resume;
                        // the failed field keeps its earlier value, often null, which the required
                        // checks below then see.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName
                                + " failed to parse when parsing Customer so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }
            }
            // Required fields are checked only after every key has been read, since keys may
            // arrive in any order. For input {"ip":"a","customerSessionId":"b"}, the loop sets two
            // fields and the check on encryptedCustomerId runs against null. These checks run
            // before build(), whose own Preconditions check would otherwise throw
            // NullPointerException.
            JsonParsingUtils.checkNotNull(builder.customerSessionId, this, "customerSessionId");
            JsonParsingUtils.checkNotNull(builder.encryptedCustomerId, this, "encryptedCustomerId");
            JsonParsingUtils.checkNotNull(builder.ip, this, "ip");
            // Reached only when the three required fields hold values, so build() will not throw.
            return builder.build();
        }

        /**
         * Tree path: the full object is in memory, so keys are visited directly and unknown ones
         * need no skipping.
         */
        @Nonnull
        private Customer parseInternal(@Nonnull final JsonNode objectNode) throws IOException, JsonContractException {
            // Fails before any field is read when the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(objectNode, "Customer");
            final Builder builder = new Builder();
            
            // Visits each key of the node once; a failure on one key is reported and the remaining
            // keys are still processed.
            for (final Iterator<String> itr = objectNode.fieldNames(); itr.hasNext(); ) {
                final String fieldName = itr.next();
                final JsonNode propertyNode = objectNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "currentCountry":
                            builder.currentCountry = (propertyNode.isNull() ? null : mcurrentCountryParser.parse(propertyNode));
                            break;
                        case "customerSessionId":
                            // A null node leaves the required field null, to be caught by the
                            // checks after the loop.
                            builder.customerSessionId = (propertyNode.isNull() ? null : mcustomerSessionIdParser.parse(propertyNode));
                            break;
                        case "preferredLanguage":
                            builder.preferredLanguage = (propertyNode.isNull() ? null : mpreferredLanguageParser.parse(propertyNode));
                            break;
                        case "encryptedCustomerId":
                            builder.encryptedCustomerId = (propertyNode.isNull() ? null : mencryptedCustomerIdParser.parse(propertyNode));
                            break;
                        case "countryOfResidence":
                            builder.countryOfResidence = (propertyNode.isNull() ? null : mcountryOfResidenceParser.parse(propertyNode));
                            break;
                        case "currentTerritory":
                            builder.currentTerritory = (propertyNode.isNull() ? null : mcurrentTerritoryParser.parse(propertyNode));
                            break;
                        case "geoToken":
                            builder.geoToken = (propertyNode.isNull() ? null : mstringTargetParser.parse(propertyNode));
                            break;
                        case "ip":
                            builder.ip = (propertyNode.isNull() ? null : mipParser.parse(propertyNode));
                            break;                        
                        default:
                            // Unknown keys are ignored with no side effect.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Reporting here does not stop parsing, but a failed required field still
                    // reaches the null checks below.
                    ServiceTypesProxy.getInstance().exception(e, fieldName
                            + " failed to parse when parsing Customer so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }
            // Same required-field checks as the streaming path, so both inputs accept and reject
            // the same documents.
            JsonParsingUtils.checkNotNull(builder.customerSessionId, this, "customerSessionId");
            JsonParsingUtils.checkNotNull(builder.encryptedCustomerId, this, "encryptedCustomerId");
            JsonParsingUtils.checkNotNull(builder.ip, this, "ip");
            return builder.build();
        }

        /**
         * Entry point for streaming input; the finally block ends the trace even when parsing or a
         * required-field check throws.
         */
        @Override
        @Nonnull
        public Customer parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
           final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Customer:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Entry point for tree input, traced under a ParseTree name separate from the streaming
         * path.
         */
        @Override
        @Nonnull
        public Customer parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Customer:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
      }
}
