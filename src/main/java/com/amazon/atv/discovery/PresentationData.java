/*
 * Describes presentation data made of a required version string plus an optional template id and
 * an optional timestamp, and parses it from JSON. The Parser reads an object either as a stream of
 * tokens from a Jackson JsonParser or as a JsonNode tree. It copies "version", "templateId" and
 * "time" into a mutable Builder, reports any field that fails with JsonContractException and
 * continues, then checks version and builds. Each public parse method runs its path inside a named
 * trace closed in a finally block.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class PresentationData
{
    /**
     * Never null after construction, because the constructor rejects a null builder version.
     */
    public final String version;
    /**
     * Absent when the JSON omitted templateId, gave null for it, or its parse failed with a
     * reported contract error.
     */
    public final Optional<TemplateIdEnum> templateId;
    /**
     * Absent in the same cases for "time".
     */
    public final Optional<Date> time;

    private PresentationData( final PresentationData.Builder builder )
    {
        // Throws NullPointerException with the message "Unexpected null field: version" when the
        // builder left version null.
        this.version = Preconditions.checkNotNull( builder.version, "Unexpected null field: version" );
        this.templateId = Optional.fromNullable( builder.templateId );
        this.time = Optional.fromNullable( builder.time );
    }

    @Override
    public boolean equals( final Object obj )
    {
        if ( obj == this )
        {
            return true;
        }
        if ( !( obj instanceof PresentationData ) )
        {
            return false;
        }
        final PresentationData that = ( PresentationData ) obj;
        // All three fields take part. Two Optional values are equal when both are absent or both
        // hold equal values.
        return Objects.equal( this.version, that.version )
                && Objects.equal( this.templateId, that.templateId )
                && Objects.equal( this.time, that.time );
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode( this.version, this.templateId, this.time );
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper( this )
                .add( "version", this.version )
                .add( "templateId", this.templateId )
                .add( "time", this.time )
                .toString();
    }

    /** Builder to construct an instance of PresentationData */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        /**
         * The parser fills these public fields directly; only version must be non-null before
         * build().
         */
        public String version;
        public TemplateIdEnum templateId;
        public Date time;

        /** Build the instance described by this Builder */
        public PresentationData build()
        {
            return new PresentationData( this );
        }
    }

    /** Parser to create instances of PresentationData */
    public static class Parser extends JacksonJsonParserBase<PresentationData>
    {
        /**
         * Turns "templateId" into a TemplateIdEnum constant.
         */
        private final EnumParser<TemplateIdEnum> mTemplateIdEnumParser;
        /**
         * Reads "time" into a java.util.Date; SimpleParsers.DateParser decides which JSON forms it
         * accepts.
         */
        private final SimpleParsers.DateParser mTimestampParser;
        private final SimpleParsers.StringParser mStringParser;

        /** Constructs a new JSON parser backed by the specified ObjectMapper */
        public Parser( @Nonnull final ObjectMapper objectMapper )
        {
            super( objectMapper );
            this.mTemplateIdEnumParser = EnumParser.newParser( TemplateIdEnum.class );
            this.mTimestampParser = SimpleParsers.DateParser.INSTANCE;
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Requires the parser on START_OBJECT and steps over tokens until
         * JsonValidator.isInsideObject rejects one. For each field name it advances onto the value
         * and parses it. A JSON null stores null, and a repeated name overwrites, so
         * {"version":"1","version":null} reaches the final check with version null.
         */
        @Nonnull
        private PresentationData parseInternal( @Nonnull final JsonParser jp )
                throws IOException, JsonParseException, JsonContractException
        {
            final PresentationData.Builder builder = new PresentationData.Builder();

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
                // Moves onto the value; each case and the default parse or skip from this token.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try {
                    switch ( fieldName )
                    {
                        case "version":
                            builder.version = fieldToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse( jp );
                            break;
                        case "templateId":
                            builder.templateId = fieldToken == JsonToken.VALUE_NULL ? null : this.mTemplateIdEnumParser.parse( jp );
                            break;
                        case "time":
                            builder.time = fieldToken == JsonToken.VALUE_NULL ? null : this.mTimestampParser.parse( jp );
                            break;
                        default:
                            // Skips unknown fields: skipChildren jumps past a nested object or
                            // array and leaves a scalar in place.
                            jp.skipChildren();
                            break;
                    }
                } catch ( JsonContractException e ) {
                    // Recovers from a failed field by skipping any structure the value still
                    // opens, reporting the failure with the field name, and continuing with the
                    // next field.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception( e, fieldName + " failed to parse when parsing PresentationData so we may drop this from the response (if field was required). Will try to continue parsing." );
                }

                // Advances past the value just handled.
                token = jp.nextToken();
            }

            // Only version is required. templateId and time may stay null and become absent
            // Optionals in the constructor.
            JsonParsingUtils.checkNotNull( builder.version, this, "version" );

            return builder.build();
        }

        /**
         * Tree counterpart of the streaming method. It rejects a non-object node, then maps the
         * same three names from each child. Other names are ignored, and failures are reported
         * without repositioning.
         */
        @Nonnull
        private PresentationData parseInternal( @Nonnull final JsonNode node )
            throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject( node, "PresentationData" );

            final PresentationData.Builder builder = new PresentationData.Builder();

            for ( final Iterator<String> i = node.fieldNames(); i.hasNext(); )
            {
                final String fieldName = i.next();
                final JsonNode child = node.get( fieldName );
                try {
                    switch( fieldName )
                    {
                        case "version":
                            builder.version = child.isNull() ? null : this.mStringParser.parse( child );
                            break;
                        case "templateId":
                            builder.templateId = child.isNull() ? null : this.mTemplateIdEnumParser.parse( child );
                            break;
                        case "time":
                            builder.time = child.isNull() ? null : this.mTimestampParser.parse( child );
                            break;
                        default:
                            break;
                    }
                } catch ( JsonContractException e ) {
                    // Reported and ignored as in the streaming path, without skipChildren, since
                    // the tree needs no repositioning.
                    ServiceTypesProxy.getInstance().exception( e, fieldName + " failed to parse when parsing PresentationData so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }

            JsonParsingUtils.checkNotNull( builder.version, this, "version" );

            return builder.build();
        }

        /**
         * Streaming entry point traced as PresentationData:Parse; the finally block ends the trace
         * even when parseInternal throws.
         */
        @Override
        @Nonnull
        public PresentationData parse( @Nonnull final JsonParser jp )
                throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object parseTrace = serviceTypesProxy.beginTrace("PresentationData:Parse");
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
         * Tree entry point, traced separately as PresentationData:ParseTree.
         */
        @Override
        @Nonnull
        public PresentationData parse( @Nonnull final JsonNode node )
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object parseTrace = serviceTypesProxy.beginTrace("PresentationData:ParseTree");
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
