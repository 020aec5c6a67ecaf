/*
 * Defines an immutable request value that is built through a mutable Builder and read from JSON by
 * a Parser, either from a streaming JsonParser or from an already built JsonNode tree. Both parse
 * paths fill one Builder field per known JSON key and then call build(), which wraps each nullable
 * reference in an Optional and copies the two primitive booleans. The public parse methods open a
 * trace on the ServiceTypesProxy, delegate to the matching parseInternal, and close the trace in a
 * finally block. A JsonContractException on one field is reported to the proxy and parsing moves
 * on, so a bad field leaves its default (absent or false) rather than failing the whole request.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.AdStitchingType;
import com.amazon.urlvending.types.ConsumptionType;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Every reference field is an Optional that is absent when the builder held null, so readers never
 * see null; equality, hashing and the string form all cover the same sixteen fields.
 */
public class GetAssetsRequest {
    /**
     * Primitive, so a missing key, or a null that the parser rejects, leaves it false rather than
     * absent.
     */
    public final boolean withDebInfo;
    public final Optional<ConsumptionType> consumptionType;
    public final Optional<AdStitchingType> adStitchingType;
    public final Optional<String> videoServiceProvider;
    public final Optional<String> materialType;
    public final Optional<String> marketplaceId;
    public final boolean daiDesired;
    public final Optional<Customer> customer;
    public final Optional<Asset> asset;
    public final Optional<Device> device;
    public final Optional<AssetProperties> assetProperties;
    public final Optional<String> tenantId;
    public final Optional<ImmutableMap<String, String>> adParams;
    public final Optional<ImmutableMap<String, ImmutableList<PlaylistComponent>>> cuepoints;

    /**
     * Still filled by both parsers and still part of equals, hashCode and toString, so it affects
     * comparisons like any other field.
     */
    @Deprecated
    public final Optional<ImmutableList<AdAsset>> adAssets;
    @Deprecated
    public final Optional<ImmutableMap<String, String>> cdnSessionIds;

    /**
     * Fields are read once here; later assignments to the same builder do not reach this instance,
     * because each Optional holds the reference the builder had at this moment.
     */
    private GetAssetsRequest(@Nonnull Builder builder) {
        assetProperties = Optional.fromNullable(builder.assetProperties);
        cdnSessionIds = Optional.fromNullable(builder.cdnSessionIds);
        withDebInfo = builder.withDebInfo;
        adAssets = Optional.fromNullable(builder.adAssets);
        consumptionType = Optional.fromNullable(builder.consumptionType);
        adStitchingType = Optional.fromNullable(builder.adStitchingType);
        videoServiceProvider = Optional.fromNullable(builder.videoServiceProvider);
        materialType = Optional.fromNullable(builder.materialType);
        marketplaceId = Optional.fromNullable(builder.marketplaceId);
        daiDesired = builder.daiDesired;
        cuepoints = Optional.fromNullable(builder.cuepoints);
        customer = Optional.fromNullable(builder.customer);
        adParams = Optional.fromNullable(builder.adParams);
        asset = Optional.fromNullable(builder.asset);
        device = Optional.fromNullable(builder.device);
        tenantId = Optional.fromNullable(builder.tenantId);
    }

    /**
     * Two requests are equal only when all sixteen fields match, absent Optionals being equal to
     * each other and present ones comparing their contents.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetAssetsRequest)) {
            return false;
        }
        final GetAssetsRequest other = (GetAssetsRequest)o;
        // The boolean fields are autoboxed for Objects.equal, which then compares their values.
        return Objects.equal(assetProperties, other.assetProperties) &&
               Objects.equal(cdnSessionIds, other.cdnSessionIds) &&
               Objects.equal(withDebInfo, other.withDebInfo) &&
               Objects.equal(adAssets, other.adAssets) &&
               Objects.equal(consumptionType, other.consumptionType) &&
               Objects.equal(adStitchingType, other.adStitchingType) &&
               Objects.equal(videoServiceProvider, other.videoServiceProvider) &&
               Objects.equal(materialType, other.materialType) &&
               Objects.equal(marketplaceId, other.marketplaceId) &&
               Objects.equal(daiDesired, other.daiDesired) &&
               Objects.equal(cuepoints, other.cuepoints) &&
               Objects.equal(customer, other.customer) &&
               Objects.equal(adParams, other.adParams) &&
               Objects.equal(asset, other.asset) &&
               Objects.equal(device, other.device) &&
               Objects.equal(tenantId, other.tenantId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, so equal requests hash alike; a field
        // added to one method must be added to the other to keep that contract.
        return Objects.hashCode(assetProperties, cdnSessionIds, withDebInfo, adAssets, consumptionType, adStitchingType, videoServiceProvider, materialType, marketplaceId, daiDesired, cuepoints, customer, adParams, asset, device, tenantId);
    }

    @Override
    public String toString() {
        // Prints Optionals in their own form, so an unset field shows as absent rather than as
        // null.
        return MoreObjects.toStringHelper(this)
                          .add("assetProperties", assetProperties)
                          .add("cdnSessionIds", cdnSessionIds)
                          .add("withDebInfo", withDebInfo)
                          .add("adAssets", adAssets)
                          .add("consumptionType", consumptionType)
                          .add("adStitchingType", adStitchingType)
                          .add("videoServiceProvider", videoServiceProvider)
                          .add("materialType", materialType)
                          .add("marketplaceId", marketplaceId)
                          .add("daiDesired", daiDesired)
                          .add("cuepoints", cuepoints)
                          .add("customer", customer)
                          .add("adParams", adParams)
                          .add("asset", asset)
                          .add("device", device)
                          .add("tenantId", tenantId)
                          .toString();
    }

    /**
     * Public fields with no checks: anything left unset stays null, which build turns into an
     * absent Optional, and booleans default to false; one builder must not be shared across
     * threads.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public AssetProperties assetProperties;
        @Deprecated
        public ImmutableMap<String, String> cdnSessionIds;
        public boolean withDebInfo;
        @Deprecated
        public ImmutableList<AdAsset> adAssets;
        public ConsumptionType consumptionType;
        public AdStitchingType adStitchingType;
        public String videoServiceProvider;
        public String materialType;
        public String marketplaceId;
        public boolean daiDesired;
        public ImmutableMap<String, ImmutableList<PlaylistComponent>> cuepoints;
        public Customer customer;
        public ImmutableMap<String, String> adParams;
        public Asset asset;
        public Device device;
        public String tenantId;

        /** Default constructor for Builder. */
        public Builder() {
        }

        /**
         * builds the GetAssetsRequest object
         * @return GetAssetsRequest
         */
        public GetAssetsRequest build() {
           // Can be called more than once; each call snapshots the current field values into a new
           // request.
           return new GetAssetsRequest(this);
        }
    }

    /**
     * Sub-parsers for each field type are created once in the constructor and reused by every
     * parse call on this instance.
     */
    public static class Parser extends JacksonJsonParserBase<GetAssetsRequest> {

        private final Asset.Parser mAssetParser;
        private final EnumParser<ConsumptionType> mConsumptionTypeParser;
        private final AssetProperties.Parser mAssetPropertiesParser;
        private final EnumParser<AdStitchingType> mAdStitchingTypeParser;
        private final ListParser<AdAsset> mAdAssetListParser;
        private final Customer.Parser mCustomerParser;
        /**
         * Configured the same way as the adParams map parser, string keys to string values, but
         * kept as a separate instance.
         */
        private final MapParser<String, String> mCdnSessionIdMapParser;
        private final MapParser<String, ImmutableList<PlaylistComponent>> mCuepointMapParser;
        private final MapParser<String, String> mAdParamMapParser;
        private final Device.Parser mDeviceParser;
        private final SimpleParsers.StringParser mStringParser;
        private final SimpleParsers.StringParser mMaterialTypeParser;

        /**
         * Constructs a parser to parse a GetAssetsRequest.
         * @param mapper The JSON object mapper.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            mAssetParser = new Asset.Parser(mapper);
            mConsumptionTypeParser = EnumParser.newParser(ConsumptionType.class);
            mAssetPropertiesParser = new AssetProperties.Parser(mapper);
            mAdStitchingTypeParser = EnumParser.newParser(AdStitchingType.class);
            mAdAssetListParser = ListParser.newParser(new AdAsset.Parser(mapper));
            mCustomerParser = new Customer.Parser(mapper);
            mCdnSessionIdMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            // Each cuepoint key maps to a list, and every list element is parsed by one
            // PlaylistComponent parser built from the same mapper.
            mCuepointMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new PlaylistComponent.Parser(mapper)));
            mAdParamMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mDeviceParser = new Device.Parser(mapper);
            // Both string parser fields hold the same shared instance; materialType simply reads
            // through its own name.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mMaterialTypeParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * The finally block closes the trace even when parsing throws, so every beginTrace has a
         * matching endTrace.
         */
        @Override
        @Nonnull
        public GetAssetsRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceKey = proxy.beginTrace("GetAssetsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceKey);
            }
        }

        /**
         * Same tracing as the streaming variant under a different trace name, so the two paths can
         * be told apart.
         */
        @Override
        @Nonnull
        public GetAssetsRequest parse(@Nonnull final JsonNode treeNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceKey = proxy.beginTrace("GetAssetsRequest:ParseTree");
            try {
                return parseInternal(treeNode);
            } finally {
                proxy.endTrace(traceKey);
            }
        }

        /**
         * The caller must have the parser on the object's START_OBJECT token; fields are read in
         * document order until JsonValidator reports the token is no longer inside the object.
         */
        @Nonnull
        private GetAssetsRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder result = new Builder();

            // Fails at once, before any field is read, if the current token is not the start of an
            // object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                // Only field names start work; after each value is handled, the parser is expected
                // to sit on that value's last token, so the nextToken at the bottom of the loop
                // lands on the next field name.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value so that a JSON null can be tested before any sub-parser
                    // is called.
                    token = parser.nextToken();
                    try {
                        switch (fieldName) {
                            case "assetProperties":
                                // An explicit JSON null is stored as null and so ends up absent,
                                // the same as a missing key; a repeated key overwrites the value
                                // set earlier.
                                result.assetProperties = token == JsonToken.VALUE_NULL ? null : mAssetPropertiesParser.parse(parser);
                                break;
                            case "cdnSessionIds":
                                result.cdnSessionIds = token == JsonToken.VALUE_NULL ? null : mCdnSessionIdMapParser.parse(parser);
                                break;
                            case "withDebInfo":
                                // A primitive cannot represent null, so null is rejected here and
                                // the catch below leaves the field at its current value, false
                                // unless an earlier duplicate key set it.
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field withDebInfo can't be null");
                                }
                                result.withDebInfo = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "adAssets":
                                result.adAssets = token == JsonToken.VALUE_NULL ? null : mAdAssetListParser.parse(parser);
                                break;
                            case "consumptionType":
                                result.consumptionType = token == JsonToken.VALUE_NULL ? null : mConsumptionTypeParser.parse(parser);
                                break;
                            case "adStitchingType":
                                result.adStitchingType = token == JsonToken.VALUE_NULL ? null : mAdStitchingTypeParser.parse(parser);
                                break;
                            case "videoServiceProvider":
                                result.videoServiceProvider = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "materialType":
                                result.materialType = token == JsonToken.VALUE_NULL ? null : mMaterialTypeParser.parse(parser);
                                break;
                            case "marketplaceId":
                                result.marketplaceId = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "daiDesired":
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field daiDesired can't be null");
                                }
                                result.daiDesired = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "cuepoints":
                                result.cuepoints = token == JsonToken.VALUE_NULL ? null : mCuepointMapParser.parse(parser);
                                break;
                            case "customer":
                                result.customer = token == JsonToken.VALUE_NULL ? null : mCustomerParser.parse(parser);
                                break;
                            case "adParams":
                                result.adParams = token == JsonToken.VALUE_NULL ? null : mAdParamMapParser.parse(parser);
                                break;
                            case "asset":
                                result.asset = token == JsonToken.VALUE_NULL ? null : mAssetParser.parse(parser);
                                break;
                            case "device":
                                result.device = token == JsonToken.VALUE_NULL ? null : mDeviceParser.parse(parser);
                                break;
                            case "tenantId":
                                result.tenantId = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            // Unknown keys are ignored: skipChildren passes over a whole nested
                            // object or array and does nothing for a scalar, so the stream stays
                            // aligned.
                            default:
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        parser.skipChildren();
                        final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                        // Fields parsed before and after the failing one are kept; only the
                        // failing field is lost.
                        proxy.exception(e, fieldName + " failed to parse when parsing GetAssetsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances past the value just handled, either to the next field name or to the
                // token that ends the loop.
                token = parser.nextToken();
            }

            // Built even if some fields failed, so the result may be only partly filled.
            return result.build();
        }

        /**
         * Tree variant of the same mapping: because the whole object is already in memory, no
         * stream position has to be kept in step.
         */
        @Nonnull
        private GetAssetsRequest parseInternal(@Nonnull final JsonNode treeNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(treeNode, "GetAssetsRequest");

            final Builder result = new Builder();

            final Iterator<String> fieldIt = treeNode.fieldNames();
            while (fieldIt.hasNext()) {
                final String fieldName = fieldIt.next();
                // Fetches the child node by name, so each key read from the iterator is looked up
                // in the same object.
                final JsonNode field = treeNode.get(fieldName);
                try {
                    // No default branch: keys not listed below are left unread, with nothing to
                    // skip because the tree is already built.
                    switch (fieldName) {
                        case "assetProperties":
                            result.assetProperties = field.isNull() ? null : mAssetPropertiesParser.parse(field);
                            break;
                        case "cdnSessionIds":
                            result.cdnSessionIds = field.isNull() ? null : mCdnSessionIdMapParser.parse(field);
                            break;
                        case "withDebInfo":
                            // Same rule as the streaming path: a null primitive is rejected and
                            // the field keeps false.
                            if (field.isNull()) {
                                throw new JsonContractException("primitive field withDebInfo can't be null");
                            }
                            result.withDebInfo = SimpleParsers.parsePrimitiveBoolean(field);
                            break;
                        case "adAssets":
                            result.adAssets = field.isNull() ? null : mAdAssetListParser.parse(field);
                            break;
                        case "consumptionType":
                            result.consumptionType = field.isNull() ? null : mConsumptionTypeParser.parse(field);
                            break;
                        case "adStitchingType":
                            result.adStitchingType = field.isNull() ? null : mAdStitchingTypeParser.parse(field);
                            break;
                        case "videoServiceProvider":
                            result.videoServiceProvider = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        case "materialType":
                            result.materialType = field.isNull() ? null : mMaterialTypeParser.parse(field);
                            break;
                        case "marketplaceId":
                            result.marketplaceId = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        case "daiDesired":
                            if (field.isNull()) {
                                throw new JsonContractException("primitive field daiDesired can't be null");
                            }
                            result.daiDesired = SimpleParsers.parsePrimitiveBoolean(field);
                            break;
                        case "cuepoints":
                            result.cuepoints = field.isNull() ? null : mCuepointMapParser.parse(field);
                            break;
                        case "customer":
                            result.customer = field.isNull() ? null : mCustomerParser.parse(field);
                            break;
                        case "adParams":
                            result.adParams = field.isNull() ? null : mAdParamMapParser.parse(field);
                            break;
                        case "asset":
                            result.asset = field.isNull() ? null : mAssetParser.parse(field);
                            break;
                        case "device":
                            result.device = field.isNull() ? null : mDeviceParser.parse(field);
                            break;
                        case "tenantId":
                            result.tenantId = field.isNull() ? null : mStringParser.parse(field);
                            break;
                    }
                } catch (final JsonContractException e) {
                    final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(e, fieldName + " failed to parse when parsing GetAssetsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Returns whatever fields parsed; keys that failed or were missing come out absent or
            // false.
            return result.build();
        }
    }
}
