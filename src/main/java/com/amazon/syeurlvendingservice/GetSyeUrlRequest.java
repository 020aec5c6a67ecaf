package com.amazon.syeurlvendingservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.syeurlvendingservice.type.Asset;
import com.amazon.syeurlvendingservice.type.Customer;
import com.amazon.syeurlvendingservice.type.Device;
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
 * A request made of three required parts. Its fields are final and never null once constructed.
 */
public class GetSyeUrlRequest {
    
    @Nonnull
    public final Customer customer;
    @Nonnull
    public final Device device;
    @Nonnull
    public final Asset asset;
    
    private GetSyeUrlRequest( @Nonnull final Builder builder ) { 
        // Every instance holds three non-null parts, so a Builder with any field unset fails here
        // rather than producing a partial request.
        this.customer = Preconditions.checkNotNull( builder.customer, "Unexpected null field: customer" );
        this.device = Preconditions.checkNotNull( builder.device, "Unexpected null field: device" );
        this.asset = Preconditions.checkNotNull( builder.asset, "Unexpected null field: asset" );
    }
    
    @Override
    public boolean equals( final Object other ) {
        if ( other == this ) {
            return true;
        }
        if ( !(other instanceof GetSyeUrlRequest) ) {
            return false;
        }
        
        final GetSyeUrlRequest t = (GetSyeUrlRequest)other;
        // equals and hashCode use the same three fields, so equal requests produce equal hash
        // codes.
        return Objects.equal( customer, t.customer ) &&
               Objects.equal( device, t.device ) &&
               Objects.equal( asset, t.asset );
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode( customer, device, asset );
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper( this )
                        .add( "customer", customer )
                        .add( "device", device )
                        .add( "asset", asset )
                        .toString();
    }
    
    /**
     * The fields are public and mutable, with no checks until build(). A single Builder must not
     * be shared across threads.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        public Customer customer;
        public Device device;
        public Asset asset;
        
        /**
         * build() performs no checks of its own. The constructor throws NullPointerException for
         * the first null field, checking customer, then device, then asset.
         */
        public GetSyeUrlRequest build() { return new GetSyeUrlRequest( this ); }
        
    }
    
    /**
     * Used to deserialize JSON representations of GetSyeUrlRequest.
     */
    public static class Parser extends JacksonJsonParserBase<GetSyeUrlRequest> {
        
        private final Customer.Parser mCustomerParser;
        private final Device.Parser mDeviceParser;
        private final Asset.Parser mAssetParser;
        
        /**
         * The sub-parsers are built once here and reused for every parse call, all sharing the
         * given ObjectMapper.
         */
        public Parser( @Nonnull final ObjectMapper objectMapper ) {
            super( objectMapper );    // Required call
            
            // Create parsers for all 'object-typed' subfields using the given ObjectMapper
            mCustomerParser = new Customer.Parser( objectMapper );
            mDeviceParser = new Device.Parser( objectMapper );
            mAssetParser = new Asset.Parser( objectMapper );
        }
        
        /**
         * This method will parse an object of type GetSyeUrlRequest
         * from the provided JsonParser.
         */
        @Nonnull
        private GetSyeUrlRequest parseInternal( @Nonnull final JsonParser jp ) throws IOException, JsonParseException, JsonContractException {
            // Create a Builder to build a new GetSyeUrlRequest object
            final GetSyeUrlRequest.Builder builder = new GetSyeUrlRequest.Builder();
            
            // Must be at top-level START_OBJECT prior-to entering decent/parsing loop
            JsonValidator.checkEqual( JsonToken.START_OBJECT, jp.getCurrentToken(), jp );
            
            // Decent/parsing loop through-out whole object while we're reading it
            JsonToken token = jp.nextToken();
            // The loop stops at this object's END_OBJECT. Each value branch must leave jp on the
            // last token of its value, as skipChildren does for objects and arrays. Otherwise the
            // nextToken at the bottom would read nested tokens as fields of this object.
            while ( JsonValidator.isInsideObject( token ) ) {
                // This should be the field-name we're trying to parse a value for now
                if ( token == JsonToken.FIELD_NAME ) {
                    final String fieldName = jp.getCurrentName();
                    
                    // Advance to value associated with field; this is what will be parsed
                    jp.nextToken();
                    // The value token is captured before any sub-parser runs, so a JSON null is
                    // recognized without calling the sub-parser on it.
                    final JsonToken valueToken = jp.getCurrentToken();
                    
                    // A JsonContractException from one field is reported and swallowed so the
                    // remaining fields are still read. The failed field stays as it was, which is
                    // null unless the key appeared earlier, and the required-field checks below
                    // then reject it.
                    try {
                        /**
                         * For each field, if the current value is null, 
                         * set this field to null (except for primitives)
                         * else parse into the associated Builder field
                         */
                        switch ( fieldName ) {
                            // A JSON null stores null instead of being skipped, so a later null
                            // for a repeated key clears an earlier value. A value that fails to
                            // parse never reaches the assignment, so the field keeps whatever it
                            // held before.
                            case "customer": builder.customer = valueToken == JsonToken.VALUE_NULL ? null : mCustomerParser.parse( jp ); break;
                            case "device": builder.device = valueToken == JsonToken.VALUE_NULL ? null : mDeviceParser.parse( jp ); break;
                            case "asset": builder.asset = valueToken == JsonToken.VALUE_NULL ? null : mAssetParser.parse( jp ); break;
                            default: {
                                /**
                                 * Skip token and its children if we don't recognize field-name.
                                 * We currently only skip tokens recursively if it is and Object or Array,
                                 * otherwise we still have to skip this token.
                                 * We assume jackson will notify us as the caller if the JsonParser state is corrupt
                                 * and skipping it can't work in this case.
                                 */
                                jp.skipChildren();
                            }
                        }
                    } catch ( final JsonContractException ex ) {
                        jp.skipChildren();
                        // Report the failure and continue with the remaining fields
                        ServiceTypesProxy.getInstance().exception( ex, 
                                fieldName + " failed to parse when parsing GetSyeUrlRequest so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing." );
                    }
                }

                // Less on to the next token, continue looking for a field name or end-of-object
                token = jp.nextToken();
            }
            
            // Ensure we parsed all required fields
            JsonParsingUtils.checkNotNull( builder.customer, this, "customer" );
            // All three fields are required. A JSON null, an absent key and a caught parse failure
            // all leave null, and each of these stops here.
            JsonParsingUtils.checkNotNull( builder.device, this, "device" );
            JsonParsingUtils.checkNotNull( builder.asset, this, "asset" );
            
            // Build the object and set as return value
            return builder.build();
        }
        
        /**
         * This method will parse an object of type GetSyeUrlRequest
         * from the provided JsonNode.
         */
        @Nonnull
        private GetSyeUrlRequest parseInternal( @Nonnull final JsonNode node ) throws IOException, JsonContractException {
            // Throw exception if this node is not an object
            JsonParsingUtils.throwIfNotObject( node, "GetSyeUrlRequest" );
            
            // Create a Builder to build a new GetSyeUrlRequest object
            final GetSyeUrlRequest.Builder builder = new GetSyeUrlRequest.Builder();
            
            // Iterate over all fields in this JSON object
            final Iterator<String> fieldNames = node.fieldNames();
            // In the tree form each field value is a complete node, so unknown fields need no
            // skipping, unlike in the streaming parse.
            while ( fieldNames.hasNext() ) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldJsonNode = node.get( fieldName );
                
                try {
                    /**
                     * For each field, if the current value is null, 
                     * set this field to null (except for primitives)
                     * else parse into the associated Builder field
                     */
                    switch ( fieldName ) {
                        case "customer": builder.customer = fieldJsonNode.isNull() ? null : mCustomerParser.parse( fieldJsonNode ); break;
                        case "device": builder.device = fieldJsonNode.isNull() ? null : mDeviceParser.parse( fieldJsonNode ); break;
                        case "asset": builder.asset = fieldJsonNode.isNull() ? null : mAssetParser.parse( fieldJsonNode ); break;
                        default: {
                            // Unrecognized fields are ignored
                        }
                    }
                } catch ( final JsonContractException ex ) {
                    // Report the failure and continue with the remaining fields
                    ServiceTypesProxy.getInstance().exception( ex,
                            fieldName + " failed to parse when parsing GetSyeUrlRequest so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing." );
                }
            }
            
            // Ensure we parsed all required fields
            JsonParsingUtils.checkNotNull( builder.customer, this, "customer" );
            JsonParsingUtils.checkNotNull( builder.device, this, "device" );
            JsonParsingUtils.checkNotNull( builder.asset, this, "asset" );
            
            // Build the object and set as return value
            return builder.build();
        }
        
        /**
         * Public method to parse an object of type GetSyeUrlRequest
         * from the provided JsonParser.
         * Delegates the parsing to the internal version of parse() method.
         */
        @Override
        @Nonnull
        public GetSyeUrlRequest parse( @Nonnull final JsonParser jp ) throws IOException, JsonParseException, JsonContractException { 
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The separate trace names tell streaming parses from tree parses. endTrace sits in
            // finally so the trace closes even when parsing throws.
            final Object trace = serviceTypesProxy.beginTrace( "GetSyeUrlRequest:Parse" );
            try {
                return parseInternal( jp );
            } finally {
                serviceTypesProxy.endTrace( trace );
            }
        }
        
        /**
         * Public method to parse an object of type GetSyeUrlRequest
         * from the provided JsonNode.
         * Delegates the parsing to the internal version of parse() method.
         */
        @Override
        @Nonnull
        public GetSyeUrlRequest parse( @Nonnull final JsonNode node ) throws IOException, JsonContractException { 
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // This trace is closed in finally for the same reason as in the streaming parse.
            final Object trace = serviceTypesProxy.beginTrace( "GetSyeUrlRequest:ParseTree" );
            try {
                return parseInternal( node );
            } finally {
                serviceTypesProxy.endTrace( trace );
            }
        }
        
    }

}
