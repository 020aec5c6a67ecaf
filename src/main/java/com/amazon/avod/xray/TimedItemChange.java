/*
 * Holds one change to an item at a time position, with a mutable Builder that collects the fields
 * and a Parser that fills the Builder from JSON. Each public parse entry point wraps a private
 * parseInternal in a begin/end trace pair. The streaming variant walks tokens from a current
 * START_OBJECT, and the tree variant iterates a JsonNode's field names. Fields are read by name
 * and unknown ones are ignored. A field whose value fails to parse is reported through
 * ServiceTypesProxy and left unset rather than aborting the object, and after the loop the
 * required fields are checked before build() runs the constructor's own null checks.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

@SuppressWarnings("unused")
public class TimedItemChange {
    public final ItemChangeType changeType;
    public final String itemId;
    /**
     * Primitive, so it is 0 when the JSON never supplies it; no range check is applied, so
     * negative values pass through unchanged.
     */
    public final long timePosition;

    private TimedItemChange(@Nonnull final Builder builder) {
        // changeType and itemId must both be non-null; a Builder missing either makes build()
        // throw NullPointerException carrying the given message.
        this.changeType = Preconditions.checkNotNull(builder.changeType, "Unexpected null field: changeType");
        this.itemId = Preconditions.checkNotNull(builder.itemId, "Unexpected null field: itemId");
        this.timePosition = builder.timePosition;
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TimedItemChange)) {
            return false;
         }
        TimedItemChange that = (TimedItemChange)obj;
        // Two changes are equal only when type, id and position all match; timePosition is
        // autoboxed to use Objects.equal.
        return Objects.equal(this.changeType, that.changeType)
                && Objects.equal(this.itemId, that.itemId)
                && Objects.equal(this.timePosition, that.timePosition);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hashCode(this.changeType,
                                this.itemId,
                                this.timePosition);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("changeType", this.changeType)
                .add("itemId", this.itemId)
                .add("timePosition", this.timePosition)
                .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public ItemChangeType changeType;
        public String itemId;
        public long timePosition;

        public TimedItemChange build() {
            return new TimedItemChange(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TimedItemChange> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Maps the JSON value of changeType onto an ItemChangeType constant; created once per
         * Parser and reused across every parse.
         */
        private final EnumParser<ItemChangeType> mItemChangeTypeParser = EnumParser.newParser(ItemChangeType.class);

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private TimedItemChange parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder values = new Builder();
            // The caller must have advanced the stream onto this object's START_OBJECT before
            // calling; otherwise checkEqual rejects the input.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Runs token by token until JsonValidator reports the object has ended; only
            // FIELD_NAME tokens are acted on, because each case consumes its own value.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Moves from the name to its value so the per-field parser starts on the value
                    // token, and captures that token so an explicit JSON null can be handled
                    // before any parser runs.
                    parser.nextToken();
                    JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            // An explicit null leaves changeType null, which the required check
                            // after the loop then rejects.
                            case "changeType": values.changeType = valueToken == JsonToken.VALUE_NULL ? null : mItemChangeTypeParser.parse(parser);
                                break;
                            case "itemId": values.itemId = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "timePosition":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    // A primitive long cannot hold null, so this throws into the
                                    // catch below, which logs it and keeps the previous value, 0
                                    // by default.
                                    throw new JsonContractException("primitive field timePosition can't be null");
                                }
                                values.timePosition = SimpleParsers.parsePrimitiveLong(parser);
                                break;
                            default:
                                 // Unknown field: skipChildren consumes a whole nested object or
                                 // array so the next nextToken lands on the following field name;
                                 // for a scalar value it does nothing.
                                 parser.skipChildren();
                                 break;
                        }

                    } catch (JsonContractException e) {
                        // Skips whatever remains of the failed value so the stream stays aligned
                        // on field boundaries, then reports and keeps going. Example: for
                        // {"changeType":"BAD","itemId":"a","timePosition":5}, if the enum parser
                        // rejects "BAD" with JsonContractException, the failure is logged, itemId
                        // and timePosition are still read, and the changeType check below then
                        // fails.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing TimedItemChange so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Required fields are checked only after the loop has consumed all of the object's
            // tokens.
            JsonParsingUtils.checkNotNull(values.changeType, this, "changeType");
            JsonParsingUtils.checkNotNull(values.itemId, this, "itemId");
            JsonParsingUtils.checkNotNull(values.timePosition, this, "timePosition");
            return values.build();
        }

        @Nonnull
        private TimedItemChange parseInternal(@Nonnull JsonNode rootNode) throws IOException, JsonContractException {
            // The root must be a JSON object; fields are visited in the node's order, and unknown
            // names fall to the empty default case, so no skipping is needed.
            JsonParsingUtils.throwIfNotObject(rootNode, "TimedItemChange");

            Builder values = new Builder();
            for (Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                String fieldName = fieldNames.next();
                // Each value is already a complete subtree, so a failing field cannot
                // desynchronise anything and the catch only has to report it.
                JsonNode valueToken = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "changeType": values.changeType = valueToken.isNull() ? null : mItemChangeTypeParser.parse(valueToken);
                            break;
                        case "itemId": values.itemId = valueToken.isNull() ? null : mStringParser.parse(valueToken);
                            break;
                        case "timePosition":
                            // Same null rule as the streaming path: an explicit null is reported
                            // and timePosition keeps its default.
                            if (valueToken.isNull()) {
                                throw new JsonContractException("primitive field timePosition can't be null");
                            }
                            values.timePosition = SimpleParsers.parsePrimitiveLong(valueToken);
                            break;
                        default:
                            break;
                    }

                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing TimedItemChange so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(values.changeType, this, "changeType");
            JsonParsingUtils.checkNotNull(values.itemId, this, "itemId");
            JsonParsingUtils.checkNotNull(values.timePosition, this, "timePosition");
            return values.build();
        }

        @Override
        @Nonnull
        public TimedItemChange parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is opened before parsing and closed in finally, so it ends even when
            // parseInternal throws; "Parse" tags the streaming path and "ParseTree" the tree path.
            final Object tracer = serviceTypesProxy.beginTrace("TimedItemChange:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(tracer);
            }
        }

        @Override
        @Nonnull
        public TimedItemChange parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object tracer = serviceTypesProxy.beginTrace("TimedItemChange:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(tracer);
            }
        }
    }
}
