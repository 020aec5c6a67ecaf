/*
 * Turns a JSON object into an immutable IntlPin that holds an optional string "value" and an
 * optional nested IntlPinUsages, with value-based equals, hashCode and toString. The Parser reads
 * either from a streaming JsonParser sitting on the object's START_OBJECT or from a JsonNode tree.
 * Both paths fill a mutable Builder field by field and call build once at the end. Nested "usages"
 * objects go to an IntlPinUsages.Parser made from the same ObjectMapper. A field whose parse
 * throws a JsonContractException is reported through ServiceTypesProxy and left unset, so parsing
 * carries on with the other fields.
 */
package com.amazon.atv.parentalcontrols;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class IntlPin {

    /**
     * Absent when the JSON had no "value" field, had it as null, or its parse threw; the
     * constructor never stores a null reference here.
     */
    @Nonnull
    public final Optional<String> value;
    @Nonnull
    public final Optional<IntlPinUsages> usages;

    /**
     * Optional.fromNullable turns each null builder field into absent, so a Builder with nothing
     * set yields two absent Optionals.
     */
    private IntlPin(Builder builder) {
        value = Optional.fromNullable(builder.value);
        usages = Optional.fromNullable(builder.usages);
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof IntlPin)) {
            return false;
        }
        IntlPin rhs = (IntlPin)object;
        // Optional compares the wrapped values, so two instances parsed from {"value":"x"} are
        // equal even though their Optional objects are distinct.
        return Objects.equal(value, rhs.value)
            && Objects.equal(usages, rhs.usages);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value, usages);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("value", value)
            .add("usages", usages)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Stays null unless a parse assigns it; a JSON null also writes null here, which the
         * constructor turns into absent.
         */
        public String value;
        public IntlPinUsages usages;

        /**
         * Each call makes a new IntlPin from the builder's current fields, so the builder can be
         * changed and built again without touching earlier results.
         */
        public IntlPin build() {
            return new IntlPin(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<IntlPin> {
        /**
         * Created once and reused for every nested "usages" object this parser meets.
         */
        private final IntlPinUsages.Parser mIntlPinUsagesParser;
        private final SimpleParsers.StringParser mpinValueParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mIntlPinUsagesParser = new IntlPinUsages.Parser(objectMapper);
            mpinValueParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private IntlPin parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Sits outside the try below, so a failed check here is not handled by the per-field
            // recovery.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Moves from the field name onto its value, so both the null test and the
                    // sub-parser start at the value token.
                    parser.nextToken();
                    final JsonToken effectiveToken = parser.getCurrentToken();
                    try {
                        switch(currentFieldName) {
                            case "value":
                                // A JSON null stores null without calling the string parser; e.g.
                                // {"value":null} leaves value absent and reports nothing.
                                builder.value = (effectiveToken == VALUE_NULL) ? null : mpinValueParser.parse(parser);
                                break;
                            case "usages":
                                builder.usages = (effectiveToken == VALUE_NULL) ? null : mIntlPinUsagesParser.parse(parser);
                                break;
                            default:
                                // For an unknown field holding an object or array, this jumps to
                                // its matching end token; for a scalar it does nothing and the
                                // loop's next nextToken steps past it.
                                parser.skipChildren();
                        }
                    }
                    catch (JsonContractException jce) {
                        // When the parser still sits on the failed value's start token, this skips
                        // the rest of that value so the loop resumes at the next field; the
                        // builder keeps whatever it held before.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, currentFieldName
                                + " failed to parse when parsing IntlPin so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        @Nonnull
        private IntlPin parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "IntlPin");
            final Builder builder = new Builder();

            // Tree fields are looked up by name, so unknown or failed fields need no token
            // skipping here.
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentFieldName = fieldNames.next();
                JsonNode currentNode = tree.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "value":
                            builder.value = (currentNode.isNull()) ? null : mpinValueParser.parse(currentNode);
                            break;
                        case "usages":
                            // Goes through the nested parser's JsonNode overload, which opens its
                            // own "IntlPinUsages:ParseTree" trace inside this one.
                            builder.usages = (currentNode.isNull()) ? null : mIntlPinUsagesParser.parse(currentNode);
                            break;
                        default:
                            // Ignore unknown types
                    }
                }
                catch (JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce, currentFieldName
                            + " failed to parse when parsing IntlPin so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public IntlPin parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace object from beginTrace is closed in the finally block, so the trace ends
            // even when parseInternal throws.
            final Object trace = proxy.beginTrace("IntlPin:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public IntlPin parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("IntlPin:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
