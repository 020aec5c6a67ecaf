/*
 * Carries the order token whose order actions are requested, and parses it from JSON. The nested
 * Builder holds the token in a public field, and build passes it to the private constructor, which
 * rejects a null token. The nested Parser accepts either a streaming JsonParser or a JsonNode
 * tree, reads orderToken and ignores other fields, logs a failed orderToken and continues, then
 * checks the token and builds, all inside a trace opened and closed through ServiceTypesProxy.
 */
package com.amazon.atv.purchase;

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
 * Information needed to get order actions
 */
public class GetOrderActionRequest
{
    /**
     * Order token for which to return the order actions
    
     */
    public final String orderToken;

    /**
     * Only Builder.build reaches this, so orderToken is set once here and never changes.
     */
    private GetOrderActionRequest(Builder builder) {
        // The token is stored as a plain String rather than an Optional; Guava's checkNotNull
        // throws NullPointerException with this message when it is null, so a built request always
        // has a token.
        this.orderToken = Preconditions.checkNotNull(builder.orderToken, "Unexpected null field: orderToken");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } 
        if (!(obj instanceof GetOrderActionRequest)) {
            return false;
        }
        final GetOrderActionRequest getOrderActionRequest = (GetOrderActionRequest) obj;
        // Requests are equal exactly when their tokens are equal strings; hashCode below uses the
        // same single field.
        return Objects.equal(orderToken, getOrderActionRequest.orderToken);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(orderToken);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("orderToken", orderToken)
            .toString();
    }
    /**
    
     * Builder for {@link com.amazon.atv.purchase.GetOrderActionRequest}
    
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Order token for which to return the order actions
        
         */
        public String orderToken;
        
        /**
         * Throws NullPointerException if orderToken is still null; otherwise returns a new request
         * holding the current token.
         */
        public GetOrderActionRequest build() {
            return new com.amazon.atv.purchase.GetOrderActionRequest(this);
        }
    }
    
    
    static public class Parser extends JacksonJsonParserBase<GetOrderActionRequest> {
        private final SimpleParsers.StringParser morderTokenParser;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            
            this.morderTokenParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Streaming path: the caller must have the parser on the object's START_OBJECT, and fields
         * are read until JsonValidator.isInsideObject rejects a token.
         */
        @Nonnull
        private GetOrderActionRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final GetOrderActionRequest.Builder builder = new com.amazon.atv.purchase.GetOrderActionRequest.Builder();
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the field name to its value so the VALUE_NULL test applies to the
                    // value.
                    token = parser.nextToken();
                    
                    try {
                        
                        switch (fieldName) {
                            case "orderToken" : 
                                // A JSON null leaves orderToken null, which the check after the
                                // loop and the constructor then face.
                                builder.orderToken = (token == JsonToken.VALUE_NULL ? null : morderTokenParser.parse(parser));

                                break;
                                
                                
                            default:

                                // Other fields are skipped whole, nested structures included, so
                                // for {"x":[1,2],"orderToken":"t"} the loop goes straight from x
                                // to orderToken.
                                parser.skipChildren();

                        }
                    } catch (final JsonContractException ex) {
                        // Skips what is left of a structured value whose parse failed and does
                        // nothing on a scalar; the failure is then logged instead of rethrown.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing GetOrderActionRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            // validate field orderToken
            
            {
                // orderToken is the only required field; reaching here without a token means build
                // would throw from the constructor's checkNotNull.
                JsonParsingUtils.checkNotNull(builder.orderToken, this, "orderToken");
            }
            return builder.build();
        }
        
        /**
         * Tree path over an in-memory JsonNode, with the same field rules as the streaming path.
         */
        @Nonnull
        private GetOrderActionRequest parseInternal(@Nonnull final JsonNode jsTree) throws IOException, JsonContractException {
          
                // A non-object tree is rejected before the builder is created.
                JsonParsingUtils.throwIfNotObject(jsTree, "GetOrderActionRequest");
                
                final GetOrderActionRequest.Builder builder = new com.amazon.atv.purchase.GetOrderActionRequest.Builder();
                
                for (final Iterator<String> fieldIt = jsTree.fieldNames(); fieldIt.hasNext();) {
                
                    final String fieldName = fieldIt.next();
                    final JsonNode value = jsTree.get(fieldName);
                    
                    try {
                        
                        switch (fieldName) {
                            case "orderToken" : 
                                builder.orderToken = (value.isNull() ? null : morderTokenParser.parse(value));

                                break;
                                
                                
                            // Unknown keys are ignored, since a tree has no stream position to
                            // skip.
                            default:

                                /* Do nothing */

                        }
                    } catch (final JsonContractException ex) {
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing GetOrderActionRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                
                // validate field orderToken
                
                {
                    JsonParsingUtils.checkNotNull(builder.orderToken, this, "orderToken");
                }
                return builder.build();
            }

        
        /**
         * The finally ensures the trace is ended even when parsing throws; the tree entry below
         * does the same under the label GetOrderActionRequest:ParseTree.
         */
        @Override @Nonnull
        public GetOrderActionRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object op = serviceTypesProxy.beginTrace("GetOrderActionRequest:Parse");
            
            try {
                return parseInternal(parser);
                
            } finally {
                serviceTypesProxy.endTrace(op);
            }
        }
        
        @Override @Nonnull
        public GetOrderActionRequest parse(@Nonnull final JsonNode jsTree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object op = serviceTypesProxy.beginTrace("GetOrderActionRequest:ParseTree");
            
            try {
                return parseInternal(jsTree);
                
            } finally {
                serviceTypesProxy.endTrace(op);
            }
        }
    }
}
