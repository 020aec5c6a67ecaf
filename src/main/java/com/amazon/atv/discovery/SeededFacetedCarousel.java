/*
 * Models a carousel that extends FacetedCarousel with a required seed, and reads it from JSON
 * through either a streaming JsonParser or a JsonNode tree. Both parse paths fill one Builder by
 * routing each known key to a sub-parser. A JSON null leaves the field null, and a field that
 * fails its contract is logged through ServiceTypesProxy before parsing goes on. Seed, facetType,
 * version and type are then checked before build. The public parse methods wrap each path in a
 * begin/end trace pair, and Parser holds its sub-parsers for reuse across calls.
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
 * Instances come only from Builder.build, since the constructor is private; equality and hashing
 * extend the inherited ones with the seed.
 */
public class SeededFacetedCarousel extends FacetedCarousel {

    /**
     * Never null on a built instance, because the constructor rejects a missing seed.
     */
    public final Seed seed;

    /**
     * super(builder) copies the inherited fields first, so a Builder without a seed still fails
     * here rather than yielding a half-filled object.
     */
    private SeededFacetedCarousel(@Nonnull final Builder builder) {
        super(builder);
        // Guava throws NullPointerException with this message when the builder's seed is null.
        this.seed = Preconditions.checkNotNull(builder.seed, "Unexpected null field: seed");
    }

    /**
     * The instanceof test also admits subclasses, and super.equals must agree on every inherited
     * field before the seeds are compared.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
           return true;
        }
        if (!(obj instanceof SeededFacetedCarousel)) {
            return false;
        }
        final SeededFacetedCarousel other = (SeededFacetedCarousel) obj;
        return super.equals(obj)
            && Objects.equal(seed, other.seed);
    }

    @Override
    public int hashCode() {
        // Starts from the inherited hash so that carousels equal under equals also share a hash
        // code.
        int hash = super.hashCode();
        // Guava folds the values as Arrays.hashCode does: with an inherited hash of 7 and a seed
        // hash of 5 the result is 31*(31*1+7)+5 = 1183.
        hash = Objects.hashCode(hash, seed);
        return hash;
    }

    @Override
    public String toString() {
        // The text lists the seed field under this class's name.
        return MoreObjects.toStringHelper(this)
                .add("seed", seed)
                .toString();
    }

    /**
     * Mutable and not meant to be shared between threads; the parsers fill its public fields
     * directly and then call build.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends FacetedCarousel.Builder {

        /**
         * Must be set before build, or the constructor throws.
         */
        public Seed seed;

        public Builder() {
            super();
        }

        /**
         * Hands this builder to the private constructor, which reads its fields at once; later
         * changes to the builder do not reach the built object.
         */
        @Override
        public SeededFacetedCarousel build() {
            return new SeededFacetedCarousel(this);
        }
    }

    /**
     * Turns a JSON object into a SeededFacetedCarousel; all sub-parsers are created once here and
     * shared by both the streaming and tree paths.
     */
    public static class Parser extends JacksonJsonParserBase<SeededFacetedCarousel> {

        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * One instance serves both zoomInLink and zoomOutLink.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Analytics.Parser mAnalyticsParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final PresentationData.Parser mPresentationDataParser;
        /**
         * Shared by every plain string field: collectionId, text, subtext, debugAttributes,
         * facetAlternateText and facetText.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final MapParser<String, String> mStringMapParser;
        private final Items.Parser mItemsParser;
        /**
         * Reads an object whose keys are strings and whose values are lists of actions.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final Seed.Parser mSeedParser;
        private final TimeToLive.Parser mTimeToLiveParser;
        private final ListParser<Action> mActionListParser;
        private final EnumParser<OfferType> mOfferTypeParser;

        /**
         * The object mapper is passed on to every nested parser that needs one; the enum parsers
         * are built from the enum class alone.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mSeedParser = new Seed.Parser(objectMapper);
            this.mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            this.mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            this.mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            this.mOfferTypeParser = EnumParser.newParser(OfferType.class);
            this.mItemsParser = new Items.Parser(objectMapper);
            this.mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            this.mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            this.mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            this.mPresentationDataParser = new PresentationData.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private SeededFacetedCarousel parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Reads one token per pass until JsonValidator reports that the object has ended;
            // tokens other than field names are passed over.
            for (JsonToken nextToken = jsonParser.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = jsonParser.nextToken()) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Moves onto the value so that each sub-parser starts on the token it must
                    // consume.
                    jsonParser.nextToken();
                    final JsonToken valueToken = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            // A JSON null stores null without calling the sub-parser; any other
                            // value is consumed fully by it.
                            case "seed": builder.seed = (valueToken == JsonToken.VALUE_NULL) ? null : mSeedParser.parse(jsonParser);  break;
                            case "timeToLive": builder.timeToLive = (valueToken == JsonToken.VALUE_NULL) ? null : mTimeToLiveParser.parse(jsonParser);  break;
                            case "type": builder.type = (valueToken == JsonToken.VALUE_NULL) ? null : mCollectionTypeParser.parse(jsonParser);  break;
                            case "zoomInLink": builder.zoomInLink = (valueToken == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(jsonParser);  break;
                            case "zoomOutLink": builder.zoomOutLink = (valueToken == JsonToken.VALUE_NULL) ? null : mNavigationalActionParser.parse(jsonParser);  break;
                            // A null version throws here, and the catch below logs it, so version
                            // stays unset and the required-field check after the loop rejects the
                            // object.
                            case "version": if (valueToken == JsonToken.VALUE_NULL) { throw new JsonContractException("primitive field version can't be null"); } else {  builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);  break; }
                            case "facetType": builder.facetType = (valueToken == JsonToken.VALUE_NULL) ? null : mOfferTypeParser.parse(jsonParser);  break;
                            case "items": builder.items = (valueToken == JsonToken.VALUE_NULL) ? null : mItemsParser.parse(jsonParser);  break;
                            case "itemTypeToActionMap": builder.itemTypeToActionMap = (valueToken == JsonToken.VALUE_NULL) ? null : mItemTypeToActionMapParser.parse(jsonParser);  break;
                            case "collectionId": builder.collectionId = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);  break;
                            case "presentationData": builder.presentationData = (valueToken == JsonToken.VALUE_NULL) ? null : mPresentationDataParser.parse(jsonParser);  break;
                            case "text": builder.text = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);  break;
                            case "subtext": builder.subtext = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);  break;
                            case "debugAttributes": builder.debugAttributes = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);  break;
                            case "facetImageMap": builder.facetImageMap = (valueToken == JsonToken.VALUE_NULL) ? null : mStringMapParser.parse(jsonParser);  break;
                            case "facetAlternateText": builder.facetAlternateText = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);  break;
                            case "facetText": builder.facetText = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);  break;
                            case "actionConsequences": builder.actionConsequences = (valueToken == JsonToken.VALUE_NULL) ? null : mActionConsequencesParser.parse(jsonParser);  break;
                            case "collectionActionList": builder.collectionActionList = (valueToken == JsonToken.VALUE_NULL) ? null : mActionListParser.parse(jsonParser);  break;
                            case "analytics": builder.analytics = (valueToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(jsonParser);  break;
                            // Unknown keys are skipped with their whole subtree, so the next pass
                            // starts at the following field name.
                            default:
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // If the failure left the parser on the start of an object or array, this
                        // skips to its matching end so the loop stays aligned with the outer
                        // object's fields.
                        jsonParser.skipChildren();
                        // The error is reported and parsing carries on; a bad optional field just
                        // stays unset.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SeededFacetedCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Runs after every field is read, so a required field dropped by the catch above is
            // still caught here.
            JsonParsingUtils.checkNotNull(builder.seed, this, "seed");
            JsonParsingUtils.checkNotNull(builder.facetType, this, "facetType");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        @Nonnull
        private SeededFacetedCarousel parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "SeededFacetedCarousel");

            final Builder builder = new Builder();
            for (final Iterator<String> fieldsIterator = jsonNode.fieldNames(); fieldsIterator.hasNext(); ) {
                final String fieldName = fieldsIterator.next();
                // The value is looked up by the name just read, so it is present for every name
                // the iterator yields.
                final JsonNode value = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "seed": builder.seed = (value.isNull()) ? null : mSeedParser.parse(value); break;
                        case "timeToLive": builder.timeToLive = (value.isNull()) ? null : mTimeToLiveParser.parse(value); break;
                        case "type": builder.type = (value.isNull()) ? null : mCollectionTypeParser.parse(value); break;
                        case "zoomInLink": builder.zoomInLink = (value.isNull()) ? null : mNavigationalActionParser.parse(value); break;
                        case "zoomOutLink": builder.zoomOutLink = (value.isNull()) ? null : mNavigationalActionParser.parse(value); break;
                        // Same rule as the streaming path: a null version is logged by the catch
                        // and then caught by the required-field check.
                        case "version":  if (value.isNull()){ throw new JsonContractException("primitive field version can't be null"); } else { builder.version = SimpleParsers.parsePrimitiveInt(value); break; }
                        case "facetType": builder.facetType = (value.isNull()) ? null : mOfferTypeParser.parse(value); break;
                        case "items": builder.items = (value.isNull()) ? null : mItemsParser.parse(value); break;
                        case "itemTypeToActionMap": builder.itemTypeToActionMap = (value.isNull()) ? null : mItemTypeToActionMapParser.parse(value); break;
                        case "collectionId": builder.collectionId = (value.isNull()) ? null : mStringParser.parse(value); break;
                        case "presentationData": builder.presentationData = (value.isNull()) ? null : mPresentationDataParser.parse(value); break;
                        case "text": builder.text = (value.isNull()) ? null : mStringParser.parse(value); break;
                        case "subtext": builder.subtext = (value.isNull()) ? null : mStringParser.parse(value); break;
                        case "debugAttributes": builder.debugAttributes = (value.isNull()) ? null : mStringParser.parse(value); break;
                        case "facetImageMap": builder.facetImageMap = (value.isNull()) ? null : mStringMapParser.parse(value); break;
                        case "facetAlternateText": builder.facetAlternateText = (value.isNull()) ? null : mStringParser.parse(value); break;
                        case "facetText": builder.facetText = (value.isNull()) ? null : mStringParser.parse(value); break;
                        case "actionConsequences": builder.actionConsequences = (value.isNull()) ? null : mActionConsequencesParser.parse(value); break;
                        case "collectionActionList": builder.collectionActionList = (value.isNull()) ? null : mActionListParser.parse(value); break;
                        case "analytics": builder.analytics = (value.isNull()) ? null : mAnalyticsParser.parse(value); break;
                        // Unknown keys are ignored; nothing needs consuming in a tree.
                        default: break;
                    }
                } catch (final JsonContractException e) {
                    // Logs the failed field and moves to the next key, leaving this field at
                    // whatever the builder held.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SeededFacetedCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required fields as the streaming path, so both entry points accept and reject
            // the same objects.
            JsonParsingUtils.checkNotNull(builder.seed, this, "seed");
            JsonParsingUtils.checkNotNull(builder.facetType, this, "facetType");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        @Nonnull
        @Override
        public SeededFacetedCarousel parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The returned handle must be passed back to endTrace to close this span.
            Object profile = serviceTypesProxy.beginTrace("SeededFacetedCarousel:Parse");

            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(profile);
            }
        }

        @Nonnull
        @Override
        public SeededFacetedCarousel parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses a separate trace name so tree parses can be told apart from streaming ones.
            Object profile = serviceTypesProxy.beginTrace("SeededFacetedCarousel:ParseTree");

            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(profile);
            }
        }
    }
}
