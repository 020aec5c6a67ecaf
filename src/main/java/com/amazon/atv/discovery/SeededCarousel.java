/*
 * Models a collection that carries a required Seed on top of the fields it inherits, and reads it
 * from JSON either as a token stream or as an already parsed tree. The nested Parser fills a
 * Builder field by field, handing each value to a sub-parser made once in its constructor. It then
 * checks that seed, version and type are present before calling build, whose private constructor
 * again rejects a null seed. A field whose value fails with a JsonContractException is reported
 * through ServiceTypesProxy and left unset, so parsing goes on, while the checks after the loop
 * guard the required fields. Both public parse methods wrap the work in a trace begun and ended on
 * ServiceTypesProxy.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A collection built around a seed. When parsing, seed, version and type are required.
 */
public class SeededCarousel extends Collection {

    
/**
 * Only path to an instance: the builder's inherited state goes to the superclass constructor
 * first, then the seed reference is taken from the same builder.
 */
private SeededCarousel(@Nonnull final Builder builder) {
        super(builder);

        // Guava's checkNotNull throws NullPointerException with this message when seed is null, so
        // a Builder used directly without a seed fails here even though the JSON parsers check
        // seed earlier.
        this.seed = Preconditions.checkNotNull(builder.seed, "Unexpected null field: seed");
    }


    
    /**
     * Two carousels are equal when the superclass comparison holds and their seeds match; the
     * instanceof test returns false for null and also admits subclasses.
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof SeededCarousel)) {
            return false;
        }
        // Inherited fields are compared by the superclass before seed, so a difference there ends
        // the check early.
        if (!super.equals(object)) {
            return false;
        }
        final SeededCarousel that = (SeededCarousel) object;

        // Objects.equal treats two null seeds as equal and otherwise defers to Seed.equals.
        if (!Objects.equal(this.seed, that.seed)) {
            return false;
        }


        return true;
    }

    /**
     * Mixes the superclass hash with seed, matching the fields that equals compares, so equal
     * carousels hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
                this.seed);
    }

    /**
     * Prints only the seed under this class's simple name; fields kept by the superclass do not
     * appear in the output.
     */
    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
        	    .add("seed", seed)
        	    .toString();
    }


    /**
     * Seed in collection
     */
    @Nonnull
    public final Seed seed;

    /**
     * Builder for SeededCarousel instances.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder {

        /**
         * Build the immutable object from the current state of this Builder
         */
        @Nonnull
        public SeededCarousel build() {
            // Each call makes a new instance from the builder's current fields; seed must be set
            // by then or the constructor throws.
            return new SeededCarousel(this);
        }

        /**
         * Seed in collection
         */
        public Seed seed;

    }


    /**
     * Parser for SeededCarousel from json
     */
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<SeededCarousel> {


        /**
         * Builds every sub-parser once so each parse call reuses them; the same ObjectMapper is
         * handed to all object parsers.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            this.mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            this.mCollectionTypeParser = com.amazon.avod.util.json.EnumParser.newParser(CollectionType.class);
            this.mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            this.mItemsParser = new Items.Parser(objectMapper);
            this.mActionListParser = com.amazon.avod.util.json.ListParser.newParser(new Action.Parser(objectMapper));
            this.mActionConsequencesParser = com.amazon.avod.util.json.ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            // Action lists appear in two shapes, as the collection's own action list and as map
            // values keyed by item-type string, and each shape gets its own Action.Parser
            // instance.
            this.mItemTypeToActionMapParser = com.amazon.avod.util.json.MapParser.newParser(com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE, com.amazon.avod.util.json.ListParser.newParser(new Action.Parser(objectMapper)));
            this.mPresentationDataParser = new PresentationData.Parser(objectMapper);
            // The one string parser serves collectionId, text, subtext and debugAttributes.
            this.mStringParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
            this.mSeedParser = new Seed.Parser(objectMapper);

        }

        /**
         * Walks tokens until JsonValidator says the object has ended, acting only on field names.
         * For each field it advances once to the value token and passes the parser, positioned
         * there, to the matching sub-parser. A repeated key overwrites the earlier value in the
         * builder.
         */
        @Nonnull
        private SeededCarousel parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Throws through JsonValidator unless the caller left the parser on START_OBJECT, for
            // example when it still sits on the field name that led to this object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken token = jp.nextToken();
                 JsonValidator.isInsideObject(token);
                 token = jp.nextToken()) {
                // Only FIELD_NAME tokens are acted on; any other token inside the object falls
                // through the switch with no effect.
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = jp.getCurrentName();
                        // Moves onto the value so that the null test and the sub-parser both see
                        // the value's first token rather than the name.
                        final JsonToken fieldToken = jp.nextToken();
                        try {
                            switch (fieldName) {
                                    case "presentationData":
                                        // An explicit JSON null clears the field without calling
                                        // the sub-parser; the same pattern repeats for every
                                        // nullable field below.
                                        builder.presentationData = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mPresentationDataParser.parse(jp);
                                        break;
                                    case "collectionId":
                                        builder.collectionId = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mStringParser.parse(jp);
                                        break;
                                    case "seed":
                                        builder.seed = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mSeedParser.parse(jp);
                                        break;
                                    case "text":
                                        builder.text = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mStringParser.parse(jp);
                                        break;
                                    case "subtext":
                                        builder.subtext = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mStringParser.parse(jp);
                                        break;
                                    case "zoomInLink":
                                        builder.zoomInLink = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mNavigationalActionParser.parse(jp);
                                        break;
                                    case "zoomOutLink":
                                        builder.zoomOutLink = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mNavigationalActionParser.parse(jp);
                                        break;
                                    case "items":
                                        builder.items = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mItemsParser.parse(jp);
                                        break;
                                    case "collectionActionList":
                                        builder.collectionActionList = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mActionListParser.parse(jp);
                                        break;
                                    case "actionConsequences":
                                        builder.actionConsequences = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mActionConsequencesParser.parse(jp);
                                        break;
                                    case "analytics":
                                        builder.analytics = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mAnalyticsParser.parse(jp);
                                        break;
                                    case "timeToLive":
                                        builder.timeToLive = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mTimeToLiveParser.parse(jp);
                                        break;
                                    case "itemTypeToActionMap":
                                        builder.itemTypeToActionMap = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mItemTypeToActionMapParser.parse(jp);
                                        break;
                                    case "debugAttributes":
                                        builder.debugAttributes = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mStringParser.parse(jp);
                                        break;
                                    case "version":
                                        // Version is a primitive, so a null cannot be stored; the
                                        // exception thrown here is caught below and logged, and
                                        // the builder keeps whatever version it already held.
                                        if (fieldToken == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field version can't be null");
                                        builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                        break;
                                    case "type":
                                        builder.type = fieldToken == JsonToken.VALUE_NULL ? null : 
                                        this.mCollectionTypeParser.parse(jp);
                                        break;
                                // Unknown keys are skipped whole, nested objects or arrays
                                // included, so the loop resumes at the next field name.
                                default:
                                    jp.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            // If the sub-parser stopped on a container's start token, this skips
                            // the rest of it, so the next nextToken lands on a sibling field
                            // rather than inside the broken value.
                            jp.skipChildren();
                            // Ignore the subobject and leave the field null (will check if required below)
                            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
                            // Reported rather than rethrown: an optional field that fails just
                            // stays unset, while a required one is caught by the checks after the
                            // loop.
                            serviceTypes.exception(e, fieldName + " failed to parse when parsing SeededCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                }
            }
            // A required field is null here when it was absent, sent as JSON null, or failed
            // above; checkNotNull is given this parser and the field name for its report.
            JsonParsingUtils.checkNotNull(builder.seed, this, "seed");
            JsonParsingUtils.checkNotNull((Integer) builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        /**
         * Same field mapping as the streaming path, but over a parsed JsonNode: each field's node
         * is looked up by name, so no token position has to be kept and nothing needs skipping.
         */
        @Nonnull
        private SeededCarousel parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            // A non-object node, such as an array or a scalar, is rejected before any builder is
            // made.
            JsonParsingUtils.throwIfNotObject(jn, "SeededCarousel");

            final Builder builder = new Builder();

            final Iterator<String> fieldNameItr = jn.fieldNames();
            while (fieldNameItr.hasNext()) {
                final String fieldName = fieldNameItr.next();
                // The name comes from this same object, so get returns its child node; a JSON null
                // arrives as a NullNode, which isNull detects below.
                final JsonNode fieldNode = jn.get(fieldName);
                try {
                    switch (fieldName) {
                        case "presentationData":
                            builder.presentationData =  fieldNode.isNull() ? null : 
                            this.mPresentationDataParser.parse(fieldNode);
                            break;
                        case "collectionId":
                            builder.collectionId =  fieldNode.isNull() ? null : 
                            this.mStringParser.parse(fieldNode);
                            break;
                        case "seed":
                            builder.seed =  fieldNode.isNull() ? null : 
                            this.mSeedParser.parse(fieldNode);
                            break;
                        case "text":
                            builder.text =  fieldNode.isNull() ? null : 
                            this.mStringParser.parse(fieldNode);
                            break;
                        case "subtext":
                            builder.subtext =  fieldNode.isNull() ? null : 
                            this.mStringParser.parse(fieldNode);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink =  fieldNode.isNull() ? null : 
                            this.mNavigationalActionParser.parse(fieldNode);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink =  fieldNode.isNull() ? null : 
                            this.mNavigationalActionParser.parse(fieldNode);
                            break;
                        case "items":
                            builder.items =  fieldNode.isNull() ? null : 
                            this.mItemsParser.parse(fieldNode);
                            break;
                        case "collectionActionList":
                            builder.collectionActionList =  fieldNode.isNull() ? null : 
                            this.mActionListParser.parse(fieldNode);
                            break;
                        case "actionConsequences":
                            builder.actionConsequences =  fieldNode.isNull() ? null : 
                            this.mActionConsequencesParser.parse(fieldNode);
                            break;
                        case "analytics":
                            builder.analytics =  fieldNode.isNull() ? null : 
                            this.mAnalyticsParser.parse(fieldNode);
                            break;
                        case "timeToLive":
                            builder.timeToLive =  fieldNode.isNull() ? null : 
                            this.mTimeToLiveParser.parse(fieldNode);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap =  fieldNode.isNull() ? null : 
                            this.mItemTypeToActionMapParser.parse(fieldNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes =  fieldNode.isNull() ? null : 
                            this.mStringParser.parse(fieldNode);
                            break;
                        case "version":
                            // As in the streaming path, a null version is thrown, caught below and
                            // only logged.
                            if (fieldNode.isNull()) throw new JsonContractException("primitive field version can't be null");
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        case "type":
                            builder.type =  fieldNode.isNull() ? null : 
                            this.mCollectionTypeParser.parse(fieldNode);
                            break;
                        // Unknown fields are ignored; unlike the streaming path there is no read
                        // position to move past.
                        default:
                            // NOP
                            break;
                    }
                } catch (JsonContractException e) {
                    // Ignore the subobject and leave the field null (will check if required below)
                    final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
                    // No skipChildren is needed because a failed field leaves no reader state
                    // behind; the loop simply moves to the next name.
                    serviceTypes.exception(e, fieldName + " failed to parse when parsing SeededCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The same three required-field checks as the streaming path, so both input forms
            // enforce seed, version and type alike.
            JsonParsingUtils.checkNotNull(builder.seed, this, "seed");
            JsonParsingUtils.checkNotNull((Integer) builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        /**
         * Streaming entry point: opens a trace named for this type, delegates, and closes it in
         * finally so the trace ends even when parsing throws.
         */
        @Override
        @Nonnull
        public SeededCarousel parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            // The returned context must be passed back to endTrace, and it is held only in this
            // local.
            final Object traceCtx = serviceTypes.beginTrace("SeededCarousel:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypes.endTrace(traceCtx);
            }
        }

        /**
         * Tree entry point; its trace name differs from the streaming one, so the two input paths
         * can be told apart in traces.
         */
        @Override
        @Nonnull
        public SeededCarousel parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            final Object traceCtx = serviceTypes.beginTrace("SeededCarousel:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                serviceTypes.endTrace(traceCtx);
            }
        }

        private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;

        private final com.amazon.avod.util.json.ListParser<Action> mActionListParser;

        private final com.amazon.avod.util.json.ListParser<ActionConsequence> mActionConsequencesParser;

        private final Analytics.Parser mAnalyticsParser;

        private final TimeToLive.Parser mTimeToLiveParser;

        /**
         * Maps item-type strings to immutable lists of actions.
         */
        private final com.amazon.avod.util.json.MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;

        /**
         * Turns the type field into a CollectionType; type is required once the loop ends.
         */
        private final com.amazon.avod.util.json.EnumParser<CollectionType> mCollectionTypeParser;

        private final PresentationData.Parser mPresentationDataParser;

        private final NavigationalAction.Parser mNavigationalActionParser;

        private final Items.Parser mItemsParser;

        /**
         * Reads the seed field, the one value this class adds to its superclass.
         */
        private final Seed.Parser mSeedParser;
    }
}
