/*
 * Holds a single int priority and parses it from a JSON object, either by streaming tokens from a
 * Jackson JsonParser or by walking a JsonNode tree. Both paths fill a mutable Builder and ignore
 * fields other than "priority". They report a field that fails with JsonContractException to
 * ServiceTypesProxy and keep reading, then run the required-field check and build the immutable
 * value. Each public parse method wraps its path in a trace that is ended in a finally block.
 */
package com.amazon.atv.discovery;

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

public class PrefetchPolicy
{
    /**
     * Copied from the builder as is, with no range check.
     */
    public final int priority;

    private PrefetchPolicy( final PrefetchPolicy.Builder builder )
    {
        this.priority = builder.priority;
    }

    @Override
    public boolean equals( final Object obj )
    {
        if ( obj == this )
        {
            return true;
        }
        if ( !( obj instanceof PrefetchPolicy ) )
        {
            return false;
        }
        final PrefetchPolicy that = ( PrefetchPolicy ) obj;
        // Compares the two ints by value after boxing.
        return Objects.equal( this.priority, that.priority );
    }

    @Override
    public int hashCode()
    {
        // Hash of the single boxed priority, consistent with equals.
        return Objects.hashCode( this.priority );
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper( this )
                .add( "priority", this.priority )
                .toString();
    }

    /** Builder to construct an instance of PrefetchPolicy */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        /**
         * Keeps Java's default of 0 until a parsed value is assigned. A later "priority" field in
         * the same object overwrites an earlier one.
         */
        public int priority;

        /** Build the instance described by this Builder */
        public PrefetchPolicy build()
        {
            return new PrefetchPolicy( this );
        }
    }

    /** Parser to create instances of PrefetchPolicy */
    public static class Parser extends JacksonJsonParserBase<PrefetchPolicy>
    {
        /** Constructs a new JSON parser backed by the specified ObjectMapper */
        public Parser( @Nonnull final ObjectMapper objectMapper )
        {
            super( objectMapper );
        }

        /**
         * Requires the parser on START_OBJECT and reads fields until JsonValidator.isInsideObject
         * rejects a token, stepping over any token that is not a field name.
         */
        @Nonnull
        private PrefetchPolicy parseInternal( @Nonnull final JsonParser jp )
                throws IOException, JsonParseException, JsonContractException
        {
            final PrefetchPolicy.Builder builder = new PrefetchPolicy.Builder();

            JsonValidator.checkEqual( JsonToken.START_OBJECT, jp.getCurrentToken(), jp );
            JsonToken token = jp.nextToken();
            while ( JsonValidator.isInsideObject( token ) )
            {
                if ( token != JsonToken.FIELD_NAME )
                {
                    token = jp.nextToken();
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Moves onto the value so the int parser or skipChildren starts from it.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try {
                    switch ( fieldName )
                    {
                        case "priority":
                            // A JSON null cannot go into the int field, so it becomes a contract
                            // error handled by the catch below, and the builder keeps its previous
                            // value.
                            if ( fieldToken == JsonToken.VALUE_NULL )
                            {
                                throw new JsonContractException( "primitive field priority can't be null" );
                            }
                            builder.priority = SimpleParsers.parsePrimitiveInt( jp );
                            break;
                        default:
                            // Skips unknown fields: skipChildren jumps past a nested object or
                            // array and leaves a scalar in place.
                            jp.skipChildren();
                            break;
                    }
                } catch ( JsonContractException e ) {
                    // Recovers from a failed field by skipping any structure the value still
                    // opens, reporting the failure with the field name, and moving on to the next
                    // field.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception( e, fieldName + " failed to parse when parsing PrefetchPolicy so we may drop this from the response (if field was required). Will try to continue parsing." );
                }

                // Advances past the value just handled.
                token = jp.nextToken();
            }

            // The required-field check runs once, after the whole object has been read.
            JsonParsingUtils.checkNotNull( builder.priority, this, "priority" );

            return builder.build();
        }

        /**
         * Tree counterpart of the streaming method. It rejects a non-object node, then walks the
         * node's field names. Unknown names fall to the empty default, and failures are only
         * reported because the tree needs no repositioning.
         */
        @Nonnull
        private PrefetchPolicy parseInternal( @Nonnull final JsonNode node )
            throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject( node, "PrefetchPolicy" );

            final PrefetchPolicy.Builder builder = new PrefetchPolicy.Builder();

            for ( final Iterator<String> i = node.fieldNames(); i.hasNext(); )
            {
                final String fieldName = i.next();
                final JsonNode child = node.get( fieldName );
                try {
                    switch( fieldName )
                    {
                        case "priority":
                            if ( child.isNull() )
                            {
                                throw new JsonContractException( "primitive field priority can't be null" );
                            }
                            builder.priority = SimpleParsers.parsePrimitiveInt( child );
                            break;
                        default:
                            break;
                    }
                } catch ( JsonContractException e ) {
                    ServiceTypesProxy.getInstance().exception( e, fieldName + " failed to parse when parsing PrefetchPolicy so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }

            JsonParsingUtils.checkNotNull( builder.priority, this, "priority" );

            return builder.build();
        }

        /**
         * Streaming entry point traced as PrefetchPolicy:Parse; the finally block ends the trace
         * even when parsing throws.
         */
        @Override
        @Nonnull
        public PrefetchPolicy parse( @Nonnull final JsonParser jp )
                throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object parseTrace = serviceTypesProxy.beginTrace("PrefetchPolicy:Parse");
            try
            {
                return parseInternal( jp );
            }
            finally
            {
                serviceTypesProxy.endTrace(parseTrace);
            }
        }

        /**
         * Tree entry point, traced as PrefetchPolicy:ParseTree.
         */
        @Override
        @Nonnull
        public PrefetchPolicy parse( @Nonnull final JsonNode node )
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object parseTrace = serviceTypesProxy.beginTrace("PrefetchPolicy:ParseTree");
            try
            {
                return parseInternal( node );
            }
            finally
            {
                serviceTypesProxy.endTrace(parseTrace);
            }
        }
    }
}
