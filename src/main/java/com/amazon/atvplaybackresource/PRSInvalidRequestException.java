/*
 * Reads PRSInvalidRequestException values from JSON through two routes: a token-by-token pass over
 * a Jackson JsonParser, and a walk over an already-built JsonNode tree. Each public parse method
 * wraps its private parseInternal counterpart in a profiler trace. That counterpart creates a new
 * Builder, assigns the downstreamReason, errorCode, type and message fields it finds, and finishes
 * with build, which feeds the builder to the private constructor. Fields with unrecognised names
 * are ignored, and one that fails to parse is logged and left unset, so parsing carries on to the
 * end of the object.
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
 * Unlike the other two exception types, this one derives straight from PRSException; it declares
 * no fields, so all of its data sits in that superclass.
 */
public class PRSInvalidRequestException extends PRSException
{

    /**
     * The constructor is private, and the shown code reaches it only through Builder.build.
     */
    private PRSInvalidRequestException( @Nonnull final PRSInvalidRequestException.Builder builder )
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
        else if ( !( obj instanceof PRSInvalidRequestException ) )
        {
            // A null argument also ends up here, since instanceof yields false for null.
            equal = false;
        }
        else
        {
            final PRSInvalidRequestException cobj = (PRSInvalidRequestException) obj;

            // Because this class has no fields of its own, the superclass decides equality; a
            // subclass instance would also get past the instanceof check.
            equal = super.equals( obj );
        }

        return equal;
    }

    @Override
    public int hashCode()
    {
        // Objects.hashCode applied to one value computes 31 + super.hashCode(); a superclass hash
        // of 7 becomes 38, which keeps hashing consistent with the superclass-based equals.
        return Objects.hashCode(
            super.hashCode() );
    }

    @Override
    public String toString()
    {
        // With no fields added, this prints only "PRSInvalidRequestException{}"; the message and
        // codes held by the superclass do not show up.
        return MoreObjects.toStringHelper( this )
                .toString();
    }

    /**
     * The Parser sets the inherited fields directly, and there is no locking, so each builder
     * belongs to a single parse on a single thread.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PRSException.Builder
    {

        /**
         * @return An instance of {@link PRSInvalidRequestException} associated with this builder.
         */
        @Override
        @Nonnull
        public PRSInvalidRequestException build()
        {
            // The builder is not reset, so a second call yields another distinct instance carrying
            // the same values.
            return new PRSInvalidRequestException( this );
        }

    }

    public static class Parser extends JacksonJsonParserBase<PRSInvalidRequestException>
    {

        private final SimpleParsers.StringParser stringTargetParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * This refers to the same singleton as stringTargetParser; only its name sets the message
         * field apart.
         */
        private final SimpleParsers.StringParser errorMessageParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * @param om used to parse JSON string into this type.
         */
        public Parser( @Nonnull final ObjectMapper om )
        {
            super( om );
        }

        @Nonnull
        private PRSInvalidRequestException parseInternal( @Nonnull final JsonParser jp )
                throws java.io.IOException, JsonParseException, JsonContractException
        {
            // Need to initialize in order to have a default value on the object.
            final PRSInvalidRequestException.Builder builder = new PRSInvalidRequestException.Builder();

            // Ensure that we are at the opening object brace and move to the next token.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, jp.getCurrentToken(), jp );
            JsonToken current = jp.nextToken();

            // The loop continues while isInsideObject accepts the token, and it advances at the
            // end of each pass, so every value handler must leave the parser on that value's final
            // token.
            for ( ; JsonValidator.isInsideObject( current ); current = jp.nextToken() )
            {

                if ( current == JsonToken.FIELD_NAME )
                {
                    final String name = jp.getCurrentName();
                    // Steps from the field name to its value; valueToken is simply this same
                    // token.
                    current = jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    try
                    {
                        switch ( name )
                        {

                            case "downstreamReason":
                                // An explicit null skips the string parser and stores null; when a
                                // key is repeated, the last occurrence overwrites the earlier
                                // ones.
                                builder.downstreamReason = valueToken == JsonToken.VALUE_NULL ? null
                                        : stringTargetParser.parse( jp );
                                break;

                            case "errorCode":
                                builder.errorCode = valueToken == JsonToken.VALUE_NULL ? null
                                        : stringTargetParser.parse( jp );
                                break;

                            case "type":
                                builder.type = valueToken == JsonToken.VALUE_NULL ? null
                                        : stringTargetParser.parse( jp );
                                break;

                            case "message":
                                builder.message = valueToken == JsonToken.VALUE_NULL ? null
                                        : errorMessageParser.parse( jp );
                                break;


                            default:
                                // Skip the name/value pair safely
                                jp.skipChildren();
                                break;
                        }
                    }
                    catch ( JsonContractException e )
                    {
                        // If the failed value left an object or array open, this skips to its end,
                        // so the next loop step starts at the following field.
                        jp.skipChildren();
                        // Parsing carries on after the report, and the builder field keeps the
                        // value it had before this entry.
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing PRSInvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
                // Will ignore other tokens
            }

            // Missing and failed fields simply remain at the builder's starting values.
            return builder.build();
        }

        @Nonnull
        private PRSInvalidRequestException parseInternal( @Nonnull final JsonNode node )
                throws java.io.IOException, JsonContractException
        {
            // Any root node other than an object is rejected before iteration begins.
            JsonParsingUtils.throwIfNotObject( node, "PRSInvalidRequestException" );
            final PRSInvalidRequestException.Builder builder = new PRSInvalidRequestException.Builder();

            // Fields are visited in the node's order; unknown names fall through to default with
            // no skipping, because the tree has already been read in full.
            for ( final Iterator<String> iter = node.fieldNames(); iter.hasNext(); )
            {
                final String fieldName = iter.next();
                final JsonNode jsonNode = node.get( fieldName );
                try
                {
                    switch ( fieldName )
                    {

                        case "downstreamReason":
                            // isNull matches only a literal JSON null; an absent key never enters
                            // this loop.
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
                    // No token position needs repairing here, so after logging, iteration simply
                    // continues with the next name.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PRSInvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public PRSInvalidRequestException parse( @Nonnull final JsonParser jp )
                throws java.io.IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy profiler = ServiceTypesProxy.getInstance();
            // The finally block runs endTrace whether parseInternal returns or throws; "Parse"
            // labels the streaming route.
            final Object traceToken = profiler.beginTrace( "PRSInvalidRequestException:Parse" );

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
        public PRSInvalidRequestException parse( @Nonnull final JsonNode node )
                throws java.io.IOException, JsonContractException
        {
            final ServiceTypesProxy profiler = ServiceTypesProxy.getInstance();
            // "ParseTree" separates tree-based parses from streaming ones in the trace output.
            final Object traceToken = profiler.beginTrace( "PRSInvalidRequestException:ParseTree" );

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
