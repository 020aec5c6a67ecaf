/*
 * Models an items response and turns JSON into it through Parser, which reads either a streaming
 * Jackson JsonParser or an already built JsonNode tree. Both paths fill the same mutable Builder
 * field by field and ignore unknown fields. A field that fails its contract is reported through
 * ServiceTypesProxy and parsing carries on. Both paths then check items before build() creates the
 * immutable response. The public parse methods only wrap the private parseInternal overloads in a
 * trace that is closed in a finally block.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetItemsResponse {

    /**
     * Required: build() throws NullPointerException when the Builder's items is null.
     */
    public final Items items;
    /**
     * Absent when the JSON lacked debugAttributes or gave it as null; otherwise maps each
     * DebugType to its list of attributes.
     */
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;

    private GetItemsResponse(final Builder builder) {
        items = Preconditions.checkNotNull(builder.items, "Unexpected null field: items");
        debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof GetItemsResponse))
            return false;
        final GetItemsResponse other = (GetItemsResponse) obj;
        // Compares items and the Optional-wrapped map, so two responses differ when only one of
        // them carries debugAttributes.
        return Objects.equal(this.items, other.items)
                && Objects.equal(this.debugAttributes, other.debugAttributes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(items, debugAttributes);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("items", items)
                .add("debugAttributes", debugAttributes)
                .toString();
    }

    /**
     * Filled by the parsers below or directly by tests; items must be set before build().
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public Items items;
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;

        public GetItemsResponse build() {
            return new GetItemsResponse(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetItemsResponse> {
        private final Items.Parser mItemsParser;
        private final MapParser<DebugType, ImmutableList<DebugAttribute>>  mDebugAttributesParser;

        /**
         * Child parsers are created once per Parser and reused on every parse call. The debug map
         * parser reads keys as DebugType constants and values as lists parsed by
         * DebugAttribute.Parser.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mItemsParser = new Items.Parser(objectMapper);
            mDebugAttributesParser = MapParser.newParser(EnumParser.newParser(DebugType.class), ListParser.newParser(new DebugAttribute.Parser(objectMapper)));
        }

        @Nonnull
        private GetItemsResponse parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // The streaming parser must already sit on the object's START_OBJECT token. The loop
            // then reads tokens until JsonValidator reports that the object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Advances from the field name to its value, so the child parsers start on the
                    // value's first token.
                    parser.nextToken();
                    final JsonToken currentValue = parser.getCurrentToken();
                    try {
                        switch (currentFieldName) {
                            case "items":
                                // A JSON null leaves the field null without calling the child
                                // parser. A repeated key overwrites the earlier value, so a later
                                // null clears a value parsed before it.
                                builder.items = currentValue == JsonToken.VALUE_NULL ? null : mItemsParser.parse(parser);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = currentValue == JsonToken.VALUE_NULL ? null : mDebugAttributesParser.parse(parser);
                                break;
                            default:
                                // Unknown fields are skipped whole. On an object or array,
                                // skipChildren moves to its matching end token; on a scalar it
                                // does nothing. Either way the next nextToken lands on the
                                // following field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException jce) {
                        // Skipping from the current position lets the loop go on after a failed
                        // value instead of aborting. The field keeps its previous value, null
                        // unless an earlier duplicate key set it.
                        parser.skipChildren();
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        proxy.exception(jce, currentFieldName + " failed to parse when parsing GetItemsResponse so we may drop " +
                                "this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // items is checked here because it is the only field build() requires; build() would
            // otherwise throw NullPointerException for it.
            JsonParsingUtils.checkNotNull(builder.items, this, "items");
            return builder.build();

        }

        @Nonnull
        private GetItemsResponse parseInternal(@Nonnull final JsonNode rootNode)
                throws IOException, JsonContractException {

            // Tree path: the root must be an object. Fields are visited in the node's own order,
            // and unknown ones need no skipping because the whole tree is already in memory.
            JsonParsingUtils.throwIfNotObject(rootNode, "GetItemsResponse");
            final Builder builder = new Builder();
            Iterator<String> iter = rootNode.fieldNames();
            while (iter.hasNext()) {
                String currentFieldName = iter.next();
                JsonNode currentNode = rootNode.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "items":
                            // isNull is true only for an explicit JSON null, which leaves the
                            // field null as in the streaming path.
                            builder.items = currentNode.isNull() ? null : mItemsParser.parse(currentNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = currentNode.isNull() ? null : mDebugAttributesParser.parse(currentNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(jce, currentFieldName + " failed to parse when parsing GetItemsResponse so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }

            }
            // Same requirement as the streaming path: items must be non-null before build().
            JsonParsingUtils.checkNotNull(builder.items, this, "items");
            return builder.build();

        }

        @Nonnull
        @Override
        public GetItemsResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace whether parsing returns or throws, so each
            // beginTrace is matched by one endTrace.
            final Object trace = proxy.beginTrace("GetItemsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }

        }

        @Nonnull
        @Override
        public GetItemsResponse parse(@Nonnull final JsonNode rootNode)
                throws IOException, JsonContractException {

            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Uses a separate trace label so tree parses can be told apart from streaming parses.
            final Object trace = proxy.beginTrace("GetItemsResponse:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(trace);
            }

        }
    }
}
