/*
 * Represents an X-Ray item for trickplay (seeking) that adds a time range and a frame position to
 * the fields inherited from BlueprintedItem, and turns JSON into such items. Callers fill a
 * Builder's public fields, and build() passes the builder to the private constructor, which
 * rejects a null trickPlayTimeRange. The nested Parser reads either a streaming JsonParser or a
 * JsonNode tree, sends each known field name to a sub-parser stored in its fields, and logs a
 * field that breaks its contract before moving on. After every field has been read, it checks the
 * required fields and builds the item. Each public parse call is wrapped in a begin/end trace on
 * the ServiceTypesProxy singleton.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.BlueprintedItem;
import com.amazon.atv.discovery.Image;
import com.amazon.atv.discovery.ItemType;
import com.amazon.atv.discovery.NavigationalActionBase;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * The XrayTrickplayItem allows X-Ray to display additional data when trickplaying
 */
public class XrayTrickplayItem extends BlueprintedItem {

    /**
     * Required: never null once constructed, because the constructor checks it.
     */
    public final TimeRange trickPlayTimeRange;
    /**
     * Has no null state. When the value is absent from the input, it keeps the Builder's default
     * of 0.
     */
    public final long trickplayFramePositionMillis;

    /**
     * Copies the inherited fields through super(builder) first, then the two trickplay fields. A
     * Builder with no trickPlayTimeRange fails here with a NullPointerException carrying the
     * message below, so build() never returns a partial item.
     */
    private XrayTrickplayItem(@Nonnull final XrayTrickplayItem.Builder builder) {

        super(builder);
        trickPlayTimeRange = Preconditions.checkNotNull(builder.trickPlayTimeRange,
                "Unexpected null field: trickPlayTimeRange");
        trickplayFramePositionMillis = builder.trickplayFramePositionMillis;
    }

    /**
     * Two items are equal only when the inherited fields (checked by super.equals) and both
     * trickplay fields match. The frame position is boxed for Objects.equal, so 0 and 0 compare
     * equal.
     */
    @Override
    public boolean equals(final Object x) {
        if (x == this) {
            return true;
        }
        if (!(x instanceof XrayTrickplayItem)) {
            return false;
        }
        final XrayTrickplayItem that = (XrayTrickplayItem)x;
        return super.equals(x)
                && Objects.equal(trickPlayTimeRange, that.trickPlayTimeRange)
                && Objects.equal(trickplayFramePositionMillis, that.trickplayFramePositionMillis);
    }

    /**
     * Mixes the superclass hash with both trickplay fields, so items that are equal under equals()
     * also get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
                trickPlayTimeRange,
                trickplayFramePositionMillis
        );
    }

    /**
     * Lists only the two trickplay fields. Inherited fields such as id do not appear in the
     * output.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("trickPlayTimeRange", trickPlayTimeRange)
                .add("trickplayFramePositionMillis", trickplayFramePositionMillis)
                .toString();
    }

    /**
     * A mutable holder whose public fields are filled directly by the Parser or by tests. Each
     * build() call creates a new item from the fields' current values, so the same builder can be
     * reused after changing a field.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends BlueprintedItem.Builder {
        public TimeRange trickPlayTimeRange;
        /**
         * Left at 0 unless set, which is the value an item gets when the JSON omits the position.
         */
        public long trickplayFramePositionMillis;

        @Override
        public XrayTrickplayItem build() {
            return new XrayTrickplayItem(this);
        }
    }

    /**
     * Holds one sub-parser per structured field. Each is created once in the constructor and
     * reused on every parse.
     */
    public static class Parser extends JacksonJsonParserBase<XrayTrickplayItem> {
        /**
         * Shared by the textMap and accessibilityMap fields, which both map string keys to string
         * values.
         */
        private final MapParser<String, String> mTextMapParser;
        private final MapParser<String, Image> mImageMapParser;
        private final MapParser<String, NavigationalActionBase> mLinkActionMapParser;
        private final EnumParser<ItemType> mItemTypeParser;
        /**
         * Built the same way as mTextMapParser, but used only for the metadata field.
         */
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Blueprint.Parser mBlueprintParser;
        private final TimeRange.Parser mTimeRangeParser;

        /**
         * Gives the same ObjectMapper to every sub-parser that needs one. The string and enum
         * parsers are created without the mapper.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mTextMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                                                 SimpleParsers.StringParser.INSTANCE);
            mImageMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new Image.Parser(objectMapper));
            mLinkActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                                                       new NavigationalActionBase.Parser(objectMapper));
            mItemTypeParser = EnumParser.newParser(ItemType.class);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                                                   SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mBlueprintParser = new Blueprint.Parser(objectMapper);
            mTimeRangeParser = new TimeRange.Parser(objectMapper);
        }

        /**
         * The streaming path, which reads exactly one JSON object. It returns with the parser on
         * the object's closing token, so a caller that is iterating an array can continue from
         * there.
         */
        @Nonnull
        private XrayTrickplayItem parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {

            final XrayTrickplayItem.Builder builder = new XrayTrickplayItem.Builder();

            // The precondition is that the caller has already advanced the parser onto the
            // object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each iteration's nextToken moves past the value just consumed, onto the next field
            // name or the closing brace.
            for (JsonToken current = jp.nextToken(); JsonValidator.isInsideObject(current); current = jp.nextToken()) {
                if (current == JsonToken.FIELD_NAME) {
                    final String name = jp.getCurrentName();
                    // Moves from the field name onto its value token. This is the position every
                    // sub-parser and every VALUE_NULL test below expects.
                    current = jp.nextToken();
                    try {
                        switch (name) {
                            case "id":
                                // An explicit JSON null stores null in the builder. When a key
                                // appears twice, the later value replaces the earlier one,
                                // including a later null.
                                builder.id = current == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                // This continue belongs to the for loop, not the switch, so it
                                // goes straight on to the next token.
                                continue;
                            case "type":
                                builder.type = current == JsonToken.VALUE_NULL ? null
                                        : mItemTypeParser.parse(jp);
                                continue;
                            case "textMap":
                                builder.textMap = current == JsonToken.VALUE_NULL ? null : mTextMapParser
                                        .parse(jp);
                                continue;
                            case "imageMap":
                                builder.imageMap = current == JsonToken.VALUE_NULL ? null : mImageMapParser
                                        .parse(jp);
                                continue;
                            case "linkActionMap":
                                builder.linkActionMap = current == JsonToken.VALUE_NULL ? null
                                        : mLinkActionMapParser.parse(jp);
                                continue;
                            case "accessibilityMap":
                                builder.accessibilityMap = current == JsonToken.VALUE_NULL ? null : mTextMapParser
                                        .parse(jp);
                                continue;
                            // Version is a primitive, so a JSON null cannot be stored. It is
                            // reported as a contract violation, and whatever the builder held
                            // before is kept.
                            case "version":
                                if (current == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                continue;
                            case "metadata":
                                builder.metadata = current == JsonToken.VALUE_NULL ? null : mStringMapParser
                                        .parse(jp);
                                continue;
                            case "blueprint":
                                builder.blueprint = current == JsonToken.VALUE_NULL ? null : mBlueprintParser
                                        .parse(jp);
                                continue;
                            case "analytics":
                                builder.analytics = current == JsonToken.VALUE_NULL ? null : mAnalyticsParser
                                        .parse(jp);
                                continue;
                            case "debugAttributes":
                                builder.debugAttributes = current == JsonToken.VALUE_NULL ? null : mStringParser
                                        .parse(jp);
                                continue;
                            case "trickPlayTimeRange":
                                builder.trickPlayTimeRange = current == JsonToken.VALUE_NULL ? null : mTimeRangeParser
                                        .parse(jp);
                                continue;
                            // A null position is handled the same way as a null version. For
                            // example, "trickplayFramePositionMillis": null throws, the exception
                            // is logged, and the field stays at 0 if it was not set earlier.
                            case "trickplayFramePositionMillis":
                                if (current == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException(
                                            "primitive field trickplayFramePositionMillis can't be null");
                                }
                                builder.trickplayFramePositionMillis = SimpleParsers.parsePrimitiveLong(jp);
                                continue;
                            default:
                                // Skips unknown fields. For "foo": {"x": 1}, the current token is
                                // the opening brace and skipChildren moves to its matching close
                                // brace, so the loop resumes at the next field. On a scalar value,
                                // skipChildren does nothing.
                                jp.skipChildren();
                                continue;
                        }
                    } catch (final JsonContractException e) {
                        // If a failing value left the parser on the start of an object or array,
                        // its contents are skipped so the loop is not thrown off. The failure is
                        // then logged and parsing goes on with the remaining fields, rather than
                        // dropping the whole object.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing XrayTrickplayItem so we may drop this from the response (if field was required). Will try to continue parsing." );
                    }
                }
            }

            // Required fields are checked only after the whole object has been read, because a
            // field that failed inside the loop was only logged. Missing or failed required fields
            // are caught here.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.trickPlayTimeRange, this, "trickPlayTimeRange");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.trickplayFramePositionMillis, this, "trickplayFramePositionMillis");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");

            return builder.build();
        }

        /**
         * The tree-based path. It sets the same fields with the same null rules as the streaming
         * version, but it reads values from child nodes, so no token positioning or skipping is
         * needed.
         */
        @Nonnull
        private XrayTrickplayItem parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {

            // Rejects any node that is not a JSON object before fields are read from it.
            JsonParsingUtils.throwIfNotObject(node, "XrayTrickplayItem");

            final XrayTrickplayItem.Builder builder = new XrayTrickplayItem.Builder();

            // Visits the node's field names in the order Jackson's fieldNames() returns them. Each
            // name is looked up again with get() to reach its value.
            final Iterator<String> nodeIt = node.fieldNames();
            while (nodeIt.hasNext()) {
                final String name = nodeIt.next();
                final JsonNode child = node.get(name);
                try {
                    switch (name) {
                        case "id":
                            builder.id = child.isNull() ? null : mStringParser.parse(child);
                            continue;
                        case "type":
                            builder.type = child.isNull() ? null : mItemTypeParser
                                    .parse(child);
                            continue;
                        case "textMap":
                            builder.textMap = child.isNull() ? null : mTextMapParser
                                    .parse(child);
                            continue;
                        case "imageMap":
                            builder.imageMap = child.isNull() ? null : mImageMapParser
                                    .parse(child);
                            continue;
                        case "linkActionMap":
                            builder.linkActionMap = child.isNull() ? null
                                    : mLinkActionMapParser.parse(child);
                            continue;
                        case "accessibilityMap":
                            builder.accessibilityMap = child.isNull() ? null : mTextMapParser
                                    .parse(child);
                            continue;
                        case "version":
                            if (child.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(child);
                            continue;
                        case "metadata":
                            builder.metadata = child.isNull() ? null : mStringMapParser
                                    .parse(child);
                            continue;
                        case "blueprint":
                            builder.blueprint = child.isNull() ? null : mBlueprintParser
                                    .parse(child);
                            continue;
                        case "analytics":
                            builder.analytics = child.isNull() ? null : mAnalyticsParser
                                    .parse(child);
                            continue;
                        case "debugAttributes":
                            builder.debugAttributes = child.isNull() ? null : mStringParser
                                    .parse(child);
                            continue;
                        case "trickPlayTimeRange":
                            builder.trickPlayTimeRange = child.isNull() ? null : mTimeRangeParser
                                    .parse(child);
                            continue;
                        case "trickplayFramePositionMillis":
                            if (child.isNull()) {
                                throw new JsonContractException(
                                        "primitive field trickplayFramePositionMillis can't be null");
                            }
                            builder.trickplayFramePositionMillis = SimpleParsers.parsePrimitiveLong(child);
                            continue;
                        // Unknown fields are ignored. Because the whole tree is already in memory,
                        // there is nothing to skip.
                        default:
                            continue;
                    }
                } catch (final JsonContractException e) {
                    // Here too, a failed field is logged and skipped, and the loop continues with
                    // the next field name.
                    ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing XrayTrickplayItem so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            // Enforces the same required-field set as the streaming path, so both entry points
            // accept and reject the same content.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.trickPlayTimeRange, this, "trickPlayTimeRange");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.trickplayFramePositionMillis, this, "trickplayFramePositionMillis");
            JsonParsingUtils.checkNotNull(builder.blueprint, this, "blueprint");

            return builder.build();
        }

        /**
         * Streaming entry point. The parser must already be on the object's opening brace when
         * this is called.
         */
        @Nonnull
        @Override
        public XrayTrickplayItem parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The returned token must be passed back to endTrace. The label tells streaming parses
            // apart from tree parses.
            Object token = proxy.beginTrace("XrayTrickplayItem:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Runs in finally, so the trace is closed even when parsing throws.
                proxy.endTrace(token);
            }

        }

        /**
         * Tree entry point. It follows the same trace bracketing as the streaming parse, under the
         * "ParseTree" label.
         */
        @Nonnull
        @Override
        public XrayTrickplayItem parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object token = proxy.beginTrace("XrayTrickplayItem:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
