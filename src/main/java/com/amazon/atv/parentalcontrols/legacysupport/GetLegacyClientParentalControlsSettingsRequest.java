/*
 * Defines a request that carries only the data of its CustomerClientRequest parent, plus a Jackson
 * parser that builds it from either a streaming JsonParser or a JsonNode tree. Both parse paths
 * fill a Builder key by key and keep going past a field that throws JsonContractException after
 * reporting it through ServiceTypesProxy. They then pass marketplaceId and client to
 * JsonParsingUtils.checkNotNull before build(). The public parse methods wrap the private
 * parseInternal overloads in a ServiceTypesProxy trace that is ended in a finally block, so it
 * closes whether parsing returns or throws.
 */
package com.amazon.atv.parentalcontrols.legacysupport;

import com.amazon.atv.parentalcontrols.Client;
import com.amazon.atv.parentalcontrols.CustomerClientRequest;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

@SuppressWarnings("all")
public class GetLegacyClientParentalControlsSettingsRequest extends CustomerClientRequest
{
    /**
     * Adds no state of its own; everything the request holds comes from the builder through the
     * CustomerClientRequest constructor.
     */
    private GetLegacyClientParentalControlsSettingsRequest( @Nonnull final Builder builder )
    {
        super( builder );

    }

    @Override
    public boolean equals( final Object obj )
    {
        if ( obj == this )
        {
            return true;
        }
        if ( !( obj instanceof GetLegacyClientParentalControlsSettingsRequest ) )
        {
            return false;
        }
        final GetLegacyClientParentalControlsSettingsRequest o = ( GetLegacyClientParentalControlsSettingsRequest )obj;
        // With no fields of its own, equality is whatever the parent defines, provided the other
        // object is an instance of this class.
        return super.equals( obj );
    }

    @Override
    public int hashCode()
    {
        // Guava's Objects.hashCode gives 31 + h for a single value h, so a parent hash of 5
        // becomes 36; equal objects still hash alike because equals also defers to the parent.
        return Objects.hashCode( super.hashCode() );
    }

    @Override
    public String toString()
    {
        // Adds no fields, so the result is just the simple class name followed by empty braces,
        // even though the parent holds data.
        return MoreObjects.toStringHelper( this )
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
        extends CustomerClientRequest.Builder
    {
        public GetLegacyClientParentalControlsSettingsRequest build()
        {
            return new GetLegacyClientParentalControlsSettingsRequest( this );
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetLegacyClientParentalControlsSettingsRequest>
    {
        private final Client.Parser mClientParser;
        /**
         * Reads the JSON key customerId; both string parsers are the same shared
         * StringParser.INSTANCE.
         */
        private final SimpleParsers.StringParser mlegacyCustomerIdParser;
        private final SimpleParsers.StringParser mmarketplaceIdParser;

        public Parser( @Nonnull final ObjectMapper objectMapper )
        {
            super( objectMapper );
            mClientParser = new Client.Parser( objectMapper );
            mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
            mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private GetLegacyClientParentalControlsSettingsRequest parseInternal(@Nonnull final JsonParser jp )
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // The caller must leave jp on the object's opening brace; any other token fails here
            // before any field is read.
            JsonValidator.checkEqual( JsonToken.START_OBJECT,
                    jp.getCurrentToken(),
                    jp );
            JsonToken current = jp.nextToken();
            // Nested values are consumed whole by the field parsers or by skipChildren, so only
            // this object's own field names reach the switch; any other token just advances.
            while( JsonValidator.isInsideObject( current ) )
            {
                if( current == JsonToken.FIELD_NAME )
                {
                    final String fieldname = jp.getCurrentName();
                    jp.nextToken();
                    final JsonToken fieldToken = jp.getCurrentToken();
                    try
                    {
                        switch( fieldname )
                        {
                            case "marketplaceId":
                            {
                                // A JSON null stores null, the same outcome as an absent key, and
                                // the checkNotNull calls after the loop then see that null.
                                builder.marketplaceId = fieldToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mmarketplaceIdParser.parse( jp );
                                break;
                            }
                            case "client":
                            {
                                builder.client = fieldToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mClientParser.parse( jp );
                                break;
                            }
                            case "customerId":
                            {
                                // customerId is optional: it is not checked after the loop, so an
                                // absent or null value leaves it null in the request.
                                builder.customerId = fieldToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mlegacyCustomerIdParser.parse( jp );
                                break;
                            }
                            default:
                            {
                                // Unknown keys are ignored; skipChildren passes over a nested
                                // object or array and does nothing for a scalar, so for
                                // "extra":[1,2] the whole array is skipped.
                                jp.skipChildren();
                            }
                        }
                    }
                    catch( final JsonContractException e )
                    {
                        // Skips any children of the current token so parsing can resume at the
                        // next field; the failed field keeps its earlier value, normally null, and
                        // the error is only logged.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception( e,
                            fieldname + " failed to parse when parsing GetLegacyClientParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                current = jp.nextToken();
            }
            // Only marketplaceId and client are checked. For {"marketplaceId":"M","client":{...}}
            // both are set and customerId stays null.
            JsonParsingUtils.checkNotNull( builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull( builder.client, this, "client");
            return builder.build();
        }

        @Nonnull
        private GetLegacyClientParentalControlsSettingsRequest parseInternal(@Nonnull final JsonNode jpc )
            throws IOException, JsonContractException
        {
            // Rejects a non-object node before iteration, the tree counterpart of the START_OBJECT
            // check in the streaming path.
            JsonParsingUtils.throwIfNotObject(jpc, "GetLegacyClientParentalControlsSettingsRequest");
            final Builder builder = new Builder();
            final Iterator< String > it = jpc.fieldNames();
            while( it.hasNext() )
            {
                final String fieldname = it.next();
                // The tree is already fully read, so unknown or failed fields need no skipping;
                // the loop simply moves to the next name.
                final JsonNode current = jpc.get( fieldname );
                try
                {
                    switch( fieldname )
                    {
                        case "marketplaceId":
                        {
                            builder.marketplaceId = current.isNull()
                                    ? null
                                    : mmarketplaceIdParser.parse( current );
                            break;
                        }
                        case "client":
                        {
                            builder.client = current.isNull()
                                    ? null
                                    : mClientParser.parse( current );
                            break;
                        }
                        case "customerId":
                        {
                            builder.customerId = current.isNull()
                                    ? null
                                    : mlegacyCustomerIdParser.parse( current );
                            break;
                        }
                        default:
                        {
                            // Do nothing, just skip the child
                            break;
                        }
                    }
                }
                catch( final JsonContractException e )
                {
                    // As in the streaming path, a failed field is logged and left unset; if it was
                    // marketplaceId or client, it reaches the checkNotNull calls below as null.
                    ServiceTypesProxy.getInstance().exception( e,
                        fieldname + " failed to parse when parsing GetLegacyClientParentalControlsSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull( builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull( builder.client, this, "client");
            return builder.build();
        }

        @Override
        @Nonnull
        public GetLegacyClientParentalControlsSettingsRequest parse( @Nonnull final JsonParser jp )
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object handle = serviceTypesProxy.beginTrace("GetLegacyClientParentalControlsSettingsRequest:Parse");
            try
            {
                return parseInternal( jp );
            }
            finally
            {
                serviceTypesProxy.endTrace(handle);
            }
        }

        @Override
        @Nonnull
        public GetLegacyClientParentalControlsSettingsRequest parse( @Nonnull final JsonNode jpc )
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The ParseTree trace name lets tree parses be told apart from streaming parses.
            final Object handle = serviceTypesProxy.beginTrace("GetLegacyClientParentalControlsSettingsRequest:ParseTree");
            try
            {
                return parseInternal( jpc );
            }
            finally
            {
                serviceTypesProxy.endTrace(handle);
            }
        }
    }
}
