/*
 * Represents an item whose display is described by a blueprint, along with keyed maps of text,
 * accessibility strings, images and link actions, and reads such items from JSON. The nested
 * Parser accepts either a streaming token parser or a tree node. Both paths fill a mutable Builder
 * one field at a time, then require type, version, id and blueprint before calling build. The
 * constructor then wraps the optional maps in Optional and rejects a null id or blueprint. A
 * contract failure on one field is reported through the service proxy and parsing goes on, so a
 * bad optional field is dropped while a bad required one fails the final checks.
 */
package com.amazon.atv.discovery;

import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * [Item] which supports [Blueprint].
 */
public class BlueprintedItem extends Item {
    
    /**
     * Absent when the JSON omits the field or gives an explicit null. It is read with the same
     * string-to-string map parser as textMap.
     */
    public final Optional<ImmutableMap<String, String>> accessibilityMap;

    public final Optional<ImmutableMap<String, Image>> imageMap;

    /**
     * Never null on a constructed instance, because the constructor checks it.
     */
    public final String id;

    public final Optional<ImmutableMap<String, NavigationalActionBase>> linkActionMap;

    public final Optional<ImmutableMap<String, String>> textMap;

    /**
     * Never null on a constructed instance. The parser also requires it before calling build.
     */
    public final Blueprint blueprint;

    /**
     * super(builder) runs first and sets the inherited fields. Optional.fromNullable turns a null
     * builder map into an absent value rather than a null field. checkNotNull throws
     * NullPointerException with the given message when id or blueprint is unset, which also covers
     * builders filled by hand outside the parser.
     */
    protected BlueprintedItem(@Nonnull final BlueprintedItem.Builder builder) {
        super(builder);
        accessibilityMap = Optional.fromNullable(builder.accessibilityMap);
        imageMap = Optional.fromNullable(builder.imageMap);
        id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        linkActionMap = Optional.fromNullable(builder.linkActionMap);
        textMap = Optional.fromNullable(builder.textMap);
        blueprint = Preconditions.checkNotNull(builder.blueprint, "Unexpected null field: blueprint");
    }

    /**
     * Uses instanceof as the type test, then requires the inherited state to match through
     * super.equals and all six fields declared here to match. Two absent Optionals compare equal,
     * so an omitted map and an explicit JSON null give equal items.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof BlueprintedItem)) {
            return false;
        }
        BlueprintedItem other = (BlueprintedItem) obj;
        return super.equals(obj)
            && Objects.equal(accessibilityMap, other.accessibilityMap)
            && Objects.equal(imageMap, other.imageMap)
            && Objects.equal(id, other.id)
            && Objects.equal(linkActionMap, other.linkActionMap)
            && Objects.equal(textMap, other.textMap)
            && Objects.equal(blueprint, other.blueprint)
            ;
    }

    /**
     * Mixes the inherited hash with the same six fields that equals compares, so items that are
     * equal also hash the same.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
                accessibilityMap,
                imageMap,
                id,
                linkActionMap,
                textMap,
                blueprint
                );
    }

    /**
     * Lists only the six fields declared in this class. The inherited fields do not appear in the
     * output.
     */
    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("accessibilityMap", accessibilityMap)
                .add("imageMap", imageMap)
                .add("id", id)
                .add("linkActionMap", linkActionMap)
                .add("textMap", textMap)
                .add("blueprint", blueprint)
                .toString();
    }

    /**
     * Public mutable fields with no checks of their own. All validation happens in the constructor
     * that build calls. Not thread-safe, so each parse creates and fills its own builder.
     */
    @VisibleForTesting
    
    @NotThreadSafe
    public static class Builder extends Item.Builder {

        public ImmutableMap<String, String> accessibilityMap;

        public ImmutableMap<String, Image> imageMap;

        public String id;

        public ImmutableMap<String, NavigationalActionBase> linkActionMap;

        public ImmutableMap<String, String> textMap;

        public Blueprint blueprint;

        /**
         * Each call makes a new instance from the builder's current field values. It throws
         * NullPointerException if id or blueprint is still null.
         */
        @Nonnull
        public BlueprintedItem build() {
            return new BlueprintedItem(this);
        }
    }

    /**
     * Parser class for BlueprintedItem.
     */
    public static class Parser extends JacksonJsonParserBase<BlueprintedItem> {
        /**
         * Shared by accessibilityMap and textMap. It is built where it is declared because, unlike
         * the parsers set in the constructor, it needs no mapper.
         */
        private final MapParser<String, String> mTextMapParser = MapParser.newParser(
                SimpleParsers.StringParser.INSTANCE,
                SimpleParsers.StringParser.INSTANCE);
        private final MapParser<String, Image> mImageMapParser;
        private final MapParser<String, NavigationalActionBase> mLinkActionMapParser; 
        private final EnumParser<ItemType> mItemTypeParser;
        /**
         * Built the same way as mTextMapParser and used only for the inherited metadata field.
         */
        private final MapParser<String, String> mStringMapParser;
        private final com.amazon.atv.discovery.Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final com.amazon.atv.discovery.Blueprint.Parser mBlueprintParser;

        /**
         * The image, link-action, analytics and blueprint parsers take the mapper, so they are
         * built here. The enum parser maps the JSON "type" value onto ItemType.
         */
        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            mImageMapParser = MapParser.newParser(
                SimpleParsers.StringParser.INSTANCE,
                new com.amazon.atv.discovery.Image.Parser(mapper));
            mLinkActionMapParser = MapParser.newParser(
                SimpleParsers.StringParser.INSTANCE, 
                new com.amazon.atv.discovery.NavigationalActionBase.Parser(mapper));
            mItemTypeParser = EnumParser.newParser(ItemType.class);
            mStringMapParser = MapParser.newParser(
                SimpleParsers.StringParser.INSTANCE,
                SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new com.amazon.atv.discovery.Analytics.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mBlueprintParser = new com.amazon.atv.discovery.Blueprint.Parser(mapper);
        }

        /**
         * Precondition: the current token is the START_OBJECT of the item. Each field branch
         * consumes its value and re-reads the current token, leaving it on the value's last token.
         * The nextToken at the bottom of the loop then moves to the next field name or past the
         * object.
         */
        @Nonnull
        private BlueprintedItem parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            BlueprintedItem.Builder objectBuilder = new BlueprintedItem.Builder();
            JsonToken currentToken = jp.getCurrentToken();
            // Fails at once when the parser is not positioned on an object start, for example on
            // an array or a scalar.
            JsonValidator.checkEqual(START_OBJECT, currentToken, jp);
            // Step inside the object so the loop starts on the first field name, or on END_OBJECT
            // for an empty object.
            currentToken = jp.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                switch (currentToken) {
                case FIELD_NAME:
                    final String fieldName = jp.getCurrentName();
                    // Advance from the field name to its value, so the VALUE_NULL checks below
                    // look at the value itself.
                    currentToken = jp.nextToken();
                    try {
                        switch (fieldName) {
                        case "accessibilityMap":
                            // An explicit JSON null stores null, which has the same result as
                            // leaving the field out.
                            objectBuilder.accessibilityMap = currentToken == VALUE_NULL ? null : mTextMapParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        case "type":
                            objectBuilder.type = currentToken == VALUE_NULL ? null : mItemTypeParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        case "imageMap":
                            objectBuilder.imageMap = currentToken == VALUE_NULL ? null : mImageMapParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        case "version":
                            // A null version is thrown as a contract error instead of being
                            // stored. The handler below catches it, reports it and moves on, so
                            // version may then be unset when the required-field checks run.
                            if (currentToken == VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                objectBuilder.version = SimpleParsers.parsePrimitiveInt(jp);
                                currentToken = jp.getCurrentToken();
                            }
                            break;
                        case "id":
                            objectBuilder.id = currentToken == VALUE_NULL ? null : mStringParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        case "linkActionMap":
                            objectBuilder.linkActionMap = currentToken == VALUE_NULL ? null : mLinkActionMapParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        case "textMap":
                            objectBuilder.textMap = currentToken == VALUE_NULL ? null : mTextMapParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        case "metadata":
                            objectBuilder.metadata = currentToken == VALUE_NULL ? null : mStringMapParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        case "blueprint":
                            objectBuilder.blueprint = currentToken == VALUE_NULL ? null : mBlueprintParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        case "analytics":
                            objectBuilder.analytics = currentToken == VALUE_NULL ? null : mAnalyticsParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        case "debugAttributes":
                            objectBuilder.debugAttributes = currentToken == VALUE_NULL ? null : mStringParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        default:
                            // Unknown field: skipChildren jumps over a nested object or array
                            // value so its contents are not read as fields of this item. A scalar
                            // value is already a single token.
                            jp.skipChildren();
                            currentToken = jp.getCurrentToken();
                            break;
                        }
                    } catch (JsonContractException e) {
                        // Once a field fails, this moves past the rest of the value when the
                        // current token opens a container, so the loop resumes at the next field
                        // name.
                        jp.skipChildren();
                        // Report the failed field and keep parsing the remaining fields.
                        final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
                        // The exception is reported and then swallowed, so this field stays at its
                        // earlier value, usually null.
                        serviceTypesProxy.exception(e, fieldName + " failed to parse when parsing BlueprintedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                    break;
                default:
                    break;
                }
                // The one place in the loop that advances past a finished value. Each branch above
                // depends on this to reach the next field.
                currentToken = jp.nextToken();
            }
            // Runs after every field has been seen, so field order in the JSON does not matter. A
            // required field that was missing, null or failed to parse is caught here, even though
            // its own error was only reported.
            JsonParsingUtils.checkNotNull(objectBuilder.type, this, "type");
            JsonParsingUtils.checkNotNull(objectBuilder.version, this, "version");
            JsonParsingUtils.checkNotNull(objectBuilder.id, this, "id");
            JsonParsingUtils.checkNotNull(objectBuilder.blueprint, this, "blueprint");
            return objectBuilder.build();
        }

        /**
         * Tree counterpart of the streaming method, with the same field table. It needs no token
         * bookkeeping, because each value is a complete node taken by name.
         */
        @Nonnull
        private BlueprintedItem parseInternal(@Nonnull final JsonNode tree) throws IOException,
                JsonContractException {
            // Rejects a node that is not a JSON object before any fields are read.
            JsonParsingUtils.throwIfNotObject(tree, "BlueprintedItem");
            BlueprintedItem.Builder objectBuilder = new BlueprintedItem.Builder();
            Iterator<String> iter = tree.fieldNames();
            while (iter.hasNext()) {
                final String fieldName = iter.next();
                // The value node for this field. A JSON null arrives as a node whose isNull is
                // true, which the branches below map to a null builder field.
                final JsonNode value = tree.get(fieldName);
                try {
                    switch (fieldName) {
                    case "accessibilityMap":
                        objectBuilder.accessibilityMap = value.isNull() ? null : mTextMapParser.parse(value);
                        break;
                    case "type":
                        objectBuilder.type = value.isNull() ? null : mItemTypeParser.parse(value);
                        break;
                    case "imageMap":
                        objectBuilder.imageMap = value.isNull() ? null : mImageMapParser.parse(value);
                        break;
                    case "version":
                        if (value.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        } else {
                            objectBuilder.version = SimpleParsers.parsePrimitiveInt(value);
                        }
                        break;
                    case "id":
                        objectBuilder.id = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "linkActionMap":
                        objectBuilder.linkActionMap = value.isNull() ? null : mLinkActionMapParser.parse(value);
                        break;
                    case "textMap":
                        objectBuilder.textMap = value.isNull() ? null : mTextMapParser.parse(value);
                        break;
                    case "metadata":
                        objectBuilder.metadata = value.isNull() ? null : mStringMapParser.parse(value);
                        break;
                    case "blueprint":
                        objectBuilder.blueprint = value.isNull() ? null : mBlueprintParser.parse(value);
                        break;
                    case "analytics":
                        objectBuilder.analytics = value.isNull() ? null : mAnalyticsParser.parse(value);
                        break;
                    case "debugAttributes":
                        objectBuilder.debugAttributes = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    // Unknown fields need no skipping here, because the tree already holds the
                    // whole value.
                    default:
                        // ignore other fields
                        break;
                    }
                } catch (JsonContractException e) {
                    // Report the failed field and keep parsing the remaining fields.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
                    serviceTypesProxy.exception(e, fieldName + " failed to parse when parsing BlueprintedItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required-field rule as the streaming path: type, version, id and blueprint must
            // all be set.
            JsonParsingUtils.checkNotNull(objectBuilder.type, this, "type");
            JsonParsingUtils.checkNotNull(objectBuilder.version, this, "version");
            JsonParsingUtils.checkNotNull(objectBuilder.id, this, "id");
            JsonParsingUtils.checkNotNull(objectBuilder.blueprint, this, "blueprint");
            return objectBuilder.build();
        }

        /**
         * Starts a trace before parsing and ends it in finally, so the trace is closed even when
         * parsing throws. The token from beginTrace is the handle passed back to endTrace.
         */
        @Nonnull
        @Override
        public BlueprintedItem parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object traceToken = serviceTypesProxy.beginTrace("BlueprintedItem:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        /**
         * Same tracing wrapper as the streaming parse, but with a separate label so tree parses
         * can be told apart.
         */
        @Nonnull
        @Override
        public BlueprintedItem parse(@Nonnull final JsonNode tree) throws IOException,
                JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object traceToken = serviceTypesProxy.beginTrace("BlueprintedItem:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
