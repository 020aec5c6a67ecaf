/*
 * Models a JSON object with one optional member, body, read into a ByteBuffer, and parses it. The
 * nested Parser handles either a streaming JsonParser or a JsonNode tree, sets body on a mutable
 * Builder, and calls build, which wraps it in an Optional. The body is absent when the key is
 * missing, null or fails to parse, and any other key is skipped. Each public parse is traced
 * through ServiceTypesProxy.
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
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class RawHttpResponse {
    /**
     * Holds a ByteBuffer, whose equals and hashCode look only at the remaining bytes, so moving
     * its position changes how this object compares.
     */
    public final Optional<ByteBuffer> body;

    private RawHttpResponse(final Builder builder) {
        body = Optional.fromNullable(builder.body);
    }

    /**
     * Equal when both bodies are absent or both buffers have identical remaining content.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof RawHttpResponse)) {
            return false;
        }
        final RawHttpResponse other = (RawHttpResponse) o;
        return Objects.equal(body, other.body);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(body);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("body", body)
                .toString();
    }

    /**
     * Builder for {@link RawHttpResponse}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ByteBuffer body;

        /**
         * Each call builds a separate instance from the current body reference.
         */
        public RawHttpResponse build() {
            return new RawHttpResponse(this);
        }

        public Builder() {
        }
    }

    /**
     * Parser for RawHttpResponse.
     */
    public static class Parser extends JacksonJsonParserBase<RawHttpResponse> {
        /**
         * Shared blob parser that turns the body value into a ByteBuffer.
         */
        private final SimpleParsers.BlobParser mbodyParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mbodyParser = SimpleParsers.BlobParser.INSTANCE;
        }

        /**
         * The finally block ends the trace even if parsing throws.
         */
        @Override
        @Nonnull
        public RawHttpResponse parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object handle = proxy.beginTrace("RawHttpResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Override
        @Nonnull
        public RawHttpResponse parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object handle = proxy.beginTrace("RawHttpResponse:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                proxy.endTrace(handle);
            }
        }

        /**
         * Expects the parser on START_OBJECT. Example: {"body":null,"status":200} builds an
         * instance with an absent body, and status is skipped.
         */
        @Nonnull
        private RawHttpResponse parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // For {} this is already END_OBJECT, so the loop never runs and the body is absent.
            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Advances to the value so the null check sees its token and the blob parser
                    // starts on it.
                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "body":
                                builder.body = (valueToken == JsonToken.VALUE_NULL) ? null : mbodyParser.parse(jp);
                                break;
                            default:
                                // For an unknown key, skips its value, including the whole subtree
                                // of an object or array, so the next token is a field name or the
                                // end.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // A bad body is reported and parsing goes on. The body stays unset unless
                        // an earlier body key filled it.
                        jp.skipChildren();
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        proxy.exception(e, fieldName + " failed to parse when parsing RawHttpResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Relies on each value ending with the parser on its last token. This step then
                // reaches the next field or END_OBJECT.
                token = jp.nextToken();
            }
            return builder.build();
        }

        /**
         * Tree variant: rejects a non-object node, then reads body by name with no token handling.
         */
        @Nonnull
        private RawHttpResponse parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jn, "RawHttpResponse");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameIterator = jn.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode childNode = jn.get(fieldName);
                try {
                    switch (fieldName) {
                        case "body":
                            // An explicit JSON null yields an absent body without invoking the
                            // blob parser.
                            builder.body = childNode.isNull() ? null : mbodyParser.parse(childNode);
                            break;
                        default:
                            // ignoring the field
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A failing body is reported, not thrown, so an instance is still returned.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, fieldName + " failed to parse when parsing RawHttpResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }
}
