/*
 * Defines an immutable record holding a single int length, plus a parser that reads it from JSON
 * in either streaming or tree form. The public parse methods wrap a private parseInternal in a
 * begin/end trace pair, and parseInternal fills a Builder one field at a time before building.
 * Because length is a primitive, a missing, null or unparseable value leaves it at the int default
 * of 0, and contract failures are logged rather than thrown so parsing continues to the end of the
 * object.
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
 * Metadata for a PIN
 */
public class PinInfo {

    /**
     * Zero means either a real length of 0 or that the field was missing, null or failed to parse;
     * the class cannot tell these apart.
     */
    public final int length;

    /**
     * Copies the primitive, so later changes to the builder do not affect the built object.
     */
    private PinInfo(Builder builder) {
        length = builder.length;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (!(object instanceof PinInfo)) {
            return false;
        }
        PinInfo another = (PinInfo) object;
        // Objects.equal autoboxes both ints and compares the values, so this is equivalent to
        // length == another.length.
        return Objects.equal(length, another.length);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(length);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("length", length)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Starts at 0 and build() accepts any int, negative values included, with no range check.
         */
        public int length;

        public PinInfo build() {
            return new PinInfo(this);
        }
    }

    /**
     * A parser to parse PinInfo.
     */
    public static class Parser extends JacksonJsonParserBase<PinInfo> {

        /**
         * Create a parser.
         * @param mapper - object mapper to use.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private PinInfo parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser must already be on the object's opening token, otherwise
            // this throws before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currToken)) {
                if (currToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken(); // get child (or start of object)
                    currToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "length":
                                // A primitive has no null state, so a JSON null is treated as a
                                // contract error instead of being stored.
                                if (currToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field length can't be null");
                                }
                                // Example: {"length": 4} sets 4; {"length": 4, "length": null}
                                // keeps 4, because the second occurrence throws before it assigns
                                // anything.
                                builder.length = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            default:
                                // Any key other than "length" is skipped along with all of its
                                // children, so nested objects under unknown keys do not derail the
                                // loop.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // After the error the builder keeps whatever length it held before, 0 if
                        // no earlier value was read, and the loop resumes at the next token.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance()
                            .exception(e, fieldName + " failed to parse when parsing PinInfo so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                    }
                }
                // Moves past the current value to the next field name or to the token that ends
                // the loop.
                currToken = parser.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private PinInfo parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node up front; unlike per-field errors, this failure is not
            // caught here and propagates to the caller.
            JsonParsingUtils.throwIfNotObject(node, "PinInfo");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameItr = node.fieldNames();
            while (fieldNameItr.hasNext()) {
                final String fieldName = fieldNameItr.next();
                final JsonNode childNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "length":
                            // Same null rule as the streaming path, so both input forms give the
                            // same result for the same JSON.
                            if (childNode.isNull()) {
                                throw new JsonContractException("primitive field length can't be null");
                            }
                            // A value the int parser rejects with a contract error is logged below
                            // and leaves length unchanged.
                            builder.length = SimpleParsers.parsePrimitiveInt(childNode);
                            break;
                        default:
                            // Unknown keys are ignored; the tree is already fully built, so
                            // nothing needs skipping.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Logs the failing field name and continues with the next key instead of
                    // abandoning the whole object.
                    ServiceTypesProxy.getInstance()
                        .exception(e, fieldName + " failed to parse when parsing PinInfo so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Parse a jackson parser into the POJO
         * @param parser - the jackson parser
         * @return created PinInfo
         * @throws IOException things could go wrong
         * @throws JsonParseException might be an invalid JSON
         * @throws JsonContractException more things could go wrong
         */
        @Override
        @Nonnull
        public PinInfo parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // endTrace sits in finally so the trace is closed on both the normal return and every
            // exception path.
            final Object serviceTransactionContext = serviceTypesProxy.beginTrace("PinInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(serviceTransactionContext);
            }
        }

        /**
         * Convert from a JsonNode tree to a PinInfo
         * @param node - json node
         * @return an POJO
         * @throws IOException something went wrong
         * @throws JsonContractException more things could go wrong
         */
        @Override
        @Nonnull
        public PinInfo parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // A distinct trace name separates tree-based parses from streaming ones.
            final Object serviceTransactionContext = serviceTypesProxy.beginTrace("PinInfo:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(serviceTransactionContext);
            }
        }
    }
}
