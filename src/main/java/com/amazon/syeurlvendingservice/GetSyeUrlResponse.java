package com.amazon.syeurlvendingservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.syeurlvendingservice.type.Cdn;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A response in which startTime and listOfCdns are held as Optionals and are never null, while
 * duration defaults to 0.
 */
public class GetSyeUrlResponse {

    @Nonnull
    public final Optional<String> startTime;
    /**
     * duration is primitive, so an absent key leaves 0. A missing duration and an explicit 0 can't
     * be told apart.
     */
    public final long duration;
    @Nonnull
    public final Optional<ImmutableList<Cdn>> listOfCdns;
    
    private GetSyeUrlResponse( @Nonnull final Builder builder ) {
        // A missing or null startTime or listOfCdns becomes Optional.absent(). No field is
        // required, so build() never fails because data is missing.
        this.startTime = Optional.fromNullable( builder.startTime );
        this.duration = builder.duration;
        this.listOfCdns = Optional.fromNullable( builder.listOfCdns );
    }
    
    @Override
    public boolean equals( final Object other ) {
        if ( other == this ) {
            return true;
        }
        if ( !(other instanceof GetSyeUrlResponse) ) {
            return false;
        }
        
        final GetSyeUrlResponse t = (GetSyeUrlResponse)other;
        // duration is autoboxed for Objects.equal and hashCode, which compare it by value. equals
        // and hashCode cover the same three fields.
        return Objects.equal( startTime, t.startTime ) &&
               Objects.equal( duration, t.duration ) &&
               Objects.equal( listOfCdns, t.listOfCdns );
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode( startTime, duration, listOfCdns );
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper( this )
                        .add( "startTime", startTime )
                        .add( "duration", duration )
                        .add( "listOfCdns", listOfCdns )
                        .toString();
    }
    
    /**
     * The fields are public and mutable, and every one is optional. duration starts at 0 unless it
     * is assigned.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        public String startTime;
        public long duration;
        public ImmutableList<Cdn> listOfCdns;
        
        public GetSyeUrlResponse build() { return new GetSyeUrlResponse( this ); }
        
    }
    
    /**
     * Used to deserialize JSON representations of GetSyeUrlResponse.
     */
    public static class Parser extends JacksonJsonParserBase<GetSyeUrlResponse> {
        
        /**
         * This parser reads startTime. The result is stored as a String, not as a date type.
         */
        private final SimpleParsers.StringParser miso8601timestampParser;
        private final ListParser<Cdn> mlistOfCdnsParser;
        
        public Parser( @Nonnull final ObjectMapper objectMapper ) {
            super( objectMapper );    // Required call
            
            // Create parsers for all subfields using the given ObjectMapper
            mlistOfCdnsParser = ListParser.newParser( new Cdn.Parser( objectMapper ) );
            miso8601timestampParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * This method will parse an object of type GetSyeUrlResponse
         * from the provided JsonParser.
         */
        @Nonnull
        private GetSyeUrlResponse parseInternal( @Nonnull final JsonParser jp ) throws IOException, JsonParseException, JsonContractException {
            // Create a Builder to build a new GetSyeUrlResponse object
            final GetSyeUrlResponse.Builder builder = new GetSyeUrlResponse.Builder();
            
            // Must be at top-level START_OBJECT prior-to entering decent/parsing loop
            JsonValidator.checkEqual( JsonToken.START_OBJECT, jp.getCurrentToken(), jp );
            
            // Decent/parsing loop through-out whole object while we're reading it
            JsonToken token = jp.nextToken();
            // The loop ends at this object's END_OBJECT. Every branch, including the list parser,
            // must leave jp on the last token of its value so the nextToken below lands on the
            // next field name or the closing brace.
            while ( JsonValidator.isInsideObject( token ) ) {
                // This should be the field-name we're trying to parse a value for now
                if ( token == JsonToken.FIELD_NAME ) {
                    final String fieldName = jp.getCurrentName();
                    
                    // Advance to value associated with field; this is what will be parsed
                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    
                    // A JsonContractException from one field is reported and swallowed, and
                    // parsing continues with the next field. The failed field keeps its prior
                    // value, and no required-field check follows.
                    try {
                        /**
                         * For each field, if the current value is null, 
                         * set this field to null (except for primitives)
                         * else parse into the associated Builder field
                         */
                        switch ( fieldName ) {
                            // A null startTime is stored as null, which the constructor turns into
                            // Optional.absent(). For a repeated key, the last value read wins.
                            case "startTime": builder.startTime = valueToken == JsonToken.VALUE_NULL ? null : miso8601timestampParser.parse( jp ); break;
                            case "duration": {
                                // A long can't hold null, so a JSON null is turned into a
                                // JsonContractException. The catch below reports it, and duration
                                // keeps its previous value, which is 0 if the key hasn't appeared
                                // before.
                                if ( valueToken == JsonToken.VALUE_NULL ) {
                                    throw new JsonContractException( "primitive field duration can't be null" );
                                }
                                builder.duration = SimpleParsers.parsePrimitiveLong( jp ); 
                                break;
                            }
                            case "listOfCdns": builder.listOfCdns = valueToken == JsonToken.VALUE_NULL ? null : mlistOfCdnsParser.parse( jp ); break;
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
                                fieldName + " failed to parse when parsing GetSyeUrlResponse so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing." );
                    }
                }

                // Less on to the next token, continue looking for a field name or end-of-object
                token = jp.nextToken();
            }
            
            // Build the object and set as return value
            return builder.build();
        }
        
        /**
         * This method will parse an object of type GetSyeUrlResponse
         * from the provided JsonNode.
         */
        @Nonnull
        private GetSyeUrlResponse parseInternal( @Nonnull final JsonNode node ) throws IOException, JsonContractException {
            // Throw exception if this node is not an object
            JsonParsingUtils.throwIfNotObject( node, "GetSyeUrlResponse" );
            
            // Create a Builder to build a new GetSyeUrlResponse object
            final GetSyeUrlResponse.Builder builder = new GetSyeUrlResponse.Builder();
            
            // Iterate over all fields in this JSON object
            final Iterator<String> fieldNames = node.fieldNames();
            // Each field value is a complete node, so unknown fields are simply passed over.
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
                        case "startTime": builder.startTime = fieldJsonNode.isNull() ? null : miso8601timestampParser.parse( fieldJsonNode ); break;
                        case "duration": {
                            // A null duration is rejected in the tree form as well and handled by
                            // the catch below, so both parse paths give the same result for null.
                            if ( fieldJsonNode.isNull() ) {
                                throw new JsonContractException( "primitive field duration can't be null" );
                            }
                            builder.duration = SimpleParsers.parsePrimitiveLong( fieldJsonNode ); 
                            break;
                        }
                        case "listOfCdns": builder.listOfCdns = fieldJsonNode.isNull() ? null : mlistOfCdnsParser.parse( fieldJsonNode ); break;
                        default: {
                            // Unrecognized fields are ignored
                        }
                    }
                } catch ( final JsonContractException ex ) {
                    // Report the failure and continue with the remaining fields
                    ServiceTypesProxy.getInstance().exception( ex,
                            fieldName + " failed to parse when parsing GetSyeUrlResponse so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing." );
                }
            }
            
            // Build the object and set as return value
            return builder.build();
        }
        
        /**
         * Public method to parse an object of type GetSyeUrlResponse
         * from the provided JsonParser.
         * Delegates the parsing to the internal version of parse() method.
         */
        @Override
        @Nonnull
        public GetSyeUrlResponse parse( @Nonnull final JsonParser jp ) throws IOException, JsonParseException, JsonContractException { 
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // endTrace runs in finally so the trace closes even when parsing throws. The name
            // tells this parse apart from the tree parse.
            final Object trace = serviceTypesProxy.beginTrace( "GetSyeUrlResponse:Parse" );
            try {
                return parseInternal( jp );
            } finally {
                serviceTypesProxy.endTrace( trace );
            }
        }
        
        /**
         * Public method to parse an object of type GetSyeUrlResponse
         * from the provided JsonNode.
         * Delegates the parsing to the internal version of parse() method.
         */
        @Override
        @Nonnull
        public GetSyeUrlResponse parse( @Nonnull final JsonNode node ) throws IOException, JsonContractException { 
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypesProxy.beginTrace( "GetSyeUrlResponse:ParseTree" );
            try {
                return parseInternal( node );
            } finally {
                serviceTypesProxy.endTrace( trace );
            }
        }
        
    }

}
