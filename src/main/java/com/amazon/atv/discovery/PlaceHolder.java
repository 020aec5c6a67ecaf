/*
 * Defines an immutable item that adds a required placeholder type string and an optional text to
 * the fields Item holds, together with a mutable Builder and a JSON Parser that fills it. The
 * Parser reads an object either token by token from a Jackson JsonParser or from an already built
 * JsonNode tree. Both paths map the same seven field names into the builder, report any field that
 * fails with JsonContractException and keep going, then check the required type, version and
 * placeHolderType before build(). Each public parse method wraps its path in a named trace that is
 * ended in a finally block.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class PlaceHolder extends Item
{
    /**
     * Absent when the builder's text was null, which includes a JSON null, an omitted "text"
     * field, or a text value whose parse failed and was reported.
     */
    public final Optional<String> text;
    /**
     * Never null once constructed, because the constructor throws NullPointerException with the
     * message "Unexpected null field: placeHolderType" otherwise.
     */
    public final String placeHolderType;

    private PlaceHolder( final PlaceHolder.Builder builder )
    {
        // The Item part is built from the same builder first, since Java requires the superclass
        // constructor call before any other statement.
        super( builder );
        this.text = Optional.fromNullable( builder.text );
        this.placeHolderType = Preconditions.checkNotNull( builder.placeHolderType, "Unexpected null field: placeHolderType" );
    }

    @Override
    public boolean equals( final Object obj )
    {
        if ( obj == this )
        {
            return true;
        }
        if ( !( obj instanceof PlaceHolder ) )
        {
            return false;
        }
        final PlaceHolder that = ( PlaceHolder ) obj;
        // Equal only when Item's equals also accepts the pair, so the inherited fields must match
        // as well as text and placeHolderType.
        return super.equals( obj )
                && Objects.equal( this.text, that.text )
                && Objects.equal( this.placeHolderType, that.placeHolderType );
    }

    @Override
    public int hashCode()
    {
        // Folds in Item's hash so that equal objects, which are also equal as Items, get equal
        // hashes.
        return Objects.hashCode( super.hashCode(), this.text, this.placeHolderType );
    }

    @Override
    public String toString()
    {
        // Prints only this class's two fields, not the inherited Item fields.
        return MoreObjects.toStringHelper( this )
                .add( "text", this.text )
                .add( "placeHolderType", this.placeHolderType )
                .toString();
    }

    /** Builder to construct an instance of PlaceHolder */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Item.Builder
    {
        /**
         * The parser sets these public fields directly. text may stay null, but placeHolderType
         * must be set before build() or the constructor throws.
         */
        public String text;
        public String placeHolderType;

        /** Build the instance described by this Builder */
        public PlaceHolder build()
        {
            return new PlaceHolder( this );
        }
    }

    /** Parser to create instances of PlaceHolder */
    public static class Parser extends JacksonJsonParserBase<PlaceHolder>
    {
        /**
         * Reads "type" into an ItemType constant.
         */
        private final EnumParser<ItemType> mItemTypeParser;
        /**
         * Reads "metadata" as a string-to-string map, using the shared string parser for both keys
         * and values.
         */
        private final MapParser<String, String> mStringMapParser;
        /**
         * Nested parser for "analytics", built on the same ObjectMapper as this parser.
         */
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;

        /** Constructs a new JSON parser backed by the specified ObjectMapper */
        public Parser( @Nonnull final ObjectMapper objectMapper )
        {
            super( objectMapper );
            this.mItemTypeParser = EnumParser.newParser( ItemType.class );
            this.mStringMapParser = MapParser.newParser( SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE );
            this.mAnalyticsParser = new Analytics.Parser( objectMapper );
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Expects the parser on the START_OBJECT of a placeholder and reads fields until
         * JsonValidator.isInsideObject rejects a token. For each field it takes the name, advances
         * onto the value, and parses that value into the builder. A JSON null clears a reference
         * field. A repeated name overwrites the earlier value, so {"text":"a","text":"b"} yields
         * text "b".
         */
        @Nonnull
        private PlaceHolder parseInternal( @Nonnull final JsonParser jp )
                throws IOException, JsonParseException, JsonContractException
        {
            final PlaceHolder.Builder builder = new PlaceHolder.Builder();

            JsonValidator.checkEqual( JsonToken.START_OBJECT, jp.getCurrentToken(), jp );
            JsonToken token = jp.nextToken();
            while ( JsonValidator.isInsideObject( token ) )
            {
                // Steps over tokens that are not field names, so the switch is reached only with a
                // name in hand and its value as the current token.
                if ( token != JsonToken.FIELD_NAME )
                {
                    token = jp.nextToken();
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Moves onto the value; every case below starts parsing from this token.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try {
                    switch ( fieldName )
                    {
                        case "text":
                            builder.text = fieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse( jp );
                            break;
                        case "type":
                            builder.type = fieldToken == JsonToken.VALUE_NULL ? null : this.mItemTypeParser.parse( jp );
                            break;
                        case "version":
                            // version is read by a primitive int parser, so a JSON null becomes a
                            // contract error instead of being stored, and the catch below handles
                            // it like any other field failure.
                            if ( fieldToken == JsonToken.VALUE_NULL )
                            {
                                throw new JsonContractException( "primitive field version can't be null" );
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt( jp );
                            break;
                        case "placeHolderType":
                            builder.placeHolderType = fieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse( jp );
                            break;
                        case "metadata":
                            builder.metadata = fieldToken == JsonToken.VALUE_NULL ? null : this.mStringMapParser.parse( jp );
                            break;
                        case "analytics":
                            builder.analytics = fieldToken == JsonToken.VALUE_NULL ? null : this.mAnalyticsParser.parse( jp );
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = fieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse( jp );
                            break;
                        default:
                            // Skips unknown fields whole: skipChildren jumps past a nested object
                            // or array and leaves a scalar in place, so the next token read
                            // belongs to the following field or the object's end.
                            jp.skipChildren();
                            break;
                    }
                } catch ( JsonContractException e ) {
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception( e, fieldName + " failed to parse when parsing PlaceHolder so we may drop this from the response (if field was required). Will try to continue parsing." );
                }

                // Advances past the value just handled.
                token = jp.nextToken();
            }

            // Required fields are checked once, after the whole object is read, so a missing or
            // failed type, version or placeHolderType surfaces here rather than inside the loop.
            JsonParsingUtils.checkNotNull( builder.type, this, "type" );
            JsonParsingUtils.checkNotNull( builder.version, this, "version" );
            JsonParsingUtils.checkNotNull( builder.placeHolderType, this, "placeHolderType" );

            return builder.build();
        }

        /**
         * Tree counterpart of the streaming method. It rejects a non-object node, walks
         * fieldNames() and fetches each child by name. Unknown names fall to the empty default,
         * and no skipping is needed because the tree is already fully read.
         */
        @Nonnull
        private PlaceHolder parseInternal( @Nonnull final JsonNode node )
            throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject( node, "PlaceHolder" );

            final PlaceHolder.Builder builder = new PlaceHolder.Builder();

            for ( final Iterator<String> i = node.fieldNames(); i.hasNext(); )
            {
                final String fieldName = i.next();
                final JsonNode child = node.get( fieldName );
                try {
                    switch( fieldName )
                    {
                        case "text":
                            builder.text = child.isNull() ? null : this.mStringParser.parse( child );
                            break;
                        case "type":
                            builder.type = child.isNull() ? null : this.mItemTypeParser.parse( child );
                            break;
                        case "version":
                            if ( child.isNull() )
                            {
                                throw new JsonContractException( "primitive field version can't be null" );
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt( child );
                            break;
                        case "placeHolderType":
                            builder.placeHolderType = child.isNull() ? null : this.mStringParser.parse( child );
                            break;
                        case "metadata":
                            builder.metadata = child.isNull() ? null : this.mStringMapParser.parse( child );
                            break;
                        case "analytics":
                            builder.analytics = child.isNull() ? null : this.mAnalyticsParser.parse( child );
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = child.isNull() ? null : this.mStringParser.parse( child );
                            break;
                        default:
                            break;
                    }
                } catch ( JsonContractException e ) {
                    ServiceTypesProxy.getInstance().exception( e, fieldName + " failed to parse when parsing PlaceHolder so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }

            JsonParsingUtils.checkNotNull( builder.type, this, "type" );
            JsonParsingUtils.checkNotNull( builder.version, this, "version" );
            JsonParsingUtils.checkNotNull( builder.placeHolderType, this, "placeHolderType" );

            return builder.build();
        }

        /**
         * Streaming entry point traced as PlaceHolder:Parse; the finally block ends the trace even
         * when parseInternal throws.
         */
        @Override
        @Nonnull
        public PlaceHolder parse( @Nonnull final JsonParser jp )
                throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object parseTrace = serviceTypesProxy.beginTrace("PlaceHolder:Parse");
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
         * Tree entry point, traced separately as PlaceHolder:ParseTree.
         */
        @Override
        @Nonnull
        public PlaceHolder parse( @Nonnull final JsonNode node )
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object parseTrace = serviceTypesProxy.beginTrace("PlaceHolder:ParseTree");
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
