/*
 * Defines a Collection variant that also carries a required seed, plus a Jackson-based parser that
 * builds it from JSON. Parsing can start from a streaming JsonParser or from an already-read
 * JsonNode tree. Both paths fill a mutable Builder one field at a time, passing each value to a
 * sub-parser created once in the Parser constructor, then check the required fields and call
 * build. A field whose value breaks its contract is logged through ServiceTypesProxy and skipped
 * instead of aborting the whole object, so the final required-field checks decide the outcome.
 * Each public parse call runs inside a trace that a finally block closes.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Holds the inherited Collection fields plus a final seed; the constructor is private, so
 * instances come only from Builder.build.
 */
public class SeededGridPreview extends Collection {
    /**
     * Guaranteed non-null once construction succeeds, because the constructor rejects a null seed.
     */
    @Nonnull
    public final Seed seed;
    
    /**
     * Lets the Collection constructor take the inherited fields from the builder, then fails fast
     * with a NullPointerException carrying the message below if seed is still null; later changes
     * to the builder do not change the seed reference stored here.
     */
    private SeededGridPreview(@SuppressWarnings("OptionalUsedAsFieldOrParameterType") @Nonnull final SeededGridPreview.Builder builder) {
        super(builder);
        seed = Preconditions.checkNotNull(builder.seed, "Unexpected null field: seed");
    }
    
    /**
     * Returns true only for another SeededGridPreview, checked with instanceof, whose inherited
     * fields match by Collection.equals and whose seed matches by Seed.equals.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof SeededGridPreview)) {
            return false;
        } else {
            final SeededGridPreview other = (SeededGridPreview)obj;
            // super.equals gets the original obj, and because of the short-circuit the seed is
            // compared only when the inherited fields already match.
            return (super.equals(obj) && Objects.equal(seed, other.seed));
        }
    }
    
    /**
     * Mixes the inherited hash with seed's hash, so two objects that are equal under equals also
     * get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), seed);
    }
    
    /**
     * The output lists only seed; inherited Collection fields do not appear in it.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("seed", seed).toString();
    }
    
    /**
     * Mutable holder whose public fields the parser assigns one at a time; it is not synchronized,
     * so a builder should stay on one thread until build is called. build does not reset the
     * fields, so each call makes a new instance from the builder's current state.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder {
        /**
         * Starts as null; build throws if it is still null when called.
         */
        @Nonnull
        public Seed seed;
        
        @Nonnull
        public SeededGridPreview build() {
            return new SeededGridPreview(this);
        }
    }
    /**
     * Turns a JSON object into a SeededGridPreview. The sub-parsers below are created once per
     * Parser and reused on every call, while each parse keeps its progress in its own local
     * Builder.
     */
    public static class Parser extends JacksonJsonParserBase<SeededGridPreview> {
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Shared by zoomInLink and zoomOutLink, which both hold a NavigationalAction.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * One string parser serves collectionId, debugAttributes, subtext and text.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final Seed.Parser mSeedParser;
        
        /**
         * Builds every sub-parser from the same mapper; the Parser holds no other state between
         * calls.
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
            // Maps each item-type string key to a list of actions; it gets its own Action.Parser
            // instead of reusing the one wrapped by mActionListParser.
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(mapper)));
            mPresentationDataParser = new PresentationData.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mSeedParser = new Seed.Parser(mapper);
        }
        
        /**
         * Streaming path; the caller must have the parser positioned on the object's START_OBJECT
         * token. For {"version":null,"seed":{...},"type":...}, version throws a contract exception
         * that is logged, seed and type are then parsed, and the post-loop checks run against
         * whatever builder.version holds.
         */
        @Nonnull
        @SuppressWarnings({"PMD.CyclomaticComplexity", "VariableNamingConventions"})
        private SeededGridPreview parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final SeededGridPreview.Builder builder = new SeededGridPreview.Builder();
            
            // Rejects a call made while the current token is anything other than START_OBJECT, for
            // example when the caller has not yet stepped onto the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            // Each pass reads the next token at this object's level, so every branch must consume
            // its whole value; that way the next token is either a field name or the token that
            // ends the loop.
            for (JsonToken jsonToken = parser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = parser.nextToken()) {
                // We expect only field name to be here
                if (jsonToken == JsonToken.FIELD_NAME) {
                    // Captured before advancing, so the name stays available for dispatch and for
                    // the error log in the catch.
                    final String fieldName = parser.getCurrentName();
                    // advance past the field name
                    parser.nextToken();
                    // The value's first token chooses between storing null and handing the value
                    // to a sub-parser, which starts reading from this same token.
                    final JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            // An explicit JSON null stores null, which the seed check after the
                            // loop then sees just as if the field had never appeared.
                            case "seed":
                                // Case for parsing Seed
                                builder.seed = (currentToken == JsonToken.VALUE_NULL) ? null : mSeedParser.parse(parser);
                                break;
                            case "actionConsequences":
                                // Case for parsing ActionConsequences
                                builder.actionConsequences = (currentToken == JsonToken.VALUE_NULL) ? null : mActionConsequencesParser.parse(parser);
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
                            // A null version is refused with a contract exception instead of being
                            // stored; the catch below logs it and leaves builder.version as it
                            // was.
                            case "version":
                                // Case for parsing Version
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            // Unlike version, a null type is stored as null instead of throwing,
                            // and only the check after the loop looks at it.
                            case "type":
                                // Case for parsing Type
                                builder.type = (currentToken == JsonToken.VALUE_NULL) ? null : mCollectionTypeParser.parse(parser);
                                break;
                            // Unknown names are passed over. For an object or array value,
                            // skipChildren jumps to its matching end token; for a scalar it does
                            // nothing, and the loop's next nextToken steps past it.
                            default:
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // If a sub-parser failed while the parser still sits on an opening
                        // container token, this skips that container so the loop can resume at the
                        // next field name; on any other token skipChildren has no effect.
                        parser.skipChildren();
                        // Only JsonContractException is caught, so IOException and
                        // JsonParseException leave the method at once. The failed field keeps its
                        // earlier builder value, and parsing goes on with the next field.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SeededGridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Required fields are checked only after every field has been read, so their order in
            // the JSON does not matter, and a field that failed in the loop is checked here too.
            JsonParsingUtils.checkNotNull(builder.seed, this, "seed");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // build checks seed for null a second time, through Preconditions in the constructor.
            return builder.build();
        }
        
        /**
         * Tree path over an already-parsed JsonNode. It uses the same field dispatch as the
         * streaming path, but looks values up by name, so there is no token position to track or
         * skip.
         */
        @Nonnull
        @SuppressWarnings({"PMD.CyclomaticComplexity", "VariableNamingConventions"})
        private SeededGridPreview parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // Refuses a root that is not a JSON object, such as an array or a string, before
            // reading any field.
            JsonParsingUtils.throwIfNotObject(rootNode, "SeededGridPreview");
            final SeededGridPreview.Builder builder = new SeededGridPreview.Builder();
            
            // Fields are visited in the node's own iteration order, and each value is fetched by
            // its name.
            Iterator<String> fieldNameIterator = rootNode.fieldNames();
            while (fieldNameIterator.hasNext()){
                final String fieldName = fieldNameIterator.next();
                // get returns a node here because the name came from this node's own field list,
                // so isNull below tests only for a JSON null value.
                final JsonNode fieldJsonNode = rootNode.get(fieldName);
                try {
                    switch(fieldName) {
                        case "seed":
                            // Case for parsing Seed
                            builder.seed = fieldJsonNode.isNull() ? null : mSeedParser.parse(fieldJsonNode);
                            break;
                        case "actionConsequences":
                            // Case for parsing ActionConsequences
                            builder.actionConsequences = fieldJsonNode.isNull() ? null : mActionConsequencesParser.parse(fieldJsonNode);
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
                        // Refuses null exactly as the streaming path does; the catch logs the
                        // refusal, and the field keeps its earlier value.
                        case "version":
                            // Case for parsing Version
                            if (fieldJsonNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldJsonNode);
                            break;
                        case "type":
                            // Case for parsing Type
                            builder.type = fieldJsonNode.isNull() ? null : mCollectionTypeParser.parse(fieldJsonNode);
                            break;
                        // Nothing is read from a stream here, so an unknown field needs no
                        // skipping.
                        default:
                            // Ignore unknown fields
                    }
                } catch (final JsonContractException e) {
                    // Unlike the streaming catch, no repositioning is needed; the loop simply
                    // moves on to the next name.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SeededGridPreview so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The same three required-field checks as the streaming path, run after every name has
            // been visited.
            JsonParsingUtils.checkNotNull(builder.seed, this, "seed");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
        
        /**
         * Public streaming entry point. The trace started here is ended in finally whether
         * parseInternal returns or throws, and any exception passes through unchanged.
         */
        @Nonnull
        @Override
        public SeededGridPreview parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SeededGridPreview:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        /**
         * Public tree entry point. It is traced under a different name from the streaming entry
         * point, so the two kinds of parse can be told apart.
         */
        @Nonnull
        @Override
        public SeededGridPreview parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("SeededGridPreview:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
