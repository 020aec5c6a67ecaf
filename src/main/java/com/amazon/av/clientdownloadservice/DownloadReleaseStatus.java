/*
 * Holds the result of a release as an optional ResponseStatusType status, an optional notification
 * string and an optional error code, and builds it from JSON. Parser reads either a token stream
 * or a JsonNode tree; both paths assign the known keys on a Builder and finish with build(), which
 * turns every unset or null value into Optional.absent(). A key whose value fails with
 * JsonContractException is logged through ServiceTypesProxy and dropped, and the rest of the
 * object is still parsed. Each public parse brackets its work with a beginTrace/endTrace pair
 * under its own label.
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
 * Unlike the refresh result, status is an enum rather than free text; all three fields are final
 * and are set only from a Builder.
 */
public class DownloadReleaseStatus {
    public final Optional<ResponseStatusType> status;
    public final Optional<String> notification;
    public final Optional<ErrorCodeType> errorCode;

    /**
     * Each builder value is wrapped exactly once, so a builder field left null becomes absent, and
     * reusing or changing the builder afterwards leaves this instance untouched.
     */
    private DownloadReleaseStatus( @Nonnull final Builder builder ) {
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
        if ( !( o instanceof DownloadReleaseStatus ) ) {
            return false;
        }
        final DownloadReleaseStatus that = (DownloadReleaseStatus)o;
        // Equality and hashCode both cover status, notification and errorCode, so two instances
        // that parsed the same values compare equal and hash alike.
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
     * Mutable, unchecked field holder. Any field may stay null, and each build() call snapshots
     * the current values into a new immutable object.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ResponseStatusType status;
        public String notification;
        public ErrorCodeType errorCode;

        public DownloadReleaseStatus build() {
            return new DownloadReleaseStatus(this);
        }
    }

    /**
     * Two enum parsers and one string parser are built once per Parser instance and shared by both
     * parseInternal paths.
     */
    public static class Parser extends JacksonJsonParserBase< DownloadReleaseStatus > {
        private final EnumParser< ResponseStatusType > mresponseStatusTypeParser = EnumParser.newParser( ResponseStatusType.class );
        private final EnumParser< ErrorCodeType > merrorCodeTypeParser = EnumParser.newParser( ErrorCodeType.class );
        private final SimpleParsers.StringParser mstringTypeParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final @Nonnull ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private DownloadReleaseStatus parseInternal( final @Nonnull JsonParser jsonParser )
                throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Throws unless the current token is START_OBJECT, so the stream must be positioned on
            // the opening brace before parse is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser );
            JsonToken nextToken = jsonParser.nextToken();
            // Continues while JsonValidator.isInsideObject accepts the token; only FIELD_NAME
            // tokens are acted on, and other tokens are passed over.
            while ( JsonValidator.isInsideObject( nextToken ) ) {
                if ( nextToken == JsonToken.FIELD_NAME ) {
                    final String fieldName = jsonParser.getCurrentName();
                    jsonParser.nextToken(); // To current value
                    final JsonToken valueToken = jsonParser.getCurrentToken();
                    try
                    {
                        // The switch matches keys exactly. A repeated key overwrites the earlier
                        // value, and a JSON null skips the sub-parser and leaves the field null,
                        // so it ends up absent.
                        switch ( fieldName ) {
                        case "status": {
                            // A JsonContractException raised by the ResponseStatusType parser for
                            // this value is caught below like any other field's, leaving status
                            // absent.
                            builder.status = (valueToken == JsonToken.VALUE_NULL ? null : mresponseStatusTypeParser.parse(jsonParser));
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
                            // skipChildren moves past an unknown object or array value, so the
                            // next nextToken reads the following key; for a scalar value it is a
                            // no-op.
                            jsonParser.skipChildren();
                            break;
                        }
                        }
                    }
                    catch (JsonContractException jce)
                    {
                        // On failure the field is not set. skipChildren keeps the stream aligned
                        // when it still sits on a container start, so one bad value does not fail
                        // the whole release status.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing DownloadReleaseStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                nextToken = jsonParser.nextToken(); // To next field name or close brace
            }
            return builder.build();
        }

        @Nonnull
        private DownloadReleaseStatus parseInternal( final @Nonnull JsonNode jsonNode )
                throws IOException, JsonContractException
        {
            // Rejects any node that is not a JSON object before reading fields.
            JsonParsingUtils.throwIfNotObject(jsonNode, "DownloadReleaseStatus");

            final Builder builder = new Builder();
            final Iterator< String > fieldNameIter = jsonNode.fieldNames();
            while( fieldNameIter.hasNext() ) {
                final String fieldName = fieldNameIter.next();
                // Never null, since the name was taken from this node's own fieldNames iterator.
                final JsonNode fieldValue = jsonNode.get( fieldName );
                try
                {
                    switch ( fieldName ) {
                    case "status": {
                        builder.status = (fieldValue.isNull() ? null : mresponseStatusTypeParser.parse(fieldValue));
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
                        // Unknown keys in the tree need no skipping and are ignored.
                        break;
                    }
                    }
                }
                catch (JsonContractException jce)
                {
                    // Logs and moves on; the next field comes from the iterator, so no stream
                    // realignment is needed.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing DownloadReleaseStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public DownloadReleaseStatus parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy svcProxy = ServiceTypesProxy.getInstance();
            // endTrace runs in finally, so the trace is closed on both return and exception.
            Object token = svcProxy.beginTrace("DownloadReleaseStatus:Parse");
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
        public DownloadReleaseStatus parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy svcProxy = ServiceTypesProxy.getInstance();
            // This separate label marks tree-based parses apart from stream-based ones.
            Object token = svcProxy.beginTrace("DownloadReleaseStatus:ParseTree");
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
