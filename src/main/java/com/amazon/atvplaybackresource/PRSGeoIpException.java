/*
 * Turns JSON into PRSGeoIpException values, either by streaming tokens from a Jackson JsonParser
 * or by walking a JsonNode tree that has already been read. Both public parse methods open a
 * profiler trace and hand off to the matching parseInternal. Each parseInternal fills a fresh
 * Builder by assigning its downstreamReason, errorCode, type and message fields directly, then
 * calls build, which passes the builder to the private constructor. Unknown fields are ignored,
 * and a field that fails to parse is reported through ServiceTypesProxy rather than stopping the
 * parse, so a partly malformed payload still produces an object.
 */
package com.amazon.atvplaybackresource;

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

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Declares no fields of its own, so every value an instance carries comes from the superclass,
 * filled from the builder.
 */
public class PRSGeoIpException extends PRSRightsAndPoliciesException
{
    /**
     * Being private, this is reachable only from code inside this class, and Builder.build is the
     * one shown caller.
     */
    private PRSGeoIpException( @Nonnull final PRSGeoIpException.Builder builder )
    {
        super( builder );
    }

    @Override
    @SuppressWarnings( "PMD.OverrideBothEqualsAndHashCode" )
    public boolean equals( final Object obj )
    {
        final boolean equal;

        if ( obj == this )
        {
            equal = true;
        }
        else if ( !( obj instanceof PRSGeoIpException ) )
        {
            // instanceof is false for null, so a null argument lands here and compares unequal.
            equal = false;
        }
        else
        {
            final PRSGeoIpException cobj = (PRSGeoIpException) obj;

            // With no fields declared here, equality is decided entirely by the superclass
            // comparison; an instance of a subclass also passes the instanceof test above.
            equal = super.equals( obj );
        }

        return equal;
    }

    @Override
    public int hashCode()
    {
        // Guava wraps the single value in an array, giving 31 + super.hashCode(); for example, a
        // superclass hash of 10 yields 41, so objects that are equal by super.equals still hash
        // alike.
        return Objects.hashCode(
            super.hashCode() );
    }

    @Override
    public String toString()
    {
        // Nothing is added to the helper, so the result is just the simple class name with empty
        // braces, "PRSGeoIpException{}", and no superclass values appear.
        return MoreObjects.toStringHelper( this )
                .toString();
    }

    /**
     * The Parser writes this builder's inherited fields directly and nothing synchronises them, so
     * one builder should serve one parse on one thread; each parseInternal call creates its own.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PRSRightsAndPoliciesException.Builder
    {
        /**
         * @return An instance of {@link PRSGeoIpException} associated with this builder.
         */
        @Override
        @Nonnull
        public PRSGeoIpException build()
        {
            // Each call returns a new instance built from the builder's current field values, so
            // calling it twice gives two distinct objects.
            return new PRSGeoIpException( this );
        }

    }

    public static class Parser extends JacksonJsonParserBase<PRSGeoIpException>
    {
        /**
         * Both fields point at the same shared StringParser instance; the separate names only mark
         * which one reads the message.
         */
        private final SimpleParsers.StringParser stringTargetParser = SimpleParsers.StringParser.INSTANCE;

        private final SimpleParsers.StringParser errorMessageParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * @param om used to parse JSON string into this type.
         */
        public Parser( @Nonnull final ObjectMapper om )
        {
            super( om );
        }

        @Nonnull
        private PRSGeoIpException parseInternal( @Nonnull final JsonParser jp ) throws java.io.IOException,
                JsonParseException, JsonContractException
        {
            // Need to initialize in order to have a default value on the object.
            final PRSGeoIpException.Builder builder = new PRSGeoIpException.Builder();

            // Ensure that we are at the opening object brace and move to the next token.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, jp.getCurrentToken(), jp );
            JsonToken current = jp.nextToken();

            // The loop keeps going while isInsideObject accepts the current token, and each pass
            // ends with nextToken, so after handling a value the parser must rest on that value's
            // last token.
            for ( ; JsonValidator.isInsideObject( current ); current = jp.nextToken() )
            {
                if ( current == JsonToken.FIELD_NAME )
                {
                    final String name = jp.getCurrentName();
                    // Moves from the field name onto its value, so valueToken and current are the
                    // same token here.
                    current = jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    try
                    {
                        switch ( name )
                        {

                            case "downstreamReason":
                                // A JSON null sets the field to null without calling the string
                                // parser; if a key appears twice, the later assignment wins.
                                builder.downstreamReason = valueToken == JsonToken.VALUE_NULL ? null :
                                    stringTargetParser.parse( jp );
                                break;

                            case "errorCode":
                                builder.errorCode = valueToken == JsonToken.VALUE_NULL ? null :
                                    stringTargetParser.parse( jp );
                                break;

                            case "type":
                                builder.type = valueToken == JsonToken.VALUE_NULL ? null :
                                    stringTargetParser.parse( jp );
                                break;

                            case "message":
                                builder.message = valueToken == JsonToken.VALUE_NULL ? null :
                                    errorMessageParser.parse( jp );
                                break;

                            default:
                                // Skip the name/value pair safely
                                jp.skipChildren();
                                break;
                        }
                    }
                    catch ( JsonContractException e )
                    {
                        // This moves past any object or array still open under the failed value,
                        // so the loop's next token belongs to the following field.
                        jp.skipChildren();
                        // The error is logged and swallowed, and the builder field keeps whatever
                        // it held before this value.
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing PRSGeoIpException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Will ignore other tokens
            }

            // Fields absent from the JSON, or ones that failed, stay at the builder's initial
            // values.
            return builder.build();
        }

        @Nonnull
        private PRSGeoIpException parseInternal( @Nonnull final JsonNode node )
                throws java.io.IOException, JsonContractException
        {
            // A root that is not an object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject( node, "PRSGeoIpException" );
            final PRSGeoIpException.Builder builder = new PRSGeoIpException.Builder();

            // Field names come back in the node's own order; an unknown name reaches default and
            // is dropped, with nothing to skip because the whole tree is already in memory.
            for ( final Iterator<String> iter = node.fieldNames(); iter.hasNext(); )
            {
                final String fieldName = iter.next();
                final JsonNode jsonNode = node.get( fieldName );
                try
                {
                    switch ( fieldName )
                    {

                        case "downstreamReason":
                            // isNull is true only for an explicit JSON null; a key that is missing
                            // is never visited at all.
                            builder.downstreamReason = jsonNode.isNull() ? null : stringTargetParser.parse( jsonNode );
                            break;

                        case "errorCode":
                            builder.errorCode = jsonNode.isNull() ? null : stringTargetParser.parse( jsonNode );
                            break;

                        case "type":
                            builder.type = jsonNode.isNull() ? null : stringTargetParser.parse( jsonNode );
                            break;

                        case "message":
                            builder.message = jsonNode.isNull() ? null : errorMessageParser.parse( jsonNode );
                            break;

                        default:
                            break;
                    }
                }
                catch ( JsonContractException e )
                {
                    // Unlike the streaming variant, no skipping is needed here; the loop just
                    // moves on to the next field name.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PRSGeoIpException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public PRSGeoIpException parse( @Nonnull final JsonParser jp )
                throws java.io.IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy profiler = ServiceTypesProxy.getInstance();
            // endTrace in the finally block closes the trace whether parsing returns or throws;
            // the label "Parse" marks the streaming path.
            final Object traceToken = profiler.beginTrace( "PRSGeoIpException:Parse" );

            try
            {
                return parseInternal( jp );
            }
            finally
            {
                profiler.endTrace( traceToken );
            }
        }

        @Override
        @Nonnull
        public PRSGeoIpException parse( @Nonnull final JsonNode node )
                throws java.io.IOException, JsonContractException
        {
            final ServiceTypesProxy profiler = ServiceTypesProxy.getInstance();
            // The label "ParseTree" keeps tree parses apart from streaming ones in the profiler.
            final Object traceToken = profiler.beginTrace( "PRSGeoIpException:ParseTree" );

            try
            {
                return parseInternal( node );
            }
            finally
            {
                profiler.endTrace( traceToken );
            }
        }
    }

}
