/*
 * Turns JSON into Tile objects and gives them value equality. A Tile adds no fields to Collection,
 * so all of its state comes from a Collection.Builder filled in by Parser. Parser reads one JSON
 * object, either as a stream of tokens or as a JsonNode tree. It sends each known field name to a
 * sub-parser created once in the constructor and writes the result into a Builder. It then checks
 * that version and type were set and builds the Tile. Both public parse methods wrap the internal
 * ones in a begin/end trace pair.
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
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Declares no state of its own; every field and its checks come from Collection's constructor
 * through the builder.
 */
public class Tile extends Collection {

    private Tile(Builder builder) {
        super(builder);
    }

    /**
     * Identity returns true at once. Any object that is not a Tile is unequal, even another
     * Collection with the same fields. For two Tiles the result is Collection's equals.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (obj == this) {
            result = true;
        } else if (!(obj instanceof Tile)) {
            result = false;
        } else {
            Tile other = (Tile)obj;
            result = super.equals(obj);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode hashes a one-element array, so the result is 31 + super.hashCode(). For
        // example, 10 becomes 41. Equal Tiles still share a hash because equality also comes from
        // Collection.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // Adds no fields to the helper, so the output holds only the class name and no inherited
        // values.
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * The fields the parsers assign are inherited from Collection.Builder. build passes this
     * builder to Tile's constructor, which hands it on to Collection.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder {

        public Tile build() {
            return new Tile(this);
        }
    }

    /**
     * Json Parser class to convert Json string to Tile object.
     */
    public static class Parser extends JacksonJsonParserBase<Tile> {
        /**
         * Each sub-parser is created once per Parser and reused for every Tile it parses.
         * mNavigationalActionParser serves both zoomInLink and zoomOutLink.
         */
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mItemsParser = new Items.Parser(objectMapper);
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            // Keys are read as strings and each value as a list of Action. This uses its own
            // Action.Parser instance, separate from the one inside mActionListParser.
            mItemTypeToActionMapParser = MapParser.newParser(
                    SimpleParsers.StringParser.INSTANCE,
                    ListParser.newParser(new Action.Parser(objectMapper)));
            mPresentationDataParser = new PresentationData.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * The parser must be positioned on the object's START_OBJECT token, and checkEqual
         * enforces this. Each pass reads a field name, steps onto its value and dispatches on the
         * name. The only other advance is the nextToken at the bottom of the loop, so each branch
         * must leave the parser on the last token of its value.
         */
        @Nonnull
        private Tile parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Tile.Builder builder = new Tile.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                // Any token that is not a field name is passed over by the nextToken at the end of
                // the loop.
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentField = parser.getCurrentName();
                    currentToken = parser.nextToken();
                    final JsonToken containedValueToken = parser.getCurrentToken();
                    try {
                        switch (currentField) {
                            case "collectionActionList":
                                // Every object-valued field follows the same pattern. A JSON null
                                // leaves the builder field null without calling the sub-parser;
                                // any other value is handed to the sub-parser.
                                builder.collectionActionList = (containedValueToken == JsonToken.VALUE_NULL) ? null : mActionListParser.parse(parser);
                                break;
                            case "analytics":
                                builder.analytics = (containedValueToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(parser);
                                break;
                            case "itemTypeToActionMap":
                                builder.itemTypeToActionMap = (containedValueToken == JsonToken.VALUE_NULL) ? null : mItemTypeToActionMapParser.parse(parser);
                                break;
                            case "actionConsequences":
                                builder.actionConsequences = (containedValueToken == JsonToken.VALUE_NULL) ? null : mActionConsequencesParser.parse(parser);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = (containedValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "zoomInLink":
                                builder.zoomInLink = (containedValueToken == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(parser);
                                break;
                            case "presentationData":
                                builder.presentationData = (containedValueToken == JsonToken.VALUE_NULL) ? null : mPresentationDataParser.parse(parser);
                                break;
                            case "collectionId":
                                builder.collectionId = (containedValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "timeToLive":
                                builder.timeToLive = (containedValueToken == JsonToken.VALUE_NULL) ? null : mTimeToLiveParser.parse(parser);
                                break;
                            case "zoomOutLink":
                                builder.zoomOutLink = (containedValueToken == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(parser);
                                break;
                            case "text":
                                builder.text = (containedValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "version":
                                // version is read as a primitive int, so a JSON null is a contract
                                // error rather than a null value. The exception is caught below
                                // like any sub-parser failure, and version stays unset.
                                if (containedValueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "items":
                                builder.items = (containedValueToken == JsonToken.VALUE_NULL) ? null : mItemsParser.parse(parser);
                                break;
                            case "type":
                                builder.type = (containedValueToken == JsonToken.VALUE_NULL) ? null : mCollectionTypeParser.parse(parser);
                                break;
                            case "subtext":
                                builder.subtext = (containedValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            default:
                                // For an unknown field, skipChildren jumps over a nested object or
                                // array to its closing token. A scalar value needs no skip because
                                // the loop's nextToken moves past it.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, currentField + " failed to parse when parsing Tile so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                currentToken = parser.nextToken();
            }
            // Required fields are checked only after the loop. A field that was absent, JSON null,
            // or reported as failing reaches these checks unset.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        /**
         * Uses the same field mapping over an already built tree. throwIfNotObject rejects a root
         * that is not an object before any field is read. Each value is its own node, so unknown
         * or failing fields need no skipping and the loop simply moves to the next name.
         */
        @Nonnull
        private Tile parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "Tile");
            final Tile.Builder builder = new Tile.Builder();
            Iterator<String> iterator = root.fieldNames();
            while (iterator.hasNext()) {
                String currentField = iterator.next();
                JsonNode containedValueNode = root.get(currentField);
                try {
                    switch (currentField) {
                        case "collectionActionList":
                            builder.collectionActionList = (containedValueNode.isNull()) ? null : mActionListParser.parse(containedValueNode);
                            break;
                        case "analytics":
                            builder.analytics = (containedValueNode.isNull()) ? null : mAnalyticsParser.parse(containedValueNode);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = (containedValueNode.isNull()) ? null : mItemTypeToActionMapParser.parse(containedValueNode);
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = (containedValueNode.isNull()) ? null : mActionConsequencesParser.parse(containedValueNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (containedValueNode.isNull()) ? null : mStringParser.parse(containedValueNode);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink = (containedValueNode.isNull()) ? null : mNavigationalActionParser.parse(containedValueNode);
                            break;
                        case "presentationData":
                            builder.presentationData = (containedValueNode.isNull()) ? null : mPresentationDataParser.parse(containedValueNode);
                            break;
                        case "collectionId":
                            builder.collectionId = (containedValueNode.isNull()) ? null : mStringParser.parse(containedValueNode);
                            break;
                        case "timeToLive":
                            builder.timeToLive = (containedValueNode.isNull()) ? null : mTimeToLiveParser.parse(containedValueNode);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = (containedValueNode.isNull()) ? null : mNavigationalActionParser.parse(containedValueNode);
                            break;
                        case "text":
                            builder.text = (containedValueNode.isNull()) ? null : mStringParser.parse(containedValueNode);
                            break;
                        case "version":
                            if (containedValueNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(containedValueNode);
                            break;
                        case "items":
                            builder.items = (containedValueNode.isNull()) ? null : mItemsParser.parse(containedValueNode);
                            break;
                        case "type":
                            builder.type = (containedValueNode.isNull()) ? null : mCollectionTypeParser.parse(containedValueNode);
                            break;
                        case "subtext":
                            builder.subtext = (containedValueNode.isNull()) ? null : mStringParser.parse(containedValueNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, currentField + " failed to parse when parsing Tile so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        /**
         * Traces the streaming path as Tile:Parse. The finally block ends the trace whether
         * parsing returns or throws.
         */
        @Override
        @Nonnull
        public Tile parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object tok = proxy.beginTrace("Tile:Parse");
            try {
                return parseInternal(parser);
            } finally {
               proxy.endTrace(tok);
            }
        }
            
        /**
         * Tree path, traced as Tile:ParseTree so the two entry points show up separately.
         */
        @Override
        @Nonnull
        public Tile parse(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object tok = proxy.beginTrace("Tile:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(tok);
            }
        }
              
    }

}
