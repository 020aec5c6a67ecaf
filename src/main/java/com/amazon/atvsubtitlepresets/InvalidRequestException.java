/*
 * Models a JSON object whose only optional member is a string message, and parses it. The nested
 * Parser accepts a streaming JsonParser or a JsonNode tree, assigns the message to a mutable
 * Builder, and build wraps it in an Optional. That Optional is absent when the key is missing,
 * null or fails to parse. Other keys are ignored, and each public parse is traced through
 * ServiceTypesProxy.
 */
package com.amazon.atvsubtitlepresets;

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

public class InvalidRequestException {
    /**
     * Absent covers three cases the object cannot tell apart: no message key, a JSON null, or a
     * value that failed to parse.
     */
    public final Optional<String> message;

    private InvalidRequestException(final Builder builder) {
        message = Optional.fromNullable(builder.message);
    }

    /**
     * Two instances are equal when both messages are absent or both hold equal strings.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof InvalidRequestException)) {
            return false;
        }
        final InvalidRequestException other = (InvalidRequestException) o;
        return Objects.equal(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("message", message)
                .toString();
    }

    /**
     * Builder for {@link InvalidRequestException}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String message;

        /**
         * Builds a fresh instance from the current message, so the builder can be reused.
         */
        public InvalidRequestException build() {
            return new InvalidRequestException(this);
        }

        public Builder() {
        }
    }

    /**
     * Parser for InvalidRequestException.
     */
    public static class Parser extends JacksonJsonParserBase<InvalidRequestException> {
        /**
         * Reads the value of the message key in both parse paths.
         */
        private final SimpleParsers.StringParser merrorMessageParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            merrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * The trace handle is closed in finally, so a thrown parse error still ends the trace.
         */
        @Override
        @Nonnull
        public InvalidRequestException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object handle = proxy.beginTrace("InvalidRequestException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Override
        @Nonnull
        public InvalidRequestException parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object handle = proxy.beginTrace("InvalidRequestException:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                proxy.endTrace(handle);
            }
        }

        /**
         * Requires the parser to sit on START_OBJECT. Example: {"message":"bad id","code":7}
         * produces Optional.of("bad id"), and code is skipped.
         */
        @Nonnull
        private InvalidRequestException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // An empty object {} goes straight to END_OBJECT and builds an instance with an absent
            // message.
            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Advances onto the value so valueToken reflects it and the string parser
                    // starts there.
                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "message":
                                builder.message = (valueToken == JsonToken.VALUE_NULL) ? null : merrorMessageParser.parse(jp);
                                break;
                            default:
                                // Skips any other key's value, including nested objects or arrays,
                                // so the next advance reaches a field name.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // The message stays unset or keeps an earlier value, and parsing goes on
                        // with the remaining keys.
                        jp.skipChildren();
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        proxy.exception(e, fieldName + " failed to parse when parsing InvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Moves past the value to the next field name. At END_OBJECT the loop stops and
                // the object is built.
                token = jp.nextToken();
            }
            return builder.build();
        }

        /**
         * Same mapping over a JsonNode tree, with a non-object node rejected up front.
         */
        @Nonnull
        private InvalidRequestException parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jn, "InvalidRequestException");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameIterator = jn.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode childNode = jn.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            // An explicit JSON null yields an absent message without invoking the
                            // parser.
                            builder.message = childNode.isNull() ? null : merrorMessageParser.parse(childNode);
                            break;
                        default:
                            // ignoring the field
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A failing message value is only reported, so the method still returns an
                    // instance.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, fieldName + " failed to parse when parsing InvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }
}
