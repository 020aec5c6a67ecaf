/*
 * Models a section that carries a Collections value, an initial page size and a total collection
 * count. These sit on top of the analytics, version, text, subtext and cache fields from
 * SectionBase. The nested Parser reads JSON into a mutable Builder from either a streaming
 * JsonParser or a JsonNode tree, and reports any field that breaks its contract through
 * ServiceTypesProxy before going on. It then checks the required fields and calls build(). The
 * private constructor lets SectionBase copy the shared fields first, then copies the three fields
 * declared here.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Regular Section, with collections, etc.
 */
public class Section extends SectionBase
{
    /**
     * Primitive, so the parser treats a JSON null for it as a contract error; the Builder starts
     * it at 0.
     */
    public final int initialPageSize;
    /**
     * Required: a null in the builder makes the constructor throw NullPointerException naming the
     * field.
     */
    public final Collections collections;
    /**
     * Primitive like initialPageSize, and it likewise starts at 0 in the Builder.
     */
    public final int totalCollections;
    
    /**
     * super(builder) runs first, so a missing cache fails in SectionBase before collections is
     * checked here.
     */
    private Section(final Builder builder)
    {
        super(builder);
        initialPageSize = builder.initialPageSize;
        collections = Preconditions.checkNotNull(builder.collections, "Unexpected null field: collections");
        totalCollections = builder.totalCollections;
    }
    
    
    /**
     * The instanceof Section check makes the cast safe. super.equals then compares the shared
     * SectionBase fields, and the three fields here are compared after it. Objects.equal boxes the
     * int fields and compares them by value.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Section)) {
            return false;
        }
        final Section other = (Section) obj;
        return super.equals(obj) &&
               
                Objects.equal(initialPageSize, other.initialPageSize) &&
                Objects.equal(collections, other.collections) &&
                Objects.equal(totalCollections, other.totalCollections);
    }
    
    /**
     * Combines super.hashCode() with the same three fields that equals compares, so equal sections
     * hash alike.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(super.hashCode(),
                                this.initialPageSize, this.collections, this.totalCollections);
    }
    
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                          .add("initialPageSize", this.initialPageSize)
                          .add("collections", this.collections)
                          .add("totalCollections", this.totalCollections)
                          .toString();
    }
    
    /**
     * Fields start at Java defaults, 0 for the ints and null for collections. The parser or a test
     * assigns them directly, plus the inherited SectionBase.Builder fields, and then calls
     * build().
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends SectionBase.Builder
    {
        public int initialPageSize;
        public Collections collections;
        public int totalCollections;
        
        /**
         * Throws if collections or the inherited cache is still null.
         */
        public Section build()
        {
            return new Section(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<Section>
    {
        
        
        /**
         * The child parsers are built once per Parser from the same ObjectMapper and reused for
         * every section parsed.
         */
        private final CacheControlPolicy.Parser mCacheControlPolicyParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Collections.Parser mCollectionsParser;
        private final SimpleParsers.StringParser mStringParser;
        
        
        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            mCacheControlPolicyParser = new CacheControlPolicy.Parser(mapper);
            mAnalyticsParser = new Analytics.Parser(mapper);
            mCollectionsParser = new Collections.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Expects the parser on the START_OBJECT token of the section and reads field by field
         * until that object closes. Values are stored, cleared on JSON null, or skipped when the
         * field name is unknown. Required fields are checked only after the loop, so field order
         * does not matter.
         */
        @Nonnull
        private Section parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            
            // Fails before any field is read when the current token is not START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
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
                            case "initialPageSize" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    // The three int fields, initialPageSize, version and
                                    // totalCollections, cannot hold null, so a JSON null throws
                                    // here. The catch below reports it, and the builder keeps its
                                    // earlier value: 0 if the field has not appeared before. For
                                    // example, {"initialPageSize": null, "totalCollections": 3}
                                    // leaves initialPageSize at 0 and totalCollections at 3.
                                    throw new JsonContractException("primitive field initialPageSize can't be null");
                                }
                                
                                builder.initialPageSize = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                                
                            case "analytics" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    builder.analytics = null;
                                }
                                else {
                                    builder.analytics = mAnalyticsParser.parse(parser);
                                }
                                break;
                                
                            case "version" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                                
                            case "collections" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    // A JSON null leaves collections null, which the checks after
                                    // the loop then catch.
                                    builder.collections = null;
                                }
                                else {
                                    builder.collections = mCollectionsParser.parse(parser);
                                }
                                break;
                                
                            case "text" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    builder.text = null;
                                }
                                else {
                                    builder.text = mStringParser.parse(parser);
                                }
                                break;
                                
                            case "totalCollections" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field totalCollections can't be null");
                                }
                                
                                builder.totalCollections = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                                
                            case "subtext" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    builder.subtext = null;
                                }
                                else {
                                    builder.subtext = mStringParser.parse(parser);
                                }
                                break;
                                
                            case "cache" :
                                if (currentFieldValueToken == JsonToken.VALUE_NULL) {
                                    // cache is required by SectionBase, so a null here is caught
                                    // after the loop.
                                    builder.cache = null;
                                }
                                else {
                                    builder.cache = mCacheControlPolicyParser.parse(parser);
                                }
                                break;
                                
                            default :
                                // Unknown fields are ignored. Jackson's skipChildren skips a whole
                                // object or array value and does nothing for a scalar, so the next
                                // nextToken lands on the following field.
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch (JsonContractException e) {
                        // A field that breaks its contract is reported, and the section is still
                        // built from the remaining fields. skipChildren moves past the rest of the
                        // value if the parser is still on its start token.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing Section so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // The required fields are checked once, after every field is read. text, subtext and
            // analytics are not checked and may stay null, which later become Optional.absent().
            JsonParsingUtils.checkNotNull(builder.initialPageSize, this, "initialPageSize");
            JsonParsingUtils.checkNotNull(builder.collections, this, "collections");
            JsonParsingUtils.checkNotNull(builder.totalCollections, this, "totalCollections");
            JsonParsingUtils.checkNotNull(builder.cache, this, "cache");
            
            return builder.build();
        }
        
        /**
         * Applies the same field rules to an already built JsonNode: fields are visited in the
         * node's iteration order, and nested values go to the child parsers as subtrees.
         */
        @Nonnull
        private Section parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            // Rejects non-object nodes before any field is read, passing Section as the name for
            // the error.
            JsonParsingUtils.throwIfNotObject(node, "Section");
            
            final Builder builder = new Builder();
            
            for (Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String currentFieldName = it.next();
                final JsonNode jsonValue = node.get(currentFieldName);
                try
                {
                    // There is no default branch, so unknown field names match no case and are
                    // ignored without consuming anything.
                    switch (currentFieldName)
                    {
                        case "initialPageSize" :
                            if (jsonValue.isNull()) {
                                throw new JsonContractException("primitive field initialPageSize can't be null");
                            }
                            builder.initialPageSize = SimpleParsers.parsePrimitiveInt(jsonValue);
                            break;
                            
                        case "analytics" :
                            if (jsonValue.isNull()) {
                                builder.analytics = null;
                            }
                            else {
                                builder.analytics = mAnalyticsParser.parse(jsonValue);
                            }
                            break;
                            
                        case "version" :
                            if (jsonValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jsonValue);
                            break;
                            
                        case "collections" :
                            if (jsonValue.isNull()) {
                                builder.collections = null;
                            }
                            else {
                                builder.collections = mCollectionsParser.parse(jsonValue);
                            }
                            break;
                            
                        case "text" :
                            if (jsonValue.isNull()) {
                                builder.text = null;
                            }
                            else {
                                builder.text = mStringParser.parse(jsonValue);
                            }
                            break;
                            
                        case "totalCollections" :
                            if (jsonValue.isNull()) {
                                throw new JsonContractException("primitive field totalCollections can't be null");
                            }
                            builder.totalCollections = SimpleParsers.parsePrimitiveInt(jsonValue);
                            break;
                            
                        case "subtext" :
                            if (jsonValue.isNull()) {
                                builder.subtext = null;
                            }
                            else {
                                builder.subtext = mStringParser.parse(jsonValue);
                            }
                            break;
                            
                        case "cache" :
                            if (jsonValue.isNull()) {
                                builder.cache = null;
                            }
                            else {
                                builder.cache = mCacheControlPolicyParser.parse(jsonValue);
                            }
                            break;
                            
                    }
                }
                catch (JsonContractException e) {
                    // Nothing needs skipping in a tree: the failed field is reported and the loop
                    // moves on to the next name.
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing Section so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Checks the same required set, in the same order, as the streaming path.
            JsonParsingUtils.checkNotNull(builder.initialPageSize, this, "initialPageSize");
            JsonParsingUtils.checkNotNull(builder.collections, this, "collections");
            JsonParsingUtils.checkNotNull(builder.totalCollections, this, "totalCollections");
            JsonParsingUtils.checkNotNull(builder.cache, this, "cache");
            
            return builder.build();
        }
        
        @Override
        @Nonnull
        public Section parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The trace span is closed in finally, so it ends even when parsing throws.
            final Object token = stp.beginTrace("Section:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                stp.endTrace(token);
            }
        }
        
        @Override
        @Nonnull
        public Section parse(@Nonnull JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // Uses a separate span name from the streaming path, so traces show which of the two
            // was used.
            final Object token = stp.beginTrace("Section:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                stp.endTrace(token);
            }
        }
    }
}
