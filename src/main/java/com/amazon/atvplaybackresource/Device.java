/*
 * Models a device description read from JSON: five required strings (dsn, amazonDeviceId,
 * rawDeviceId, firmware, deviceTypeId) and sixteen optional values, among them a nested
 * DeviceCapabilitiesOverrides object, a DRMKeyScheme enum and two string-to-string maps. Parser
 * reads either a token stream or a JsonNode tree into a mutable Builder. It treats a missing key,
 * a JSON null and a value that fails to parse alike, as an unset field, and ignores unknown names.
 * After the loop it checks the five required fields. Builder.build then wraps the optional ones in
 * Optional, and the private constructor rejects a null required field with a NullPointerException.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackdevice.types.DRMKeyScheme;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class Device {

    /**
     * Each Optional field is absent when its key was missing, held null or failed to parse;
     * nothing records which of these happened.
     */
    public final Optional<String> clientId;
    public final Optional<String> deviceChipset;
    public final Optional<String> preprocessed;
    public final Optional<String> playerVersion;
    public final Optional<DeviceCapabilitiesOverrides> deviceCapabilitiesOverrides;
    public final Optional<String> deviceModel;
    public final Optional<DRMKeyScheme> supportedDRMKeyScheme;
    /**
     * dsn and amazonDeviceId are plain Strings because the constructor refuses to build a Device
     * with either of them null.
     */
    public final String dsn;
    public final String amazonDeviceId;
    public final Optional<String> userAgent;
    public final Optional<ImmutableMap<String, String>> playerAttributes;
    public final Optional<String> playerType;
    public final Optional<ImmutableMap<String, String>> weblabTreatments;
    public final Optional<String> operatingSystemVersion;
    public final Optional<String> authStatus;
    public final Optional<String> manufacturer;
    /**
     * Like dsn and amazonDeviceId, these three required fields are never null on a constructed
     * Device.
     */
    public final String rawDeviceId;
    public final String firmware;
    public final String deviceTypeId;
    public final Optional<String> version;
    public final Optional<String> operatingSystemName;

    /**
     * Private, so within this class only Builder.build creates a Device. The required fields are
     * checked here as well as in the parser, so a Builder filled by hand with firmware left null
     * fails with a NullPointerException whose message names firmware.
     */
    private Device(@Nonnull final Builder builder) {
        this.clientId = Optional.fromNullable(builder.clientId);
        this.deviceChipset = Optional.fromNullable(builder.deviceChipset);
        this.preprocessed = Optional.fromNullable(builder.preprocessed);
        this.playerVersion = Optional.fromNullable(builder.playerVersion);
        this.deviceCapabilitiesOverrides = Optional.fromNullable(builder.deviceCapabilitiesOverrides);
        this.deviceModel = Optional.fromNullable(builder.deviceModel);
        this.supportedDRMKeyScheme = Optional.fromNullable(builder.supportedDRMKeyScheme);
        // The required checks run in field order (dsn, amazonDeviceId, rawDeviceId, firmware,
        // deviceTypeId) and the first null one throws, so only that one is named even when several
        // are missing.
        this.dsn = Preconditions.checkNotNull(builder.dsn, "Unexpected null field: dsn");
        this.amazonDeviceId = Preconditions.checkNotNull(builder.amazonDeviceId, "Unexpected null field: amazonDeviceId");
        this.userAgent = Optional.fromNullable(builder.userAgent);
        this.playerAttributes = Optional.fromNullable(builder.playerAttributes);
        this.playerType = Optional.fromNullable(builder.playerType);
        this.weblabTreatments = Optional.fromNullable(builder.weblabTreatments);
        this.operatingSystemVersion = Optional.fromNullable(builder.operatingSystemVersion);
        this.authStatus = Optional.fromNullable(builder.authStatus);
        this.manufacturer = Optional.fromNullable(builder.manufacturer);
        this.rawDeviceId = Preconditions.checkNotNull(builder.rawDeviceId, "Unexpected null field: rawDeviceId");
        this.firmware = Preconditions.checkNotNull(builder.firmware, "Unexpected null field: firmware");
        this.deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
        this.version = Optional.fromNullable(builder.version);
        this.operatingSystemName = Optional.fromNullable(builder.operatingSystemName);
    }

    public static class Parser extends JacksonJsonParserBase<Device> {
        /**
         * Created once per Parser with the same ObjectMapper, and used to read the nested
         * deviceCapabilitiesOverrides object.
         */
        private final DeviceCapabilitiesOverrides.Parser mDeviceCapabilitiesOverridesParser;
        /**
         * Reads both keys and values with the string parser and yields an ImmutableMap. The same
         * instance serves both playerAttributes and weblabTreatments.
         */
        private final MapParser<String, String> mstringMapParser;
        private final SimpleParsers.StringParser mstringTargetParser;
        /**
         * Turns the JSON value into a DRMKeyScheme constant for supportedDRMKeyScheme.
         */
        private final EnumParser<DRMKeyScheme> mDRMKeySchemeParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mDeviceCapabilitiesOverridesParser = new DeviceCapabilitiesOverrides.Parser(objectMapper);
            this.mstringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            this.mDRMKeySchemeParser = EnumParser.newParser(DRMKeyScheme.class);
        }

        @Nonnull
        private Device parseInternal (@Nonnull final com.fasterxml.jackson.core.JsonParser jp) throws IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final Builder builder = new Builder();

            // The parser must already be positioned on the object's opening brace; any other
            // current token fails this check before any field is read.
            JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Each branch must leave the parser on the last token of its value, so the next
            // nextToken lands on the following field name or on the object's closing brace, which
            // ends the loop.
            for ( com.fasterxml.jackson.core.JsonToken jToken = jp.nextToken();
                  JsonValidator.isInsideObject(jToken);
                  jToken = jp.nextToken()
                ) {
                if (jToken == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    String fieldname = jp.getCurrentName();
                    // Steps from the field name onto its value, so the null test and every value
                    // parser begin on the value token.
                    jp.nextToken();

                    com.fasterxml.jackson.core.JsonToken nextToken = jp.getCurrentToken();
                    // A JsonContractException that reaches here from any value parser, the nested
                    // or map parsers included, is caught per field. Parsing then resumes with the
                    // next key instead of abandoning the device.
                    try {
                        switch (fieldname) {
                            case "clientId":
                                // A JSON null is stored as null without calling the parser, and a
                                // repeated key overwrites the earlier value, so the last
                                // occurrence wins.
                                builder.clientId = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "deviceChipset":
                                builder.deviceChipset = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "preprocessed":
                                builder.preprocessed = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "playerVersion":
                                builder.playerVersion = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "deviceCapabilitiesOverrides":
                                // The nested object goes to its own parser, starting on the
                                // object's opening token; a JSON null never reaches that parser
                                // and leaves the field absent.
                                builder.deviceCapabilitiesOverrides = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mDeviceCapabilitiesOverridesParser.parse(jp);
                                break;
                            case "deviceModel":
                                builder.deviceModel = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "supportedDRMKeyScheme":
                                // If the enum parser throws JsonContractException, the catch below
                                // leaves supportedDRMKeyScheme unset rather than failing the whole
                                // device.
                                builder.supportedDRMKeyScheme = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mDRMKeySchemeParser.parse(jp);
                                break;
                            case "dsn":
                                // dsn is required, yet a JSON null is still accepted at this
                                // point; only the checks after the loop reject it.
                                builder.dsn = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "amazonDeviceId":
                                builder.amazonDeviceId = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "userAgent":
                                builder.userAgent = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "playerAttributes":
                                // The map parser starts on the value's opening token, so
                                // {"playerAttributes":{"k":"v"}} ends up as Optional.of({k=v}) on
                                // the built Device.
                                builder.playerAttributes = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringMapParser.parse(jp);
                                break;
                            case "playerType":
                                builder.playerType = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "weblabTreatments":
                                // Uses the same map parser as playerAttributes; a null value
                                // leaves weblabTreatments absent.
                                builder.weblabTreatments = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringMapParser.parse(jp);
                                break;
                            case "operatingSystemVersion":
                                builder.operatingSystemVersion = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "authStatus":
                                builder.authStatus = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "manufacturer":
                                builder.manufacturer = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "rawDeviceId":
                                // Required like dsn; a null or unparseable value is caught only
                                // after the loop.
                                builder.rawDeviceId = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "firmware":
                                builder.firmware = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "deviceTypeId":
                                builder.deviceTypeId = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "version":
                                builder.version = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            case "operatingSystemName":
                                builder.operatingSystemName = nextToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(jp);
                                break;
                            // skipChildren passes over a whole nested object or array and does
                            // nothing on a scalar, so an unknown field of either shape is skipped
                            // as one unit.
                            default:
                                // This parser will ignore any field name it's not familiar with
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException jce) {
                        // If the failure left the parser on an opening brace or bracket, this
                        // skips the remainder of that value; otherwise it does nothing and the
                        // loop reads the next token. The field keeps its previous value, normally
                        // null.
                        jp.skipChildren();
                        // Reports the exception and carries on. If the failed field was one of the
                        // five required ones, it stays null and is caught by the checks below.
                        ServiceTypesProxy.getInstance().exception(jce, fieldname + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // These checks run only after the whole object is consumed, so required keys may
            // appear in any order. A required key that was missing, null or unparseable arrives
            // here as null. For example,
            // {"dsn":"a","amazonDeviceId":"b","rawDeviceId":"c","firmware":null,"deviceTypeId":"d"}
            // passes the loop and is stopped at the firmware check.
            JsonParsingUtils.checkNotNull(builder.dsn, this, "dsn");
            JsonParsingUtils.checkNotNull(builder.amazonDeviceId, this, "amazonDeviceId");
            JsonParsingUtils.checkNotNull(builder.rawDeviceId, this, "rawDeviceId");
            JsonParsingUtils.checkNotNull(builder.firmware, this, "firmware");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            // build checks the same five fields again through Preconditions before the Device is
            // created.
            return builder.build();
        }

        @Nonnull
        private Device parseInternal (@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // The tree route checks the node type up front instead of checking a start token.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Device");
            final Builder builder = new Builder();

            // A tree object yields each name once, so no later duplicate can overwrite a field on
            // this route.
            Iterator<String> fieldnames = jsonNode.fieldNames();
            while (fieldnames.hasNext()) {
                String fieldname = fieldnames.next();

                // get returns the child for a name just taken from fieldNames, so childNode is the
                // value stored under that name.
                JsonNode childNode = jsonNode.get(fieldname);
                try {
                    switch (fieldname) {
                        case "clientId":
                            builder.clientId = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "deviceChipset":
                            builder.deviceChipset = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "preprocessed":
                            builder.preprocessed = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "playerVersion":
                            builder.playerVersion = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "deviceCapabilitiesOverrides":
                            // Passes the child node itself, so the nested object is read from the
                            // tree without any token skipping.
                            builder.deviceCapabilitiesOverrides = childNode.isNull() ? null : mDeviceCapabilitiesOverridesParser.parse(childNode);
                            break;
                        case "deviceModel":
                            builder.deviceModel = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "supportedDRMKeyScheme":
                            // An enum parse failure that throws JsonContractException is caught
                            // below and leaves the field unset, as on the streaming route.
                            builder.supportedDRMKeyScheme = childNode.isNull() ? null : mDRMKeySchemeParser.parse(childNode);
                            break;
                        case "dsn":
                            // As on the streaming route, a null dsn is accepted here and rejected
                            // only by the checks after the loop.
                            builder.dsn = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "amazonDeviceId":
                            builder.amazonDeviceId = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "userAgent":
                            builder.userAgent = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "playerAttributes":
                            // The same map parser handles the tree form, so {"k":"v"} yields a
                            // one-entry ImmutableMap.
                            builder.playerAttributes = childNode.isNull() ? null : mstringMapParser.parse(childNode);
                            break;
                        case "playerType":
                            builder.playerType = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "weblabTreatments":
                            builder.weblabTreatments = childNode.isNull() ? null : mstringMapParser.parse(childNode);
                            break;
                        case "operatingSystemVersion":
                            builder.operatingSystemVersion = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "authStatus":
                            builder.authStatus = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "manufacturer":
                            builder.manufacturer = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "rawDeviceId":
                            builder.rawDeviceId = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "firmware":
                            builder.firmware = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "version":
                            builder.version = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        case "operatingSystemName":
                            builder.operatingSystemName = childNode.isNull() ? null : mstringTargetParser.parse(childNode);
                            break;
                        // Nothing needs skipping, because the tree is fully built and unknown
                        // children are simply never read.
                        default:
                            // This parser will ignore any field name it's not familiar with
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // Same report-and-continue handling as the streaming route; a failed required
                    // field is left for the checks below.
                    ServiceTypesProxy.getInstance().exception(jce, fieldname + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The same five checks, in the same order, as on the streaming route.
            JsonParsingUtils.checkNotNull(builder.dsn, this, "dsn");
            JsonParsingUtils.checkNotNull(builder.amazonDeviceId, this, "amazonDeviceId");
            JsonParsingUtils.checkNotNull(builder.rawDeviceId, this, "rawDeviceId");
            JsonParsingUtils.checkNotNull(builder.firmware, this, "firmware");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            return builder.build();
        }

        @Override
        @Nonnull
        public Device parse(@Nonnull final com.fasterxml.jackson.core.JsonParser jp) throws IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace name differs from the tree route's "Device:ParseTree", so the two kinds of
            // input show up separately in traces.
            Object traceHandle = serviceTypesProxy.beginTrace("Device:Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Runs whether parseInternal returns or throws, so each trace that was begun is
                // also ended.
                serviceTypesProxy.endTrace(traceHandle);
            }
        }

        @Override
        @Nonnull
        public Device parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object traceHandle = serviceTypesProxy.beginTrace("Device:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(traceHandle);
            }
        }
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String clientId;
        public String deviceChipset;
        public String preprocessed;
        public String playerVersion;
        public DeviceCapabilitiesOverrides deviceCapabilitiesOverrides;
        public String deviceModel;
        public DRMKeyScheme supportedDRMKeyScheme;
        public String dsn;
        public String amazonDeviceId;
        public String userAgent;
        /**
         * Stored as given; build wraps it in an Optional, and because it is an ImmutableMap its
         * entries cannot change afterwards.
         */
        public ImmutableMap<String, String> playerAttributes;
        public String playerType;
        public ImmutableMap<String, String> weblabTreatments;
        public String operatingSystemVersion;
        public String authStatus;
        public String manufacturer;
        public String rawDeviceId;
        public String firmware;
        public String deviceTypeId;
        public String version;
        public String operatingSystemName;

        @Nonnull
        public Device build() {
            return new Device(this);
        }
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Device)) {
            return false;
        }
        final Device obj = (Device)other;
        // Compares every field, including the Optional wrappers, so two absent fields count as
        // equal and present values compare by content; the nested overrides object and the maps
        // use their own equals.
        return
            Objects.equal(this.clientId, obj.clientId) &&
            Objects.equal(this.deviceChipset, obj.deviceChipset) &&
            Objects.equal(this.preprocessed, obj.preprocessed) &&
            Objects.equal(this.playerVersion, obj.playerVersion) &&
            Objects.equal(this.deviceCapabilitiesOverrides, obj.deviceCapabilitiesOverrides) &&
            Objects.equal(this.deviceModel, obj.deviceModel) &&
            Objects.equal(this.supportedDRMKeyScheme, obj.supportedDRMKeyScheme) &&
            Objects.equal(this.dsn, obj.dsn) &&
            Objects.equal(this.amazonDeviceId, obj.amazonDeviceId) &&
            Objects.equal(this.userAgent, obj.userAgent) &&
            Objects.equal(this.playerAttributes, obj.playerAttributes) &&
            Objects.equal(this.playerType, obj.playerType) &&
            Objects.equal(this.weblabTreatments, obj.weblabTreatments) &&
            Objects.equal(this.operatingSystemVersion, obj.operatingSystemVersion) &&
            Objects.equal(this.authStatus, obj.authStatus) &&
            Objects.equal(this.manufacturer, obj.manufacturer) &&
            Objects.equal(this.rawDeviceId, obj.rawDeviceId) &&
            Objects.equal(this.firmware, obj.firmware) &&
            Objects.equal(this.deviceTypeId, obj.deviceTypeId) &&
            Objects.equal(this.version, obj.version) &&
            Objects.equal(this.operatingSystemName, obj.operatingSystemName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal devices always get equal hash
        // codes.
        return Objects.hashCode(this.clientId, this.deviceChipset, this.preprocessed, this.playerVersion, this.deviceCapabilitiesOverrides, this.deviceModel, this.supportedDRMKeyScheme, this.dsn, this.amazonDeviceId, this.userAgent, this.playerAttributes, this.playerType, this.weblabTreatments, this.operatingSystemVersion, this.authStatus, this.manufacturer, this.rawDeviceId, this.firmware, this.deviceTypeId, this.version, this.operatingSystemName);
    }

    @Override
    public String toString() {
        // Optional fields print in wrapper form, such as clientId=Optional.absent() or
        // userAgent=Optional.of(x), while the required fields print as bare strings, such as
        // dsn=a.
        return MoreObjects.toStringHelper(this)
            .add("clientId", this.clientId)
            .add("deviceChipset", this.deviceChipset)
            .add("preprocessed", this.preprocessed)
            .add("playerVersion", this.playerVersion)
            .add("deviceCapabilitiesOverrides", this.deviceCapabilitiesOverrides)
            .add("deviceModel", this.deviceModel)
            .add("supportedDRMKeyScheme", this.supportedDRMKeyScheme)
            .add("dsn", this.dsn)
            .add("amazonDeviceId", this.amazonDeviceId)
            .add("userAgent", this.userAgent)
            .add("playerAttributes", this.playerAttributes)
            .add("playerType", this.playerType)
            .add("weblabTreatments", this.weblabTreatments)
            .add("operatingSystemVersion", this.operatingSystemVersion)
            .add("authStatus", this.authStatus)
            .add("manufacturer", this.manufacturer)
            .add("rawDeviceId", this.rawDeviceId)
            .add("firmware", this.firmware)
            .add("deviceTypeId", this.deviceTypeId)
            .add("version", this.version)
            .add("operatingSystemName", this.operatingSystemName)
            .toString();
    }
}
