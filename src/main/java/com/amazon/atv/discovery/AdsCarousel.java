/*
 * Defines a Collection subtype that adds no state of its own, together with its builder and a JSON
 * parser for it. The Parser owns one reusable sub-parser per kind of field and reads either a
 * streaming JsonParser or a JsonNode tree. Each field name is matched in a switch, and its value
 * goes to the matching sub-parser unless it is an explicit null. A JsonContractException from one
 * field is logged through ServiceTypesProxy and skipped so the rest of the object is still read.
 * After all fields are read, version and type are passed to JsonParsingUtils.checkNotNull and the
 * builder produces the AdsCarousel.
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
import com.amazon.avod.util.json.SimpleParsers.StringParser;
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

public class AdsCarousel extends Collection
{
    /**
     * All field storage lives in the Collection constructor reached through super(builder); this
     * private constructor is reachable only through Builder.build().
     */
    private AdsCarousel(@Nonnull final Builder builder)
    {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        // Requires the other object to be an AdsCarousel before deferring to Collection's
        // comparison, so calling this with a plain Collection returns false even when the field
        // values match.
        return obj == this ||(obj instanceof AdsCarousel && super.equals(obj));
    }

    @Override
    public int hashCode() {
        // Guava's Objects.hashCode wraps the single value in an array, so the result is 31 +
        // super.hashCode(); for example, a Collection hash of 5 gives 36. Equal objects therefore
        // keep equal hashes.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No properties are added, so this prints only the class name with empty braces,
        // AdsCarousel{}.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * A builder corresponding to an {@link AdsCarousel}.
     *
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
            extends Collection.Builder
    {

        /**
         * The builder declares no fields of its own; every value the parser sets lands in fields
         * inherited from Collection.Builder.
         */
        public AdsCarousel build()
        {
            return new AdsCarousel(this);
        }
    }

/**
 * Represents a parser capable of parsing classes of {@link AdsCarousel}.
 *
 */
    public static class Parser
            extends JacksonJsonParserBase< AdsCarousel >
    {
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * A single instance parses both zoomInLink and zoomOutLink.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        /**
         * Each list element goes through Action.Parser, which extends PolymorphicJsonParser with
         * the action-type map from ParserConstants.
         */
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Reads a JSON object whose keys are parsed as strings and whose values are each a list of
         * actions; it gets its own Action.Parser rather than sharing the one inside
         * mActionListParser.
         */
        private final MapParser<String, ImmutableList< Action >> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * Parses the four string fields: debugAttributes, collectionId, text and subtext.
         */
        private final StringParser mStringParser;

    /**
     * @param objectMapper the object mapper used for parsing.
     */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // Every sub-parser is created here once and reused for every AdsCarousel parsed, with
            // the same ObjectMapper passed down to each.
            super(objectMapper);
            mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mItemsParser = new Items.Parser(objectMapper);
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mItemTypeToActionMapParser = MapParser.newParser(StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            mPresentationDataParser = new PresentationData.Parser(objectMapper);
            mStringParser = StringParser.INSTANCE;
        }

        @Nonnull
        private AdsCarousel parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final AdsCarousel.Builder builder = new AdsCarousel.Builder();
            // Precondition: the parser must already be on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken currentToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currentToken))
            {
                if (currentToken == JsonToken.FIELD_NAME)
                {
                    final String name = parser.getCurrentName();
                    // Steps onto the field's value; every case below tests this token for
                    // VALUE_NULL before calling a sub-parser.
                    currentToken = parser.nextToken();
                    try {
                        // Each case assigns rather than merges, so if a field name appears twice,
                        // the later value overwrites the earlier one.
                        switch (name) {
                            case "collectionActionList": {
                                // An explicit null stores null without invoking the list parser;
                                // the same pattern applies to every object-valued field below.
                                builder.collectionActionList = currentToken == JsonToken.VALUE_NULL ? null : mActionListParser.parse(parser);
                                break;
                            }
                            case "analytics": {
                                builder.analytics = currentToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                                break;
                            }
                            case "itemTypeToActionMap": {
                                builder.itemTypeToActionMap = currentToken == JsonToken.VALUE_NULL ? null : mItemTypeToActionMapParser.parse(parser);
                                break;
                            }
                            case "actionConsequences": {
                                builder.actionConsequences = currentToken == JsonToken.VALUE_NULL ? null : mActionConsequencesParser.parse(parser);
                                break;
                            }
                            case "debugAttributes": {
                                builder.debugAttributes = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            }
                            case "zoomInLink": {
                                // zoomInLink and zoomOutLink both hold a NavigationalAction and
                                // are read by the same parser instance.
                                builder.zoomInLink = currentToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(parser);
                                break;
                            }
                            case "presentationData": {
                                builder.presentationData = currentToken == JsonToken.VALUE_NULL ? null : mPresentationDataParser.parse(parser);
                                break;
                            }
                            case "collectionId": {
                                builder.collectionId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            }
                            case "timeToLive": {
                                builder.timeToLive = currentToken == JsonToken.VALUE_NULL ? null : mTimeToLiveParser.parse(parser);
                                break;
                            }
                            case "zoomOutLink": {
                                builder.zoomOutLink = currentToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(parser);
                                break;
                            }
                            case "text": {
                                builder.text = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            }
                            case "version": {
                                // The builder's version is a primitive int, so a JSON null cannot
                                // be stored. Throwing here sends control to the catch below, which
                                // logs the failure and leaves version at its earlier value, or 0
                                // if no version field was read before.
                                if(currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                // Primitive cannot be null
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            }
                            case "items": {
                                builder.items = currentToken == JsonToken.VALUE_NULL ? null : mItemsParser.parse(parser);
                                break;
                            }
                            case "type": {
                                // type is one of the two fields checked after the loop; a null or
                                // unparseable value leaves it null here.
                                builder.type = currentToken == JsonToken.VALUE_NULL ? null : mCollectionTypeParser.parse(parser);
                                break;
                            }
                            case "subtext": {
                                builder.subtext = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            }
                            default: {
                                // Unknown fields are skipped: skipChildren moves to the end of a
                                // nested object or array and leaves a scalar in place for the
                                // nextToken at the bottom of the loop.
                                parser.skipChildren();
                                break;
                            }
                        }
                    }
                    catch (final JsonContractException e) {
                        // Skips any nested content still opened by the current token so the next
                        // iteration starts at a field name, not inside the failed value.
                        parser.skipChildren();
                        // it'll be null and JsonParsingUtils.checkNotNull will check that (if field was required)
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing AdsCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances past the handled value; the loop stops once
                // JsonValidator.isInsideObject rejects the token.
                currentToken = parser.nextToken();
            }
            // version is boxed with Integer.valueOf so it can go through the same object check as
            // type.
            JsonParsingUtils.checkNotNull(Integer.valueOf(builder.version), this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        @Nonnull
        private AdsCarousel parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // This is the tree counterpart of the streaming method above: it uses the same fields
            // and the same null handling, but reads values by name from the node.
            JsonParsingUtils.throwIfNotObject(node, "AdsCarousel");
            final AdsCarousel.Builder builder = new AdsCarousel.Builder();

            // Field names come from the node itself, so the switch below needs no default: names
            // it does not list are ignored, and there is no stream position to keep in step.
            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                final JsonNode fieldValue = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "collectionActionList": {
                            builder.collectionActionList = fieldValue.isNull() ? null: mActionListParser.parse(fieldValue);
                            break;
                        }
                        case "analytics": {
                            builder.analytics = fieldValue.isNull() ? null: mAnalyticsParser.parse(fieldValue);
                            break;
                        }
                        case "itemTypeToActionMap": {
                            builder.itemTypeToActionMap = fieldValue.isNull() ? null: mItemTypeToActionMapParser.parse(fieldValue);
                            break;
                        }
                        case "actionConsequences": {
                            builder.actionConsequences = fieldValue.isNull() ? null: mActionConsequencesParser.parse(fieldValue);
                            break;
                        }
                        case "debugAttributes": {
                            builder.debugAttributes = fieldValue.isNull() ? null: mStringParser.parse(fieldValue);
                            break;
                        }
                        case "zoomInLink": {
                            builder.zoomInLink = fieldValue.isNull() ? null: mNavigationalActionParser.parse(fieldValue);
                            break;
                        }
                        case "presentationData": {
                            builder.presentationData = fieldValue.isNull() ? null: mPresentationDataParser.parse(fieldValue);
                            break;
                        }
                        case "collectionId": {
                            builder.collectionId = fieldValue.isNull() ? null: mStringParser.parse(fieldValue);
                            break;
                        }
                        case "timeToLive": {
                            builder.timeToLive = fieldValue.isNull() ? null: mTimeToLiveParser.parse(fieldValue);
                            break;
                        }
                        case "zoomOutLink": {
                            builder.zoomOutLink = fieldValue.isNull() ? null: mNavigationalActionParser.parse(fieldValue);
                            break;
                        }
                        case "text": {
                            builder.text = fieldValue.isNull() ? null: mStringParser.parse(fieldValue);
                            break;
                        }
                        case "version": {
                            // This follows the same primitive rule as the streaming path: a null
                            // version is reported as a contract failure and version keeps its
                            // earlier value.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            else {
                                builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            }
                            break;
                        }
                        case "items": {
                            builder.items = fieldValue.isNull() ? null: mItemsParser.parse(fieldValue);
                            break;
                        }
                        case "type": {
                            builder.type = fieldValue.isNull() ? null: mCollectionTypeParser.parse(fieldValue);
                            break;
                        }
                        case "subtext": {
                            builder.subtext = fieldValue.isNull() ? null: mStringParser.parse(fieldValue);
                            break;
                        }
                    }
                }
                catch (final JsonContractException e) {
                    // it'll be null and JsonParsingUtils.checkNotNull will check that (if field was required)
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing AdsCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Applies the same two post-loop checks as the streaming path before building.
            JsonParsingUtils.checkNotNull(Integer.valueOf(builder.version), this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        @Nonnull
        @Override
        public AdsCarousel parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace label marks this as the streaming path (Parse) as opposed to the tree path
            // (ParseTree), and the finally block ends the trace even if parsing throws.
            final Object traceHandle = proxy.beginTrace("AdsCarousel:Parse");

            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(traceHandle);
            }
        }

        @Nonnull
        @Override
        public AdsCarousel parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // This is the tree-parse entry point; it is traced under its own ParseTree label and
            // the trace is closed in finally, as on the streaming path.
            final Object traceHandle = proxy.beginTrace("AdsCarousel:ParseTree");

            try {
                return parseInternal(node);
            }
            finally {
                proxy.endTrace(traceHandle);
            }
        }
    }
}
