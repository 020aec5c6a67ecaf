/*
 * Models a URL vending request as an immutable value object and reads it from JSON. Parsing fills
 * a mutable Builder one field at a time and then calls build, which wraps each nullable reference
 * in a Guava Optional and copies the two booleans as they are. There are two parse paths, one over
 * a streaming JsonParser and one over a JsonNode tree. Both recognize the same eight keys and hand
 * nested values to the device, customer, asset, enum and string parsers created once in the Parser
 * constructor. Both report a failing field instead of aborting the whole object, and each public
 * parse call is wrapped in a trace begun and ended through ServiceTypesProxy.
 */
package com.amazon.urlvending;

import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Instances come only from Builder.build because the constructor is private. A key that was
 * missing or JSON null ends up as Optional.absent(), so callers test isPresent rather than null.
 */
public class UrlVendingRequestV2 {
    @Nonnull
    public final Optional<String> sessionId;
    @Nonnull
    public final Optional<String> videoServiceProviderId;
    @Nonnull
    public final Optional<Device> device;
    /**
     * This is a primitive flag, so it is false when the key is absent because the builder field
     * defaults to false. Both parsers reject a JSON null for it instead of mapping null to false.
     */
    public final boolean masterSessionFulfillment;
    @Nonnull
    public final Optional<ConsumptionType> consumptionType;
    @Nonnull
    public final Optional<Customer> customer;
    public final boolean withDebInfo;
    @Nonnull
    public final Optional<Asset> asset;

    private UrlVendingRequestV2(@Nonnull final Builder builder) {
        this.sessionId = Optional.fromNullable(builder.sessionId);
        this.videoServiceProviderId = Optional.fromNullable(builder.videoServiceProviderId);
        this.device = Optional.fromNullable(builder.device);
        this.masterSessionFulfillment = builder.masterSessionFulfillment;
        this.consumptionType = Optional.fromNullable(builder.consumptionType);
        this.customer = Optional.fromNullable(builder.customer);
        this.withDebInfo = builder.withDebInfo;
        this.asset = Optional.fromNullable(builder.asset);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true;
        } else if (!(obj instanceof UrlVendingRequestV2)) { return false; }

        UrlVendingRequestV2 other = (UrlVendingRequestV2) obj;
        // Compares all eight fields, with the booleans autoboxed for Objects.equal. Requests
        // parsed from {"sessionId":null} and from {} are equal, because both yield an absent
        // sessionId.
        return Objects.equal(sessionId, other.sessionId) && Objects.equal(videoServiceProviderId, other.videoServiceProviderId) && Objects.equal(device, other.device) && Objects.equal(masterSessionFulfillment, other.masterSessionFulfillment) && Objects.equal(consumptionType, other.consumptionType) && Objects.equal(customer, other.customer) && Objects.equal(withDebInfo, other.withDebInfo) && Objects.equal(asset, other.asset);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal requests get equal hash
        // codes.
        return Objects.hashCode(sessionId, videoServiceProviderId, device, masterSessionFulfillment, consumptionType, customer, withDebInfo, asset);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("sessionId", sessionId).add("videoServiceProviderId", videoServiceProviderId).add("device", device).add("masterSessionFulfillment", masterSessionFulfillment).add("consumptionType", consumptionType).add("customer", customer).add("withDebInfo", withDebInfo).add("asset", asset).toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        @Nullable
        public String sessionId;
        @Nullable
        public String videoServiceProviderId;
        @Nullable
        public Device device;
        public boolean masterSessionFulfillment;
        @Nullable
        public ConsumptionType consumptionType;
        @Nullable
        public Customer customer;
        public boolean withDebInfo;
        @Nullable
        public Asset asset;


        public UrlVendingRequestV2 build() {
            return new UrlVendingRequestV2(this);
        }
    }

    /**
     * The nested parsers are created once per Parser and reused for every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<UrlVendingRequestV2> {
        private final Asset.Parser mAssetParser;
        private final Customer.Parser mCustomerParser;
        private final Device.Parser mDeviceParser;
        private final EnumParser<ConsumptionType> mConsumptionTypeParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mAssetParser = new Asset.Parser(objectMapper);
            mCustomerParser = new Customer.Parser(objectMapper);
            mDeviceParser = new Device.Parser(objectMapper);
            mConsumptionTypeParser = EnumParser.newParser(ConsumptionType.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private UrlVendingRequestV2 parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already be positioned on the object's START_OBJECT token, and the
            // loop below begins by advancing past it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Walks tokens for as long as JsonValidator.isInsideObject accepts them. Any token
            // other than a field name is passed over, so the body only acts on key/value pairs.
            for (JsonToken tk = jp.nextToken(); JsonValidator.isInsideObject(tk); tk = jp.nextToken()) {
                if (tk != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Advances onto the value so that the sub-parser below starts at the value's first
                // token; val is this same token.
                tk = jp.nextToken();

                final JsonToken val = jp.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "sessionId":
                            // A JSON null leaves the builder field null, which build turns into an
                            // absent Optional. Otherwise the string parser consumes the value.
                            builder.sessionId = val == VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "videoServiceProviderId":
                            builder.videoServiceProviderId = val == VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "device":
                            builder.device = val == VALUE_NULL ? null : mDeviceParser.parse(jp);
                            break;
                        case "masterSessionFulfillment":
                            // The two boolean keys reject null by throwing JsonContractException.
                            // For {"masterSessionFulfillment":null} the exception is caught below
                            // and reported, and the builder keeps its default of false.
                            if (val == VALUE_NULL) throw new JsonContractException("primitive field masterSessionFulfillment can't be null");
                            builder.masterSessionFulfillment = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        case "consumptionType":
                            builder.consumptionType = val == VALUE_NULL ? null : mConsumptionTypeParser.parse(jp);
                            break;
                        case "customer":
                            builder.customer = val == VALUE_NULL ? null : mCustomerParser.parse(jp);
                            break;
                        case "withDebInfo":
                            if (val == VALUE_NULL) throw new JsonContractException("primitive field withDebInfo can't be null");
                            builder.withDebInfo = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        case "asset":
                            builder.asset = val == VALUE_NULL ? null : mAssetParser.parse(jp);
                            break;
                        default:
                            // Unknown keys are skipped together with any nested object or array,
                            // so the next nextToken lands after the value rather than inside it.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is recovered from. skipChildren moves past a
                    // value whose start token is still current, the failure is reported, and the
                    // loop continues with the next key, so the result may lack the failed field.
                    // IOException and JsonParseException propagate to the caller.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName +  " failed to parse when parsing UrlVendingRequestV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        private UrlVendingRequestV2 parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // In the tree variant no skipping is needed, because each value is already a complete
            // JsonNode. Unknown keys therefore fall through to an empty default.
            JsonParsingUtils.throwIfNotObject(jsonNode, "UrlVendingRequestV2");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // A JSON null arrives as a node for which isNull is true rather than as a Java
                // null, and the switch below tests each value with isNull.
                final JsonNode val = jsonNode.get(fieldName);

                try {
                    switch (fieldName) {
                        case "sessionId":
                            builder.sessionId = val.isNull() ? null : mStringParser.parse(val);
                            break;
                        case "videoServiceProviderId":
                            builder.videoServiceProviderId = val.isNull() ? null : mStringParser.parse(val);
                            break;
                        case "device":
                            builder.device = val.isNull() ? null : mDeviceParser.parse(val);
                            break;
                        case "masterSessionFulfillment":
                            if (val.isNull()) throw new JsonContractException("primitive field masterSessionFulfillment can't be null");
                            builder.masterSessionFulfillment = SimpleParsers.parsePrimitiveBoolean(val);
                            break;
                        case "consumptionType":
                            builder.consumptionType = val.isNull() ? null : mConsumptionTypeParser.parse(val);
                            break;
                        case "customer":
                            builder.customer = val.isNull() ? null : mCustomerParser.parse(val);
                            break;
                        case "withDebInfo":
                            if (val.isNull()) throw new JsonContractException("primitive field withDebInfo can't be null");
                            builder.withDebInfo = SimpleParsers.parsePrimitiveBoolean(val);
                            break;
                        case "asset":
                            builder.asset = val.isNull() ? null : mAssetParser.parse(val);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Recovers the same way as the streaming path but without skipChildren,
                    // because nothing in the tree needs to be consumed.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +  " failed to parse when parsing UrlVendingRequestV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public UrlVendingRequestV2 parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy profiler = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes whether parsing returns or throws. The
            // label ":Parse" separates the streaming path from ":ParseTree" below.
            final Object timer = profiler.beginTrace("UrlVendingRequestV2:Parse");
            try {
                return parseInternal(jp);
            } finally {
                profiler.endTrace(timer);
            }
        }

        @Override
        @Nonnull
        public UrlVendingRequestV2 parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy profiler = ServiceTypesProxy.getInstance();
            final Object timer = profiler.beginTrace("UrlVendingRequestV2:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                profiler.endTrace(timer);
            }
        }
    }
}
