/*
 * Immutable wrapper around a required string-to-string map, plus a Jackson-based Parser that
 * builds it from either a streaming JsonParser or a JsonNode tree that has already been read. Both
 * public parse methods open a trace on ServiceTypesProxy, delegate to the matching parseInternal,
 * and close the trace in a finally block even when parsing throws. Each parseInternal fills a
 * mutable Builder field by field and reports a field that fails its contract instead of aborting.
 * Only then does it check that map was set, before build() runs the constructor's own null check.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class DebugMap
{
    public final ImmutableMap<String,String> map;
    /**
     * Preconditions.checkNotNull throws NullPointerException when builder.map was never set, so a
     * DebugMap always holds a non-null map.
     */
    private DebugMap(final Builder builder) {
        this.map = Preconditions.checkNotNull(builder.map,
                "Unexpected null field: map");
    }
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DebugMap)) {
            return false;
        }
        final DebugMap rhs = (DebugMap)other;
        return Objects.equal(this.map, rhs.map);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.map);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("map", this.map)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Stays null until assigned; calling build() while it is still null fails in the
         * constructor.
         */
        public ImmutableMap<String,String> map;

        public DebugMap build() {
            return new DebugMap(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<DebugMap> {
        /**
         * Uses the same string parser for both the keys and the values of the map field.
         */
        private final MapParser<String, String> mStringMapParser =
                MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }
        @Nonnull
        private DebugMap parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must have the parser positioned on this object's
            // START_OBJECT token, not before it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                // Tokens other than field names are passed over; for a field name, the next call
                // moves from the name onto its value token.
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {

                        case "map":
                            // An explicit JSON null stores null, which then fails the required
                            // check after the loop; a repeated map key overwrites the earlier
                            // value.
                            builder.map = currentToken == JsonToken.VALUE_NULL ?
                                    null : mStringMapParser.parse(jsonParser);
                            break;
                        default:
                            // Unknown fields are skipped; skipChildren consumes a whole nested
                            // object or array so the loop resumes at the next field name.
                            jsonParser.skipChildren();
                    }
                } catch (final JsonContractException parseException) {
                    // Jackson's skipChildren advances only when the current token opens an object
                    // or array and otherwise does nothing; the failure is reported and parsing
                    // continues with the next field.
                    jsonParser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(
                            parseException,
                            fieldName + " failed to parse when parsing DebugMap so we may drop this from the " +
                                    "response (if field was required). Will try to continue parsing.");
                }
            }
            // For example, {"other":1} leaves map null, so this required-field check rejects the
            // input before build() is reached.
            JsonParsingUtils.checkNotNull(builder.map, this, "map");
            return builder.build();
        }
        @Nonnull
        private DebugMap parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The tree variant rejects non-object nodes up front and needs no skipping, because
            // every field is already held as a node.
            JsonParsingUtils.throwIfNotObject(node, "DebugMap");
            final Builder builder = new Builder();
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode jsonNode = node.get(fieldName);
                try {
                    // Field names other than map match no case and are ignored.
                    switch (fieldName) {
                        case "map":
                            builder.map = jsonNode.isNull() ?
                                    null : mStringMapParser.parse(jsonNode);
                            break;
                    }
                } catch (final JsonContractException parseException) {
                    ServiceTypesProxy.getInstance().exception(
                            parseException,
                            fieldName + " failed to parse when parsing DebugMap so we may drop this from the " +
                                    "response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.map, this, "map");
            return builder.build();
        }
        @Nonnull
        @Override
        public DebugMap parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace whether parseInternal returns or throws, so every
            // trace begun here is closed.
            final Object traceHandle = proxy.beginTrace("DebugMap:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
        @Nonnull
        @Override
        public DebugMap parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A distinct trace name lets tree parsing be told apart from streaming parsing.
            final Object traceHandle = proxy.beginTrace("DebugMap:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

    }
}
