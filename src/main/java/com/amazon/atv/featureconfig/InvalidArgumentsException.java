/*
 * Holds an optional error message and builds it from JSON, either from a streaming JsonParser or
 * from a JsonNode tree that has already been read. Both parse paths fill a mutable Builder and
 * then call build, which wraps the message in an Optional, so a missing key or a JSON null both
 * end up as absent. A message value that its parser rejects with JsonContractException is passed
 * to ServiceTypesProxy.exception, and parsing carries on with the next key. The public parse
 * methods run each private worker inside a trace begun and ended through ServiceTypesProxy.
 */
package com.amazon.atv.featureconfig;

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

/**
 * A plain immutable value type: it does not extend Throwable, so it is returned as data and is
 * never thrown.
 */
public class InvalidArgumentsException {
    @Nonnull public final Optional<String> message;

    private InvalidArgumentsException(@Nonnull final Builder builder) {
        // fromNullable turns a Builder field left at null into Optional.absent, whether the key
        // was missing or held JSON null.
        message = Optional.fromNullable(builder.message);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof InvalidArgumentsException)) { return false; }
        final InvalidArgumentsException other = (InvalidArgumentsException) obj;
        // Equality and the hash below rest only on the Optional, so any two instances without a
        // message are equal.
        return Objects.equal(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public String toString() {
        // Using MoreObjects from Guava
        return MoreObjects.toStringHelper(this)
            .add("message", message)
            .toString();
    }

    /**
     * Public mutable fields with no synchronization, so fill a Builder on one thread and then call
     * build. Each call to build returns a new instance.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String message;

        @Nonnull
        public InvalidArgumentsException build() {
            return new InvalidArgumentsException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<InvalidArgumentsException> {
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private InvalidArgumentsException parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            String fieldName;
            JsonToken jsonToken;
            // The caller must leave the parser on the object's START_OBJECT token; this method
            // only advances from there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            jsonToken = jsonParser.nextToken();
            // Each pass handles one key: it reads the value token, lets a field parser consume it
            // or skips it, and the nextToken at the bottom moves on, until isInsideObject stops
            // accepting the token.
            while (JsonValidator.isInsideObject(jsonToken)) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    fieldName = jsonParser.getCurrentName();
                    jsonToken = jsonParser.nextToken();
                    final JsonToken valueToken = jsonParser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case ("message"):
                                // A JSON null sets null without calling the string parser. If the
                                // message key appears twice, the later value overwrites the
                                // earlier one.
                                builder.message = (valueToken == JsonToken.VALUE_NULL)? null : merrorMessageParser.parse(jsonParser);
                                break;
                            default:
                                // For an unknown key, skipChildren jumps from a nested object or
                                // array to its closing token and does nothing for a scalar. Either
                                // way the nextToken at the bottom of the loop lands on the next
                                // key.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e)  {
                        // After a rejected value, this moves past any container the parser still
                        // sits on, so one bad field does not throw off the reading of the rest of
                        // the object.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing InvalidArgumentsException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                jsonToken = jsonParser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private InvalidArgumentsException parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Tree path: the node must be a JSON object. Unknown keys need no skipping here
            // because the whole tree is already in memory.
            JsonParsingUtils.throwIfNotObject(jsonNode, "InvalidArgumentsException");
            final Builder builder = new Builder();

            final Iterator<String> keys = jsonNode.fieldNames();
            while (keys.hasNext()) {
                final String fieldName = keys.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch(fieldName) {
                        case ("message"):
                            // Same null rule as the streaming path: a JSON null stores null, and
                            // build then makes it Optional.absent.
                            builder.message = (fieldNode.isNull())? null : merrorMessageParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e)  {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing InvalidArgumentsException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public InvalidArgumentsException parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace label ends in Parse here and in ParseTree for the tree path. endTrace sits
            // in finally so that the trace is closed even when parsing throws.
            final Object traceToken = proxy.beginTrace("InvalidArgumentsException:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public InvalidArgumentsException parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same tracing as the streaming parse, under its own label, so the two entry points
            // can be told apart.
            final Object traceToken = proxy.beginTrace("InvalidArgumentsException:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
