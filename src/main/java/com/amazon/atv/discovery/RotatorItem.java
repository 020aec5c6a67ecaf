/*
 * Holds one rotator entry on top of the fields it inherits from Item: a required background image,
 * intent URI, alternate text and clickstream id, plus an optional trailer URL and logo image. It
 * also turns JSON into that entry. The nested Parser fills a mutable Builder field by field,
 * reading either a streaming JsonParser or an already built JsonNode tree. It then checks the
 * required fields and calls build(), whose private constructor copies the values into final
 * fields. A field that fails to parse is reported through ServiceTypesProxy and left at its
 * earlier builder value, and parsing goes on with the next field.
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Item type for Rotators, which include an Image and other presentation info.
 */
public class RotatorItem extends Item
{
    /**
     * Required: the constructor rejects a null builder value, so every built item has a background
     * image.
     */
    public final Image backgroundImage;
    public final String intentURI;
    /**
     * Never null itself, because the constructor wraps the builder value with
     * Optional.fromNullable. It is absent when the JSON left the field out or sent null.
     */
    public final Optional<String> trailerURL;
    public final String alternateText;
    public final String clickstreamId;
    /**
     * Optional in the same way as trailerURL: a null in the builder becomes Optional.absent().
     */
    public final Optional<Image> logoImage;
    
    /**
     * Private, so instances come only from Builder.build(). super(builder) runs first and fills
     * the Item fields. Each required field then goes through Preconditions.checkNotNull, which
     * throws NullPointerException with a message naming the field. A Builder missing, for example,
     * intentURI therefore cannot produce an object.
     */
    private RotatorItem(final Builder builder)
    {
        super(builder);
        backgroundImage = Preconditions.checkNotNull(builder.backgroundImage, "Unexpected null field: backgroundImage");
        intentURI = Preconditions.checkNotNull(builder.intentURI, "Unexpected null field: intentURI");
        trailerURL = Optional.fromNullable(builder.trailerURL);
        alternateText = Preconditions.checkNotNull(builder.alternateText, "Unexpected null field: alternateText");
        clickstreamId = Preconditions.checkNotNull(builder.clickstreamId, "Unexpected null field: clickstreamId");
        logoImage = Optional.fromNullable(builder.logoImage);
    }
    
    
    /**
     * Two rotator items are equal only when super.equals holds and all six fields declared here
     * match. Optional fields compare by content, so two items that both lack a trailer URL are
     * equal on that field.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RotatorItem)) {
            return false;
        }
        final RotatorItem other = (RotatorItem) obj;
        return super.equals(obj) &&
               
                Objects.equal(backgroundImage, other.backgroundImage) &&
                Objects.equal(intentURI, other.intentURI) &&
                Objects.equal(trailerURL, other.trailerURL) &&
                Objects.equal(alternateText, other.alternateText) &&
                Objects.equal(clickstreamId, other.clickstreamId) &&
                Objects.equal(logoImage, other.logoImage);
    }
    
    /**
     * Mixes super.hashCode() with the same six fields that equals compares, so objects that are
     * equal also hash alike.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(super.hashCode(),
                                this.backgroundImage, this.intentURI, this.trailerURL, this.alternateText, this.clickstreamId, this.logoImage);
    }
    
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                          .add("backgroundImage", this.backgroundImage)
                          .add("intentURI", this.intentURI)
                          .add("trailerURL", this.trailerURL)
                          .add("alternateText", this.alternateText)
                          .add("clickstreamId", this.clickstreamId)
                          .add("logoImage", this.logoImage)
                          .toString();
    }
    
    /**
     * Callers such as the Parser below or tests assign the public fields directly and then call
     * build(). The builder is not safe to share across threads. Leaving backgroundImage,
     * intentURI, alternateText or clickstreamId null makes build() throw.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends Item.Builder
    {
        public Image backgroundImage;
        public String intentURI;
        /**
         * A plain String here, which the built item exposes as Optional<String>.
         */
        public String trailerURL;
        public String alternateText;
        public String clickstreamId;
        public Image logoImage;
        
        /**
         * Creates an item from the current field values; the builder keeps those values after the
         * call.
         */
        public RotatorItem build()
        {
            return new RotatorItem(this);
        }
    }
    
    /**
     * Holds no per-call state beyond its child parsers. They are created once per Parser from the
     * same ObjectMapper and reused for every item parsed.
     */
    public static class Parser extends JacksonJsonParserBase<RotatorItem>
    {
        /**
         * Turns the type field's value into an ItemType.
         */
        private final EnumParser<ItemType> mItemTypeParser = EnumParser.newParser(ItemType.class);
        /**
         * Reads metadata as a JSON object whose keys and values are both strings.
         */
        private final MapParser<String, String> mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        
        
        private final Analytics.Parser mAnalyticsParser;
        private final Image.Parser mImageParser;
        private final SimpleParsers.StringParser mStringParser;
        
        
        /**
         * The image and analytics parsers share the ObjectMapper passed here, while the string
         * parser is the shared singleton instance.
         */
        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            mAnalyticsParser = new Analytics.Parser(mapper);
            mImageParser = new Image.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Expects the parser to sit on the START_OBJECT token of the item and reads until that
         * object closes. For each field name it moves onto the value, and the switch then stores
         * null, hands the value to a child parser, or skips it. Required fields are checked only
         * after the loop, so the order of fields in the JSON does not matter.
         */
        @Nonnull
        private RotatorItem parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            
            // Fails before any field is read when the current token is not START_OBJECT, for
            // example when called on an array or a bare string.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            // isInsideObject decides when to stop, so reaching the END_OBJECT of this item ends
            // the loop. Tokens other than field names are passed over by the if below.
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken())
            {
                if (currentToken == JsonToken.FIELD_NAME)
                {
                    final String currentFieldName = parser.getCurrentName();
                    // Steps from the FIELD_NAME onto its value; every case below starts reading
                    // from this value token.
                    parser.nextToken();
                    final JsonToken currentFieldValueToken = parser.getCurrentToken();
                    try
                    {
                        
                        switch (currentFieldName)
                        {
                            case "backgroundImage" :
                                // An explicit JSON null clears the field. For a required field
                                // such as backgroundImage, the null is then caught by the checks
                                // after the loop.
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    builder.backgroundImage = null;
                                }
                                else {
                                    builder.backgroundImage = mImageParser.parse(parser);
                                }
                                break;
                                
                            case "intentURI" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    builder.intentURI = null;
                                }
                                else {
                                    builder.intentURI = mStringParser.parse(parser);
                                }
                                break;
                                
                            case "type" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    builder.type = null;
                                }
                                else {
                                    builder.type = mItemTypeParser.parse(parser);
                                }
                                break;
                                
                            case "version" :
                                // version has no null form in the builder, so a JSON null counts
                                // as a contract error. The catch below reports it, and the loop
                                // carries on with the next field.
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                                
                            case "trailerURL" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    builder.trailerURL = null;
                                }
                                else {
                                    builder.trailerURL = mStringParser.parse(parser);
                                }
                                break;
                                
                            case "alternateText" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    builder.alternateText = null;
                                }
                                else {
                                    builder.alternateText = mStringParser.parse(parser);
                                }
                                break;
                                
                            case "metadata" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    builder.metadata = null;
                                }
                                else {
                                    builder.metadata = mStringMapParser.parse(parser);
                                }
                                break;
                                
                            case "clickstreamId" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    builder.clickstreamId = null;
                                }
                                else {
                                    builder.clickstreamId = mStringParser.parse(parser);
                                }
                                break;
                                
                            case "analytics" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    builder.analytics = null;
                                }
                                else {
                                    builder.analytics = mAnalyticsParser.parse(parser);
                                }
                                break;
                                
                            case "logoImage" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    builder.logoImage = null;
                                }
                                else {
                                    builder.logoImage = mImageParser.parse(parser);
                                }
                                break;
                                
                            case "debugAttributes" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    builder.debugAttributes = null;
                                }
                                else {
                                    builder.debugAttributes = mStringParser.parse(parser);
                                }
                                break;
                                
                            default :
                                // Unknown field names are ignored. Jackson's skipChildren jumps to
                                // the matching end of an object or array value and does nothing
                                // for a scalar, so the loop resumes at the next field either way.
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch (JsonContractException e) {
                        // A field that breaks its contract does not abort the item: the error is
                        // reported, and the builder field keeps whatever it held before. For
                        // example, {"version": null} leaves the builder's version as it was.
                        // skipChildren moves past the rest of the value when the parser is still
                        // on its start token.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing RotatorItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // The required fields are checked once, after all fields are read. A field that was
            // missing from the JSON, sent as null, or dropped by the catch above is therefore
            // caught here, before build(). trailerURL, logoImage, metadata, analytics and
            // debugAttributes are not checked and may stay null.
            JsonParsingUtils.checkNotNull(builder.backgroundImage, this, "backgroundImage");
            JsonParsingUtils.checkNotNull(builder.intentURI, this, "intentURI");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.alternateText, this, "alternateText");
            JsonParsingUtils.checkNotNull(builder.clickstreamId, this, "clickstreamId");
            
            return builder.build();
        }
        
        /**
         * Applies the same field rules as the streaming version, but to a JsonNode that is already
         * fully read. Fields are visited in the node's iteration order, and each value goes to its
         * child parser as a subtree, so no tokens need skipping.
         */
        @Nonnull
        private RotatorItem parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            // Rejects arrays, strings and other non-object nodes before any field is read, passing
            // RotatorItem as the name for the error.
            JsonParsingUtils.throwIfNotObject(node, "RotatorItem");
            
            final Builder builder = new Builder();
            
            for (Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String currentFieldName = it.next();
                final JsonNode jsonValue = node.get(currentFieldName);
                try
                {
                    // There is no default branch: unknown field names match no case and are
                    // ignored, since nothing has to be consumed from a tree.
                    switch (currentFieldName)
                    {
                        case "backgroundImage" :
                            if (jsonValue.isNull()) {
                                builder.backgroundImage = null;
                            }
                            else {
                                builder.backgroundImage = mImageParser.parse(jsonValue);
                            }
                            break;
                            
                        case "intentURI" :
                            if (jsonValue.isNull()) {
                                builder.intentURI = null;
                            }
                            else {
                                builder.intentURI = mStringParser.parse(jsonValue);
                            }
                            break;
                            
                        case "type" :
                            if (jsonValue.isNull()) {
                                builder.type = null;
                            }
                            else {
                                builder.type = mItemTypeParser.parse(jsonValue);
                            }
                            break;
                            
                        case "version" :
                            if (jsonValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jsonValue);
                            break;
                            
                        case "trailerURL" :
                            if (jsonValue.isNull()) {
                                builder.trailerURL = null;
                            }
                            else {
                                builder.trailerURL = mStringParser.parse(jsonValue);
                            }
                            break;
                            
                        case "alternateText" :
                            if (jsonValue.isNull()) {
                                builder.alternateText = null;
                            }
                            else {
                                builder.alternateText = mStringParser.parse(jsonValue);
                            }
                            break;
                            
                        case "metadata" :
                            if (jsonValue.isNull()) {
                                builder.metadata = null;
                            }
                            else {
                                builder.metadata = mStringMapParser.parse(jsonValue);
                            }
                            break;
                            
                        case "clickstreamId" :
                            if (jsonValue.isNull()) {
                                builder.clickstreamId = null;
                            }
                            else {
                                builder.clickstreamId = mStringParser.parse(jsonValue);
                            }
                            break;
                            
                        case "analytics" :
                            if (jsonValue.isNull()) {
                                builder.analytics = null;
                            }
                            else {
                                builder.analytics = mAnalyticsParser.parse(jsonValue);
                            }
                            break;
                            
                        case "logoImage" :
                            if (jsonValue.isNull()) {
                                builder.logoImage = null;
                            }
                            else {
                                builder.logoImage = mImageParser.parse(jsonValue);
                            }
                            break;
                            
                        case "debugAttributes" :
                            if (jsonValue.isNull()) {
                                builder.debugAttributes = null;
                            }
                            else {
                                builder.debugAttributes = mStringParser.parse(jsonValue);
                            }
                            break;
                            
                    }
                }
                catch (JsonContractException e) {
                    // Unlike the streaming path there is nothing to skip here: the failed field is
                    // reported and the loop moves on to the next name.
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing RotatorItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Checks the same required set, in the same order, as the streaming path.
            JsonParsingUtils.checkNotNull(builder.backgroundImage, this, "backgroundImage");
            JsonParsingUtils.checkNotNull(builder.intentURI, this, "intentURI");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.alternateText, this, "alternateText");
            JsonParsingUtils.checkNotNull(builder.clickstreamId, this, "clickstreamId");
            
            return builder.build();
        }
        
        /**
         * Streaming entry point. It opens a trace span named RotatorItem:Parse and closes it in
         * finally, so the span ends even when parsing throws.
         */
        @Override
        @Nonnull
        public RotatorItem parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object token = stp.beginTrace("RotatorItem:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                stp.endTrace(token);
            }
        }
        
        /**
         * Tree entry point, traced under its own span name, RotatorItem:ParseTree, so the two
         * paths can be told apart in traces.
         */
        @Override
        @Nonnull
        public RotatorItem parse(@Nonnull JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object token = stp.beginTrace("RotatorItem:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                stp.endTrace(token);
            }
        }
    }
}
