/*
 * Defines a collection subtype whose value state lives entirely in the Collection base class, plus
 * a builder and a Jackson-based parser that fills it from JSON. The parser has two entry points,
 * one for a token stream and one for an already-built tree, and each wraps its work in a named
 * trace on the ServiceTypesProxy singleton before delegating to a matching parseInternal. Both
 * internal methods walk the object's fields and hand each known field to a dedicated sub-parser
 * held in a final field. Each stores the result on a fresh Builder and logs a field's contract
 * failure instead of propagating it. After the walk, both require version and type before calling
 * build.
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Adds no fields of its own; all state, including every field the parser sets on the builder,
 * belongs to the base class.
 */
public class BannerCarousel extends Collection {
    /**
     * Private, so instances come only from Builder.build; the base constructor copies the
     * builder's values.
     */
    private BannerCarousel(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof BannerCarousel)) {
            return false;
        }
        BannerCarousel compare = (BannerCarousel) o;
        // Once the other object is known to be a BannerCarousel, equality is decided entirely by
        // the base-class fields.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Derived only from the base hash, which keeps it consistent with equals; Objects.hashCode
        // of a single value is 31 plus that value's hash, so a base hash of 5 gives 36.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * Builder for APS BannerCarousel.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder {
        /** Create a new BannerCarousel. */
        @Nonnull
        public BannerCarousel build() {
            return new BannerCarousel(this);
        }
    }

    /** Basic generated JSON parser. */
    public static class Parser extends JacksonJsonParserBase<BannerCarousel> {
        /**
         * Every sub-parser is created once per Parser and reused for every document it parses, so
         * a Parser stays bound to the ObjectMapper given at construction.
         */
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Serves both zoomInLink and zoomOutLink, since both fields take the same type.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Reads an object whose keys are taken as strings and whose values are each a list of
         * Action, for example {"k": [ ... ]}.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final SimpleParsers.StringParser mStringParser;

        /** Create a new parser. */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mTimeToLiveParser = new TimeToLive.Parser(mapper);
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            mItemsParser = new Items.Parser(mapper);
            mActionListParser = ListParser.newParser(new Action.Parser(mapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(mapper));
            mAnalyticsParser = new Analytics.Parser(mapper);

            // This Action list parser is built separately for the map values rather than reusing
            // mActionListParser; both wrap a new Action.Parser on the same mapper.
            final ListParser<Action> actionListParser = ListParser.newParser(new Action.Parser(mapper));
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, actionListParser);
            mPresentationDataParser = new PresentationData.Parser(mapper);
            // One shared instance serves every plain string field: debugAttributes, collectionId,
            // text and subtext.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        // Actual parsing code.
        @Nonnull
        private BannerCarousel parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // A fresh builder per call keeps parses independent, and fields absent from the JSON
            // stay at the builder's defaults.
            final Builder builder = new Builder();
            // Precondition: the parser must already sit on this object's START_OBJECT token, and
            // this check enforces it before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each loop pass handles one token at this object's own level. Sub-parsers and
            // skipChildren consume whole values, so nested tokens never reach the switch as if
            // they were fields.
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = parser.getCurrentName();
                        // Steps from the field name to the first token of its value, so each
                        // branch sees the value's opening token and can tell an explicit JSON null
                        // from a real value.
                        parser.nextToken();
                        final JsonToken fieldValueToken = parser.getCurrentToken();
                        try {
                            switch (fieldName) {
                                case "collectionActionList":
                                    // An explicit null stores null without calling the sub-parser,
                                    // and any other value is consumed by it; the same pattern
                                    // repeats for each nullable field below. A field that appears
                                    // twice keeps its last value.
                                    builder.collectionActionList = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mActionListParser.parse(parser);
                                    break;
                                case "analytics":
                                    builder.analytics = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(parser);
                                    break;
                                case "itemTypeToActionMap":
                                    builder.itemTypeToActionMap = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mItemTypeToActionMapParser.parse(parser);
                                    break;
                                case "actionConsequences":
                                    builder.actionConsequences = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mActionConsequencesParser.parse(parser);
                                    break;
                                case "debugAttributes":
                                    builder.debugAttributes = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                    break;
                                case "zoomInLink":
                                    builder.zoomInLink = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(parser);
                                    break;
                                case "presentationData":
                                    builder.presentationData = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mPresentationDataParser.parse(parser);
                                    break;
                                case "collectionId":
                                    builder.collectionId = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                    break;
                                case "timeToLive":
                                    builder.timeToLive = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mTimeToLiveParser.parse(parser);
                                    break;
                                case "zoomOutLink":
                                    builder.zoomOutLink = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(parser);
                                    break;
                                case "text":
                                    builder.text = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                    break;
                                case "version":
                                    // version is the only primitive field, so null cannot be
                                    // stored. Throwing here lands in the catch below, which leaves
                                    // version unset and lets the required check after the loop
                                    // reject the object.
                                    if (fieldValueToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                    break;
                                case "items":
                                    builder.items = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mItemsParser.parse(parser);
                                    break;
                                case "type":
                                    builder.type = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mCollectionTypeParser.parse(parser);
                                    break;
                                case "subtext":
                                    builder.subtext = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                    break;
                                // Unknown fields are skipped whole. For an object or array,
                                // skipChildren moves to its matching end token; for a scalar it
                                // does nothing. Either way, the next nextToken lands on the
                                // following field name.
                                default:
                                    // Unrecognized field name.
                                    parser.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException jce) {
                            // If the parser is still on the failed value's opening object or array
                            // token, this skips past it so parsing resumes at this object's next
                            // field rather than inside the broken value. The field keeps whatever
                            // value it already had.
                            parser.skipChildren();
                            // Something bad happened while parsing this field. Log and continue with the next field.
                            ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing BannerCarousel so we may drop this from the "
                                    + "response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    // Any token other than a field name at this level is passed over without
                    // effect.
                    case START_OBJECT:
                    case START_ARRAY:
                    case END_OBJECT:
                    case END_ARRAY:
                    case VALUE_EMBEDDED_OBJECT:
                    case VALUE_FALSE:
                    case VALUE_TRUE:
                    case VALUE_NULL:
                    case VALUE_NUMBER_FLOAT:
                    case VALUE_NUMBER_INT:
                    case VALUE_STRING:
                    default:
                        break;
                }
                // Moves past the value just handled; the loop stops as soon as isInsideObject
                // rejects the token.
                token = parser.nextToken();
            }

            // version and type are required. Checking them only after the loop means that a
            // missing field, an explicit null or a logged parse failure for either is reported
            // here, once all other fields have been read.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        /**
         * Tree form of the same field mapping. The input is already a complete JsonNode, so no
         * token positioning or skipChildren is needed, and unknown fields are simply ignored.
         */
        @Nonnull
        private BannerCarousel parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // Check the object before we accept the tree
            JsonParsingUtils.throwIfNotObject(root, "BannerCarousel");

            final Builder builder = new Builder();

            // Iterates field names in the node's order and looks each one up. isNull separates an
            // explicit JSON null from other values, mirroring the VALUE_NULL checks in the stream
            // form.
            for (Iterator<String> it = root.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldValueNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "collectionActionList":
                            builder.collectionActionList = fieldValueNode.isNull() ? null : mActionListParser.parse(fieldValueNode);
                            break;
                        case "analytics":
                            builder.analytics = fieldValueNode.isNull() ? null : mAnalyticsParser.parse(fieldValueNode);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = fieldValueNode.isNull() ? null : mItemTypeToActionMapParser.parse(fieldValueNode);
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = fieldValueNode.isNull() ? null : mActionConsequencesParser.parse(fieldValueNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink = fieldValueNode.isNull() ? null : mNavigationalActionParser.parse(fieldValueNode);
                            break;
                        case "presentationData":
                            builder.presentationData = fieldValueNode.isNull() ? null : mPresentationDataParser.parse(fieldValueNode);
                            break;
                        case "collectionId":
                            builder.collectionId = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                            break;
                        case "timeToLive":
                            builder.timeToLive = fieldValueNode.isNull() ? null : mTimeToLiveParser.parse(fieldValueNode);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = fieldValueNode.isNull() ? null : mNavigationalActionParser.parse(fieldValueNode);
                            break;
                        case "text":
                            builder.text = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                            break;
                        case "version":
                            // Same rule as the stream form: a null version is logged by the catch
                            // below and then rejected by the required check after the loop.
                            if (fieldValueNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValueNode);
                            break;
                        case "items":
                            builder.items = fieldValueNode.isNull() ? null : mItemsParser.parse(fieldValueNode);
                            break;
                        case "type":
                            builder.type = fieldValueNode.isNull() ? null : mCollectionTypeParser.parse(fieldValueNode);
                            break;
                        case "subtext":
                            builder.subtext = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                            break;
                        default:
                            // Unrecognized field name.
                            break;
                    }
                } catch (JsonContractException jce) {
                    // Something bad happened while parsing this field. Log and continue with the next field.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing BannerCarousel so we may drop this from the "
                            + "response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        /** Parse a BannerCarousel from a JSON stream. */
        @Override
        @Nonnull
        public BannerCarousel parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace opens before parsing and closes in finally, so it ends even when
            // parseInternal throws.
            final Object trace = proxy.beginTrace("BannerCarousel:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /** Converts a JSON node into a BannerCarousel. */
        @Override
        @Nonnull
        public BannerCarousel parse(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A separate label lets tree parses be told apart from stream parses in traces.
            final Object trace = proxy.beginTrace("BannerCarousel:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
