/*
 * Holds the result of a refresh as three optional values: a status string, a notification string
 * and an error code. It also reads that result from JSON. Parser accepts either a streaming
 * JsonParser or an already-built JsonNode tree. Both paths fill a mutable Builder one field at a
 * time and then call build(), which wraps each value in Optional, so a missing field or a JSON
 * null becomes Optional.absent(). A field whose value throws JsonContractException is reported
 * through ServiceTypesProxy and left unset, and parsing of the remaining fields continues. Each
 * public parse call is wrapped in a beginTrace/endTrace pair.
 */
package com.amazon.av.clientdownloadservice;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable once built: the three fields are final, and the private constructor is reached only
 * through Builder.build().
 */
public class DownloadRefreshStatus {
    public final Optional<String> status;
    public final Optional<String> notification;
    public final Optional<ErrorCodeType> errorCode;

    /**
     * Each nullable builder value is read once and wrapped, so a builder field left null yields
     * Optional.absent(), and later changes to the builder do not reach this object.
     */
    private DownloadRefreshStatus( @Nonnull final Builder builder ) {
       this.status = Optional.fromNullable(builder.status);
       this.notification = Optional.fromNullable(builder.notification);
       this.errorCode = Optional.fromNullable(builder.errorCode);
    }

    @Override
    public boolean equals( final Object o )
    {
        if ( this == o ) {
            return true;
        }
        if ( !( o instanceof DownloadRefreshStatus ) ) {
            return false;
        }
        final DownloadRefreshStatus that = (DownloadRefreshStatus)o;
        // Compares all three Optionals, so two absent values count as equal; hashCode below uses
        // the same three fields, which keeps equal objects hashing alike.
        return Objects.equal( this.status, that.status ) &&
            Objects.equal( this.notification, that.notification ) &&
            Objects.equal( this.errorCode, that.errorCode );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode( this.status, this.notification, this.errorCode );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper( this )
            .add("status", status)
            .add("notification", notification)
            .add("errorCode", errorCode)
            .toString();
    }

    /**
     * Plain mutable holder with public fields and no validation. Every build() call creates a new
     * instance from the current field values, so one builder can produce several objects.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String status;
        public String notification;
        public ErrorCodeType errorCode;

        public DownloadRefreshStatus build() {
            return new DownloadRefreshStatus(this);
        }
    }

    /**
     * The enum and string sub-parsers are created once per Parser and reused for every field of
     * every call.
     */
    public static class Parser extends JacksonJsonParserBase< DownloadRefreshStatus > {
        private final EnumParser< ErrorCodeType > merrorCodeTypeParser = EnumParser.newParser( ErrorCodeType.class );
        private final SimpleParsers.StringParser mstringTypeParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final @Nonnull ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private DownloadRefreshStatus parseInternal( final @Nonnull JsonParser jsonParser )
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // The stream must already sit on the opening brace, so the caller has to advance to
            // START_OBJECT before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser );
            JsonToken nextToken = jsonParser.nextToken();
            // Walks the object's tokens for as long as JsonValidator.isInsideObject accepts the
            // current token; any token other than FIELD_NAME is passed over.
            while ( JsonValidator.isInsideObject( nextToken ) ) {
                if ( nextToken == JsonToken.FIELD_NAME ) {
                    final String fieldName = jsonParser.getCurrentName();
                    jsonParser.nextToken(); // To current value
                    final JsonToken valueToken = jsonParser.getCurrentToken();
                    try
                    {
                        // Keys are matched exactly and case-sensitively, and a repeated key
                        // overwrites the earlier value. A JSON null is stored as null without
                        // calling the sub-parser, so it ends up as an absent Optional.
                        switch ( fieldName ) {
                        case "status": {
                            builder.status = (valueToken == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(jsonParser));
                            break;
                        }
                        case "notification": {
                            builder.notification = (valueToken == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(jsonParser));
                            break;
                        }
                        case "errorCode": {
                            builder.errorCode = (valueToken == JsonToken.VALUE_NULL ? null : merrorCodeTypeParser.parse(jsonParser));
                            break;
                        }
                        default: {
                            // Unknown keys are ignored. For a nested object or array, skipChildren
                            // jumps to its closing token so the next nextToken lands on the
                            // following field name; for a scalar it does nothing, which is already
                            // enough.
                            jsonParser.skipChildren();
                            break;
                        }
                        }
                    }
                    catch (JsonContractException jce)
                    {
                        // After a contract failure the builder field keeps whatever it held
                        // before. skipChildren realigns the stream when it still sits on a
                        // container start, so the loop goes on with the next field instead of
                        // failing the whole object.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing DownloadRefreshStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                nextToken = jsonParser.nextToken(); // To next field name or close brace
            }
            return builder.build();
        }

        @Nonnull
        private DownloadRefreshStatus parseInternal( final @Nonnull JsonNode jsonNode )
                throws IOException, JsonContractException
        {
            // A node that is not an object is rejected up front with JsonContractException; the
            // streaming path checks the current token instead.
            JsonParsingUtils.throwIfNotObject(jsonNode, "DownloadRefreshStatus");

            final Builder builder = new Builder();
            final Iterator< String > fieldNameIter = jsonNode.fieldNames();
            while( fieldNameIter.hasNext() ) {
                final String fieldName = fieldNameIter.next();
                // get never returns null here because the name comes from the node's own field
                // iterator.
                final JsonNode fieldValue = jsonNode.get( fieldName );
                try
                {
                    switch ( fieldName ) {
                    case "status": {
                        builder.status = (fieldValue.isNull() ? null : mstringTypeParser.parse(fieldValue));
                        break;
                    }
                    case "notification": {
                        builder.notification = (fieldValue.isNull() ? null : mstringTypeParser.parse(fieldValue));
                        break;
                    }
                    case "errorCode": {
                        builder.errorCode = (fieldValue.isNull() ? null : merrorCodeTypeParser.parse(fieldValue));
                        break;
                    }
                    default: {
                        // Tree nodes need no skipping, so unknown keys are simply ignored.
                        break;
                    }
                    }
                }
                catch (JsonContractException jce)
                {
                    // Unlike the streaming path, no skipChildren is needed, because the field
                    // iterator does not depend on any token position.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing DownloadRefreshStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public DownloadRefreshStatus parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy svcProxy = ServiceTypesProxy.getInstance();
            // endTrace sits in the finally block, so it runs whether parseInternal returns or
            // throws, and every beginTrace is matched by an end.
            Object token = svcProxy.beginTrace("DownloadRefreshStatus:Parse");
            try
            {
                return parseInternal(jsonParser);
            }
            finally
            {
                svcProxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public DownloadRefreshStatus parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy svcProxy = ServiceTypesProxy.getInstance();
            // The trace label differs from the streaming one, so tree parses and stream parses can
            // be told apart in traces.
            Object token = svcProxy.beginTrace("DownloadRefreshStatus:ParseTree");
            try
            {
                return parseInternal(jsonNode);
            }
            finally
            {
                svcProxy.endTrace(token);
            }
        }
    }
}
