/*
 * Parses a JSON object with one optional boolean entry, "enabled", into an immutable value holding
 * an Optional<Boolean>, and TimeShift uses it for each of its three entries. The streaming and
 * tree paths fill a Builder, read the value with the shared SimpleParsers.BooleanParser instance
 * and pass over any other key. Instead of failing, a JsonContractException is reported through
 * ServiceTypesProxy, which leaves enabled absent.
 */
package com.amazon.atvplaybackresource;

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

public class TimeShiftChild {
    /**
     * Absent when "enabled" is missing, JSON null or failed to parse; Optional.of(false) and
     * absent are different values, and equals tells them apart.
     */
    public final Optional<Boolean> enabled;

    private TimeShiftChild(final Builder builder) {
        enabled = Optional.fromNullable(builder.enabled);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof TimeShiftChild)) {
            return false;
        }
        final TimeShiftChild other = (TimeShiftChild) obj;
        // Example: {"enabled":false} and {} give unequal results because Optional.of(false)
        // differs from absent, while {} and {"enabled":null} give equal ones.
        return Objects.equal(enabled, other.enabled);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(enabled);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("enabled", enabled)
                .toString();
    }

    /**
     * Builder for TimeShiftChild.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Boxed Boolean, so null can mean "not set"; build() maps that null to absent.
         */
        public Boolean enabled;

        public TimeShiftChild build() {
            return new TimeShiftChild(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<TimeShiftChild> {
        /**
         * This field only holds a reference to the shared BooleanParser.INSTANCE, and both parse
         * paths use it.
         */
        private final SimpleParsers.BooleanParser mbooleanTargetParser = SimpleParsers.BooleanParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * The caller must leave the parser on the object's START_OBJECT; the loop then walks
         * tokens until isInsideObject rejects one.
         */
        @Nonnull
        private TimeShiftChild parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final TimeShiftChild.Builder builder = new TimeShiftChild.Builder();
            /* START_OBJECT */
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Step from the field name to its value so the null check and the value parser
                    // both see the value token.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "enabled": {
                                // Example: {"enabled":true,"x":{"y":1}} sets enabled through
                                // BooleanParser, skips the nested object under "x" and builds
                                // Optional.of(true).
                                builder.enabled = (currentToken == JsonToken.VALUE_NULL) ? null : mbooleanTargetParser.parse(parser);
                                break;
                            }
                            default: {
                                // Skipping keeps the inner tokens of an unknown object or array
                                // value, including its closing token, out of this loop.
                                parser.skipChildren();
                            }
                        }
                    } catch (final JsonContractException jce) {
                        // The builder keeps its previous value for enabled, normally null, and the
                        // loop resumes at the next token.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce,
                                fieldName + " failed to parse when parsing TimeShiftChild so we may drop this from the response (if field was required). " +
                                        "Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        /**
         * Tree variant: it rejects a non-object node first, then looks up each key's child;
         * unknown keys fall to default and are dropped.
         */
        @Nonnull
        private TimeShiftChild parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "TimeShiftChild");

            final TimeShiftChild.Builder builder = new TimeShiftChild.Builder();
            JsonNode childNode;
            final Iterator<String> it = node.fieldNames();
            while (it.hasNext()) {
                final String key = it.next();
                childNode = node.get(key);
                try {
                    switch (key) {
                        case "enabled": {
                            builder.enabled = (childNode.isNull()) ? null : mbooleanTargetParser.parse(childNode);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } catch (final JsonContractException jce) {
                    // A failure here leaves enabled as it was and moves on to the next key; no
                    // skipping is needed on a tree.
                    ServiceTypesProxy.getInstance().exception(jce,
                            key + " failed to parse when parsing TimeShiftChild so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public TimeShiftChild parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The span is named for the streaming path and closed in finally even when parsing
            // throws.
            final Object traceToken = serviceTypesProxy.beginTrace("TimeShiftChild:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public TimeShiftChild parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The tree path gets its own "ParseTree" span, closed the same way.
            final Object traceToken = serviceTypesProxy.beginTrace("TimeShiftChild:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
