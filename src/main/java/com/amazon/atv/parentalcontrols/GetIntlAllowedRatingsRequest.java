/*
 * Holds an immutable request made of the fields kept by the InternationalCustomerClientRequest
 * base, plus a territory string and a flag for restricted ratings, and reads it from JSON. The
 * Builder collects values in public fields, and the private constructor copies them, rejecting a
 * null territory. Parser has two paths, streaming tokens and a JsonNode tree, and each fills a
 * Builder field by field. A field that throws JsonContractException is logged and dropped, and
 * parsing goes on with the next field. Once the loop ends, client and currentTerritory are checked
 * as required, then build() runs. The public parse methods wrap this work in a ServiceTypesProxy
 * trace.
 */
package com.amazon.atv.parentalcontrols;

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

public class GetIntlAllowedRatingsRequest extends InternationalCustomerClientRequest {
    
    
    public final String currentTerritory;
    
    
    /**
     * When the builder never sets this or the JSON omits it, it keeps Java's default of false.
     */
    public final boolean includeRestrictedRatings;
    
    
    private GetIntlAllowedRatingsRequest(Builder builder) {
        super(builder);
        // This check fails with NullPointerException and this message when build() runs with no
        // territory set, so a built request never holds null here.
        currentTerritory = Preconditions.checkNotNull(builder.currentTerritory, "Unexpected null field: currentTerritory");
        includeRestrictedRatings = builder.includeRestrictedRatings;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof GetIntlAllowedRatingsRequest)) {
            return false;
        }
        GetIntlAllowedRatingsRequest other = (GetIntlAllowedRatingsRequest) o;
        // Base-class fields are compared first, so two requests with the same territory and flag
        // but different inherited values are unequal.
        return super.equals(other) && 
                Objects.equal(this.currentTerritory, other.currentTerritory) &&
                Objects.equal(this.includeRestrictedRatings, other.includeRestrictedRatings);
    }

    @Override
    public int hashCode() {
        // super.hashCode() is mixed in so the hash covers the same fields that equals compares.
        return Objects.hashCode(super.hashCode(), currentTerritory, includeRestrictedRatings);
    }

    @Override
    public String toString() {
        // Only this class's two fields are listed, so the inherited client is left out of the
        // output.
        return MoreObjects.toStringHelper(this)
                .add("currentTerritory", currentTerritory)
                .add("includeRestrictedRatings", includeRestrictedRatings)
                .toString();
    }
    
    
    /**
     * The public fields are not validated until build(), so a Builder may sit half-filled and may
     * be reused for further builds.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends InternationalCustomerClientRequest.Builder {
        
        public String currentTerritory;
        
        public boolean includeRestrictedRatings;
        
        public GetIntlAllowedRatingsRequest build() {
            return new GetIntlAllowedRatingsRequest(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<GetIntlAllowedRatingsRequest> {
        private final Client.Parser mClientParser;
        /**
         * Holds the shared StringParser instance instead of a new parser, so each Parser adds no
         * per-field state of its own.
         */
        private final SimpleParsers.StringParser mcurrentTerritoryParser;
        
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
           
            mClientParser = new Client.Parser(mapper);
            mcurrentTerritoryParser = SimpleParsers.StringParser.INSTANCE;
           
        }
        
        @Nonnull
        private GetIntlAllowedRatingsRequest parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final GetIntlAllowedRatingsRequest.Builder builder = new GetIntlAllowedRatingsRequest.Builder();
            JsonToken token;
            
            // The caller must already have moved the parser onto the object's opening brace, and
            // any other token fails this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        
            for (token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Anything that is not a field name, such as a value token a nested parse left as
                // current, is passed over until the next key.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                
                final String fieldName = parser.getCurrentName();
        
                // Moves from the key onto its value, so the parsers below start on the value
                // token.
                parser.nextToken();
                token = parser.getCurrentToken();
        
                try {
                    switch(fieldName) {
                        case "client":
                            // An explicit JSON null leaves client unset, so the required check
                            // after the loop reports it as missing.
                            builder.client = token == JsonToken.VALUE_NULL ? null : mClientParser.parse(parser);
                            break;
                        case "currentTerritory":
                            builder.currentTerritory = token == JsonToken.VALUE_NULL ? null : mcurrentTerritoryParser.parse(parser);
                            break;
                        case "includeRestrictedRatings":
                            if (token == JsonToken.VALUE_NULL) {
                                // A null here is thrown and caught below, so the field keeps
                                // false. For example,
                                // {"client":{...},"currentTerritory":"X","includeRestrictedRatings":null}
                                // still builds, with the flag set to false.
                                throw new JsonContractException("primitive field includeRestrictedRatings can't be null");
                            }
                            builder.includeRestrictedRatings = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        
                        default:
                            // skipChildren consumes a whole unknown object or array, so its inner
                            // keys are never mistaken for this object's fields.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // Skips the rest of a value that failed partway, so the loop picks up again at
                    // the next field of this object and not inside the broken value.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetIntlAllowedRatingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        
            // The required fields are checked only once the whole object has been read, so an
            // absent, null or failed value is reported here and not inside the loop.
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.currentTerritory, this, "currentTerritory");
            return builder.build();
        }
        
        @Nonnull 
        private GetIntlAllowedRatingsRequest parseInternal(@Nonnull JsonNode parser) throws IOException, JsonContractException {
            // The tree path takes any node but rejects one that is not an object before reading
            // it.
            JsonParsingUtils.throwIfNotObject(parser, "GetIntlAllowedRatingsRequest");
            
            final GetIntlAllowedRatingsRequest.Builder builder = new GetIntlAllowedRatingsRequest.Builder();
            JsonNode node;
            Iterator<String> fieldsIter = parser.fieldNames();
            String fieldName;
    
            while (fieldsIter.hasNext()) {
                fieldName = fieldsIter.next();
                // Every value is looked up by name from a tree that is already fully built, so the
                // order of fields and unknown nested content need no handling.
                node = parser.get(fieldName);
        
                try {
                    switch(fieldName) {
                        case "client":
                            builder.client = node.isNull() ? null : mClientParser.parse(node);
                            break;
                        case "currentTerritory":
                            builder.currentTerritory = node.isNull() ? null : mcurrentTerritoryParser.parse(node);
                            break;
                        case "includeRestrictedRatings":
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field includeRestrictedRatings can't be null");
                            }
                            builder.includeRestrictedRatings = SimpleParsers.parsePrimitiveBoolean(node);
                            break;
                        
                        default:
                            // Unknown fields need no skipping here because the tree has already
                            // been read in full.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetIntlAllowedRatingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
    
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.currentTerritory, this, "currentTerritory");
            return builder.build();
        }
        
        @Override
        @Nonnull
        public GetIntlAllowedRatingsRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is ended in the finally block, so it closes even when parseInternal
            // throws.
            final Object traceHandle = serviceTypesProxy.beginTrace("GetIntlAllowedRatingsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }
        
        @Override
        @Nonnull
        public GetIntlAllowedRatingsRequest parse(@Nonnull final JsonNode parser) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace name "ParseTree" tells tree parses apart from streaming ones in the trace
            // output.
            final Object traceHandle = serviceTypesProxy.beginTrace("GetIntlAllowedRatingsRequest:ParseTree");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }
    }
}
