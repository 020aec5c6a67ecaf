/*
 * Parses PRSOwnershipException values from JSON, either by streaming a Jackson JsonParser token by
 * token or by walking a JsonNode tree that is already in memory. Each public parse method opens a
 * profiler trace around its private parseInternal. That method fills a new Builder's
 * downstreamReason, errorCode, type and message fields by direct assignment, then calls build,
 * which passes the builder to the private constructor. Unrecognised keys are ignored, and a field
 * whose value fails to parse is logged through ServiceTypesProxy and then skipped, so one bad
 * field does not lose the rest of the object.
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
 * Adds no fields to its superclass, so every value an instance holds is supplied through the
 * builder to that superclass.
 */
public class PRSOwnershipException extends PRSRightsAndPoliciesException
{

    /**
     * Private, so only code inside this class can call it; in the shown code that is
     * Builder.build.
     */
    private PRSOwnershipException( @Nonnull final PRSOwnershipException.Builder builder )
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
        else if ( !( obj instanceof PRSOwnershipException ) )
        {
            // This branch covers null as well, since instanceof returns false for null.
            equal = false;
        }
        else
        {
            final PRSOwnershipException cobj = (PRSOwnershipException) obj;

            // With no state of its own, this class lets the superclass comparison decide equality;
            // subclass instances also pass the type check.
            equal = super.equals( obj );
        }

        return equal;
    }

    @Override
    public int hashCode()
    {
        // A single value passed to Objects.hashCode produces 31 + super.hashCode(); for a
        // superclass hash of 0 the result is 31, consistent with the superclass-based equals.
        return Objects.hashCode(
            super.hashCode() );
    }

    @Override
    public String toString()
    {
        // Because no fields are appended, this always returns "PRSOwnershipException{}" and omits
        // the superclass values.
        return MoreObjects.toStringHelper( this )
                .toString();
    }

    /**
     * The Parser sets the inherited fields in place without any locking, so each builder should be
     * confined to one parse and one thread; parseInternal makes a fresh one every time.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PRSRightsAndPoliciesException.Builder
    {
        /**
         * @return An instance of {@link PRSOwnershipException} associated with this builder.
         */
        @Override
        @Nonnull
        public PRSOwnershipException build()
        {
            // Each call creates a new instance from the builder's current values, so repeated
            // calls return separate but equal-valued objects.
            return new PRSOwnershipException( this );
        }

    }

    public static class Parser extends JacksonJsonParserBase<PRSOwnershipException>
    {

        /**
         * Both this field and errorMessageParser hold the same shared StringParser; the split only
         * names which one fills message.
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
        private PRSOwnershipException parseInternal( @Nonnull final JsonParser jp )
                throws java.io.IOException, JsonParseException, JsonContractException
        {
            // Need to initialize in order to have a default value on the object.
            final PRSOwnershipException.Builder builder = new PRSOwnershipException.Builder();

            // Ensure that we are at the opening object brace and move to the next token.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, jp.getCurrentToken(), jp );
            JsonToken current = jp.nextToken();

            // The loop runs while isInsideObject accepts the current token and advances at the end
            // of each pass, so each handler has to finish on the last token of its value.
            for ( ; JsonValidator.isInsideObject( current ); current = jp.nextToken() )
            {
                if ( current == JsonToken.FIELD_NAME )
                {
                    final String name = jp.getCurrentName();
                    // Moves onto the field's value, so valueToken is the same token as current.
                    current = jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    try
                    {
                        switch ( name )
                        {

                            case "downstreamReason":
                                // A JSON null stores null without calling the parser; if a key is
                                // repeated, the later value overwrites the earlier one.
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
                        // This skips past any object or array the failed value left open, so the
                        // loop resumes at the next field name.
                        jp.skipChildren();
                        // After the failure is logged, parsing continues, and the builder field
                        // keeps its previous value.
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing PRSOwnershipException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Will ignore other tokens
            }

            // Absent or failed fields remain at whatever the builder started with.
            return builder.build();
        }

        @Nonnull
        private PRSOwnershipException parseInternal( @Nonnull final JsonNode node )
                throws java.io.IOException, JsonContractException
        {
            // A non-object root is refused before any field is examined.
            JsonParsingUtils.throwIfNotObject( node, "PRSOwnershipException" );
            final PRSOwnershipException.Builder builder = new PRSOwnershipException.Builder();

            // Names are visited in the node's order; unknown ones hit default and are dropped, and
            // nothing needs skipping because the tree is fully read.
            for ( final Iterator<String> iter = node.fieldNames(); iter.hasNext(); )
            {
                final String fieldName = iter.next();
                final JsonNode jsonNode = node.get( fieldName );
                try
                {
                    switch ( fieldName )
                    {

                        case "downstreamReason":
                            // Only an explicit JSON null yields null here; keys that are missing
                            // never come up in the iteration.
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
                    // With a tree there is no parser position to restore, so the loop just moves
                    // on after logging.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PRSOwnershipException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public PRSOwnershipException parse( @Nonnull final JsonParser jp )
                throws java.io.IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy profiler = ServiceTypesProxy.getInstance();
            // endTrace runs in finally, so the trace closes on both return and exception; "Parse"
            // tags the streaming path.
            final Object traceToken = profiler.beginTrace( "PRSOwnershipException:Parse" );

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
        public PRSOwnershipException parse( @Nonnull final JsonNode node )
                throws java.io.IOException, JsonContractException
        {
            final ServiceTypesProxy profiler = ServiceTypesProxy.getInstance();
            // The "ParseTree" tag keeps tree parses separate from streaming ones in the profiler.
            final Object traceToken = profiler.beginTrace( "PRSOwnershipException:ParseTree" );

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
