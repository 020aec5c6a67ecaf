/*
 * Defines an immutable set of four boolean flags for a PIN and a parser that reads them from a
 * JSON object, either from a streaming parser or from a parsed tree. Each public parse method
 * wraps a private parseInternal in a begin/end trace pair; parseInternal starts a Builder with
 * every flag false, sets each flag it finds, then builds. A flag that is missing, null or fails
 * the boolean parser stays false, with the failure reported through the proxy instead of thrown,
 * so a partly bad object still yields a PinUsages. This is the nested parser that Pin's parser
 * calls for its "usages" field.
 */
package com.amazon.atv.parentalcontrols;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * The usages of a PIN, with boolean flags indicating supported flows
 */
public class PinUsages {

    /**
     * All four flags default to false, so a false value here does not show whether the JSON
     * actually said false or left the key out.
     */
    public final boolean parentalControls;
    public final boolean purchase;
    public final boolean legacyWeb;
    public final boolean legacyRoku;

    /**
     * Copies the four primitives out of the builder, so the built object is unaffected by later
     * builder changes.
     */
    private PinUsages(Builder builder) {
        parentalControls = builder.parentalControls;
        purchase = builder.purchase;
        legacyWeb = builder.legacyWeb;
        legacyRoku = builder.legacyRoku;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (!(object instanceof PinUsages)) {
            return false;
        }
        PinUsages another = (PinUsages) object;
        // Objects.equal autoboxes each boolean; the result matches comparing the four flags with
        // == pairwise.
        return Objects.equal(parentalControls, another.parentalControls)
                && Objects.equal(purchase, another.purchase)
                && Objects.equal(legacyWeb, another.legacyWeb)
                && Objects.equal(legacyRoku, another.legacyRoku);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode combines the four boxed flags in this fixed order, matching the fields
        // equals compares.
        return Objects.hashCode(parentalControls, purchase, legacyWeb, legacyRoku);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("parentalControls", parentalControls)
                .add("purchase", purchase)
                .add("legacyWeb", legacyWeb)
                .add("legacyRoku", legacyRoku)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * No flag is required; build() on a fresh Builder returns an object with all four flags
         * false.
         */
        public boolean parentalControls;
        public boolean purchase;
        public boolean legacyWeb;
        public boolean legacyRoku;

        public PinUsages build() {
            return new PinUsages(this);
        }
    }

    /**
     * A parser to parse PinUsages.
     */
    public static class Parser extends JacksonJsonParserBase<PinUsages> {

        /**
         * Create a parser.
         * @param mapper - object mapper to use.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private PinUsages parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Requires the cursor on the object's opening token; when called from Pin's parser it
            // is already there after the field name was consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currToken = parser.nextToken();
            // Continues while JsonValidator.isInsideObject accepts the token, so the loop ends at
            // the token that closes this object and leaves the cursor there for the caller.
            while (JsonValidator.isInsideObject(currToken)) {
                if (currToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken(); // get child (or start of object)
                    // currToken now holds the value token, which the null checks below inspect
                    // before any parsing happens.
                    currToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "parentalControls":
                                // Null is rejected for each flag because a primitive has no null
                                // state; the throw is caught below, leaving that flag at its prior
                                // value.
                                if (currToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field parentalControls can't be null");
                                }
                                // Example: {"purchase": true, "legacyWeb": null} gives purchase
                                // true, legacyWeb false with a logged error, and the other two
                                // flags false.
                                builder.parentalControls = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "purchase":
                                if (currToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field purchase can't be null");
                                }
                                builder.purchase = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "legacyWeb":
                                if (currToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field legacyWeb can't be null");
                                }
                                builder.legacyWeb = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "legacyRoku":
                                if (currToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field legacyRoku can't be null");
                                }
                                builder.legacyRoku = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            default:
                                // Unknown keys are skipped along with any nested object or array,
                                // so extra server fields do not break the loop.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Skips the rest of the failed value if it is an object or array, so the
                        // next nextToken starts from the following field, then logs and carries
                        // on.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance()
                            .exception(e, fieldName + " failed to parse when parsing PinUsages so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                    }
                }
                // Moves off the current value; a repeated key is parsed again and its later value
                // overwrites the earlier one unless it fails.
                currToken = parser.nextToken();
            }
            // Returns whatever flags were set so far; failures never prevent a result once the
            // opening-token check has passed.
            return builder.build();
        }

        @Nonnull
        private PinUsages parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A non-object node throws here and is not caught, unlike per-field failures.
            JsonParsingUtils.throwIfNotObject(node, "PinUsages");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameItr = node.fieldNames();
            while (fieldNameItr.hasNext()) {
                final String fieldName = fieldNameItr.next();
                // Each key name comes from the node's own field iterator, so get never misses
                // here.
                final JsonNode childNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "parentalControls":
                            // Same null rule as the streaming path, keeping results identical for
                            // the same JSON in either form.
                            if (childNode.isNull()) {
                                throw new JsonContractException("primitive field parentalControls can't be null");
                            }
                            builder.parentalControls = SimpleParsers.parsePrimitiveBoolean(childNode);
                            break;
                        case "purchase":
                            if (childNode.isNull()) {
                                throw new JsonContractException("primitive field purchase can't be null");
                            }
                            builder.purchase = SimpleParsers.parsePrimitiveBoolean(childNode);
                            break;
                        case "legacyWeb":
                            if (childNode.isNull()) {
                                throw new JsonContractException("primitive field legacyWeb can't be null");
                            }
                            builder.legacyWeb = SimpleParsers.parsePrimitiveBoolean(childNode);
                            break;
                        case "legacyRoku":
                            if (childNode.isNull()) {
                                throw new JsonContractException("primitive field legacyRoku can't be null");
                            }
                            builder.legacyRoku = SimpleParsers.parsePrimitiveBoolean(childNode);
                            break;
                        // Unrecognised keys are ignored; a tree needs no skipping.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Logs the field name that failed and continues with the next key, leaving
                    // that flag unchanged.
                    ServiceTypesProxy.getInstance()
                        .exception(e, fieldName + " failed to parse when parsing PinUsages so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Parse a jackson parser into the POJO
         * @param parser - the jackson parser
         * @return created PinUsages
         * @throws IOException things could go wrong
         * @throws JsonParseException might be an invalid JSON
         * @throws JsonContractException more things could go wrong
         */
        @Override
        @Nonnull
        public PinUsages parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The finally block closes the trace even when parseInternal throws.
            final Object serviceTransactionContext = serviceTypesProxy.beginTrace("PinUsages:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(serviceTransactionContext);
            }
        }

        /**
         * Convert from a JsonNode tree to a PinUsages
         * @param node - json node
         * @return an POJO
         * @throws IOException something went wrong
         * @throws JsonContractException more things could go wrong
         */
        @Override
        @Nonnull
        public PinUsages parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses a trace name distinct from the streaming path so tree-based parses can be told
            // apart.
            final Object serviceTransactionContext = serviceTypesProxy.beginTrace("PinUsages:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(serviceTransactionContext);
            }
        }
    }
}
