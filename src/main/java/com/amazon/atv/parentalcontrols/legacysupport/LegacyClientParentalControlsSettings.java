/*
 * Holds a list of allowed ratings and a restricted flag as an immutable value, with a Builder to
 * assemble it and a Jackson parser that reads it from a streaming JsonParser or a JsonNode tree.
 * Each parse path fills the Builder key by key and hands allowedRatings to a list parser built on
 * Rating.Parser. A field that throws JsonContractException is logged and the parse moves on to the
 * next key, then builds the value. The public parse methods time the work with a ServiceTypesProxy
 * trace that is ended in a finally block.
 */
package com.amazon.atv.parentalcontrols.legacysupport;

import com.amazon.atv.catalog.ratings.Rating;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Representation of the parental control settings expected by legacy clients.
 */
@SuppressWarnings( "all" )
public class LegacyClientParentalControlsSettings
{
    /**
     * Never null once constructed, because the constructor rejects a null list; an empty list is
     * accepted.
     */
    public final ImmutableList< Rating > allowedRatings;
    /**
     * Stays false when the parser never sets it, since the builder field is a primitive with
     * Java's default value.
     */
    public final boolean ratingsRestricted;

    private LegacyClientParentalControlsSettings( @Nonnull final Builder builder )
    {
        // Preconditions.checkNotNull throws NullPointerException with this message when the
        // builder's list is null, so build() fails rather than producing settings without a rating
        // list.
        allowedRatings = Preconditions.checkNotNull( builder.allowedRatings, "Unexpected null field: allowedRatings");
        ratingsRestricted = builder.ratingsRestricted;
    }

    @Override
    public boolean equals( final Object obj )
    {
        if ( obj == this )
        {
            return true;
        }
        if ( !( obj instanceof LegacyClientParentalControlsSettings ) )
        {
            return false;
        }
        final LegacyClientParentalControlsSettings o = ( LegacyClientParentalControlsSettings )obj;
        // Two settings are equal only when the rating lists match element by element in order and
        // the flags agree.
        return Objects.equal( allowedRatings, o.allowedRatings )
            && Objects.equal( ratingsRestricted, o.ratingsRestricted );
    }

    @Override
    public int hashCode()
    {
        // Guava's Objects.hashCode applies the Arrays.hashCode formula: an empty list (hash 1)
        // with true (hash 1231) gives 31 * (31 * 1 + 1) + 1231 = 2223.
        return Objects.hashCode( allowedRatings, ratingsRestricted );
    }

    @Override
    public String toString()
    {
        // Produces output of the form LegacyClientParentalControlsSettings{allowedRatings=[...],
        // ratingsRestricted=true}.
        return MoreObjects.toStringHelper( this )
                .add( "allowedRatings", allowedRatings )
                .add( "ratingsRestricted", ratingsRestricted )
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        public boolean ratingsRestricted;
        public ImmutableList< Rating > allowedRatings;

        public LegacyClientParentalControlsSettings build()
        {
            return new LegacyClientParentalControlsSettings( this );
        }
    }

    public static class Parser extends JacksonJsonParserBase<LegacyClientParentalControlsSettings>
    {
        private final ListParser< Rating > mratingsListParser;

        public Parser( @Nonnull final ObjectMapper objectMapper )
        {
            super( objectMapper );
            // The list parser wraps a Rating.Parser that shares this parser's ObjectMapper.
            mratingsListParser = ListParser.newParser( new Rating.Parser( objectMapper ) );
        }

        @Nonnull
        private LegacyClientParentalControlsSettings parseInternal(@Nonnull final JsonParser jp )
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Requires jp to sit on the object's opening brace before any field is read.
            JsonValidator.checkEqual( JsonToken.START_OBJECT,
                    jp.getCurrentToken(),
                    jp );
            JsonToken current = jp.nextToken();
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
                            case "allowedRatings":
                            {
                                // A JSON null leaves the list null, which build() cannot accept;
                                // an empty array is a valid value.
                                builder.allowedRatings = fieldToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mratingsListParser.parse( jp );
                                break;
                            }
                            case "ratingsRestricted":
                            {
                                // A primitive cannot hold null, so a null value is turned into a
                                // JsonContractException that the catch below logs; the flag then
                                // stays false.
                                if( fieldToken == JsonToken.VALUE_NULL )
                                {
                                    throw new JsonContractException( "primitive field ratingsRestricted can't be null" );
                                }
                                builder.ratingsRestricted = SimpleParsers
                                        .parsePrimitiveBoolean( jp );
                                break;
                            }
                            default:
                            {
                                // Unrecognised keys are skipped, including any nested object or
                                // array under them.
                                jp.skipChildren();
                            }
                        }
                    }
                    catch( final JsonContractException e )
                    {
                        // Logs the failing field and continues with the next one. For
                        // {"allowedRatings":[],"ratingsRestricted":null} the result has an empty
                        // list and false.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception( e,
                            fieldname + " failed to parse when parsing LegacyClientParentalControlsSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                current = jp.nextToken();
            }
            // Whatever this call does with a null list, build() cannot succeed with one, because
            // the constructor's Preconditions check throws.
            JsonParsingUtils.checkNotNull( builder.allowedRatings, this, "allowedRatings");
            JsonParsingUtils.checkNotNull( builder.ratingsRestricted, this, "ratingsRestricted");
            return builder.build();
        }

        @Nonnull
        private LegacyClientParentalControlsSettings parseInternal(@Nonnull final JsonNode jpc )
            throws IOException, JsonContractException
        {
            // Non-object nodes are rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(jpc, "LegacyClientParentalControlsSettings");
            final Builder builder = new Builder();
            final Iterator< String > it = jpc.fieldNames();
            while( it.hasNext() )
            {
                final String fieldname = it.next();
                // Nodes come from the fully built tree, so unknown or failed keys need no
                // skipping.
                final JsonNode current = jpc.get( fieldname );
                try
                {
                    switch( fieldname )
                    {
                        case "allowedRatings":
                        {
                            builder.allowedRatings = current.isNull()
                                    ? null
                                    : mratingsListParser.parse( current );
                            break;
                        }
                        case "ratingsRestricted":
                        {
                            // Same null rule as the streaming path: the exception is caught below
                            // and ratingsRestricted stays false.
                            if( current.isNull() )
                            {
                                throw new JsonContractException( "primitive field ratingsRestricted can't be null" );
                            }
                            builder.ratingsRestricted = SimpleParsers
                                    .parsePrimitiveBoolean( current );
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
                    // Failures are logged and the loop moves on; only the checks after the loop
                    // and build() can still stop the object from being returned.
                    ServiceTypesProxy.getInstance().exception( e,
                        fieldname + " failed to parse when parsing LegacyClientParentalControlsSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull( builder.allowedRatings, this, "allowedRatings");
            JsonParsingUtils.checkNotNull( builder.ratingsRestricted, this, "ratingsRestricted");
            return builder.build();
        }

        @Override
        @Nonnull
        public LegacyClientParentalControlsSettings parse( @Nonnull final JsonParser jp )
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object handle = serviceTypesProxy.beginTrace("LegacyClientParentalControlsSettings:Parse");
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
        public LegacyClientParentalControlsSettings parse( @Nonnull final JsonNode jpc )
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The ParseTree trace name lets tree parses be told apart from streaming parses.
            final Object handle = serviceTypesProxy.beginTrace("LegacyClientParentalControlsSettings:ParseTree");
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
