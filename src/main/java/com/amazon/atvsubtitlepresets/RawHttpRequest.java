/*
 * Models a JSON object carrying three optional parts (a string-to-string parameters map, a uri
 * string, and a body held as a ByteBuffer) and parses it. The nested Parser reads a streaming
 * JsonParser or a JsonNode tree, assigns recognised members to a mutable Builder, and build wraps
 * each in an Optional. A JSON null, a missing key or a JsonContractException leaves that part
 * absent, and other keys are skipped. Both public parse calls run inside a ServiceTypesProxy
 * trace.
 */
package com.amazon.atvsubtitlepresets;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class RawHttpRequest {
    public final Optional<ImmutableMap<String, String>> parameters;

    public final Optional<String> uri;

    /**
     * ByteBuffer equality and hashing use the bytes between position and limit, so reading from
     * this buffer changes how the object compares and hashes.
     */
    public final Optional<ByteBuffer> body;

    /**
     * Wraps each builder reference in an Optional, with null becoming absent.
     */
    private RawHttpRequest(final Builder builder) {
        parameters = Optional.fromNullable(builder.parameters);
        uri = Optional.fromNullable(builder.uri);
        body = Optional.fromNullable(builder.body);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof RawHttpRequest)) {
            return false;
        }
        final RawHttpRequest other = (RawHttpRequest) o;
        return Objects.equal(parameters, other.parameters)
                && Objects.equal(uri, other.uri)
                && Objects.equal(body, other.body);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(parameters, uri, body);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("parameters", parameters)
                .add("uri", uri)
                .add("body", body)
                .toString();
    }

    /**
     * Builder for {@link RawHttpRequest}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * The parser assigns these public fields directly. Nulls left here turn into absent parts.
         */
        public ImmutableMap<String, String> parameters;

        public String uri;

        public ByteBuffer body;

        /**
         * Returns a new instance on each call, reading whatever values the fields hold at that
         * moment.
         */
        public RawHttpRequest build() {
            return new RawHttpRequest(this);
        }

        public Builder() {
        }
    }

    /**
     * Parser for RawHttpRequest.
     */
    public static class Parser extends JacksonJsonParserBase<RawHttpRequest> {
        /**
         * Reads the parameters object with string parsers for both keys and values, giving an
         * ImmutableMap.
         */
        private final MapParser<String, String> mparametersParser;

        /**
         * Turns the body value into a ByteBuffer.
         */
        private final SimpleParsers.BlobParser mbodyParser;

        private final SimpleParsers.StringParser muriParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mparametersParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mbodyParser = SimpleParsers.BlobParser.INSTANCE;
            muriParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming entry point. Ending the trace in finally keeps it balanced on exceptions.
         */
        @Override
        @Nonnull
        public RawHttpRequest parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object handle = proxy.beginTrace("RawHttpRequest:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Override
        @Nonnull
        public RawHttpRequest parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object handle = proxy.beginTrace("RawHttpRequest:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                proxy.endTrace(handle);
            }
        }

        /**
         * Must be called with the parser on START_OBJECT. Returns a request whose parts are absent
         * wherever the JSON lacked them or they failed to parse.
         */
        @Nonnull
        private RawHttpRequest parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps from the field name onto its value, where the null check and each
                    // member parser read.
                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "parameters":
                                // Example: {"parameters":{"q":"x"},"uri":null} gives a one-entry
                                // parameters map and an absent uri.
                                builder.parameters = (valueToken == JsonToken.VALUE_NULL) ? null : mparametersParser.parse(jp);
                                break;
                            case "uri":
                                builder.uri = (valueToken == JsonToken.VALUE_NULL) ? null : muriParser.parse(jp);
                                break;
                            case "body":
                                // The body is read by the blob parser. A JSON null here means no
                                // body, rather than an empty buffer.
                                builder.body = (valueToken == JsonToken.VALUE_NULL) ? null : mbodyParser.parse(jp);
                                break;
                            default:
                                // For other keys, skipChildren passes over a nested object or
                                // array and leaves a scalar alone, keeping the loop aligned on
                                // field boundaries.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Logs and continues. The failed part keeps any earlier value, and a
                        // nested value still on its opening token is stepped over so the next
                        // field can be read.
                        jp.skipChildren();
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        proxy.exception(e, fieldName + " failed to parse when parsing RawHttpRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Moves to the next field name, or to END_OBJECT, which ends the loop.
                token = jp.nextToken();
            }
            return builder.build();
        }

        /**
         * Tree-based twin of the streaming method. Names are visited in the node's iteration
         * order, and unknown ones are ignored.
         */
        @Nonnull
        private RawHttpRequest parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            // A non-object node fails the whole parse here, rather than being reported per field.
            JsonParsingUtils.throwIfNotObject(jn, "RawHttpRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameIterator = jn.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode childNode = jn.get(fieldName);
                try {
                    switch (fieldName) {
                        case "parameters":
                            builder.parameters = childNode.isNull() ? null : mparametersParser.parse(childNode);
                            break;
                        case "uri":
                            builder.uri = childNode.isNull() ? null : muriParser.parse(childNode);
                            break;
                        case "body":
                            // childNode.isNull() marks an explicit JSON null, giving an absent
                            // body without running the blob parser.
                            builder.body = childNode.isNull() ? null : mbodyParser.parse(childNode);
                            break;
                        default:
                            // ignoring the field
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failed part is reported and left unset, and the loop goes on to the
                    // remaining names.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, fieldName + " failed to parse when parsing RawHttpRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }
}
