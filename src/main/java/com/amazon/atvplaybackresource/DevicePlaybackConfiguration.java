/*
 * Reads and holds a single int setting, updateStatusCallbackInterval, as an immutable value built
 * through a mutable Builder. The Parser fills the Builder from either a streaming JsonParser or a
 * JsonNode tree and ignores unknown keys. A missing key leaves the int at its Java default of 0. A
 * null or malformed value is reported through ServiceTypesProxy and also leaves the field at its
 * prior value. Each public parse call is wrapped in a trace scope.
 */
package com.amazon.atvplaybackresource;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Playback configuration for a device.
 */
public class DevicePlaybackConfiguration {
    /**
     * Interval between status update callbacks.
     */
    public final int updateStatusCallbackInterval;

    /**
     * Copies the primitive as it is. Because the field is an int, there is no absent state, and 0
     * covers both a missing value and a given 0.
     */
    private DevicePlaybackConfiguration(final Builder builder) {
        updateStatusCallbackInterval = builder.updateStatusCallbackInterval;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof DevicePlaybackConfiguration)) {
            return false;
        }
        final DevicePlaybackConfiguration that = (DevicePlaybackConfiguration)o;
        
        // Objects.equal autoboxes both ints, so two instances are equal exactly when the two
        // intervals are numerically equal.
        return Objects.equal(this.updateStatusCallbackInterval, that.updateStatusCallbackInterval);
    }

    @Override
    public int hashCode() {
        // Varargs hashing boxes the single int into an array, which stays consistent with equals.
        return Objects.hashCode(updateStatusCallbackInterval);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("updateStatusCallbackInterval", updateStatusCallbackInterval).toString();
    }

    /**
     * The interval starts at 0 until it is assigned. Each build() call copies the current value
     * into a new instance, and the builder must not be shared across threads.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public int updateStatusCallbackInterval;

        public DevicePlaybackConfiguration build() {
            return new DevicePlaybackConfiguration(this);
        }
    }

    /**
     * Uses no per-field sub-parsers. The only known key is read with
     * SimpleParsers.parsePrimitiveInt.
     */
    public static class Parser extends JacksonJsonParserBase<DevicePlaybackConfiguration> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }
        
        /**
         * Streaming path. The parser must be on START_OBJECT at entry. Each FIELD_NAME is followed
         * by a step onto its value before dispatch. For example, {"updateStatusCallbackInterval":
         * 5, "y": [1]} yields 5, and the array under "y" is skipped.
         */
        @Nonnull
        private DevicePlaybackConfiguration parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();

                    try {
                        boolean parsed = false;
                        switch (currentFieldName) {
                            case "updateStatusCallbackInterval": {
                                parsed = true;
                                // An int cannot hold null, so a JSON null is rejected. The catch
                                // below reports it, and the field keeps its earlier value, which
                                // is 0 if the key was not seen before.
                                if (currentToken == VALUE_NULL) {
                                    throw new JsonContractException("primitive field updateStatusCallbackInterval can't be null");
                                }
                                // A later duplicate key overwrites an earlier value.
                                builder.updateStatusCallbackInterval = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            }
                        }

                        // Skip unknown token iff we were parsing an unknown field!
                        if (!parsed) {
                            // Skips an unknown object or array value so that the loop resumes at
                            // the next field name. A scalar value needs no skip.
                            parser.skipChildren();
                        }

                    } catch (JsonContractException ex) {
                        // skipChildren acts only if the current token still opens an object or
                        // array. After that the failure is reported and parsing continues with the
                        // next token.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, currentFieldName + " failed to parse when parsing DevicePlaybackConfiguration so we may"
                                + " drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }
            // If the key never appeared or every occurrence failed to parse, the result carries 0.
            return builder.build();
        }

        /**
         * Tree path with the same rules. It rejects a non-object node before reading fields, and
         * keys other than updateStatusCallbackInterval fall through the switch untouched.
         */
        @Nonnull
        private DevicePlaybackConfiguration parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "DevicePlaybackConfiguration");

            Builder builder = new Builder();
            Iterator<String> fieldNameItr = node.fieldNames();
            while (fieldNameItr.hasNext()) {
                final String currentFieldName = fieldNameItr.next();
                final JsonNode currentNode = node.get(currentFieldName);

                try {
                    switch (currentFieldName) {
                        case "updateStatusCallbackInterval": {
                            // The same null rejection as in the streaming path. The exception is
                            // caught a few lines below, so it never leaves this method.
                            if (currentNode.isNull()) {
                                throw new JsonContractException("primitive field updateStatusCallbackInterval can't be null");
                            }
                            builder.updateStatusCallbackInterval = SimpleParsers.parsePrimitiveInt(currentNode);
                            break;
                        }
                    }

                } catch (JsonContractException ex) {
                    // Reports the failure and moves on. The builder keeps 0 for this field.
                    ServiceTypesProxy.getInstance().exception(ex, currentFieldName + " failed to parse when parsing DevicePlaybackConfiguration so we may"
                            + " drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Streaming entry point. The finally block closes the trace scope even when parsing
         * throws.
         */
        @Override
        @Nonnull
        public DevicePlaybackConfiguration parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceProxy = ServiceTypesProxy.getInstance();
            Object scopeContextObject = serviceProxy.beginTrace("DevicePlaybackConfiguration:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceProxy.endTrace(scopeContextObject);
            }
        }

        /**
         * Tree entry point, traced under a separate scope name from the streaming path.
         */
        @Override
        @Nonnull
        public DevicePlaybackConfiguration parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceProxy = ServiceTypesProxy.getInstance();
            Object scopeContextObject = serviceProxy.beginTrace("DevicePlaybackConfiguration:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceProxy.endTrace(scopeContextObject);
            }
        }
    }
}
