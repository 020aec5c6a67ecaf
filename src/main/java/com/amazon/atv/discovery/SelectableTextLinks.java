/*
 * Models a Collection that also records an integer selected value, and parses it from JSON through
 * either a streaming JsonParser or a JsonNode tree. Both paths read fields into a mutable Builder
 * using sub-parsers built once per Parser, log and skip any field whose value breaks its contract,
 * then check version and type before building. selected is a primitive int and is never checked
 * after parsing, so an absent or refused value leaves 0, or an earlier value, in place. Each
 * public parse call runs inside a trace that a finally block closes.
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
 * Carries the Collection fields plus selected; the private constructor means instances come only
 * from Builder.build.
 */
public class SelectableTextLinks extends Collection {
    /**
     * Primitive, so it can never be null; a JSON object that lacks selected produces 0.
     */
    public final int selected;
    
    /**
     * Copies selected straight from the builder with no range check, so any int is accepted,
     * negative values included.
     */
    private SelectableTextLinks(@SuppressWarnings("OptionalUsedAsFieldOrParameterType") @Nonnull final SelectableTextLinks.Builder builder) {
        super(builder);
        selected = builder.selected;
    }
    
    /**
     * Returns true only for another SelectableTextLinks, checked with instanceof, whose inherited
     * fields match by Collection.equals and whose selected value is the same; Objects.equal boxes
     * the two ints and compares them by value.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof SelectableTextLinks)) {
            return false;
        } else {
            final SelectableTextLinks other = (SelectableTextLinks)obj;
            return (super.equals(obj) && Objects.equal(selected, other.selected));
        }
    }
    
    /**
     * Combines the inherited hash with the boxed selected value, in line with what equals
     * compares.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), selected);
    }
    
    /**
     * Prints only selected; the inherited fields are not included.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("selected", selected).toString();
    }
    
    /**
     * Mutable, unsynchronized holder that the parser fills one field at a time; selected starts at
     * 0, and each build call copies whatever the fields hold at that moment.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder {
        /**
         * Plain int with Java's default of 0 until the parser assigns it.
         */
        public int selected;
        
        @Nonnull
        public SelectableTextLinks build() {
            return new SelectableTextLinks(this);
        }
    }
    /**
     * Reads a SelectableTextLinks from JSON. The sub-parsers below are made once in the
     * constructor and reused on every call, while each parse builds into its own local Builder.
     */
    public static class Parser extends JacksonJsonParserBase<SelectableTextLinks> {
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * One instance serves both zoomInLink and zoomOutLink.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * Shared by collectionId, debugAttributes, subtext and text.
         */
        private final SimpleParsers.StringParser mStringParser;
        
        /**
         * All sub-parsers are built from the one mapper passed in here.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mTimeToLiveParser = new TimeToLive.Parser(mapper);
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            mItemsParser = new Items.Parser(mapper);
            mActionListParser = ListParser.newParser(new Action.Parser(mapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(mapper));
            mAnalyticsParser = new Analytics.Parser(mapper);
            // String keys mapped to action lists; this map parser wraps its own Action.Parser,
            // separate from the one inside mActionListParser.
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(mapper)));
            mPresentationDataParser = new PresentationData.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Streaming path; the parser must already be on the object's START_OBJECT token. For
         * {"selected":2,"version":1,"type":...,"extra":[1,2]}, selected becomes 2, version 1, type
         * goes through the enum parser, and the unknown array is skipped whole by skipChildren.
         */
        @Nonnull
        @SuppressWarnings({"PMD.CyclomaticComplexity", "VariableNamingConventions"})
        private SelectableTextLinks parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final SelectableTextLinks.Builder builder = new SelectableTextLinks.Builder();
            
            // Rejects a call whose current token is not START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            // Each branch must consume its whole value, so that the next token at this level is a
            // field name or the token that ends the loop.
            for (JsonToken jsonToken = parser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = parser.nextToken()) {
                // We expect only field name to be here
                if (jsonToken == JsonToken.FIELD_NAME) {
                    // Saved before moving to the value, so it is still available for dispatch and
                    // for the error message.
                    final String fieldName = parser.getCurrentName();
                    // advance past the field name
                    parser.nextToken();
                    // This value token decides whether the field is stored as null or handed to a
                    // sub-parser, which starts reading from it.
                    final JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            // A null selected throws a contract exception that the catch logs;
                            // builder.selected then keeps 0, or the value from an earlier selected
                            // entry in the same object.
                            case "selected":
                                // Case for parsing Selected
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field selected can't be null");
                                }
                                builder.selected = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "collectionId":
                                // Case for parsing CollectionId
                                builder.collectionId = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "analytics":
                                // Case for parsing Analytics
                                builder.analytics = (currentToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(parser);
                                break;
                            case "collectionActionList":
                                // Case for parsing CollectionActionList
                                builder.collectionActionList = (currentToken == JsonToken.VALUE_NULL) ? null : mActionListParser.parse(parser);
                                break;
                            case "actionConsequences":
                                // Case for parsing ActionConsequences
                                builder.actionConsequences = (currentToken == JsonToken.VALUE_NULL) ? null : mActionConsequencesParser.parse(parser);
                                break;
                            case "debugAttributes":
                                // Case for parsing DebugAttributes
                                builder.debugAttributes = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "subtext":
                                // Case for parsing Subtext
                                builder.subtext = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "zoomOutLink":
                                // Case for parsing ZoomOutLink
                                builder.zoomOutLink = (currentToken == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(parser);
                                break;
                            case "text":
                                // Case for parsing Text
                                builder.text = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "presentationData":
                                // Case for parsing PresentationData
                                builder.presentationData = (currentToken == JsonToken.VALUE_NULL) ? null : mPresentationDataParser.parse(parser);
                                break;
                            case "timeToLive":
                                // Case for parsing TimeToLive
                                builder.timeToLive = (currentToken == JsonToken.VALUE_NULL) ? null : mTimeToLiveParser.parse(parser);
                                break;
                            case "items":
                                // Case for parsing Items
                                builder.items = (currentToken == JsonToken.VALUE_NULL) ? null : mItemsParser.parse(parser);
                                break;
                            case "itemTypeToActionMap":
                                // Case for parsing ItemTypeToActionMap
                                builder.itemTypeToActionMap = (currentToken == JsonToken.VALUE_NULL) ? null : mItemTypeToActionMapParser.parse(parser);
                                break;
                            case "zoomInLink":
                                // Case for parsing ZoomInLink
                                builder.zoomInLink = (currentToken == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(parser);
                                break;
                            // version is handled like selected: a null is refused rather than
                            // stored.
                            case "version":
                                // Case for parsing Version
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            // A null type is stored, unlike version, and is left for the check
                            // after the loop.
                            case "type":
                                // Case for parsing Type
                                builder.type = (currentToken == JsonToken.VALUE_NULL) ? null : mCollectionTypeParser.parse(parser);
                                break;
                            // Unknown names are skipped; skipChildren passes over a whole object
                            // or array and does nothing for a scalar.
                            default:
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Skips the failed value if the parser still sits on its opening container
                        // token, so the loop can resume at the next field.
                        parser.skipChildren();
                        // Only contract failures are caught and logged here; IOException and
                        // JsonParseException end the parse. Whatever the builder already holds for
                        // this field stays in place.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SelectableTextLinks so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Only version and type are checked; selected has no null state, so it never counts as
            // required here.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
        
        /**
         * Tree path: the same field handling as the streaming path, but values are fetched by name
         * from the node, so no token position has to be managed.
         */
        @Nonnull
        @SuppressWarnings({"PMD.CyclomaticComplexity", "VariableNamingConventions"})
        private SelectableTextLinks parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // Refuses a root node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "SelectableTextLinks");
            final SelectableTextLinks.Builder builder = new SelectableTextLinks.Builder();
            
            // Visits the node's field names in their iteration order.
            Iterator<String> fieldNameIterator = rootNode.fieldNames();
            while (fieldNameIterator.hasNext()){
                final String fieldName = fieldNameIterator.next();
                // Never null, since the name comes from this node's own field list; isNull below
                // tests only for a JSON null value.
                final JsonNode fieldJsonNode = rootNode.get(fieldName);
                try {
                    switch(fieldName) {
                        // Same rule as the streaming path: a null is refused and logged, and
                        // selected keeps 0 or an earlier value.
                        case "selected":
                            // Case for parsing Selected
                            if (fieldJsonNode.isNull()) {
                                throw new JsonContractException("primitive field selected can't be null");
                            }
                            builder.selected = SimpleParsers.parsePrimitiveInt(fieldJsonNode);
                            break;
                        case "collectionId":
                            // Case for parsing CollectionId
                            builder.collectionId = fieldJsonNode.isNull() ? null : mStringParser.parse(fieldJsonNode);
                            break;
                        case "analytics":
                            // Case for parsing Analytics
                            builder.analytics = fieldJsonNode.isNull() ? null : mAnalyticsParser.parse(fieldJsonNode);
                            break;
                        case "collectionActionList":
                            // Case for parsing CollectionActionList
                            builder.collectionActionList = fieldJsonNode.isNull() ? null : mActionListParser.parse(fieldJsonNode);
                            break;
                        case "actionConsequences":
                            // Case for parsing ActionConsequences
                            builder.actionConsequences = fieldJsonNode.isNull() ? null : mActionConsequencesParser.parse(fieldJsonNode);
                            break;
                        case "debugAttributes":
                            // Case for parsing DebugAttributes
                            builder.debugAttributes = fieldJsonNode.isNull() ? null : mStringParser.parse(fieldJsonNode);
                            break;
                        case "subtext":
                            // Case for parsing Subtext
                            builder.subtext = fieldJsonNode.isNull() ? null : mStringParser.parse(fieldJsonNode);
                            break;
                        case "zoomOutLink":
                            // Case for parsing ZoomOutLink
                            builder.zoomOutLink = fieldJsonNode.isNull() ? null : mNavigationalActionParser.parse(fieldJsonNode);
                            break;
                        case "text":
                            // Case for parsing Text
                            builder.text = fieldJsonNode.isNull() ? null : mStringParser.parse(fieldJsonNode);
                            break;
                        case "presentationData":
                            // Case for parsing PresentationData
                            builder.presentationData = fieldJsonNode.isNull() ? null : mPresentationDataParser.parse(fieldJsonNode);
                            break;
                        case "timeToLive":
                            // Case for parsing TimeToLive
                            builder.timeToLive = fieldJsonNode.isNull() ? null : mTimeToLiveParser.parse(fieldJsonNode);
                            break;
                        case "items":
                            // Case for parsing Items
                            builder.items = fieldJsonNode.isNull() ? null : mItemsParser.parse(fieldJsonNode);
                            break;
                        case "itemTypeToActionMap":
                            // Case for parsing ItemTypeToActionMap
                            builder.itemTypeToActionMap = fieldJsonNode.isNull() ? null : mItemTypeToActionMapParser.parse(fieldJsonNode);
                            break;
                        case "zoomInLink":
                            // Case for parsing ZoomInLink
                            builder.zoomInLink = fieldJsonNode.isNull() ? null : mNavigationalActionParser.parse(fieldJsonNode);
                            break;
                        // Null is refused here too, and the catch leaves builder.version
                        // unchanged.
                        case "version":
                            // Case for parsing Version
                            if (fieldJsonNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldJsonNode);
                            break;
                        // A null type is stored as null and then meets the check after the loop.
                        case "type":
                            // Case for parsing Type
                            builder.type = fieldJsonNode.isNull() ? null : mCollectionTypeParser.parse(fieldJsonNode);
                            break;
                        // Unknown fields need nothing done, because no stream is being consumed.
                        default:
                            // Ignore unknown fields
                    }
                } catch (final JsonContractException e) {
                    // No skipping is needed after a failure here; the loop just takes the next
                    // name.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SelectableTextLinks so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The same checks as the streaming path; selected is again left unchecked.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
        
        /**
         * Public streaming entry point; finally closes the trace whether parseInternal returns or
         * throws.
         */
        @Nonnull
        @Override
        public SelectableTextLinks parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SelectableTextLinks:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        /**
         * Public tree entry point, traced under its own name so tree parses can be told apart from
         * streaming ones.
         */
        @Nonnull
        @Override
        public SelectableTextLinks parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SelectableTextLinks:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
