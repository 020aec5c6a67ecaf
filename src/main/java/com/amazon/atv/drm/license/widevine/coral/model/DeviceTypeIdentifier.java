/*
 * Holds a single required device type id string and builds it from a Jackson tree or a streaming
 * parser. Both paths set the field through the shared SimpleParsers.StringParser, log a field that
 * breaks its contract instead of aborting, and then call build(). The constructor there rejects a
 * null id. Each public parse wraps its private parseInternal in a ServiceTypesProxy trace that is
 * closed in a finally block.
 */
package com.amazon.atv.drm.license.widevine.coral.model;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Instances come only from Builder.build(), and the single field is final.
 */
public class DeviceTypeIdentifier {
    /**
     * Never null in a built instance, because the constructor rejects null.
     */
    public final String deviceTypeId;

    /**
     * Guava's checkNotNull throws NullPointerException with the given message when the builder's
     * id is null.
     */
    private DeviceTypeIdentifier(Builder builder) {
        this.deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
    }

    /**
     * Equality compares only the id string, so two instances holding the same text are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DeviceTypeIdentifier)) {
            return false;
        }
        final DeviceTypeIdentifier casted = (DeviceTypeIdentifier)obj;
        return Objects.equal(deviceTypeId, casted.deviceTypeId);
    }

    /**
     * Hashes the same single field that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(deviceTypeId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("deviceTypeId", deviceTypeId).toString();
    }

    /**
     * Mutable holder with a public field. Each parse creates its own instance, and it is not for
     * use across threads.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String deviceTypeId;

        /**
         * Every call creates a new identifier from the current id value.
         */
        public DeviceTypeIdentifier build() {
            return new DeviceTypeIdentifier(this);
        }
    }

    /**
     * Keeps no per-call state, and the string parser it holds is a shared INSTANCE.
     */
    public static class Parser extends JacksonJsonParserBase<DeviceTypeIdentifier> {
        private final SimpleParsers.StringParser mDeviceTypeIdParser;
        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            // Takes the shared StringParser.INSTANCE rather than building a parser from the
            // mapper.
            mDeviceTypeIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        /** Equivalent to {@link #parse(com.fasterxml.jackson.core.JsonParser)}, but reads from a tree.
         *
         * @throws JsonContractException if the tree is not an object, or the required field isn't present
         */
        @Nonnull
        @Override
        public DeviceTypeIdentifier parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // endTrace in finally closes this trace on both normal return and exception.
            final Object uuid = serviceTypesProxy.beginTrace("DeviceTypeIdentifier:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(uuid);
            }
        }

        @Nonnull
        private DeviceTypeIdentifier parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Refuses a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "DeviceTypeIdentifier");
            final Builder builder = new Builder();
            // Only the key "deviceTypeId" is handled. Other keys match no case and are ignored,
            // since this switch has no default.
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String currFieldName = fieldNames.next();
                final JsonNode currField = node.get(currFieldName);
                try {
                    switch(currFieldName) {
                        case "deviceTypeId":
                            {
                                // A JSON null leaves the id null, which makes build() throw
                                // NullPointerException later.
                                builder.deviceTypeId = currField.isNull()
                                    ? null
                                    : mDeviceTypeIdParser.parse(currField);
                                break;
                            }
                    }
                } catch (final JsonContractException e) {
                    // Records the failure under the field's name and moves on to the next key.
                    ServiceTypesProxy.getInstance().exception(e, currFieldName + " failed to parse when parsing DeviceTypeIdentifier so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // This check runs only after all keys in the node have been visited.
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
            return builder.build();
        }

        /** Parses the response of {@link DeviceTypeIdentifier} appropriately
         *
         * Assumes the parser is already placed on the first token. For example, if you were to parse
         * an array of limits, then your parser would first have to consume the START_ARRAY value. For the
         * following JSON:
         *
         *  [
         *    {
         *   A   "someKey":"someValue"
         *    },
         *    {
         *   B   "someKey":"someValue"
         *    }
         *  ]
         *
         * You would use {@link #parse(com.fasterxml.jackson.core.JsonParser)} to parse A, then invoke
         * {@link com.fasterxml.jackson.core.JsonParser#nextToken()} again to parse B
         *
         * After invocation, the parser will be at the END_OBJECT of the parsed object.
         *
         * @throws JsonContractException if the contract of the parsed JSON is not what we expect
         * @throws JsonParseException
         */
        @Nonnull
        @Override
        public DeviceTypeIdentifier parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The streaming path has its own trace name, separate from the tree parse.
            final Object uuid = serviceTypesProxy.beginTrace("DeviceTypeIdentifier:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(uuid);
            }
        }

        @Nonnull
        private DeviceTypeIdentifier parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // this should be the START_OBJECT
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Steps to the first token inside the object. An empty object gives its closing token
            // at once and leaves the id unset.
            JsonToken currToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currToken)) {
                // Only FIELD_NAME tokens start a field. Values are consumed by their case or
                // skipped before the loop advances again.
                if (currToken == JsonToken.FIELD_NAME) {
                    final String currFieldName = parser.getCurrentName();
                    // Moves onto the value, so the string parser starts on the id's own token.
                    parser.nextToken();
                    final JsonToken currFieldValueToken = parser.getCurrentToken();
                    try {
                        switch(currFieldName) {
                            case "deviceTypeId":
                                {
                                    // VALUE_NULL is caught here, so the string parser is only
                                    // called on a non-null value.
                                    builder.deviceTypeId = currFieldValueToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mDeviceTypeIdParser.parse(parser);
                                    break;
                                }
                            // In Jackson, skipChildren passes over a whole nested object or array
                            // and leaves a scalar alone, so the next field is read from the right
                            // token.
                            default:
                                // unknown fields are skipped
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // If the failing value is an object or array still on its opening token,
                        // this skips it so the remaining fields stay in step.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currFieldName + " failed to parse when parsing DeviceTypeIdentifier so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances to the next field name or to the token that closes the object.
                currToken = parser.nextToken();
            }
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            // Throws NullPointerException from the constructor if no id was set.
            return builder.build();
        }
    }
}
