package com.amazon.atvplaybackoptimizationservice;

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
 * This class has no superclass, so despite its name it cannot be thrown. It only carries the
 * parsed message.
 */
public class DependencyException {
    /**
     * Absent when the key is missing, holds JSON null, or failed to parse.
     */
    public final Optional<String> message;

    private DependencyException(final Builder builder) {
        // No field is required, so building from an empty Builder always succeeds.
        message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof DependencyException)) {
            return false;
        } else {
            final DependencyException other = (DependencyException) obj;
            // Two instances whose messages are both absent are equal. hashCode uses the same
            // single field.
            return Objects.equal(message, other.message);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("message", message).toString();
    }

    /**
     * <p>Builder class to help with manually created instances of DependencyException.</p>
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String message;

        public DependencyException build() {
            // Each call returns a new instance, and the builder can be reused.
            return new DependencyException(this);
        }
    }

    /**
     * <p>Jackson helper class to help with parsing JSON into DependencyException.</p>
     */
    public static class Parser extends JacksonJsonParserBase<DependencyException> {
        private final SimpleParsers.StringParser stringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            stringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * <p>This reads elements of DependencyException from a Jackson JSON stream (preferred) to build DependencyException.</p>
         * @param parser responsible for turning JSON into local objects
         * @return a new instance of DependencyException which is populated according to the provided JSON stream
         *
         * @throws IOException
         * @throws JsonContractException if there's a JSON parsing error, or inconsistency with the expected schema
         */
        @Override
        @Nonnull
        public DependencyException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy metricsProxy = ServiceTypesProxy.getInstance();
            final Object requestProfiler = metricsProxy.beginTrace("DependencyException:Parse");
            // The try starts right after beginTrace so the finally always ends the trace.
            try {
                final Builder builder = new Builder();

                // The caller must leave the parser on this object's opening brace.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                    if (currentToken == JsonToken.FIELD_NAME) {
                        final String consumerName = parser.getCurrentName();

                        // Steps onto the value so the case below, or skipChildren, acts on it.
                        currentToken = parser.nextToken();

                        switch (consumerName) {

                        case "message":
                            try {
                                // JSON null is kept as null without calling the string parser. A
                                // non-string value is only logged, leaving message as it was. With
                                // repeated keys, the last value that parses wins.
                                builder.message = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                            } catch (final JsonContractException exception) {
                                parser.skipChildren();
                                metricsProxy.exception(exception,
                                        consumerName
                                                + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). "
                                                + "Will try to continue parsing.");
                            }
                            break;

                        default:
                            // Skips a nested object or array under an unknown key, so its inner
                            // names are not read as top-level fields.
                            parser.skipChildren();
                        }
                    }
                }

                // There is no required-field check, so "{}" or an object with only unknown keys
                // yields an instance with an absent message.
                return builder.build();

            } finally {
                metricsProxy.endTrace(requestProfiler);
            }
        }

        /**
         * <p>This reads elements of DependencyException from a Jackson JsonNode tree to build DependencyException.</p>
         * @param node responsible for providing the implementation carrying the JSON data
         * @return a new instance of DependencyException which is populated according to the provided JSON stream
         * @throws IOException
         * @throws JsonContractException if there's a JSON parsing error, or inconsistency with the expected schema
         */
        @Override
        @Nonnull
        public DependencyException parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy metricsProxy = ServiceTypesProxy.getInstance();
            final Object requestProfiler = metricsProxy.beginTrace("DependencyException:ParseTree");
            try {
                JsonParsingUtils.throwIfNotObject(node, "DependencyException");
                final Builder builder = new Builder();

                final Iterator<String> consumerNames = node.fieldNames();

                while (consumerNames.hasNext()) {
                    final String consumerName = consumerNames.next();

                    // The tree keeps one value per key, so a repeated "message" appears here only
                    // once.
                    final JsonNode child = node.get(consumerName);

                    switch (consumerName) {

                    case "message":
                        try {
                            // child.isNull() matches only an explicit JSON null. Absent keys never
                            // reach this case.
                            builder.message = child.isNull() ? null : stringParser.parse(child);
                        } catch (final JsonContractException exception) {
                            metricsProxy.exception(exception,
                                    consumerName
                                            + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). "
                                            + "Will try to continue parsing.");
                        }
                        break;

                    // Unknown fields are ignored, since with a tree there is nothing to skip.
                    default:
                    }
                }

                // As in the stream parser, nothing is required, so an empty object node still
                // builds.
                return builder.build();

            } finally {
                metricsProxy.endTrace(requestProfiler);
            }
        }
    }

}
