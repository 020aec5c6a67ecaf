/*
 * Parses a JSON object, either from a streaming Jackson parser or from a JsonNode tree, into an
 * immutable ContinuousPlaybackQueue. The queue adds optional predecessor items and a required
 * autoplay config to the fields it inherits from Collection. Both public parse methods open a
 * trace span and hand off to a matching parseInternal, which fills a mutable Builder field by
 * field using sub-parsers created once in the Parser constructor. A field whose value breaks its
 * contract is reported and left unset instead of aborting the object, and only after every field
 * is read are version, autoplayConfig and type checked for presence. Builder.build then passes the
 * builder to the private constructor, which lets Collection take the inherited fields and
 * validates the two added ones.
 */
package com.amazon.atv.discovery;

import com.amazon.atv.featureconfig.fedrecs.AutoPlayConfig;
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A collection of playable items which will continuously play one after another
 */
public class ContinuousPlaybackQueue extends Collection {
    /**
     * Holds Optional.absent() whenever the builder's predecessorItems was null, which covers both
     * an omitted field and an explicit JSON null, so this field itself is never null.
     */
    public final Optional<Items> predecessorItems;

    /**
     * Autoplay config.
     */
    public final AutoPlayConfig autoplayConfig;

    /**
     * Reachable only through Builder.build. The superclass constructor takes the inherited fields
     * from the same builder. predecessorItems may be missing, but a null autoplayConfig throws
     * NullPointerException here, so a Builder filled by hand must set it before build.
     */
    private ContinuousPlaybackQueue(Builder builder) {
        super(builder);
        this.predecessorItems = Optional.fromNullable(builder.predecessorItems);
        this.autoplayConfig = Preconditions.checkNotNull(builder.autoplayConfig, "Unexpected null field: autoplayConfig");
    }

    /**
     * Two queues are equal only when the Collection part matches and both added fields match.
     * Guava Optional compares by content, so two queues that both lack predecessor items compare
     * equal on that field.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof ContinuousPlaybackQueue)) {
            return false;
        }
        final ContinuousPlaybackQueue that = (ContinuousPlaybackQueue) other;

        return
            super.equals(other) &&
            Objects.equal(this.predecessorItems, that.predecessorItems) &&
            Objects.equal(this.autoplayConfig, that.autoplayConfig);
    }

    /**
     * Mixes the superclass hash with the same two added fields that equals compares, so equal
     * queues always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            predecessorItems,
            autoplayConfig);
    }

    /**
     * Lists only the two fields this class adds; the Collection fields are not included in the
     * output.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("predecessorItems", predecessorItems)
            .add("autoplayConfig", autoplayConfig)
            .toString();
    }

    // -----------------------------------------------------------------------------------------
    // Parser of ContinuousPlaybackQueue objects
    // -----------------------------------------------------------------------------------------
    public static class Parser extends JacksonJsonParserBase<ContinuousPlaybackQueue> {
        // Field Parsers
        // =============
        private final TimeToLive.Parser mTimeToLiveParser;
        /**
         * Maps the JSON "type" value onto a CollectionType constant; type is one of the three
         * fields that must be present after parsing.
         */
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Shared by zoomOutLink and zoomInLink, which both hold a NavigationalAction.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        /**
         * Shared by items and predecessorItems, which both hold an Items value.
         */
        private final Items.Parser mItemsParser;
        /**
         * Reads collectionActionList as a JSON array in which each element is parsed as an Action.
         */
        private final ListParser<Action> mActionListParser;
        /**
         * Reads actionConsequences as a JSON array in which each element is parsed as an
         * ActionConsequence.
         */
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final AutoPlayConfig.Parser mAutoPlayConfigParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Reads itemTypeToActionMap as an object whose string keys each map to an array of Action
         * objects.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * Shared by the four plain-string fields: subtext, debugAttributes, collectionId and text.
         */
        private final SimpleParsers.StringParser mStringParser;

        // Constructor
        // ===========
        public Parser(@Nonnull ObjectMapper objectMapper) {
            // Every sub-parser that takes an ObjectMapper is given this same mapper, and all of
            // them are built once here and then reused for every object this Parser reads.
            super(objectMapper);
            mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mItemsParser = new Items.Parser(objectMapper);
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mAutoPlayConfigParser = new AutoPlayConfig.Parser(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            // Creates its own Action.Parser for the map values instead of reusing the one held by
            // mActionListParser; both are built from the same ObjectMapper.
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            mPresentationDataParser = new PresentationData.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        // Internal Parsers
        // ================
        @Nonnull
        private ContinuousPlaybackQueue parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Collects values as fields arrive, in whatever order the JSON lists them; nothing is
            // checked for presence until the loop has finished.
            Builder builder = new Builder();

            JsonToken currentToken = parser.getCurrentToken();
            // The parser must already be positioned on the object's opening brace when parse is
            // called, and this line checks that against START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, currentToken, parser);
            // Each iteration starts on a token directly inside this object. Sub-parsers consume a
            // whole nested value, so the following nextToken lands on the next field name or on
            // the token that ends the loop.
            for (currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                // Current token is a valid field name
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the field name onto its value, so every branch below starts with
                    // the parser on the value's first token.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();

                    try {
                        switch(fieldName) {
                            case "items":
                                // An explicit JSON null is stored as null without calling the
                                // sub-parser. Every reference-typed field below follows the same
                                // pattern, and a duplicate key simply overwrites the earlier
                                // value.
                                builder.items = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mItemsParser.parse(parser);
                                break;

                            // A null or missing value here becomes an absent Optional in the built
                            // queue.
                            case "predecessorItems":
                                builder.predecessorItems = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mItemsParser.parse(parser);
                                break;

                            // Required: a null stored here is tolerated for now but is reported by
                            // the presence check after the loop.
                            case "autoplayConfig":
                                builder.autoplayConfig = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mAutoPlayConfigParser.parse(parser);
                                break;

                            case "timeToLive":
                                builder.timeToLive = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mTimeToLiveParser.parse(parser);
                                break;

                            case "zoomOutLink":
                                builder.zoomOutLink = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mNavigationalActionParser.parse(parser);
                                break;

                            case "zoomInLink":
                                builder.zoomInLink = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mNavigationalActionParser.parse(parser);
                                break;

                            case "collectionActionList":
                                builder.collectionActionList = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mActionListParser.parse(parser);
                                break;

                            case "actionConsequences":
                                builder.actionConsequences = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mActionConsequencesParser.parse(parser);
                                break;

                            case "presentationData":
                                builder.presentationData = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mPresentationDataParser.parse(parser);
                                break;

                            case "type":
                                builder.type = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mCollectionTypeParser.parse(parser);
                                break;

                            case "subtext":
                                builder.subtext = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mStringParser.parse(parser);
                                break;

                            case "debugAttributes":
                                builder.debugAttributes = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mStringParser.parse(parser);
                                break;

                            case "analytics":
                                builder.analytics = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mAnalyticsParser.parse(parser);
                                break;

                            case "collectionId":
                                builder.collectionId = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mStringParser.parse(parser);
                                break;

                            case "itemTypeToActionMap":
                                builder.itemTypeToActionMap = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mItemTypeToActionMapParser.parse(parser);
                                break;

                            case "text":
                                builder.text = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mStringParser.parse(parser);
                                break;

                            case "version":
                                // version is read as a primitive int, so an explicit null cannot
                                // be stored; it is turned into a contract error, which the catch
                                // below logs, and builder.version is left untouched.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;

                            default:
                                // Skips unknown fields whole. skipChildren jumps past a nested
                                // object or array and does nothing for a scalar, so the loop stays
                                // aligned on field names.
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch(JsonContractException exception) {
                        // Realigns the stream after a failed field. If the parser is still on the
                        // opening token of the bad value, the rest of that value is skipped so the
                        // next iteration sees the following field.
                        parser.skipChildren();
                        // Report error and continue to parse, so we may drop optional field. If this field is required,
                        // we will fail at the end of parsing this object when we check the required fields.
                        ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing " +
                            "ContinuousPlaybackQueue so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                    }
                    
                }
            }

            // Check not null required fields.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            // Required fields are checked only after the loop, because fields may come in any
            // order and a field that failed above was only logged, not rethrown.
            JsonParsingUtils.checkNotNull(builder.autoplayConfig, this, "autoplayConfig");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            // Runs only after the required checks; build hands the builder to the private
            // constructor, which may still throw if autoplayConfig is null.
            return builder.build();
        }

        @Nonnull
        private ContinuousPlaybackQueue parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // The tree path requires an object node. No token position is involved, so unlike the
            // streaming path nothing has to be skipped for unknown or failed fields.
            JsonParsingUtils.throwIfNotObject(node, "ContinuousPlaybackQueue");
            Builder builder = new Builder();

            // Visits the object's field names in the node's own order and fetches each value with
            // node.get.
            Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                String fieldName = fieldNameIter.next();
                JsonNode fieldValue = node.get(fieldName);

                try {
                    switch(fieldName) {
                        case "items":
                            // Same null rule as the streaming path: a NullNode value is stored as
                            // null without calling the sub-parser.
                            builder.items = fieldValue.isNull() ? 
                                    null : mItemsParser.parse(fieldValue);
                            break;

                        case "predecessorItems":
                            builder.predecessorItems = fieldValue.isNull() ? 
                                    null : mItemsParser.parse(fieldValue);
                            break;

                        case "autoplayConfig":
                            builder.autoplayConfig = fieldValue.isNull() ? 
                                    null : mAutoPlayConfigParser.parse(fieldValue);
                            break;

                        case "timeToLive":
                            builder.timeToLive = fieldValue.isNull() ? 
                                    null : mTimeToLiveParser.parse(fieldValue);
                            break;

                        case "zoomOutLink":
                            builder.zoomOutLink = fieldValue.isNull() ? 
                                    null : mNavigationalActionParser.parse(fieldValue);
                            break;

                        case "zoomInLink":
                            builder.zoomInLink = fieldValue.isNull() ? 
                                    null : mNavigationalActionParser.parse(fieldValue);
                            break;

                        case "collectionActionList":
                            builder.collectionActionList = fieldValue.isNull() ? 
                                    null : mActionListParser.parse(fieldValue);
                            break;

                        case "actionConsequences":
                            builder.actionConsequences = fieldValue.isNull() ? 
                                    null : mActionConsequencesParser.parse(fieldValue);
                            break;

                        case "presentationData":
                            builder.presentationData = fieldValue.isNull() ? 
                                    null : mPresentationDataParser.parse(fieldValue);
                            break;

                        case "type":
                            builder.type = fieldValue.isNull() ? 
                                    null : mCollectionTypeParser.parse(fieldValue);
                            break;

                        case "subtext":
                            builder.subtext = fieldValue.isNull() ? 
                                    null : mStringParser.parse(fieldValue);
                            break;

                        case "debugAttributes":
                            builder.debugAttributes = fieldValue.isNull() ? 
                                    null : mStringParser.parse(fieldValue);
                            break;

                        case "analytics":
                            builder.analytics = fieldValue.isNull() ? 
                                    null : mAnalyticsParser.parse(fieldValue);
                            break;

                        case "collectionId":
                            builder.collectionId = fieldValue.isNull() ? 
                                    null : mStringParser.parse(fieldValue);
                            break;

                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = fieldValue.isNull() ? 
                                    null : mItemTypeToActionMapParser.parse(fieldValue);
                            break;

                        case "text":
                            builder.text = fieldValue.isNull() ? 
                                    null : mStringParser.parse(fieldValue);
                            break;

                        case "version":
                            // As on the streaming path, an explicit null for the primitive version
                            // becomes a contract error that is logged, and builder.version is not
                            // set.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            break;

                        default:
                            // Unknown fields are ignored; the tree already holds their values, so
                            // no skipping is needed.
                            break;
                    }
                }
                catch(JsonContractException exception) {
                    // Report error and continue to parse, so we may drop optional field. If this field is required,
                    // we will fail at the end of parsing this object when we check the required fields.
                    ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing " +
                        "ContinuousPlaybackQueue so we may drop this from the response (if field was required). " +
                        "Will try to continue parsing.");
                }
                
            }

            // Check not null required fields.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            // The same three presence checks as the streaming path, run after every field has been
            // visited.
            JsonParsingUtils.checkNotNull(builder.autoplayConfig, this, "autoplayConfig");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        // Overriding Parsers
        // ==================
        @Override
        @Nonnull
        public ContinuousPlaybackQueue parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
        	// Brackets the streaming parse in a trace span; the finally block closes the span even
        	// when parseInternal throws.
        	ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceObj = proxy.beginTrace("ContinuousPlaybackQueue:Parse");
	        try {
	        	return parseInternal(parser);
	        }
	        finally {
	        	proxy.endTrace(traceObj);
	        }
        }

        @Override
        @Nonnull
        public ContinuousPlaybackQueue parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
        	ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
	        // Uses a different trace name from the streaming parse, so the two input paths are
	        // told apart in traces.
	        final Object traceObj = proxy.beginTrace("ContinuousPlaybackQueue:ParseTree");
	        try {
	        	return parseInternal(node);
	        }
	        finally {
	        	proxy.endTrace(traceObj);
	        }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Builder
    // -----------------------------------------------------------------------------------------
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder {
        /**
         * Left null when predecessor items are absent; the constructor turns null into
         * Optional.absent().
         */
        public Items predecessorItems;
        /**
         * Must be non-null by the time build is called, or the constructor throws
         * NullPointerException.
         */
        public AutoPlayConfig autoplayConfig;

        /**
         * Each call creates a new queue from the builder's current values; changing the builder
         * afterwards does not alter a queue that has already been built.
         */
        public ContinuousPlaybackQueue build() {
            return new ContinuousPlaybackQueue(this);
        }
    }
}
