/*
 * Holds an immutable response with a required list of Rating values, and reads it from JSON. The
 * Parser builds that list through a ListParser wrapped around Rating.Parser, from either a
 * streaming JsonParser or a JsonNode tree. Both paths fill a Builder, log a field that fails with
 * JsonContractException and carry on. At the end they require allowedRatings to be present before
 * build() runs, and the constructor enforces the same rule again.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

public class GetIntlAllowedRatingsResponse {
    
    
    public final ImmutableList<Rating> allowedRatings;
    
    
    private GetIntlAllowedRatingsResponse(Builder builder) {
        // Only null is refused, so an empty list gives a valid response with no allowed ratings.
        allowedRatings = Preconditions.checkNotNull(builder.allowedRatings, "Unexpected null field: allowedRatings");
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof GetIntlAllowedRatingsResponse)) {
            return false;
        }
        GetIntlAllowedRatingsResponse other = (GetIntlAllowedRatingsResponse) o;
        // The comparison uses List equality, so the same ratings in a different order make two
        // responses unequal.
        return Objects.equal(this.allowedRatings, other.allowedRatings);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(allowedRatings);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("allowedRatings", allowedRatings)
                .toString();
    }

    
    /**
     * The field is public and unchecked until build(), which fails if it is still null.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        public ImmutableList<Rating> allowedRatings;

        public GetIntlAllowedRatingsResponse build() {
            return new GetIntlAllowedRatingsResponse(this);
        }
    }
    
    public static class Parser extends JacksonJsonParserBase<GetIntlAllowedRatingsResponse> {
        private final ListParser<Rating> mratingsListParser;
        
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
           
            // A single ListParser is built per Parser and reused across parses, and it hands each
            // array element to Rating.Parser.
            mratingsListParser = ListParser.newParser(new Rating.Parser(mapper));
           
        }
        
        @Nonnull
        private GetIntlAllowedRatingsResponse parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final GetIntlAllowedRatingsResponse.Builder builder = new GetIntlAllowedRatingsResponse.Builder();
            JsonToken token;
            
            // The stream must already be on the opening brace of the response object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        
            for (token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                
                final String fieldName = parser.getCurrentName();
        
                parser.nextToken();
                token = parser.getCurrentToken();
        
                try {
                    switch(fieldName) {
                        case "allowedRatings":
                            // A JSON null leaves the list unset, so the required check after the
                            // loop reports it.
                            builder.allowedRatings = token == JsonToken.VALUE_NULL ? null : mratingsListParser.parse(parser);
                            break;
                        
                        default:
                            // Unknown fields are skipped whole, including any nested objects or
                            // arrays, so the loop stays at this object's level.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // When the list fails partway, skipChildren discards the rest of that value so
                    // the next token read is a key of this object. A failed list then leaves
                    // allowedRatings null, and the check after the loop reports it.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetIntlAllowedRatingsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
        
            // This check runs after every field has been seen, because the list may come at any
            // position in the object.
            JsonParsingUtils.checkNotNull(builder.allowedRatings, this, "allowedRatings");
            return builder.build();
        }
        
        @Nonnull 
        private GetIntlAllowedRatingsResponse parseInternal(@Nonnull JsonNode parser) throws IOException, JsonContractException {
            // A non-object node is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(parser, "GetIntlAllowedRatingsResponse");
            
            final GetIntlAllowedRatingsResponse.Builder builder = new GetIntlAllowedRatingsResponse.Builder();
            JsonNode node;
            Iterator<String> fieldsIter = parser.fieldNames();
            String fieldName;
    
            while (fieldsIter.hasNext()) {
                fieldName = fieldsIter.next();
                // Values are fetched by name from a tree that is already complete, so unknown
                // fields cost nothing and need no skipping.
                node = parser.get(fieldName);
        
                try {
                    switch(fieldName) {
                        case "allowedRatings":
                            builder.allowedRatings = node.isNull() ? null : mratingsListParser.parse(node);
                            break;
                        
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // A failed list is only logged at this point, and the check after the loop
                    // reports it as missing.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetIntlAllowedRatingsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
    
            JsonParsingUtils.checkNotNull(builder.allowedRatings, this, "allowedRatings");
            return builder.build();
        }
        
        @Override
        @Nonnull
        public GetIntlAllowedRatingsResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = serviceTypesProxy.beginTrace("GetIntlAllowedRatingsResponse:Parse");
            try {
                // The trace is closed in the finally block whether parsing returns or throws.
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }
        
        @Override
        @Nonnull
        public GetIntlAllowedRatingsResponse parse(@Nonnull final JsonNode parser) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // "ParseTree" marks the tree path so it can be told apart from the streaming "Parse"
            // trace.
            final Object traceHandle = serviceTypesProxy.beginTrace("GetIntlAllowedRatingsResponse:ParseTree");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }
    }
}
