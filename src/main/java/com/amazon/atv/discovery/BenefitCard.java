/*
 * Defines a card type that extends ImageLink without adding any state, together with a Builder and
 * a Parser that builds it from JSON, either as a Jackson token stream or as a JsonNode tree. Both
 * parse paths fill the builder inherited from ImageLink one field at a time. JSON null becomes a
 * null builder field for object values, but is a contract error for the primitive fields version,
 * gradientRequired and selected. A JsonContractException on one field is reported through
 * ServiceTypesProxy, and parsing moves on to the next field. Once every field has been read,
 * image, link, type and version are checked with JsonParsingUtils.checkNotNull, and then build()
 * creates the card.
 */
package com.amazon.atv.discovery;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Benefits offered to the customer.
 */
public class BenefitCard extends ImageLink {
    
    /**
     * Constructs the BenefitCard
     */
    private BenefitCard(@Nonnull final BenefitCard.Builder pBuilder) {
        // BenefitCard declares no fields, so construction is entirely the superclass constructor's
        // work on the builder.
        super(pBuilder);
    }
    
    /**
     * The instanceof test rejects anything that is not a BenefitCard, including a plain ImageLink,
     * before comparison is handed to ImageLink.equals; since no fields are added, the inherited
     * fields decide equality.
     */
    @Override
    public boolean equals(final Object pObject) {
        if (pObject == this) {
            return true;
        }
        if (!(pObject instanceof BenefitCard)) {
            return false;
        }
        BenefitCard rhs = (BenefitCard) pObject;
        return super.equals(pObject);
    }

    @Override
    public int hashCode() {
        // The hash is derived only from ImageLink's hash code, matching equals, which after the
        // type test also compares only through the superclass.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the output is just the class name with empty
        // braces, BenefitCard{}, and shows none of the inherited values.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * Every field the parser assigns (text, image, link, type, version and the rest) comes from
     * ImageLink.Builder; those fields are public and written directly by Parser, and the class is
     * annotated not thread-safe.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends ImageLink.Builder {
        
        /**
         * Overriding build with a BenefitCard return type lets the inherited builder produce the
         * subtype instead of an ImageLink.
         */
        @Override
        @Nonnull 
        public BenefitCard build() {
            return new BenefitCard(this);
        }
    
    }
    
    public static class Parser extends JacksonJsonParserBase<BenefitCard> {
        /**
         * Sub-parsers are created once per Parser from the same ObjectMapper and reused across
         * every parse call; the string and map parsers are built on the shared
         * SimpleParsers.StringParser.INSTANCE.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final MapParser<String,String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Image.Parser mImageParser;
        private final SimpleParsers.StringParser mStringParser;
        private final ImageSize.Parser mImageSizeParser;
    
        /**
         * Constructs the Parser
         */
        public Parser(@Nonnull final ObjectMapper pObjectMapper) {
            super(pObjectMapper);
            mNavigationalActionParser = new NavigationalAction.Parser(pObjectMapper);
            mItemTypeParser = EnumParser.newParser(ItemType.class);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(pObjectMapper);
            mImageParser = new Image.Parser(pObjectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mImageSizeParser = new ImageSize.Parser(pObjectMapper);
        }
        
        /**
         * Streaming path: expects the parser to already sit on the object's START_OBJECT, reads
         * tokens until the loop condition leaves the object, and returns with the parser on the
         * token that ended the loop.
         */
        @Nonnull
        private BenefitCard parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException  {
            final Builder builder = new Builder();
            // The caller must have advanced to the object's opening token; this method does not
            // call nextToken first, so a parser positioned before the object fails this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            // Example for {"text":"a","x":[1,2]}: FIELD_NAME text, then VALUE_STRING read by the
            // string parser, then FIELD_NAME x, whose START_ARRAY is skipped to END_ARRAY, and the
            // final nextToken yields END_OBJECT for this condition to test.
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Advancing moves from the field name onto the value's first token, so each
                    // sub-parser below starts on the value itself, the same convention this method
                    // expects of its own caller.
                    token = parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    // A JSON null is detected before dispatch, so object-typed fields become null
                    // without calling a sub-parser; a later duplicate of a field overwrites the
                    // earlier value, including with null.
                    final boolean valueTokenNull = valueToken == JsonToken.VALUE_NULL;
                    try {
                        switch (fieldName) {
                            case "text":
                                builder.text = valueTokenNull ? null : mStringParser.parse(parser);
                                break;
                            case "alternateText":
                                builder.alternateText = valueTokenNull ? null : mStringParser.parse(parser);
                                break;
                            case "image":
                                builder.image = valueTokenNull ? null : mStringParser.parse(parser);
                                break;
                            case "link":
                                builder.link = valueTokenNull ? null : mNavigationalActionParser.parse(parser);
                                break;
                            case "type":
                                builder.type = valueTokenNull ? null : mItemTypeParser.parse(parser);
                                break;
                            case "version":
                                // A null primitive cannot be stored, so it raises
                                // JsonContractException; the catch below reports it and leaves
                                // builder.version as it was before the null was seen.
                                if (valueTokenNull) throw new JsonContractException("primitive field version can't be null");
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "gradientRequired":
                                if (valueTokenNull) throw new JsonContractException("primitive field gradientRequired can't be null");
                                builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "imageSize":
                                builder.imageSize = valueTokenNull ? null : mImageSizeParser.parse(parser);
                                break;
                            case "backgroundImage":
                                builder.backgroundImage = valueTokenNull ? null : mImageParser.parse(parser);
                                break;
                            case "selected":
                                if (valueTokenNull) throw new JsonContractException("primitive field selected can't be null");
                                builder.selected = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "metadata":
                                builder.metadata = valueTokenNull ? null : mStringMapParser.parse(parser);
                                break;
                            case "analytics":
                                builder.analytics = valueTokenNull ? null : mAnalyticsParser.parse(parser);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = valueTokenNull ? null : mStringParser.parse(parser);
                                break;
                            // Unknown fields are tolerated, and after this call the nextToken at
                            // the bottom of the loop lands on the following field name or the
                            // object's end.
                            default:
                                // Skip the value field's children, no-op if it's not an array or  an object
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                    	// A failing sub-parser may leave the parser on the value's opening brace
                    	// or bracket; skipChildren then moves to its matching close, so parsing
                    	// resumes at the next field instead of inside the bad value.
                    	parser.skipChildren();
                    	// Only JsonContractException is handled per field; IOException and
                    	// JsonParseException from malformed input still propagate out of the
                    	// parse.
                    	ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing BenefitCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = parser.nextToken();
            }
            // Required fields are checked only after the loop, so they may appear in any order in
            // the object, and a required field that failed to parse and was reported above is
            // checked here like one that was never sent.
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Nonnull
        private BenefitCard parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException  {
            // Tree path: the JsonNode is already fully read, so there is no token position to
            // manage, and fields are looked up by name from node.fieldNames().
            JsonParsingUtils.throwIfNotObject(node, "BenefitCard");
            final Builder builder = new Builder();
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext(); ) {
                final String fieldName = iterator.next();
                final JsonNode valueNode = node.get(fieldName);
                try {
                    // With no default case, unknown field names fall through the switch and are
                    // ignored; no skipping is needed because the other nodes are independent of
                    // this one.
                    switch (fieldName) {
                        case "text":
                            builder.text = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        case "alternateText":
                            builder.alternateText = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        case "image":
                            builder.image = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                        case "link":
                            builder.link = valueNode.isNull() ? null : mNavigationalActionParser.parse(valueNode);
                            break;
                        case "type":
                            builder.type = valueNode.isNull() ? null : mItemTypeParser.parse(valueNode);
                            break;
                        case "version":
                            if (valueNode.isNull()) throw new JsonContractException("primitive field version can't be null");
                            builder.version = SimpleParsers.parsePrimitiveInt(valueNode);
                            break;
                        case "gradientRequired":
                            if (valueNode.isNull()) throw new JsonContractException("primitive field gradientRequired can't be null");
                            builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(valueNode);
                            break;
                        case "imageSize":
                            builder.imageSize = valueNode.isNull() ? null : mImageSizeParser.parse(valueNode);
                            break;
                        case "backgroundImage":
                            builder.backgroundImage = valueNode.isNull() ? null : mImageParser.parse(valueNode);
                            break;
                        case "selected":
                            if (valueNode.isNull()) throw new JsonContractException("primitive field selected can't be null");
                            builder.selected = SimpleParsers.parsePrimitiveBoolean(valueNode);
                            break;
                        case "metadata":
                            builder.metadata = valueNode.isNull() ? null : mStringMapParser.parse(valueNode);
                            break;
                        case "analytics":
                            builder.analytics = valueNode.isNull() ? null : mAnalyticsParser.parse(valueNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = valueNode.isNull() ? null : mStringParser.parse(valueNode);
                            break;
                    }
                } catch (final JsonContractException e) {
                	  // Unlike the streaming path there is no skipChildren here, as a failed child
                	  // node leaves nothing to advance past; the loop continues with the next
                	  // field name.
                	  ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing BenefitCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Nonnull
        @Override
        public BenefitCard parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException  {
            final ServiceTypesProxy servicetypesproxy = ServiceTypesProxy.getInstance();
            // The streaming and tree entry points use different trace names, BenefitCard:Parse and
            // BenefitCard:ParseTree, so the two paths can be told apart in the traces.
            final Object traceToken = servicetypesproxy.beginTrace("BenefitCard:Parse");
            try
            {
                return parseInternal(parser);
            } finally {
                // Ending the trace in finally closes it even when parseInternal throws, such as
                // from a required-field check or from malformed JSON.
                servicetypesproxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public BenefitCard parse(@Nonnull final JsonNode node) throws IOException, JsonContractException  {
            final ServiceTypesProxy servicetypesproxy = ServiceTypesProxy.getInstance();
            final Object traceToken = servicetypesproxy.beginTrace("BenefitCard:ParseTree");
            try
            {
                return parseInternal(node);
            } finally {
                servicetypesproxy.endTrace(traceToken);
            }
        }
    }
}
