/*
 * Turns a JSON object, either streamed through a Jackson JsonParser or already read into a
 * JsonNode tree, into an immutable SelectUrlsRequest holding eight optional strings, an optional
 * AssetProperties and one boolean flag. Both paths work the same way: each recognised key is
 * parsed into a mutable Builder, unknown keys are passed over, and a JsonContractException on one
 * key is reported through ServiceTypesProxy while parsing goes on with the next key.
 * Builder.build() runs the private constructor, which turns every null Builder field into an
 * absent Optional. The public parse methods only wrap the private parseInternal methods in a
 * begin/end trace.
 */
package com.amazon.urlvending;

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
 * Immutable value: every field is final and set once from a Builder, and equals, hashCode and
 * toString all cover the same ten fields.
 */
public class SelectUrlsRequest {

    /**
     * Keeps its sub-parsers in final fields set by the constructor, and uses the same ones for the
     * streaming path and the tree path.
     */
    public static class Parser extends JacksonJsonParserBase<SelectUrlsRequest> {

        /**
         * The one string parser used for all eight string keys in both parse paths.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        private final AssetProperties.Parser mAssetPropertiesParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Built from the same ObjectMapper given to this parser, and used for the
            // "assetProperties" key in both paths.
            mAssetPropertiesParser = new AssetProperties.Parser(objectMapper);

        }

        /**
         * Precondition: the parser's current token is START_OBJECT, which checkEqual enforces
         * before any field is read. It then walks the object key by key until
         * JsonValidator.isInsideObject reports the token is no longer inside it. IOException and
         * JsonParseException are not caught here and leave the method.
         */
        @Nonnull
        private SelectUrlsRequest parseInternal(@Nonnull final JsonParser p) throws
                IOException, JsonParseException, JsonContractException {
            final Builder value = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            // For an empty object {} this is already END_OBJECT, so the loop never runs and the
            // result has every Optional absent and isDebugOn false.
            JsonToken token = p.nextToken();

            while (JsonValidator.isInsideObject(token)) {
                // Only FIELD_NAME tokens start work; the nextToken at the bottom of the loop steps
                // past any other token.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = p.getCurrentName();
                    // Moves from the key to the first token of its value, because every value
                    // parser below starts reading at the current token.
                    p.nextToken();
                    final JsonToken currentToken = p.getCurrentToken();
                    try {
                        // A JSON null for an optional key is stored as null in the Builder, so it
                        // ends up absent exactly as if the key were missing; for example {"pvId":
                        // null} and {} both give pvId absent. With duplicate keys, each later
                        // value overwrites the earlier one.
                        switch (fieldName) {
                        case "customerId":
                            // optional type String
                            value.customerId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        case "materialType":
                            value.materialType = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        case "assetProperties":
                            // The nested parser is handed the parser while it sits on the value's
                            // first token, which for an object is its START_OBJECT.
                            value.assetProperties = currentToken == JsonToken.VALUE_NULL ? null : mAssetPropertiesParser.parse(p);
                            break;
                        case "marketplaceId":
                            // optional type String
                            value.marketplaceId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        case "pvId":
                            // optional type String
                            value.pvId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        case "audioTrackId":
                            // optional type String
                            value.audioTrackId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        case "deviceTypeId":
                            // optional type String
                            value.deviceTypeId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        case "isDebugOn":
                            // required type primitive boolean
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field isDebugOn can't be null");
                            }
                            value.isDebugOn = SimpleParsers.parsePrimitiveBoolean(p);
                            break;
                        case "assetId":
                            value.assetId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        case "policyId":
                            value.policyId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        default:
                            // For an unknown key whose value is an object or array, Jackson's
                            // skipChildren moves to the matching closing token, so the next
                            // nextToken lands on the following key; for a scalar value it does
                            // nothing.
                            p.skipChildren();

                        }
                    } catch (final JsonContractException e) {
                        // The failed key's Builder field keeps whatever it held before, normally
                        // null or false. skipChildren steps over the value's contents if the
                        // parser still sits on its opening token, then the failure is reported and
                        // the loop goes on.
                        p.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SelectUrlsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Moves to the next key or to the token that ends the object, which ends the loop.
                token = p.nextToken();
            }
            return value.build();
        }

        /**
         * Tree form of the same mapping: non-object nodes are rejected first, then the keys are
         * visited in the order the node returns them. Each value is its own subtree, so unknown or
         * failed keys need no skipping.
         */
        @Nonnull
        private SelectUrlsRequest parseInternal(@Nonnull final JsonNode node) throws
                IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "SelectUrlsRequest");
            final Builder value = new Builder();

            final Iterator<String> fieldIterator = node.fieldNames();
            while (fieldIterator.hasNext()) {
                final String fieldName = fieldIterator.next();
                // Never null here, since the name comes from this node's own field iterator.
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    // Same null rule as the streaming path: a JSON null leaves the Builder field
                    // null, and the result reports it as absent.
                    switch (fieldName) {
                    case "customerId":
                        // optional type String
                        value.customerId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    case "materialType":
                        value.materialType = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    case "assetProperties":
                        value.assetProperties = fieldNode.isNull() ? null : mAssetPropertiesParser.parse(fieldNode);
                        break;
                    case "marketplaceId":
                        // optional type String
                        value.marketplaceId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    case "pvId":
                        // optional type String
                        value.pvId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    case "audioTrackId":
                        // optional type String
                        value.audioTrackId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    case "deviceTypeId":
                        // optional type String
                        value.deviceTypeId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    case "isDebugOn":
                        // required type primitive boolean
                        if (fieldNode.isNull()) {
                            throw new JsonContractException("primitive field isDebugOn can't be null");
                        }
                        value.isDebugOn = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                        break;
                    case "assetId":
                        value.assetId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    case "policyId":
                        value.policyId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    default: // NOPMD
                        // ignore unknown fields.

                    }
                } catch (final JsonContractException e) {
                    // Unlike the streaming path, no skipping is needed before continuing, because
                    // the loop only advances the field-name iterator.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SelectUrlsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");

                }
            }
            return value.build();
        }

        /**
         * Parses the supplied Json into a SelectUrlsRequest, using the given {@link JsonParser}.
         *
         * @param p a {@link JsonParser} with current token {@link JsonToken#START_OBJECT}.
         * @return a new instance.
         * @throws IOException
         * @throws JsonParseException
         * @throws JsonContractException
         */
        @Override
        @Nonnull
        public SelectUrlsRequest parse(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // The trace is opened before parsing and closed in the finally block, so it is ended
            // even when parseInternal throws. The "Parse" label tells it apart from the tree
            // path's "ParseTree".
            final Object trace = instance.beginTrace("SelectUrlsRequest:Parse");
            try {
                return parseInternal(p);
            } finally {
                instance.endTrace(trace);
            }
        }

        /**
         * Parses the supplied Json tree into a SelectUrlsRequest.
         *
         * @param node the json tree
         * @return a new instance.
         * @throws IOException
         * @throws JsonContractException
         */
        @Override
        @Nonnull
        public SelectUrlsRequest parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // Same trace handling as the streaming overload, under its own label.
            final Object trace = instance.beginTrace("SelectUrlsRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                instance.endTrace(trace);
            }
        }

    }

    /**
     * Never null: absent when the key was missing, was JSON null or failed to parse. The same
     * holds for every Optional field below.
     */
    @Nonnull
    public final Optional<String> customerId;

    @Nonnull
    public final Optional<String> materialType;

    @Nonnull
    public final Optional<AssetProperties> assetProperties;

    @Nonnull
    public final Optional<String> marketplaceId;

    @Nonnull
    public final Optional<String> pvId;

    @Nonnull
    public final Optional<String> audioTrackId;

    @Nonnull
    public final Optional<String> deviceTypeId;

    /**
     * False when the key was missing, was JSON null or failed to parse, because that is the
     * Builder's default.
     */
    public final boolean isDebugOn;

    @Nonnull
    public final Optional<String> assetId;

    @Nonnull
    public final Optional<String> policyId;

    /**
     * Reads the Builder's fields once. Later assignments to the Builder do not change this
     * instance's final fields, and null becomes Optional.absent().
     */
    private SelectUrlsRequest(@Nonnull final Builder builder) {
        this.customerId = Optional.fromNullable(builder.customerId);
        this.materialType = Optional.fromNullable(builder.materialType);
        this.assetProperties = Optional.fromNullable(builder.assetProperties);
        this.marketplaceId = Optional.fromNullable(builder.marketplaceId);
        this.pvId = Optional.fromNullable(builder.pvId);
        this.audioTrackId = Optional.fromNullable(builder.audioTrackId);
        this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        this.isDebugOn = builder.isDebugOn;
        this.assetId = Optional.fromNullable(builder.assetId);
        this.policyId = Optional.fromNullable(builder.policyId);
    }

    /**
     * Returns true if both objects are of the same type and have the same property values. May
     * be overridden in subclass as necessary.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // instanceof, not a class comparison, so a subclass instance can compare equal to a base
        // instance with the same values.
        if (!(o instanceof SelectUrlsRequest)) {
            return false;
        }

        final SelectUrlsRequest that = (SelectUrlsRequest) o;
        // Optionals are equal when both are absent or both hold equal values. The primitive
        // isDebugOn is boxed for Objects.equal.
        return Objects.equal(this.customerId, that.customerId)
                && Objects.equal(this.materialType, that.materialType)
                && Objects.equal(this.assetProperties, that.assetProperties)
                && Objects.equal(this.marketplaceId, that.marketplaceId)
                && Objects.equal(this.pvId, that.pvId)
                && Objects.equal(this.audioTrackId, that.audioTrackId)
                && Objects.equal(this.deviceTypeId, that.deviceTypeId)
                && Objects.equal(this.isDebugOn, that.isDebugOn)
                && Objects.equal(this.assetId, that.assetId)
                && Objects.equal(this.policyId, that.policyId)
                ;
    }

    /**
     * Returns the hashcode for this object. May be overridden in subclass
     * as necessary.
     */
    @Override
    public int hashCode() {
        // Hashes the same ten values that equals compares, so equal requests have equal hash
        // codes.
        return Objects.hashCode(customerId, materialType, assetProperties, marketplaceId, pvId, audioTrackId, deviceTypeId, isDebugOn, assetId, policyId);
    }

    /**
     * Returns a string representation of this object. May be overridden in
     * subclass as necessary.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("customerId", customerId)
                .add("materialType", materialType)
                .add("assetProperties", assetProperties)
                .add("marketplaceId", marketplaceId)
                .add("pvId", pvId)
                .add("audioTrackId", audioTrackId)
                .add("deviceTypeId", deviceTypeId)
                .add("isDebugOn", isDebugOn)
                .add("assetId", assetId)
                .add("policyId", policyId)
                .toString();
    }

    /**
     * Mutable holder filled field by field by both parse paths. Nulls are allowed everywhere and
     * isDebugOn starts false. Its fields are public so tests can set them directly.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String customerId;

        public String materialType;

        public AssetProperties assetProperties;

        public String marketplaceId;

        public String pvId;

        public String audioTrackId;

        public String deviceTypeId;

        public boolean isDebugOn;

        public String assetId;

        public String policyId;


        public SelectUrlsRequest build() {
            // Each call makes a new SelectUrlsRequest from the fields' current values, so one
            // Builder can be built more than once.
            return new SelectUrlsRequest(this);
        }

    }

}
