/*
 * Holds an update policy and a maximum age in seconds, and turns JSON into such pairs. The
 * constructor refuses a null policy, so every built instance carries one. Parser works the same
 * way as the other generated parsers here. It walks a streaming token sequence or a JsonNode tree
 * and fills a Builder field by field. A failed field is reported and parsing continues. The
 * required policy is checked after the loop, before build.
 */
package com.amazon.atv.discovery;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class TimeToLive {

    /**
     * REQUIRED
     */
    public final UpdatePolicyType updatePolicy;

    /**
     * An int with no range check. When the JSON omits it, sets it to null, or it fails to parse,
     * the Builder's default of 0 is kept.
     */
    public final int maxAgeSeconds;

    private TimeToLive(Builder builder) {
        // Guava's checkNotNull throws NullPointerException with this message on a null policy.
        // This holds for builders filled by hand as well as by Parser.
        updatePolicy = Preconditions.checkNotNull(builder.updatePolicy, "Unexpected null field: updatePolicy");
        maxAgeSeconds = builder.maxAgeSeconds;
    }

    /**
     * Compares both fields. maxAgeSeconds is boxed for Objects.equal, which for ints amounts to
     * numeric equality.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (obj == this) {
            result = true;
        } else {
            if (!(obj instanceof TimeToLive)) {
                result = false;
            } else {
                TimeToLive other = (TimeToLive)obj;
                result = Objects.equal(updatePolicy, other.updatePolicy)
                    && Objects.equal(maxAgeSeconds, other.maxAgeSeconds);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Combines both fields in a fixed order, so instances that are equal under equals hash the
        // same.
        return Objects.hashCode(updatePolicy
            , maxAgeSeconds);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("updatePolicy", updatePolicy)
            .add("maxAgeSeconds", maxAgeSeconds)
            .toString();
    }

    /**
     * Fields are public and mutable for direct filling. build may be called more than once, and
     * each call creates a new TimeToLive from the current values.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public UpdatePolicyType updatePolicy;

        public int maxAgeSeconds;

        public TimeToLive build() {
            return new TimeToLive(this);
        }
    }

    /**
     * Json Parser class to convert Json string to TimeToLive object.
     */
    public static class Parser extends JacksonJsonParserBase<TimeToLive> {
        /**
         * Maps the updatePolicy JSON value onto an UpdatePolicyType constant.
         */
        private final EnumParser<UpdatePolicyType> mUpdatePolicyTypeParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mUpdatePolicyTypeParser = EnumParser.newParser(UpdatePolicyType.class);
        }

        /**
         * The parser must start on START_OBJECT. After each value, the nextToken at the loop's end
         * advances to the next field name or to the closing brace.
         */
        @Nonnull
        private TimeToLive parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final TimeToLive.Builder builder = new TimeToLive.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentField = parser.getCurrentName();
                    currentToken = parser.nextToken();
                    final JsonToken containedValueToken = parser.getCurrentToken();
                    try {
                        switch (currentField) {
                            case "updatePolicy":
                                builder.updatePolicy = (containedValueToken == JsonToken.VALUE_NULL) ? null : mUpdatePolicyTypeParser.parse(parser);
                                break;
                            case "maxAgeSeconds":
                                // Example: with {"updatePolicy": ..., "maxAgeSeconds": null} this
                                // throws, the catch below reports it, and maxAgeSeconds stays 0
                                // while updatePolicy is still set.
                                if (containedValueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field maxAgeSeconds can't be null");
                                }
                                builder.maxAgeSeconds = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            default:
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        // On a null or scalar value skipChildren does nothing, and the loop's
                        // nextToken moves on to the next field.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, currentField + " failed to parse when parsing TimeToLive so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                currentToken = parser.nextToken();
            }
            // An absent or null updatePolicy is caught here, after every field has been read.
            JsonParsingUtils.checkNotNull(builder.updatePolicy, this, "updatePolicy");
            JsonParsingUtils.checkNotNull(builder.maxAgeSeconds, this, "maxAgeSeconds");
            return builder.build();
        }

        /**
         * Works on a JsonNode tree. Unknown names are ignored and need no skipping because each
         * value is its own node.
         */
        @Nonnull
        private TimeToLive parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "TimeToLive");
            final TimeToLive.Builder builder = new TimeToLive.Builder();
            Iterator<String> iterator = root.fieldNames();
            while (iterator.hasNext()) {
                String currentField = iterator.next();
                JsonNode containedValueNode = root.get(currentField);
                try {
                    switch (currentField) {
                        case "updatePolicy":
                            builder.updatePolicy = (containedValueNode.isNull()) ? null : mUpdatePolicyTypeParser.parse(containedValueNode);
                            break;
                        case "maxAgeSeconds":
                            if (containedValueNode.isNull()) {
                                throw new JsonContractException("primitive field maxAgeSeconds can't be null");
                            }
                            builder.maxAgeSeconds = SimpleParsers.parsePrimitiveInt(containedValueNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, currentField + " failed to parse when parsing TimeToLive so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.updatePolicy, this, "updatePolicy");
            JsonParsingUtils.checkNotNull(builder.maxAgeSeconds, this, "maxAgeSeconds");
            return builder.build();
        }

        /**
         * Streaming entry point, traced as TimeToLive:Parse. The finally block closes the trace
         * even when parsing throws.
         */
        @Override
        @Nonnull
        public TimeToLive parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object tok = proxy.beginTrace("TimeToLive:Parse");
            try {
                return parseInternal(parser);
            } finally {
               proxy.endTrace(tok);
            }
        }
            
        @Override
        @Nonnull
        public TimeToLive parse(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object tok = proxy.beginTrace("TimeToLive:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(tok);
            }
        }
              
    }

}
