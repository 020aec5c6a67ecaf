/*
 * Holds up to eight optional device attributes as an immutable value and reads them from JSON in
 * two ways: token by token from a Jackson JsonParser, or from a JsonNode tree that is already
 * built. Both Parser paths fill a fresh mutable Builder field by field. Builder.build then hands
 * the builder to the private constructor, which wraps every value in a Guava Optional, so a
 * missing key and an explicit JSON null both end up absent. Unknown keys are ignored. A field
 * whose value fails to parse is reported through ServiceTypesProxy and left unset while parsing
 * carries on. Each public parse call runs inside a trace that is begun and ended through
 * ServiceTypesProxy.
 */
package com.amazon.syeurlvendingservice.type;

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
 * The constructor is private, so instances come only from Builder.build. Every field is final and
 * set once, so a Device does not change after construction.
 */
public class Device {
    /**
     * Every field here is an Optional and is never null: the constructor turns a null builder
     * value into Optional.absent(), so callers test isPresent() rather than comparing with null.
     */
    public final Optional<String> userAgent;

    public final Optional<String> operatingSystem;

    public final Optional<String> deviceTypeId;

    public final Optional<String> deviceId;

    public final Optional<String> deviceCategory;

    public final Optional<String> clientVersion;

    public final Optional<String> devicePlatform;

    public final Optional<String> advertisingId;

    /**
     * Reads each builder value once at construction, so changing the Builder afterwards does not
     * affect this Device.
     */
    private Device(@Nonnull Builder builder) {
        this.userAgent = Optional.fromNullable(builder.userAgent);
        this.operatingSystem = Optional.fromNullable(builder.operatingSystem);
        this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        this.deviceId = Optional.fromNullable(builder.deviceId);
        this.deviceCategory = Optional.fromNullable(builder.deviceCategory);
        this.clientVersion = Optional.fromNullable(builder.clientVersion);
        this.devicePlatform = Optional.fromNullable(builder.devicePlatform);
        this.advertisingId = Optional.fromNullable(builder.advertisingId);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Device)) {
            return false;
        }
        Device another = (Device)other;
        return Objects.equal(userAgent, another.userAgent) &&
                Objects.equal(operatingSystem, another.operatingSystem) &&
                Objects.equal(deviceTypeId, another.deviceTypeId) &&
                Objects.equal(deviceId, another.deviceId) &&
                Objects.equal(deviceCategory, another.deviceCategory) &&
                Objects.equal(clientVersion, another.clientVersion) &&
                Objects.equal(devicePlatform, another.devicePlatform) &&
                Objects.equal(advertisingId, another.advertisingId);
    }

    /**
     * Hashes exactly the eight fields that equals compares, which keeps the two consistent; a new
     * field has to be added to both.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(userAgent,
                operatingSystem,
                deviceTypeId,
                deviceId,
                deviceCategory,
                clientVersion,
                devicePlatform,
                advertisingId);
    }

    @Override
    public String toString() {
        // Each value prints as its Optional, for example Optional.of(abc) or Optional.absent(),
        // which shows whether a field was set.
        return MoreObjects.toStringHelper(this)
                .add("userAgent", userAgent)
                .add("operatingSystem", operatingSystem)
                .add("deviceTypeId", deviceTypeId)
                .add("deviceId", deviceId)
                .add("deviceCategory", deviceCategory)
                .add("clientVersion", clientVersion)
                .add("devicePlatform", devicePlatform)
                .add("advertisingId", advertisingId)
                .toString();
    }

    /**
     * Builder for {@link Device}
     **/
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * These are public mutable fields with no validation, and null means absent. The Parser
         * assigns them directly, so a later assignment overwrites an earlier one.
         */
        public String userAgent;
        public String operatingSystem;
        public String deviceTypeId;
        public String deviceId;
        public String deviceCategory;
        public String clientVersion;
        public String devicePlatform;
        public String advertisingId;

        /**
         * Builds an immutable object of type {@link Device}
         **/
        public Device build() {
            // Each call makes a new Device from the current field values, so one Builder can
            // produce several Devices.
            return new Device(this);
        }
    }

    /**
     * Each parse call uses its own local Builder, so the Parser keeps no per-call state; its only
     * field is a shared string parser.
     */
    public static class Parser extends JacksonJsonParserBase<Device> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * The parser must already be on the Device's START_OBJECT, because the current token is
         * checked without advancing first. For {"deviceId":"abc","x":{"y":1},"userAgent":null} it
         * reads deviceId, steps to its string and stores abc, skips the whole x object, then
         * stores null for userAgent. The result has deviceId present and userAgent absent.
         */
        @Nonnull
        private Device parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token = parser.nextToken();
            // Iterate over all the fields of this object by processing two tokens at a time
            while (JsonValidator.isInsideObject(token)) {
                // Only FIELD_NAME tokens start work. Each value is consumed inside the branch, so
                // the next token at the loop head is the next field name or the object's end.
                if (token == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();

                    // Moves from the field name onto its value, so every case below starts with
                    // the parser on the value token.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();

                    try {
                        switch (currentName) {
                            case "userAgent":
                                // An explicit null is stored as null without calling the string
                                // parser; any other token goes to mStringParser. The same pattern
                                // repeats for each field below, and a duplicate key overwrites the
                                // earlier value.
                                builder.userAgent = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "operatingSystem":
                                builder.operatingSystem = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "deviceTypeId":
                                builder.deviceTypeId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "deviceId":
                                builder.deviceId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "deviceCategory":
                                builder.deviceCategory = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "clientVersion":
                                builder.clientVersion = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "devicePlatform":
                                builder.devicePlatform = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "advertisingId":
                                builder.advertisingId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            // On a START_OBJECT or START_ARRAY, skipChildren moves to the matching
                            // end token, and on a scalar it does nothing. Either way, the loop's
                            // nextToken then lands after the whole value.
                            default:
                                // Ignoring unknown fields; also note that we have already read the next field name token ahead of this and must skip as well
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // The failed field keeps whatever the builder already held, which is null
                        // if the key was not seen before. skipChildren steps over the value only
                        // if the parser still stands on the start of an object or array.
                        parser.skipChildren();
                        // Reports the failure and continues instead of rethrowing, so one bad
                        // field does not fail the whole Device.
                        ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Device "
                                + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = parser.nextToken();
            }

            // The parser is left on the token that stopped the loop.
            return builder.build();
        }

        /**
         * Applies the same field mapping to a tree. The node must be a JSON object, keys are
         * visited in the node's own field order, and the null and failure rules match the
         * streaming path.
         */
        @Nonnull
        private Device parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Device");
            final Builder builder = new Builder();

            final Iterator<String> nodeIterator = node.fieldNames();
            while (nodeIterator.hasNext()) {
                final String currentName = nodeIterator.next();
                // The key was just taken from the node's own field names, so get returns its
                // value. A JSON null appears as a null node, which isNull() detects.
                final JsonNode childNode = node.get(currentName);
                try {
                    switch (currentName) {
                        case "userAgent":
                            builder.userAgent = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "operatingSystem":
                            builder.operatingSystem = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "deviceId":
                            builder.deviceId = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "deviceCategory":
                            builder.deviceCategory = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "clientVersion":
                            builder.clientVersion = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "devicePlatform":
                            builder.devicePlatform = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        case "advertisingId":
                            builder.advertisingId = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        // No skip is needed here because the tree has already been read
                        // completely.
                        default:
                            // Ignoring unknown fields
                    }
                } catch (JsonContractException e) {
                    // Logs the failure and moves on to the next key; this field stays as the
                    // builder held it.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing Device "
                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public Device parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace name Device:Parse separates streaming parses from the tree path's
            // Device:ParseTree.
            final Object traceToken = serviceTypesProxy.beginTrace("Device:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Ending the trace in finally closes it even when parseInternal throws.
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public Device parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceTypesProxy.beginTrace("Device:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
