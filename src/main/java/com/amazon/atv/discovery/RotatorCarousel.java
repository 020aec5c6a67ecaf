/*
 * Defines a carousel collection that adds no state of its own to Collection, and reads it from
 * JSON. Its Parser takes either a streaming JsonParser standing on the object's start token or a
 * JsonNode tree, and fills a Builder one field at a time through child parsers made once in the
 * Parser constructor. A field that breaks the contract is reported and skipped, and then version
 * and type are checked before build is called. The private constructor leaves Builder.build as the
 * only way to create an instance, and every public parse call is wrapped in a ServiceTypesProxy
 * trace.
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class RotatorCarousel extends Collection
{

    /**
     * Private, so instances come only from Builder.build. All state is handled by the Collection
     * constructor, since this class declares no fields.
     */
    private RotatorCarousel(@Nonnull final Builder builder)
    {
        super(builder);
    }

    @Override
    public boolean equals(@Nullable final Object obj)
    {
        // A carousel compared with itself returns true at once.
        if (obj == this)
        {
            return true;
        }
        // instanceof is false for null. It also makes a plain Collection with identical fields
        // unequal to a RotatorCarousel.
        if (!(obj instanceof RotatorCarousel))
        {
            return false;
        }
        RotatorCarousel other = (RotatorCarousel) obj;
        // With no fields of its own, equality rests entirely on Collection.equals.
        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        // Objects.hashCode of a single value gives 31 plus that value, so a parent hash of 5
        // becomes 36. Equal carousels have equal parent hashes, so their results still match.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    @Nonnull
    public String toString()
    {
        // No fields are added, so every carousel prints as RotatorCarousel{} whatever it holds in
        // its inherited fields.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * Declares no fields, so every settable value comes from Collection.Builder. The Parser
     * assigns those fields directly, and build passes the builder to the private constructor.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Collection.Builder
    {
        @Override
        public RotatorCarousel build()
        {
            return new RotatorCarousel(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<RotatorCarousel>
    {
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Shared by zoomInLink and zoomOutLink, which are parsed the same way.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final Items.Parser mItemsParser;
        /**
         * Parses a JSON array into a list of actions, used for collectionActionList.
         */
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Parses an object keyed by string whose values are each a list of actions.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final StringParser mStringParser;

        /**
         * Child parsers are created once here and reused for every carousel this Parser reads.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            this.mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            this.mCollectionTypeParser = EnumParser.newParser(CollectionType.class);
            this.mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            this.mItemsParser = new Items.Parser(objectMapper);
            this.mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            this.mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mItemTypeToActionMapParser = MapParser.newParser(StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            this.mPresentationDataParser = new PresentationData.Parser(objectMapper);
            this.mStringParser = StringParser.INSTANCE;
        }

        /**
         * Streaming path. The parser must stand on the carousel's START_OBJECT token, and the
         * method reads up to the matching end of that object.
         */
        @Nonnull
        private RotatorCarousel parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            final RotatorCarousel.Builder builder = new RotatorCarousel.Builder();

            // Fails at once unless the current token is START_OBJECT, so the caller must position
            // the parser before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            // Each pass handles one field name and its value. The loop runs while
            // JsonValidator.isInsideObject accepts the token.
            while (JsonValidator.isInsideObject(token))
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the FIELD_NAME onto its value, so each child parser begins on the
                    // value's first token.
                    parser.nextToken();
                    JsonToken valueToken = parser.getCurrentToken();

                    try
                    {
                        // An explicit JSON null stores null, just as if the field were absent. A
                        // repeated name overwrites the earlier value.
                        switch (fieldName)
                        {
                            case "collectionActionList":
                                builder.collectionActionList = valueToken == JsonToken.VALUE_NULL ? null : this.mActionListParser.parse(parser);
                                break;
                            case "analytics":
                                builder.analytics = valueToken == JsonToken.VALUE_NULL ? null : this.mAnalyticsParser.parse(parser);
                                break;
                            case "itemTypeToActionMap":
                                builder.itemTypeToActionMap = valueToken == JsonToken.VALUE_NULL ? null : this.mItemTypeToActionMapParser.parse(parser);
                                break;
                            case "actionConsequences":
                                builder.actionConsequences = valueToken == JsonToken.VALUE_NULL ? null : this.mActionConsequencesParser.parse(parser);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                            case "zoomInLink":
                                builder.zoomInLink = valueToken == JsonToken.VALUE_NULL ? null : this.mNavigationalActionParser.parse(parser);
                                break;
                            case "presentationData":
                                builder.presentationData = valueToken == JsonToken.VALUE_NULL ? null : this.mPresentationDataParser.parse(parser);
                                break;
                            case "collectionId":
                                builder.collectionId = valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                            case "timeToLive":
                                builder.timeToLive = valueToken == JsonToken.VALUE_NULL ? null : this.mTimeToLiveParser.parse(parser);
                                break;
                            case "zoomOutLink":
                                builder.zoomOutLink = valueToken == JsonToken.VALUE_NULL ? null : this.mNavigationalActionParser.parse(parser);
                                break;
                            case "text":
                                builder.text = valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                            case "version":
                                // A null version is rejected rather than stored. The exception is
                                // caught below and reported, and version remains unset for the
                                // check after the loop.
                                if (valueToken == JsonToken.VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field " + "version" + " can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "items":
                                builder.items = valueToken == JsonToken.VALUE_NULL ? null : this.mItemsParser.parse(parser);
                                break;
                            case "type":
                                builder.type = valueToken == JsonToken.VALUE_NULL ? null : this.mCollectionTypeParser.parse(parser);
                                break;
                            case "subtext":
                                builder.subtext = valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                                break;
                            // For an unknown name, skipChildren jumps over a nested object or
                            // array and does nothing for a scalar, so the next nextToken reaches
                            // the following field.
                            default:
                                // ignore unknown fields.
                                parser.skipChildren();
                        }
                    }
                    catch (JsonContractException e)
                    {
                        // The failure is confined to this field. skipChildren moves past the value
                        // when the parser still stands on its start token, the error is reported
                        // and the loop carries on.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e,
                                fieldName + " failed to parse when parsing RotatorCarousel so we may drop this from the response (if field was required). Will try to continue parsing."
                        );
                    }
                }
                // Advances from the last token of the value just handled to the next FIELD_NAME or
                // to the object's END_OBJECT.
                token = parser.nextToken();
            }

            // Only version and type are required, and they are checked after all fields are read.
            // A carousel with every other field absent or null still reaches build.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        /**
         * Tree path. It applies the same fields, null handling and required fields as the
         * streaming path to a parsed JsonNode.
         */
        @Nonnull
        private RotatorCarousel parseInternal(@Nonnull final JsonNode in)
                throws IOException, JsonContractException
        {
            // Rejects a node that is not a JSON object before its field names are walked.
            JsonParsingUtils.throwIfNotObject(in, "RotatorCarousel");
            final RotatorCarousel.Builder builder = new RotatorCarousel.Builder();

            Iterator<String> fieldNames = in.fieldNames();
            // Walks field names rather than tokens, so unknown or failed fields need no skipping
            // to keep the position.
            while (fieldNames.hasNext())
            {
                String fieldName = fieldNames.next();
                final JsonNode valueNode = in.get(fieldName);

                try
                {
                    switch (fieldName)
                    {
                        case "collectionActionList":
                            builder.collectionActionList = valueNode.isNull() ? null : this.mActionListParser.parse(valueNode);
                            break;
                        case "analytics":
                            builder.analytics = valueNode.isNull() ? null : this.mAnalyticsParser.parse(valueNode);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = valueNode.isNull() ? null : this.mItemTypeToActionMapParser.parse(valueNode);
                            break;
                        case "actionConsequences":
                            builder.actionConsequences = valueNode.isNull() ? null : this.mActionConsequencesParser.parse(valueNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = valueNode.isNull() ? null : this.mStringParser.parse(valueNode);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink = valueNode.isNull() ? null : this.mNavigationalActionParser.parse(valueNode);
                            break;
                        case "presentationData":
                            builder.presentationData = valueNode.isNull() ? null : this.mPresentationDataParser.parse(valueNode);
                            break;
                        case "collectionId":
                            builder.collectionId = valueNode.isNull() ? null : this.mStringParser.parse(valueNode);
                            break;
                        case "timeToLive":
                            builder.timeToLive = valueNode.isNull() ? null : this.mTimeToLiveParser.parse(valueNode);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink = valueNode.isNull() ? null : this.mNavigationalActionParser.parse(valueNode);
                            break;
                        case "text":
                            builder.text = valueNode.isNull() ? null : this.mStringParser.parse(valueNode);
                            break;
                        case "version":
                            // Same rule as the streaming path: a null version is reported through
                            // the catch and left unset for the final check.
                            if (valueNode.isNull())
                            {
                                throw new JsonContractException("primitive field " + "version" + " can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(valueNode);
                            break;
                        case "items":
                            builder.items = valueNode.isNull() ? null : this.mItemsParser.parse(valueNode);
                            break;
                        case "type":
                            builder.type = valueNode.isNull() ? null : this.mCollectionTypeParser.parse(valueNode);
                            break;
                        case "subtext":
                            builder.subtext = valueNode.isNull() ? null : this.mStringParser.parse(valueNode);
                            break;
                        // Unknown names are simply passed over, since there is no token position
                        // to move.
                        default:
                            // ignore unknown fields.
                    }
                }
                catch (JsonContractException e)
                {
                    // Reports the failure and goes on to the next name, leaving this field as the
                    // builder already held it.
                    ServiceTypesProxy.getInstance().exception(e,
                            fieldName + " failed to parse when parsing RotatorCarousel so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            // version and type must be set here whichever path produced the builder. A failed
            // parse of either field arrives at this check unset.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public RotatorCarousel parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException
        {
            // Every beginTrace is matched by an endTrace in the finally, whether parseInternal
            // returns or throws.
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            Object traceHandle = stp.beginTrace("RotatorCarousel:Parse");
            try
            {
                return this.parseInternal(parser);
            }
            finally
            {
                stp.endTrace(traceHandle);
            }
        }

        @Override
        @Nonnull
        public RotatorCarousel parse(@Nonnull final JsonNode in)
                throws IOException, JsonContractException
        {
            // Tree entry point, traced under its own name so that it is distinct from the
            // streaming path's trace.
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            Object traceHandle = stp.beginTrace("RotatorCarousel:ParseTree");
            try
            {
                return this.parseInternal(in);
            }
            finally
            {
                stp.endTrace(traceHandle);
            }
        }
    }
}
