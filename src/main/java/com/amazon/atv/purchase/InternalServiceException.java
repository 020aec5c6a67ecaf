/*
 * Carries an optional message describing an internal service failure and reads it from JSON.
 * Builder takes the message, possibly null, and build stores it as an Optional. Parser handles
 * both a streaming JsonParser and a JsonNode tree; each public entry point traces its run and
 * calls a private parseInternal that fills a new Builder. A parse error on the message is reported
 * and leaves it absent, so reading continues.
 */
package com.amazon.atv.purchase;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class InternalServiceException {

    /**
     * Absent when the message was null in the builder, which covers both a missing and a null JSON
     * field.
     */
    public final Optional<String> message;


    /**
     * Constructor
     */
    private InternalServiceException(final Builder builder) {
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {

            return true;
        } else if (!(obj instanceof InternalServiceException)) {

            return false;
        }
        final InternalServiceException rhs = (InternalServiceException)obj;
        // Two absent messages compare equal, and two present ones compare by string content.
        return Objects.equal(this.message, rhs.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public String toString() {
        return MoreObjects
            .toStringHelper(this)
            .add("message", message)
            .toString();
    }

    /**
     * Mutable and unsynchronized; build takes the message as it stands at the time of the call.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        public String message;

        /**
         * Creates an immutable {@link com.amazon.atv.purchase.InternalServiceException} from this builder
         */
        @Nonnull
        public InternalServiceException build() {
            return new InternalServiceException(this);
        }

    }

    /**
     * A class for parsing {@link InternalServiceException}s
     */
    public static class Parser extends JacksonJsonParserBase<InternalServiceException> {


        private final SimpleParsers.StringParser mexceptionMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private InternalServiceException parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            InternalServiceException.Builder builder = new InternalServiceException.Builder();
            // Requires the parser to be positioned on the opening brace beforehand; this only
            // checks the current token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String currentField = parser.getCurrentName();
                    // Advances from the field name to its value before the switch reads or skips
                    // it.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (currentField) {
                            case "message":
                                // A JSON null leaves message null without calling the parser; if
                                // parsing fails the assignment is skipped, so any value from an
                                // earlier duplicate key remains.
                                builder.message = currentToken == JsonToken.VALUE_NULL ? null : mexceptionMessageParser.parse(parser);
                                break;
                            // skipChildren moves over an unknown nested object or array; without
                            // it the loop would read that value's inner fields as if they belonged
                            // here.
                            default: parser.skipChildren();
                        }
                    } catch (JsonContractException jce) {
                        // Skips a failed nested value when the parser is still on its start token,
                        // then logs the error and goes on to the next field.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, currentField + " failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // For example, {"message":null} gives message absent, and {"message":"timeout"} gives
            // it present as "timeout".
            return builder.build();
        }

        @Nonnull
        private InternalServiceException parseInternal(@Nonnull final JsonNode object) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(object, "InternalServiceException");
            InternalServiceException.Builder builder = new InternalServiceException.Builder();
            // Random access over the tree's keys means unrecognized keys are simply ignored.
            for (final Iterator<String> iterator = object.fieldNames(); iterator.hasNext();) {
                final String key = iterator.next();
                final JsonNode value = object.get(key);
                try {
                    switch (key) {
                        case "message":
                            builder.message = value.isNull() ? null : mexceptionMessageParser.parse(value);
                            break;
                        default:
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce, key + " failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public InternalServiceException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // endTrace runs in the finally with the token from beginTrace, so every begun trace is
            // ended.
            final Object token = typesProxy.beginTrace("InternalServiceException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(token);
            }
        }

        @Nonnull
        @Override
        public InternalServiceException parse(@Nonnull final JsonNode objectNode) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            final Object token = typesProxy.beginTrace("InternalServiceException:ParseTree");
            try {
                return parseInternal(objectNode);
            } finally {
                typesProxy.endTrace(token);
            }
        }

    }
}
