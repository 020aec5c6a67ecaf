/*
 * Models an immutable request made of seventeen fields (device, customer, marketplace, entitlement
 * and title data) and reads it from JSON, either from a streaming JsonParser or from a JsonNode
 * tree. Both read paths fill a mutable Builder one field at a time, log and carry on past any
 * field whose value fails to parse, check the five required fields, and then call build. The
 * private constructor wraps the twelve optional fields in Guava Optional and rechecks the five
 * required ones. An explicit JSON null and a missing key give the same result for an optional
 * field. The Parser creates one sub-parser per field in its constructor, reuses them on every
 * call, and wraps each public parse call in a trace through ServiceTypesProxy.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.atv.marketplace.MarketplaceId;
import com.amazon.atv.playbackauthority.service.ConsumptionType;
import com.amazon.atv.playbackauthority.service.DeviceParameter;
import com.amazon.atv.playbackauthority.service.ResourceType;
import com.amazon.atv.playbackauthority.service.VideoFeature;
import com.amazon.atv.playbackauthority.service.VideoQuality;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers.StringParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Instances are built only through Builder.build, because the constructor is private. Every field
 * is final, so a request cannot change once it is built. Optional fields hold Optional.absent()
 * rather than null, while the five required fields are never null.
 */
public class PlaybackConfigurationsRequest {

    /**
     * This field is still read by both parse paths and still takes part in equals, hashCode and
     * toString, so a parsed request keeps it even though it is deprecated.
     */
    @Deprecated public final Optional<ImmutableList<TitleEntitlements>> providedEntitlements;
    /**
     * An absent Optional means the key was missing or set to null. A present but empty list means
     * the JSON held an empty array, so callers can tell "not sent" apart from "sent with no
     * entries".
     */
    public final Optional<ImmutableList<VideoFeature>> supportedVideoFeatures;
    public final Optional<ImmutableList<VideoQuality>> supportedVideoDefinitions;
    public final Optional<ImmutableList<DrmCapability>> drmCapabilities;
    /**
     * This is one of five required fields, along with deviceId, customerId, consumptionTypes and
     * deviceTypeId. These five are the only fields that are not wrapped in Optional.
     */
    public final MarketplaceId marketplaceId;
    public final Optional<ImmutableList<TitleEntitlementsV2>> providedEntitlementsV2;
    public final Optional<ImmutableList<String>> requestedTitleIds;
    public final String deviceId;
    /**
     * The keys are DeviceParameter enum constants and the values are raw strings, matching the key
     * and value parsers that MapParser combines in the Parser constructor.
     */
    public final Optional<ImmutableMap<DeviceParameter, String>> deviceConfiguration;
    public final String customerId;
    public final Optional<String> currentTerritory;
    public final Optional<ResourceType> resourceType;
    /**
     * This field is required but is a list, so an empty array passes both the parser's null check
     * and the constructor's null check. Only a missing or null value is rejected.
     */
    public final ImmutableList<ConsumptionType> consumptionTypes;
    @Deprecated public final Optional<String> customerSessionId;
    public final Optional<String> ipAddress;
    public final String deviceTypeId;
    public final Optional<String> geoToken;


    /**
     * The constructor reads the builder's fields once. It stores the builder's immutable
     * collections by reference and does not copy them, so later changes to the builder's fields do
     * not affect an instance that has already been built.
     */
    private PlaybackConfigurationsRequest(@Nonnull final Builder builder) {
        
        // Optional.fromNullable turns a null builder field into Optional.absent(), so a key that
        // was never set and a key set to JSON null end up identical here.
        this.providedEntitlements = Optional.fromNullable(builder.providedEntitlements);
        
        this.supportedVideoFeatures = Optional.fromNullable(builder.supportedVideoFeatures);
        
        this.supportedVideoDefinitions = Optional.fromNullable(builder.supportedVideoDefinitions);
        
        this.drmCapabilities = Optional.fromNullable(builder.drmCapabilities);
        
        // Guava's checkNotNull throws NullPointerException with this message. This matters when a
        // Builder is filled by hand, for example in a test, and skips the parser's own
        // required-field checks.
        this.marketplaceId = Preconditions.checkNotNull(builder.marketplaceId, "Unexpected null field: marketplaceId");
        
        this.providedEntitlementsV2 = Optional.fromNullable(builder.providedEntitlementsV2);
        
        this.requestedTitleIds = Optional.fromNullable(builder.requestedTitleIds);
        
        this.deviceId = Preconditions.checkNotNull(builder.deviceId, "Unexpected null field: deviceId");
        
        this.deviceConfiguration = Optional.fromNullable(builder.deviceConfiguration);
        
        this.customerId = Preconditions.checkNotNull(builder.customerId, "Unexpected null field: customerId");
        
        this.currentTerritory = Optional.fromNullable(builder.currentTerritory);
        
        this.resourceType = Optional.fromNullable(builder.resourceType);
        
        // If a JSON null was sent for consumptionTypes, the parser leaves the builder field null.
        // That fails the parser's required check first, and it would fail here too.
        this.consumptionTypes = Preconditions.checkNotNull(builder.consumptionTypes, "Unexpected null field: consumptionTypes");
        
        this.customerSessionId = Optional.fromNullable(builder.customerSessionId);
        
        this.ipAddress = Optional.fromNullable(builder.ipAddress);
        
        this.deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
        
        this.geoToken = Optional.fromNullable(builder.geoToken);
        
    }
    
    /**
     * Two requests are equal only when all seventeen fields are equal, with Optional values
     * compared by content. The compared field set matches hashCode exactly, which keeps the
     * equals/hashCode contract intact if a field is ever added to one but not the other.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean success = true;
        // The identity check short-circuits, so an object compared with itself returns true
        // without comparing any fields.
        if (obj != this) {
            // The instanceof test is false for null, so equals(null) returns false. It is true for
            // subclasses, so a subclass instance with the same field values compares equal.
            if (obj instanceof PlaybackConfigurationsRequest) {
                PlaybackConfigurationsRequest other = (PlaybackConfigurationsRequest) obj;
                // Objects.equal is null-safe, but no field here is ever null after construction.
                // The && chain stops at the first field that differs.
                success =
                        Objects.equal(this.providedEntitlements, other.providedEntitlements) &&
                        Objects.equal(this.supportedVideoFeatures, other.supportedVideoFeatures) &&
                        Objects.equal(this.supportedVideoDefinitions, other.supportedVideoDefinitions) &&
                        Objects.equal(this.drmCapabilities, other.drmCapabilities) &&
                        Objects.equal(this.marketplaceId, other.marketplaceId) &&
                        Objects.equal(this.providedEntitlementsV2, other.providedEntitlementsV2) &&
                        Objects.equal(this.requestedTitleIds, other.requestedTitleIds) &&
                        Objects.equal(this.deviceId, other.deviceId) &&
                        Objects.equal(this.deviceConfiguration, other.deviceConfiguration) &&
                        Objects.equal(this.customerId, other.customerId) &&
                        Objects.equal(this.currentTerritory, other.currentTerritory) &&
                        Objects.equal(this.resourceType, other.resourceType) &&
                        Objects.equal(this.consumptionTypes, other.consumptionTypes) &&
                        Objects.equal(this.customerSessionId, other.customerSessionId) &&
                        Objects.equal(this.ipAddress, other.ipAddress) &&
                        Objects.equal(this.deviceTypeId, other.deviceTypeId) &&
                        Objects.equal(this.geoToken, other.geoToken);
            } else {
                success = false;
            }
        }
        return success;
    }
    
    @Override
    public int hashCode() {
        // Objects.hashCode hashes the varargs array in order, so the argument order matters.
        // Reordering it changes hash values, but the hashes stay consistent with equals as long as
        // the same seventeen fields are listed.
        return Objects.hashCode(
                this.providedEntitlements,
                this.supportedVideoFeatures,
                this.supportedVideoDefinitions,
                this.drmCapabilities,
                this.marketplaceId,
                this.providedEntitlementsV2,
                this.requestedTitleIds,
                this.deviceId,
                this.deviceConfiguration,
                this.customerId,
                this.currentTerritory,
                this.resourceType,
                this.consumptionTypes,
                this.customerSessionId,
                this.ipAddress,
                this.deviceTypeId,
                this.geoToken);
    }
    
    @Override
    public String toString() {
        // Guava's helper prints the class name followed by name=value pairs. Optional fields print
        // as Optional.of(...) or Optional.absent(), and lists and maps print their full contents.
        return MoreObjects.toStringHelper(this)
                .add("providedEntitlements", this.providedEntitlements)
                .add("supportedVideoFeatures", this.supportedVideoFeatures)
                .add("supportedVideoDefinitions", this.supportedVideoDefinitions)
                .add("drmCapabilities", this.drmCapabilities)
                .add("marketplaceId", this.marketplaceId)
                .add("providedEntitlementsV2", this.providedEntitlementsV2)
                .add("requestedTitleIds", this.requestedTitleIds)
                .add("deviceId", this.deviceId)
                .add("deviceConfiguration", this.deviceConfiguration)
                .add("customerId", this.customerId)
                .add("currentTerritory", this.currentTerritory)
                .add("resourceType", this.resourceType)
                .add("consumptionTypes", this.consumptionTypes)
                .add("customerSessionId", this.customerSessionId)
                .add("ipAddress", this.ipAddress)
                .add("deviceTypeId", this.deviceTypeId)
                .add("geoToken", this.geoToken)
                .toString();
    }

    /**
     * Parser for {@link PlaybackConfigurationsRequest}.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackConfigurationsRequest> {
    
        /**
         * Each sub-parser is built once in the constructor and reused for every parse call. Fields
         * of the same kind share an instance, such as StringParser.INSTANCE.
         */
        private final TitleEntitlements.Parser mTitleEntitlementsParser;
        /**
         * The list parser wraps the item parser above, so each array element is handed to
         * TitleEntitlements.Parser in turn.
         */
        private final ListParser<TitleEntitlements> mTitleEntitlementsListParser;
        private final EnumParser<VideoFeature> mSupportedVideoFeaturesItemParser;
        private final ListParser<VideoFeature> mSupportedVideoFeaturesParser;
        private final EnumParser<VideoQuality> mSupportedVideoDefinitionsItemParser;
        private final ListParser<VideoQuality> mSupportedVideoDefinitionsParser;
        private final DrmCapability.Parser mDrmCapabilitiesItemParser;
        private final ListParser<DrmCapability> mDrmCapabilitiesListParser;
        /**
         * marketplaceId is read as a MarketplaceId enum constant, not as a free string.
         */
        private final EnumParser<MarketplaceId> mMarketplaceIdParser;
        private final TitleEntitlementsV2.Parser mTitleEntitlementsV2Parser;
        private final ListParser<TitleEntitlementsV2> mTitleEntitlementsV2ListParser;
        private final StringParser mRequestedTitleIdsItemParser;
        private final ListParser<String> mRequestedTitleIdsParser;
        private final StringParser mdeviceIdStringParser;
        private final EnumParser<DeviceParameter> mDeviceConfigurationKeyParser;
        private final StringParser mDeviceConfigurationValueParser;
        /**
         * MapParser pairs the DeviceParameter key parser with the string value parser declared
         * just above it, and yields the ImmutableMap stored in deviceConfiguration.
         */
        private final MapParser<DeviceParameter, String> mDeviceConfigurationParser;
        private final StringParser mcustomerIdStringParser;
        private final StringParser mterritoryStringParser;
        private final EnumParser<ResourceType> mResourceTypeParser;
        private final EnumParser<ConsumptionType> mConsumptionTypesItemParser;
        private final ListParser<ConsumptionType> mConsumptionTypesParser;
        private final StringParser mcustomerSessionIdStringParser;
        private final StringParser mipAddressStringParser;
        private final StringParser mdeviceTypeIdStringParser;
        private final StringParser mGeoTokenParser;
        
        /**
         * The ObjectMapper goes to the base class and to the three nested object parsers
         * (TitleEntitlements, DrmCapability, TitleEntitlementsV2). The enum, string, list and map
         * parsers are built without it.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        
            // The list parser is created right after its item parser because ListParser.newParser
            // takes the item parser as its argument.
            this.mTitleEntitlementsParser = new TitleEntitlements.Parser(objectMapper);
            this.mTitleEntitlementsListParser = ListParser.newParser(this.mTitleEntitlementsParser);
        
            this.mSupportedVideoFeaturesItemParser = EnumParser.newParser(VideoFeature.class);
            this.mSupportedVideoFeaturesParser = ListParser.newParser(this.mSupportedVideoFeaturesItemParser);
        
            this.mSupportedVideoDefinitionsItemParser = EnumParser.newParser(VideoQuality.class);
            this.mSupportedVideoDefinitionsParser = ListParser.newParser(this.mSupportedVideoDefinitionsItemParser);
        
            this.mDrmCapabilitiesItemParser = new DrmCapability.Parser(objectMapper);
            this.mDrmCapabilitiesListParser = ListParser.newParser(this.mDrmCapabilitiesItemParser);
        
            this.mMarketplaceIdParser = EnumParser.newParser(MarketplaceId.class);
        
            this.mTitleEntitlementsV2Parser = new TitleEntitlementsV2.Parser(objectMapper);
            this.mTitleEntitlementsV2ListParser = ListParser.newParser(this.mTitleEntitlementsV2Parser);
        
            // The same StringParser.INSTANCE is assigned to every plain-string field, so those
            // fields differ only in the name they are stored under.
            this.mRequestedTitleIdsItemParser = StringParser.INSTANCE;
            this.mRequestedTitleIdsParser = ListParser.newParser(this.mRequestedTitleIdsItemParser);
        
            this.mdeviceIdStringParser = StringParser.INSTANCE;
        
            this.mDeviceConfigurationKeyParser = EnumParser.newParser(DeviceParameter.class);
            this.mDeviceConfigurationValueParser = StringParser.INSTANCE;
            // The key and value parsers must be assigned before this line, since
            // MapParser.newParser receives them as arguments.
            this.mDeviceConfigurationParser = MapParser.newParser(this.mDeviceConfigurationKeyParser, this.mDeviceConfigurationValueParser);
        
            this.mcustomerIdStringParser = StringParser.INSTANCE;
        
            this.mterritoryStringParser = StringParser.INSTANCE;
        
            this.mResourceTypeParser = EnumParser.newParser(ResourceType.class);
        
            this.mConsumptionTypesItemParser = EnumParser.newParser(ConsumptionType.class);
            this.mConsumptionTypesParser = ListParser.newParser(this.mConsumptionTypesItemParser);
        
            this.mcustomerSessionIdStringParser = StringParser.INSTANCE;
        
            this.mipAddressStringParser = StringParser.INSTANCE;
        
            this.mdeviceTypeIdStringParser = StringParser.INSTANCE;
        
            this.mGeoTokenParser = StringParser.INSTANCE;
        
        }
        
        /**
         * Internal parse method.
         * <b>Postcondition</b>: parser must have the final token for the object being parsed,
         * i.e. JsonToken.END_OBJECT, on {@link JsonParser#getCurrentToken()} when this method exits.
         *
         * @param parser The JsonParser to parse from
         * @return {@link PlaybackConfigurationsRequest}
         * @throws IOException
         * @throws JsonParseException
         */
        @Nonnull
        private PlaybackConfigurationsRequest parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            
            // Each call starts a new Builder, so nothing from an earlier parse carries over into
            // the next request.
            Builder builder = new Builder();
            // The caller must have moved the parser onto the object's opening brace before
            // calling. The loop below starts by asking for the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            // The loop advances one token per turn and ends once JsonValidator.isInsideObject
            // reports a token outside the object. This leaves the parser on the object's closing
            // token, as the postcondition requires.
            for (JsonToken nextToken = parser.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = parser.nextToken()) {
                // Within the loop, each sub-parser and skipChildren consume a whole value. So at
                // the top of each turn the next token is expected to be the next FIELD_NAME.
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // This moves the parser from the key onto the first token of its value, which
                    // is where each sub-parser expects to start.
                    parser.nextToken();
                    // A VALUE_NULL token stores null without calling the sub-parser. For an
                    // optional field this gives Optional.absent(); for a required field it leads
                    // to the required check below.
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            
                            // When a key appears twice, the later value overwrites the earlier
                            // one. For example, {"deviceId":"a","deviceId":"b"} yields "b", and
                            // {"deviceId":"a","deviceId":null} yields null, which then fails the
                            // required check.
                            case "providedEntitlements":
                                builder.providedEntitlements = fieldToken == JsonToken.VALUE_NULL ? null : this.mTitleEntitlementsListParser.parse(parser);
                            
                                break;
                            case "supportedVideoFeatures":
                                builder.supportedVideoFeatures = fieldToken == JsonToken.VALUE_NULL ? null : this.mSupportedVideoFeaturesParser.parse(parser);
                            
                                break;
                            case "supportedVideoDefinitions":
                                builder.supportedVideoDefinitions = fieldToken == JsonToken.VALUE_NULL ? null : this.mSupportedVideoDefinitionsParser.parse(parser);
                            
                                break;
                            case "drmCapabilities":
                                builder.drmCapabilities = fieldToken == JsonToken.VALUE_NULL ? null : this.mDrmCapabilitiesListParser.parse(parser);
                            
                                break;
                            case "marketplaceId":
                                builder.marketplaceId = fieldToken == JsonToken.VALUE_NULL ? null : this.mMarketplaceIdParser.parse(parser);
                            
                                break;
                            case "providedEntitlementsV2":
                                builder.providedEntitlementsV2 = fieldToken == JsonToken.VALUE_NULL ? null : this.mTitleEntitlementsV2ListParser.parse(parser);
                            
                                break;
                            case "requestedTitleIds":
                                builder.requestedTitleIds = fieldToken == JsonToken.VALUE_NULL ? null : this.mRequestedTitleIdsParser.parse(parser);
                            
                                break;
                            case "deviceId":
                                builder.deviceId = fieldToken == JsonToken.VALUE_NULL ? null : this.mdeviceIdStringParser.parse(parser);
                            
                                break;
                            case "deviceConfiguration":
                                builder.deviceConfiguration = fieldToken == JsonToken.VALUE_NULL ? null : this.mDeviceConfigurationParser.parse(parser);
                            
                                break;
                            case "customerId":
                                builder.customerId = fieldToken == JsonToken.VALUE_NULL ? null : this.mcustomerIdStringParser.parse(parser);
                            
                                break;
                            case "currentTerritory":
                                builder.currentTerritory = fieldToken == JsonToken.VALUE_NULL ? null : this.mterritoryStringParser.parse(parser);
                            
                                break;
                            case "resourceType":
                                builder.resourceType = fieldToken == JsonToken.VALUE_NULL ? null : this.mResourceTypeParser.parse(parser);
                            
                                break;
                            case "consumptionTypes":
                                builder.consumptionTypes = fieldToken == JsonToken.VALUE_NULL ? null : this.mConsumptionTypesParser.parse(parser);
                            
                                break;
                            case "customerSessionId":
                                builder.customerSessionId = fieldToken == JsonToken.VALUE_NULL ? null : this.mcustomerSessionIdStringParser.parse(parser);
                            
                                break;
                            case "ipAddress":
                                builder.ipAddress = fieldToken == JsonToken.VALUE_NULL ? null : this.mipAddressStringParser.parse(parser);
                            
                                break;
                            case "deviceTypeId":
                                builder.deviceTypeId = fieldToken == JsonToken.VALUE_NULL ? null : this.mdeviceTypeIdStringParser.parse(parser);
                            
                                break;
                            case "geoToken":
                                builder.geoToken = fieldToken == JsonToken.VALUE_NULL ? null : this.mGeoTokenParser.parse(parser);
                            
                                break;
                            // Unknown keys are skipped. For {"extra":{"a":1},"deviceId":"d"}, the
                            // parser sits on START_OBJECT for "extra", skipChildren moves to the
                            // inner END_OBJECT, and the loop's nextToken then lands on FIELD_NAME
                            // "deviceId". For a scalar value, skipChildren does nothing and the
                            // next turn steps past it.
                            default:
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // When a field fails, its assignment never happens, so the builder field
                        // keeps its previous value (null unless an earlier duplicate set it).
                        // skipChildren is called to move past the value before parsing continues
                        // with the next field.
                        parser.skipChildren();
                        // The failure is reported through ServiceTypesProxy and not rethrown, so
                        // one bad optional field does not stop the parse. A bad required field is
                        // caught later by the null checks below.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlaybackConfigurationsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            // These checks run only after every field has been read, so the order of keys in the
            // JSON does not matter. A required field that was missing, null, or failed to parse is
            // rejected here by name.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.deviceId, this, "deviceId");
            JsonParsingUtils.checkNotNull(builder.customerId, this, "customerId");
            JsonParsingUtils.checkNotNull(builder.consumptionTypes, this, "consumptionTypes");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
            
            // build then repeats the null checks with Guava Preconditions. It should not fail at
            // that point, because all five required fields were checked just above.
            return builder.build();
        }
        
        /**
         * Internal parse method.
         *
         * @param tree The JsonNode to parse from
         * @return {@link PlaybackConfigurationsRequest}
         * @throws IOException
         */
        @Nonnull
        private PlaybackConfigurationsRequest parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // This runs before the builder is used. For a non-object node, Jackson's fieldNames
            // would return nothing, and the required checks would fail without naming the real
            // problem.
            JsonParsingUtils.throwIfNotObject(tree, "PlaybackConfigurationsRequest");
            
            Builder builder = new Builder();
            
            // The tree is already fully in memory, so unlike the streaming path no token
            // positioning or skipping is needed. Each value is read directly by its key.
            Iterator<String> fields = tree.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                // fieldTree comes from a key that fieldNames just returned, so it is the node
                // stored under that key and not a missing-key null.
                JsonNode fieldTree = tree.get(fieldName);
                // Except for the input type, each case mirrors the streaming switch: isNull()
                // plays the role of the VALUE_NULL check, and the same sub-parser instances are
                // used.
                try {
                    switch(fieldName) {
                        
                        case "providedEntitlements":
                            builder.providedEntitlements = fieldTree.isNull() ? null : this.mTitleEntitlementsListParser.parse(fieldTree);
                        
                            break;
                        case "supportedVideoFeatures":
                            builder.supportedVideoFeatures = fieldTree.isNull() ? null : this.mSupportedVideoFeaturesParser.parse(fieldTree);
                        
                            break;
                        case "supportedVideoDefinitions":
                            builder.supportedVideoDefinitions = fieldTree.isNull() ? null : this.mSupportedVideoDefinitionsParser.parse(fieldTree);
                        
                            break;
                        case "drmCapabilities":
                            builder.drmCapabilities = fieldTree.isNull() ? null : this.mDrmCapabilitiesListParser.parse(fieldTree);
                        
                            break;
                        case "marketplaceId":
                            builder.marketplaceId = fieldTree.isNull() ? null : this.mMarketplaceIdParser.parse(fieldTree);
                        
                            break;
                        case "providedEntitlementsV2":
                            builder.providedEntitlementsV2 = fieldTree.isNull() ? null : this.mTitleEntitlementsV2ListParser.parse(fieldTree);
                        
                            break;
                        case "requestedTitleIds":
                            builder.requestedTitleIds = fieldTree.isNull() ? null : this.mRequestedTitleIdsParser.parse(fieldTree);
                        
                            break;
                        case "deviceId":
                            builder.deviceId = fieldTree.isNull() ? null : this.mdeviceIdStringParser.parse(fieldTree);
                        
                            break;
                        case "deviceConfiguration":
                            builder.deviceConfiguration = fieldTree.isNull() ? null : this.mDeviceConfigurationParser.parse(fieldTree);
                        
                            break;
                        case "customerId":
                            builder.customerId = fieldTree.isNull() ? null : this.mcustomerIdStringParser.parse(fieldTree);
                        
                            break;
                        case "currentTerritory":
                            builder.currentTerritory = fieldTree.isNull() ? null : this.mterritoryStringParser.parse(fieldTree);
                        
                            break;
                        case "resourceType":
                            builder.resourceType = fieldTree.isNull() ? null : this.mResourceTypeParser.parse(fieldTree);
                        
                            break;
                        case "consumptionTypes":
                            builder.consumptionTypes = fieldTree.isNull() ? null : this.mConsumptionTypesParser.parse(fieldTree);
                        
                            break;
                        case "customerSessionId":
                            builder.customerSessionId = fieldTree.isNull() ? null : this.mcustomerSessionIdStringParser.parse(fieldTree);
                        
                            break;
                        case "ipAddress":
                            builder.ipAddress = fieldTree.isNull() ? null : this.mipAddressStringParser.parse(fieldTree);
                        
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId = fieldTree.isNull() ? null : this.mdeviceTypeIdStringParser.parse(fieldTree);
                        
                            break;
                        case "geoToken":
                            builder.geoToken = fieldTree.isNull() ? null : this.mGeoTokenParser.parse(fieldTree);
                        
                            break;
                        // Unknown keys are ignored without any skip, because the tree path does
                        // not move a shared cursor.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is logged and the loop moves on. No skipChildren is needed here,
                    // because the next key is read straight from the tree.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlaybackConfigurationsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // These are the same five required-field checks as the streaming path, so both inputs
            // reject the same set of incomplete requests.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.deviceId, this, "deviceId");
            JsonParsingUtils.checkNotNull(builder.customerId, this, "customerId");
            JsonParsingUtils.checkNotNull(builder.consumptionTypes, this, "consumptionTypes");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");
            
            return builder.build();
        }
        
        /**
         * Parse an object of this type from the provided JsonParser
         * <b>Postcondition</b>: parser must have moved to the final token for the object being parsed,
         * i.e. JsonToken.END_OBJECT, on {@link JsonParser#getCurrentToken()} when this method exits.
         *
         * @param parser The JsonParser to parse from
         * @return The object.
         * @throws IOException
         * @throws JsonParseException
         */
        @Override
        @Nonnull
        public PlaybackConfigurationsRequest parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The proxy is looked up on every call, not cached in a field of the parser.
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
    
            // The trace label differs from the tree path's ":ParseTree", so the two input routes
            // can be told apart in traces.
            Object trace = proxy.beginTrace("PlaybackConfigurationsRequest:Parse");
            try {
                return this.parseInternal(parser);
            }
            finally {
                // endTrace runs in finally, so the trace is closed whether parseInternal returns
                // normally or throws.
                proxy.endTrace(trace);
            }
        }
    
        /**
         * Parse an object of this type from the provided tree representation of that object.
         *
         * @param tree The JSON tree to parse
         * @return The object.
         * @throws IOException
         */
        @Override
        @Nonnull
        public PlaybackConfigurationsRequest parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // This mirrors the streaming parse method above but delegates to the JsonNode overload
            // of parseInternal.
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            
            Object trace = proxy.beginTrace("PlaybackConfigurationsRequest:ParseTree");
            try {
                return this.parseInternal(tree);
            }
            finally {
                // As in the streaming method, the trace is closed even when parsing throws.
                proxy.endTrace(trace);
            }
        }
    
    }
    /**
     * Builder has public mutable fields and no setters. Both parse paths and any direct callers
     * assign the fields and then call build. It is marked not thread-safe, so one instance should
     * not be filled from several threads at once.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Every field starts as null. Optional fields may stay null, but the five required fields
         * must be set before build, or the constructor throws NullPointerException.
         */
        @Deprecated
        public ImmutableList<TitleEntitlements> providedEntitlements;
        public ImmutableList<VideoFeature> supportedVideoFeatures;
        public ImmutableList<VideoQuality> supportedVideoDefinitions;
        public ImmutableList<DrmCapability> drmCapabilities;
        public MarketplaceId marketplaceId;
        public ImmutableList<TitleEntitlementsV2> providedEntitlementsV2;
        public ImmutableList<String> requestedTitleIds;
        public String deviceId;
        public ImmutableMap<DeviceParameter, String> deviceConfiguration;
        public String customerId;
        public String currentTerritory;
        public ResourceType resourceType;
        public ImmutableList<ConsumptionType> consumptionTypes;
        @Deprecated
        public String customerSessionId;
        public String ipAddress;
        public String deviceTypeId;
        public String geoToken;

        /**
         * Each call creates a new instance from the field values at that moment. The builder can
         * be changed afterward and built again without affecting instances already returned.
         */
        public PlaybackConfigurationsRequest build() {
            return new PlaybackConfigurationsRequest(this);
        }
    }
    
}
