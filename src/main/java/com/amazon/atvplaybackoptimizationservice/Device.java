/*
 * Holds an immutable record of twelve string attributes of a device and reads it from JSON. Three
 * attributes are mandatory (firmware, deviceTypeId and dsn) and the other nine are optional.
 * Values are collected in the mutable Builder, whose public fields start as null. build() hands
 * them to the private constructor, which wraps the optional ones in Guava Optional and rejects a
 * null mandatory one. Parser fills a fresh Builder from either a streaming Jackson JsonParser or a
 * JsonNode tree, checks the three mandatory fields and then calls build(). Both parse paths log
 * and skip a field whose value fails to parse instead of aborting the whole object.
 */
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
import com.google.common.base.Preconditions;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class Device {
    /**
     * Each Optional field is Optional.absent() when the builder left it null, so callers never see
     * null here; only the three plain String fields are required to be non-null by the
     * constructor.
     */
    public final Optional<String> clientVersion;
    public final Optional<String> playerType;
    public final Optional<String> deviceChipset;
    public final Optional<String> playerVersion;
    public final Optional<String> operatingSystemVersion;
    public final Optional<String> deviceModel;
    public final String firmware;
    public final String deviceTypeId;
    public final Optional<String> playerName;
    public final String dsn;
    public final Optional<String> userAgent;
    public final Optional<String> operatingSystemName;

    /**
     * Copies every builder field once, so later changes to the builder do not reach this Device.
     * The checks run in field order, so a builder with both firmware and dsn null fails with the
     * message naming firmware.
     */
    private Device(final Builder builder) {
        this.clientVersion = Optional.fromNullable(builder.clientVersion);
        this.playerType = Optional.fromNullable(builder.playerType);
        this.deviceChipset = Optional.fromNullable(builder.deviceChipset);
        this.playerVersion = Optional.fromNullable(builder.playerVersion);
        this.operatingSystemVersion = Optional.fromNullable(builder.operatingSystemVersion);
        this.deviceModel = Optional.fromNullable(builder.deviceModel);
        this.firmware = Preconditions.<String>checkNotNull(builder.firmware, "Unexpected null field: firmware");
        this.deviceTypeId = Preconditions.<String>checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
        this.playerName = Optional.fromNullable(builder.playerName);
        this.dsn = Preconditions.<String>checkNotNull(builder.dsn, "Unexpected null field: dsn");
        this.userAgent = Optional.fromNullable(builder.userAgent);
        this.operatingSystemName = Optional.fromNullable(builder.operatingSystemName);
    }

    @Override
    public boolean equals(final Object obj) {
        // The same reference falls through to true; a null or different-type obj fails the
        // instanceof test and yields false.
        if ((obj != this)) {
            if ((!(obj instanceof Device))) {
                return false;
            }
            final Device their = ((Device)obj);
            // Optional equality means an absent field only matches another absent one, and
            // Optional.of("") does not equal absent.
            if ((!Objects.equal(this.clientVersion, their.clientVersion))) {
                return false;
            }
            if ((!Objects.equal(this.playerType, their.playerType))) {
                return false;
            }
            if ((!Objects.equal(this.deviceChipset, their.deviceChipset))) {
                return false;
            }
            if ((!Objects.equal(this.playerVersion, their.playerVersion))) {
                return false;
            }
            if ((!Objects.equal(this.operatingSystemVersion, their.operatingSystemVersion))) {
                return false;
            }
            if ((!Objects.equal(this.deviceModel, their.deviceModel))) {
                return false;
            }
            if ((!Objects.equal(this.firmware, their.firmware))) {
                return false;
            }
            if ((!Objects.equal(this.deviceTypeId, their.deviceTypeId))) {
                return false;
            }
            if ((!Objects.equal(this.playerName, their.playerName))) {
                return false;
            }
            if ((!Objects.equal(this.dsn, their.dsn))) {
                return false;
            }
            if ((!Objects.equal(this.userAgent, their.userAgent))) {
                return false;
            }
            if ((!Objects.equal(this.operatingSystemName, their.operatingSystemName))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the twelve fields that equals compares, so equal Devices get equal hash
        // codes.
        return Objects.hashCode(this.clientVersion, this.playerType, this.deviceChipset, this.playerVersion, this.operatingSystemVersion, this.deviceModel, this.firmware, this.deviceTypeId, this.playerName, this.dsn, this.userAgent, this.operatingSystemName);
    }

    @Override
    public String toString() {
        // Lists every field including dsn, with the optional ones printed in Optional's own form
        // such as Optional.absent().
        return (((((((((((((MoreObjects.toStringHelper(this).add("clientVersion", this.clientVersion)).add("playerType", playerType)).add("deviceChipset", deviceChipset)).add("playerVersion", playerVersion)).add("operatingSystemVersion", operatingSystemVersion)).add("deviceModel", deviceModel)).add("firmware", firmware)).add("deviceTypeId", deviceTypeId)).add("playerName", playerName)).add("dsn", dsn)).add("userAgent", userAgent)).add("operatingSystemName", operatingSystemName)).toString());
    }

    /**
     * Mutable holder used by the parser and by tests; fields may be set in any order and
     * overwritten, and one builder should be filled by a single thread.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String clientVersion = null;
        public String playerType = null;
        public String deviceChipset = null;
        public String playerVersion = null;
        public String operatingSystemVersion = null;
        public String deviceModel = null;
        public String firmware = null;
        public String deviceTypeId = null;
        public String playerName = null;
        public String dsn = null;
        public String userAgent = null;
        public String operatingSystemName = null;
        public Builder() { }

        /**
         * Each call creates a new Device from the current field values, so a builder can be
         * reused; it throws if firmware, deviceTypeId or dsn is still null.
         */
        public Device build() {
            return new Device(this);
        }
    }

    /**
     * Keeps no per-parse state apart from the shared string parser; every call works on its own
     * new Builder.
     */
    public static class Parser extends JacksonJsonParserBase<Device> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Used for every field, since all twelve Device attributes are strings.
         */
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Expects p to be positioned on the START_OBJECT of a Device and consumes tokens through
         * its matching end. Each FIELD_NAME is followed by one nextToken to reach its value, and
         * the nextToken at the bottom of the loop then steps past that value to the next field
         * name.
         */
        @Nonnull
        private Device parseInternal(@Nonnull final JsonParser p) throws java.io.IOException, JsonParseException, JsonContractException {
            final Builder object = new Builder();
            // Fails at once if the caller did not position the parser on an object start.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            JsonToken token = p.nextToken();
            while ( JsonValidator.isInsideObject(token) ) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = p.getCurrentName();
                    token = p.nextToken();
                    // After the preceding nextToken this is the value token, so a JSON null sets
                    // the field to null instead of going through the string parser.
                    final JsonToken currentToken = p.getCurrentToken();

                    try {
                        // A repeated name overwrites the earlier value, so the last occurrence
                        // wins: {"dsn":"A","dsn":"B"} leaves dsn as "B".
                        switch (fieldName) {
                            case "clientVersion":
                                object.clientVersion = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "playerType":
                                object.playerType = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "deviceChipset":
                                object.deviceChipset = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "playerVersion":
                                object.playerVersion = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "operatingSystemVersion":
                                object.operatingSystemVersion = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "deviceModel":
                                object.deviceModel = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "firmware":
                                object.firmware = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "deviceTypeId":
                                object.deviceTypeId = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "playerName":
                                object.playerName = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "dsn":
                                object.dsn = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "userAgent":
                                object.userAgent = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "operatingSystemName":
                                object.operatingSystemName = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            // Unknown names are ignored; skipChildren jumps over a nested object
                            // or array so its inner field names are not mistaken for this
                            // object's, and it leaves a scalar value as it is.
                            default:
                                p.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // The failed field keeps its previous builder value, normally null.
                        // skipChildren drops any nested structure of the bad value so the loop
                        // resumes at the next field name.
                        p.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = p.nextToken();
            }
            // Runs after the loop so a mandatory field is found wherever it appeared in the
            // object. A missing, explicit null, or failed-to-parse firmware, deviceTypeId or dsn
            // is caught here, before build() is called.
            JsonParsingUtils.checkNotNull(object.firmware, this, "firmware");
            JsonParsingUtils.checkNotNull(object.deviceTypeId, this, "deviceTypeId");
            JsonParsingUtils.checkNotNull(object.dsn, this, "dsn");
            return object.build();
        }

        /**
         * Same field mapping as the streaming version, but over a finished tree, so there is no
         * token position to manage and unknown keys need no skipping.
         */
        @Nonnull
        private Device parseInternal(@Nonnull final JsonNode p) throws java.io.IOException, JsonContractException {
            // Rejects arrays, scalars and other non-object nodes before any field is read.
            JsonParsingUtils.throwIfNotObject(p, "Device");
            final Builder object = new Builder();
            final Iterator<String> keys = p.fieldNames();
            while ( keys.hasNext() ) {
                final String fieldName = keys.next();
                // Looks up a key that fieldNames just returned, so value is a node; an explicit
                // JSON null arrives as a null node that isNull() detects.
                final JsonNode value = p.get(fieldName);

                try {
                    switch (fieldName) {
                        case "clientVersion":
                            object.clientVersion = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "playerType":
                            object.playerType = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "deviceChipset":
                            object.deviceChipset = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "playerVersion":
                            object.playerVersion = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "operatingSystemVersion":
                            object.operatingSystemVersion = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "deviceModel":
                            object.deviceModel = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "firmware":
                            object.firmware = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "deviceTypeId":
                            object.deviceTypeId = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "playerName":
                            object.playerName = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "dsn":
                            object.dsn = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "userAgent":
                            object.userAgent = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "operatingSystemName":
                            object.operatingSystemName = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Logs the bad field, leaves it at its previous builder value and carries on
                    // with the next key.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same mandatory-field checks as the streaming path:
            // {"firmware":"1","deviceTypeId":"T"} reaches here with dsn null and fails.
            JsonParsingUtils.checkNotNull(object.firmware, this, "firmware");
            JsonParsingUtils.checkNotNull(object.deviceTypeId, this, "deviceTypeId");
            JsonParsingUtils.checkNotNull(object.dsn, this, "dsn");
            return object.build();
        }

        /**
         * Wraps parseInternal in a trace labeled Device:Parse; the finally block ends the trace
         * whether parsing returns or throws.
         */
        @Override
        @Nonnull
        public Device parse(@Nonnull final JsonParser p) throws java.io.IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object beginTrace = proxy.beginTrace("Device:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(beginTrace);
            }
        }

        /**
         * Tree input is traced under its own label, Device:ParseTree, and the trace is likewise
         * ended in finally.
         */
        @Override
        @Nonnull
        public Device parse(@Nonnull final JsonNode p) throws java.io.IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object beginTrace = proxy.beginTrace("Device:ParseTree");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(beginTrace);
            }
        }
    }

}
