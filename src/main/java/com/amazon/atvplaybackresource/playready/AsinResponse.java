/*
 * Holds the result of a key lookup for one ASIN: two key ids, the ASIN, a message and a status
 * code, as an immutable value whose fields are all Optional. Values are collected in the mutable
 * Builder and fixed by build(), which wraps each one with Optional.fromNullable, so a field that
 * is unset, JSON null or unparsable comes out absent. The nested Parser fills a Builder from JSON,
 * either by streaming tokens from a JsonParser or by walking a JsonNode tree. Both public parse
 * methods open a trace, delegate to the matching parseInternal overload and close the trace.
 * Unknown fields are ignored, and a field that breaks its contract is reported and left unset
 * instead of failing the whole object.
 */
package com.amazon.atvplaybackresource.playready;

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
 * Response object carrying the PlayReady and secret service key ids for an ASIN.
 */
public class AsinResponse {

    public final Optional<String> playReadyKeyId;
    public final Optional<String> secretServiceKeyId;

    public final Optional<String> asin;

    public final Optional<String> message;

    /**
     * Status code indicating the result of the request
     */
    public final Optional<StatusCode> statusCode;

    /**
     * Only Builder.build() calls this constructor, and it reads the builder's fields at that
     * moment, so reassigning builder fields afterwards does not change this instance.
     */
    private AsinResponse(final Builder builder) {
        playReadyKeyId = Optional.fromNullable(builder.playReadyKeyId);
        secretServiceKeyId = Optional.fromNullable(builder.secretServiceKeyId);
        asin = Optional.fromNullable(builder.asin);
        message = Optional.fromNullable(builder.message);
        statusCode = Optional.fromNullable(builder.statusCode);
    }

    /**
     * Two responses are equal when all five Optionals are equal, so an absent field only matches
     * another absent field; hashCode uses the same five fields, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AsinResponse)) {
            return false;
        }

        AsinResponse other = (AsinResponse) o;
        return Objects.equal(playReadyKeyId, other.playReadyKeyId)
            && Objects.equal(secretServiceKeyId, other.secretServiceKeyId)
            && Objects.equal(asin, other.asin)
            && Objects.equal(message, other.message)
            && Objects.equal(statusCode, other.statusCode);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
            playReadyKeyId,
            secretServiceKeyId,
            asin,
            message,
            statusCode
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("playReadyKeyId", playReadyKeyId)
            .add("secretServiceKeyId", secretServiceKeyId)
            .add("asin", asin)
            .add("message", message)
            .add("statusCode", statusCode)
            .toString();
    }

    /**
     * The fields are public and are written directly by the parsers; build() may be called more
     * than once, and each call makes a new AsinResponse from the current field values.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String playReadyKeyId;

        public String secretServiceKeyId;

        public String asin;

        public String message;

        public StatusCode statusCode;

        public AsinResponse build() {
            return new AsinResponse(this);
        }
    }

    /**
     * The three string parser fields all hold the shared StringParser.INSTANCE, and the key id
     * parser serves both playReadyKeyId and secretServiceKeyId; statusCode goes through an
     * EnumParser over StatusCode.
     */
    public static class Parser extends JacksonJsonParserBase<AsinResponse> {
        
        private final EnumParser<StatusCode> mstatusCodeParser = EnumParser.newParser(StatusCode.class);
        private final SimpleParsers.StringParser mkeyIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser masinParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mmessageParser = SimpleParsers.StringParser.INSTANCE;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streams one object: it checks that the current token is START_OBJECT, so the caller must
         * already stand on the opening brace, then walks field names until
         * JsonValidator.isInsideObject returns false. For example, with
         * {"asin":"B0","extra":{"a":1},"statusCode":null}, asin moves to VALUE_STRING and stores
         * "B0"; extra moves to START_OBJECT and skipChildren jumps to its END_OBJECT; statusCode
         * sees VALUE_NULL and stores null; the next token is the outer END_OBJECT. The result has
         * asin present and the other four fields absent.
         */
        @Nonnull
        private AsinResponse parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
             final Builder builder = new Builder();
             
             /* validate start object */
             JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
             JsonToken token = jp.nextToken();
             // Tokens other than FIELD_NAME get no handling here; the nextToken at the bottom of
             // the loop passes over them.
             while (JsonValidator.isInsideObject(token)) {
                 if (token == JsonToken.FIELD_NAME) {
                    /* Read the field name, and then move to the corresponding field value */
                    final String fieldName = jp.getCurrentName();
                    // Each field parser is called with the stream on the value's first token and
                    // must leave it on the value's last token, because the loop's trailing
                    // nextToken is what reaches the next field name.
                    token = jp.nextToken();
                    
                    /* With the field value established, delegate parsing to the field specific parsers */
                    
                    try {
                        // A repeated field name overwrites the earlier value in the builder, so
                        // the last occurrence wins.
                        switch (fieldName) {
                            case "playReadyKeyId":
// @formatter:off
                         builder.playReadyKeyId = token == JsonToken.VALUE_NULL ? null : 
                             mkeyIdParser.parse(jp);

// @formatter:on
                        break;
                            case "secretServiceKeyId":
// @formatter:off
                         builder.secretServiceKeyId = token == JsonToken.VALUE_NULL ? null : 
                             mkeyIdParser.parse(jp);

// @formatter:on
                        break;
                            case "asin":
// @formatter:off
                         builder.asin = token == JsonToken.VALUE_NULL ? null : 
                             masinParser.parse(jp);

// @formatter:on
                        break;
                            case "message":
// @formatter:off
                         builder.message = token == JsonToken.VALUE_NULL ? null : 
                             mmessageParser.parse(jp);

// @formatter:on
                        break;
                            case "statusCode":
// @formatter:off
                         builder.statusCode = token == JsonToken.VALUE_NULL ? null : 
                             mstatusCodeParser.parse(jp);

// @formatter:on
                            break;
                        // skipChildren moves only when the current token opens an object or array,
                        // jumping to its matching end; for a scalar it stays put. Either way the
                        // trailing nextToken lands after the unknown value.
                        default:
                            jp.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException jce) {
                        // If the failing parser stopped on an opening brace or bracket, this skips
                        // the rest of that value so parsing resumes at the next field; the builder
                        // field keeps what it held before, usually null, so that output field is
                        // absent.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing AsinResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = jp.nextToken();
            }
            return builder.build();
        }

        /**
         * Tree form of the same mapping: fields are visited in the node's own order and each value
         * is a separate JsonNode, so no stream position has to be kept in step and unknown fields
         * need no skipping. throwIfNotObject rejects any non-object input before a field is read.
         */
        @Nonnull
        private AsinResponse parseInternal(@Nonnull final JsonNode jnode)
            throws IOException, JsonContractException
        {
            /* validate start object */
            JsonParsingUtils.throwIfNotObject(jnode, "AsinResponse");
            final Builder builder = new Builder();
            
            final Iterator<String> fieldNames = jnode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = jnode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "playReadyKeyId":
// @formatter:off
                            builder.playReadyKeyId = fieldValue.isNull() ? null : 
                                mkeyIdParser.parse(fieldValue);

// @formatter:on
                        break;
                    case "secretServiceKeyId":
// @formatter:off
                            builder.secretServiceKeyId = fieldValue.isNull() ? null : 
                                mkeyIdParser.parse(fieldValue);

// @formatter:on
                        break;
                    case "asin":
// @formatter:off
                            builder.asin = fieldValue.isNull() ? null : 
                                masinParser.parse(fieldValue);

// @formatter:on
                        break;
                    case "message":
// @formatter:off
                            builder.message = fieldValue.isNull() ? null : 
                                mmessageParser.parse(fieldValue);

// @formatter:on
                        break;
                    case "statusCode":
// @formatter:off
                            builder.statusCode = fieldValue.isNull() ? null : 
                                mstatusCodeParser.parse(fieldValue);

// @formatter:on
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException jce) {
                    // Only a report is made here; there is no stream to realign, and the builder
                    // field keeps its earlier value.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing AsinResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Wraps the streaming parse in a trace named "AsinResponse:Parse"; the finally block ends
         * the trace whether parseInternal returns or throws, so each begin is matched by an end.
         */
        @Nonnull
        @Override
        public AsinResponse parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object traceHandle = stp.beginTrace("AsinResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stp.endTrace(traceHandle);
            }
        }

        /**
         * Does the same for the tree parse under the separate trace name "AsinResponse:ParseTree",
         * so the two input paths can be told apart.
         */
        @Nonnull
        @Override
        public AsinResponse parse(@Nonnull final JsonNode jnode)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object traceHandle = stp.beginTrace("AsinResponse:ParseTree");
            try {
                return parseInternal(jnode);
            } finally {
                stp.endTrace(traceHandle);
            }
        }
    }
}
