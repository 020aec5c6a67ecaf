/*
 * Defines an immutable PIN record holding an optional usages object and an optional string value,
 * plus a parser that builds it from JSON. Either parse entry point opens a trace, hands off to a
 * matching parseInternal that fills a mutable Builder field by field, then closes the trace in a
 * finally block. The streaming path walks tokens and delegates the nested "usages" object to a
 * PinUsages.Parser created with the same mapper; the tree path iterates field names instead. A
 * field that fails to parse is reported and left unset, so parsing carries on and still returns a
 * Pin.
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Information about a particular PIN
 */
public class Pin {

    /**
     * Absent when the JSON had no "usages" key, had it as null, or its nested parse threw a
     * contract error.
     */
    @Nonnull
    public final Optional<PinUsages> usages;

    /**
     * Absent under the same three conditions as usages; otherwise holds the string exactly as the
     * string parser returned it.
     */
    @Nonnull
    public final Optional<String> value;

    /**
     * Optional.fromNullable turns a null builder field into Optional.absent(), which is why both
     * public fields can be marked non-null.
     */
    private Pin(Builder builder) {
        usages = Optional.fromNullable(builder.usages);
        value = Optional.fromNullable(builder.value);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (!(object instanceof Pin)) {
            return false;
        }
        Pin another = (Pin) object;
        // Guava Optional equality compares contents, so two Pins both built with value "x" and no
        // usages are equal even if built separately.
        return Objects.equal(usages, another.usages)
                && Objects.equal(value, another.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the equals/hashCode contract.
        return Objects.hashCode(usages, value);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("usages", usages)
                .add("value", value)
                .toString();
    }

    /**
     * Fields are public and unchecked; build() performs no validation, so any combination,
     * including both null, yields a valid Pin.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public PinUsages usages;
        public String value;

        public Pin build() {
            return new Pin(this);
        }
    }

    /**
     * A parser to parse PIN.
     */
    public static class Parser extends JacksonJsonParserBase<Pin> {
        /**
         * Built once per Pin.Parser and reused for every nested "usages" object this parser reads.
         */
        private final PinUsages.Parser mPinUsagesParser;
        private final SimpleParsers.StringParser mpinValueParser;

        /**
         * Create a parser.
         * @param mapper - object mapper to use.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mPinUsagesParser = new PinUsages.Parser(mapper);
            mpinValueParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private Pin parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser positioned on the object's opening brace; any other
            // token fails here before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currToken)) {
                if (currToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value, which may be a scalar, null or the
                    // start of a nested object.
                    parser.nextToken(); // get child (or start of object)
                    currToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "usages":
                                // A JSON null is mapped to null directly, so the nested parser is
                                // only called on a real value, e.g. {"usages": null} leaves usages
                                // absent.
                                builder.usages = currToken == JsonToken.VALUE_NULL ? null : mPinUsagesParser.parse(parser);
                                break;
                            case "value":
                                builder.value = currToken == JsonToken.VALUE_NULL ? null : mpinValueParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are skipped whole, including nested objects or
                                // arrays, so the next nextToken lands on the following field.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Skips the rest of the failed value when the cursor is on an object or
                        // array start, then logs and moves on; the field keeps its earlier or
                        // default value.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance()
                            .exception(e, fieldName + " failed to parse when parsing Pin so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                    }
                }
                // Advances past the current value; with duplicate keys the later assignment simply
                // overwrites the earlier one.
                currToken = parser.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private Pin parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Pin");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameItr = node.fieldNames();
            while (fieldNameItr.hasNext()) {
                final String fieldName = fieldNameItr.next();
                final JsonNode childNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "usages":
                            // Tree input needs no skipping: unrecognised keys fall through to
                            // default and are ignored.
                            builder.usages = childNode.isNull() ? null : mPinUsagesParser.parse(childNode);
                            break;
                        case "value":
                            builder.value = childNode.isNull() ? null : mpinValueParser.parse(childNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is reported through the proxy rather than rethrown, so one bad
                    // field does not discard the whole Pin.
                    ServiceTypesProxy.getInstance()
                        .exception(e, fieldName + " failed to parse when parsing Pin so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Parse a jackson parser into the POJO
         * @param parser - the jackson parser
         * @return created Pin
         * @throws IOException things could go wrong
         * @throws JsonParseException might be an invalid JSON
         * @throws JsonContractException more things could go wrong
         */
        @Override
        @Nonnull
        public Pin parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The finally block guarantees endTrace runs even when parsing throws.
            final Object serviceTransactionContext = serviceTypesProxy.beginTrace("Pin:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(serviceTransactionContext);
            }
        }

        /**
         * Convert from a JsonNode tree to a Pin
         * @param node - json node
         * @return an POJO
         * @throws IOException something went wrong
         * @throws JsonContractException more things could go wrong
         */
        @Override
        @Nonnull
        public Pin parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses a separate trace name from the streaming path so the two entry points can be
            // told apart.
            final Object serviceTransactionContext = serviceTypesProxy.beginTrace("Pin:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(serviceTransactionContext);
            }
        }
    }
}
