/*
 * Describes a request for channel schedules with an entry count. It has ten fields: marketplaceId,
 * channelIds and decorationScheme are required, and the rest are optional values or the plain int
 * entryCount. Callers or Parser set the public fields of a Builder, and build passes it to the
 * private constructor. The constructor wraps optional values in Optional and throws
 * NullPointerException when a required value is null. Parser reads the same ten keys from a
 * streaming JsonParser or a JsonNode tree, reports fields that break their contract through
 * ServiceTypesProxy and keeps going, then checks the required fields once every key has been seen.
 * Each public parse call is traced.
 */
package com.amazon.atv.schedule;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Request for GetSchedulesWithEntryCount.
 */
public class GetSchedulesWithEntryCountRequest {

    /**
     * The begin time (optional).
     */
    public final Optional<Date> startingAt;

    /**
     * The device type id (optional).
     */
    public final Optional<String> deviceTypeId;

    /**
     * Number of entries to return.
     */
    public final int entryCount;

    /**
     * The marketplace (required).
     */
    public final MarketPlaceID marketplaceId;

    /**
     * Channels to be looked up (required).
     */
    public final ImmutableList<String> channelIds;

    /**
     * The device id (optional).
     */
    public final Optional<String> deviceId;

    /**
     * Customer id if available (optional).
     */
    public final Optional<String> customerId;

    /**
     * The geo token (optional).
     */
    public final Optional<String> geoToken;

    /**
     * The decoration scheme to follow (required).
     */
    public final String decorationScheme;

    /**
     * The desired user language (optional).
     */
    public final Optional<String> preferredLanguage;

    /**
     * Copies each builder field exactly once: nullable optionals become Optional, required fields
     * are null-checked, and entryCount is copied as it is.
     */
    private GetSchedulesWithEntryCountRequest(final Builder builder) {

        this.startingAt = Optional.fromNullable(builder.startingAt);
        this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        // entryCount is a primitive, so a builder that never set it yields a request with 0, never
        // an absent value.
        this.entryCount = builder.entryCount;

        // The required checks live here, so build fails when marketplaceId, channelIds or
        // decorationScheme is null. They run in source order: a builder with only channelIds and
        // decorationScheme set fails on marketplaceId first, with "Unexpected null field:
        // marketplaceId" in the exception.
        this.marketplaceId = Preconditions.checkNotNull(builder.marketplaceId, "Unexpected null field: marketplaceId");
        // channelIds only has to be non-null. An empty list passes, and the list instance from the
        // builder is stored as it is.
        this.channelIds = Preconditions.checkNotNull(builder.channelIds, "Unexpected null field: channelIds");
        this.deviceId = Optional.fromNullable(builder.deviceId);
        this.customerId = Optional.fromNullable(builder.customerId);
        this.geoToken = Optional.fromNullable(builder.geoToken);
        // Only null is rejected here, so an empty decorationScheme string passes. Because this
        // check runs in the constructor, no request object is created when it fails.
        this.decorationScheme = Preconditions.checkNotNull(builder.decorationScheme, "Unexpected null field: decorationScheme");
        this.preferredLanguage = Optional.fromNullable(builder.preferredLanguage);
    }

    /**
     * Compares all ten fields with Objects.equal. Optionals compare by their contents, and
     * entryCount is boxed so it compares by value. The chain stops at the first field that
     * differs.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof GetSchedulesWithEntryCountRequest)) {
            return false;
        }

        // obj is not only an instance of GetSchedulesWithEntryCountRequest but also non-null.
        final GetSchedulesWithEntryCountRequest other = (GetSchedulesWithEntryCountRequest) obj;

        return Objects.equal(this.startingAt, other.startingAt) &&
            Objects.equal(this.deviceTypeId, other.deviceTypeId) &&
            Objects.equal(this.entryCount, other.entryCount) &&
            Objects.equal(this.marketplaceId, other.marketplaceId) &&
            Objects.equal(this.channelIds, other.channelIds) &&
            Objects.equal(this.deviceId, other.deviceId) &&
            Objects.equal(this.customerId, other.customerId) &&
            Objects.equal(this.geoToken, other.geoToken) &&
            Objects.equal(this.decorationScheme, other.decorationScheme) &&
            Objects.equal(this.preferredLanguage, other.preferredLanguage);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the ten fields equals compares, in the same set, so equal requests hash
        // alike.
        return Objects.hashCode(startingAt, deviceTypeId, entryCount, marketplaceId, channelIds, deviceId, customerId, geoToken, decorationScheme, preferredLanguage);
    }

    @Override
    public String toString() {
        // Prints every field by name. Optionals show as present or absent, and the raw device,
        // customer and geo values appear in the string.
        return MoreObjects.toStringHelper(this)
                .add("startingAt", startingAt)
                .add("deviceTypeId", deviceTypeId)
                .add("entryCount", entryCount)
                .add("marketplaceId", marketplaceId)
                .add("channelIds", channelIds)
                .add("deviceId", deviceId)
                .add("customerId", customerId)
                .add("geoToken", geoToken)
                .add("decorationScheme", decorationScheme)
                .add("preferredLanguage", preferredLanguage)
                .toString();
    }

    /**
     * Builder for {@link GetSchedulesWithEntryCountRequest}.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        /**
         * The begin time (optional).
         */
        public Date startingAt;

        /**
         * The device type id (optional).
         */
        public String deviceTypeId;

        /**
         * Number of entries to return.
         */
        public int entryCount;

        /**
         * The marketplace (required).
         */
        public MarketPlaceID marketplaceId;

        /**
         * Channels to be looked up (required).
         */
        public ImmutableList<String> channelIds;

        /**
         * The device id (optional).
         */
        public String deviceId;

        /**
         * Customer id if available (optional).
         */
        public String customerId;

        /**
         * The geo token (optional).
         */
        public String geoToken;

        /**
         * The decoration scheme to follow (required).
         */
        public String decorationScheme;

        /**
         * The desired user language (optional).
         */
        public String preferredLanguage;

        /**
         * May throw NullPointerException from the constructor while a required field is still
         * null. The builder keeps no state beyond its public fields, so it can be fixed up and
         * built again.
         */
        public GetSchedulesWithEntryCountRequest build() {
            return new GetSchedulesWithEntryCountRequest(this);
        }
    }

    /**
     * {@link Parser} for parsing {@link GetSchedulesWithEntryCountRequest} JSON objects.
     */
    public static class Parser extends JacksonJsonParserBase<GetSchedulesWithEntryCountRequest> {

        private final ListParser<String> mStringListParser;
        private final EnumParser<MarketPlaceID> mMarketplaceIDParser;
        private final SimpleParsers.DateParser mTimestampParser;
        private final SimpleParsers.StringParser mStringParser;
        private final SimpleParsers.StringParser mGeoTokenParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // channelIds is read as a list of plain strings, with StringParser handling each
            // element.
            this.mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            // marketplaceId is matched against the MarketPlaceID constants by EnumParser.
            this.mMarketplaceIDParser = EnumParser.newParser(MarketPlaceID.class);
            this.mTimestampParser = SimpleParsers.DateParser.INSTANCE;
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            // geoToken has its own field, but it is assigned the same StringParser instance as the
            // other strings, so it is parsed the same way.
            this.mGeoTokenParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private GetSchedulesWithEntryCountRequest parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must already sit on the object's START_OBJECT token when this is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Reads tokens until the object ends. Each value is consumed inside the iteration, so
            // the next nextToken reaches the following field name.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String jsonField = parser.getCurrentName();
                    // Moves onto the value, so that the null test and the sub-parser both see the
                    // same token.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    try {
                        switch(jsonField) {
                            case "startingAt":
                                // A JSON null stores null, which the request later exposes as an
                                // absent startingAt.
                                builder.startingAt = (valueToken == JsonToken.VALUE_NULL ? null : this.mTimestampParser.parse(parser));
                                break;
                            case "deviceTypeId":
                                builder.deviceTypeId = (valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser));
                                break;
                            case "entryCount":
                                // entryCount has no null form. A JSON null throws a
                                // JsonContractException, which the catch below turns into a
                                // report. So {"entryCount": null} leaves the builder value at its
                                // default 0, and parsing continues with the next key.
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field entryCount can't be null");
                                }
                                // Reads the value as a primitive int. If the key repeats, the
                                // later value overwrites the earlier one.
                                builder.entryCount = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "marketplaceId":
                                // A JSON null marketplaceId is stored as null here and reaches the
                                // required-field checks after the loop.
                                builder.marketplaceId = (valueToken == JsonToken.VALUE_NULL ? null : this.mMarketplaceIDParser.parse(parser));
                                break;
                            case "channelIds":
                                // channelIds set to JSON null is stored as null, just like a
                                // missing key; both reach the required-field checks.
                                builder.channelIds = (valueToken == JsonToken.VALUE_NULL ? null : this.mStringListParser.parse(parser));
                                break;
                            case "deviceId":
                                builder.deviceId = (valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser));
                                break;
                            case "customerId":
                                builder.customerId = (valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser));
                                break;
                            case "geoToken":
                                builder.geoToken = (valueToken == JsonToken.VALUE_NULL ? null : this.mGeoTokenParser.parse(parser));
                                break;
                            case "decorationScheme":
                                // decorationScheme follows the same null rule and is also checked
                                // after the loop.
                                builder.decorationScheme = (valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser));
                                break;
                            case "preferredLanguage":
                                builder.preferredLanguage = (valueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser));
                                break;
                            default:
                                // Unknown keys are ignored. skipChildren jumps over an object or
                                // array value and does nothing for a scalar, so the loop always
                                // resumes at the next key.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // After a contract failure the value is skipped the same way, and the
                        // builder keeps its previous value for that field; for entryCount that is
                        // 0 unless set earlier.
                        parser.skipChildren();
                        // Only a report is made, naming the field and this type. The loop carries
                        // on and does not rethrow.
                        ServiceTypesProxy.getInstance().exception(e, jsonField + " failed to parse when parsing " + "GetSchedulesWithEntryCountRequest"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Verify required fields are present.
            JsonParsingUtils.checkNotNull(builder.entryCount, this, "entryCount");
            // These checks run after the loop because keys may arrive in any order. A required
            // field that was missing, was JSON null or failed to parse above is still null at this
            // point, so it is caught here.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.channelIds, this, "channelIds");
            JsonParsingUtils.checkNotNull(builder.decorationScheme, this, "decorationScheme");

            // build repeats its own null checks on the same three fields before creating the
            // request.
            return builder.build();
        }

        @Nonnull
        private GetSchedulesWithEntryCountRequest parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Tree parsing requires an object node. The full tree is in memory, so no token
            // positioning or skipping is needed.
            JsonParsingUtils.throwIfNotObject(node, "GetSchedulesWithEntryCountRequest");
            final Builder builder = new Builder();

            // Visits field names in the node's order and fetches each value by name. Names not
            // matched in the switch reach the empty default and are ignored.
            final Iterator<String> fields = node.fieldNames();
            while (fields.hasNext()) {
                final String jsonField = fields.next();
                final JsonNode nextNode = node.get(jsonField);

                try {
                    switch(jsonField) {
                        case "startingAt":
                            // Same mapping as the streaming path: a JSON null node yields null,
                            // and anything else goes to the matching sub-parser.
                            builder.startingAt = nextNode.isNull() ? null : this.mTimestampParser.parse(nextNode);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId = nextNode.isNull() ? null : this.mStringParser.parse(nextNode);
                            break;
                        case "entryCount":
                            // As in the streaming path, a null entryCount throws inside the try.
                            // The catch reports it, and the builder keeps 0.
                            if (nextNode.isNull()) {
                                throw new JsonContractException("primitive field entryCount can't be null");
                            }
                            // Reads the node as a primitive int.
                            builder.entryCount = SimpleParsers.parsePrimitiveInt(nextNode);
                            break;
                        case "marketplaceId":
                            // A null or failed marketplaceId stays null until the required-field
                            // checks below.
                            builder.marketplaceId = nextNode.isNull() ? null : this.mMarketplaceIDParser.parse(nextNode);
                            break;
                        case "channelIds":
                            builder.channelIds = nextNode.isNull() ? null : this.mStringListParser.parse(nextNode);
                            break;
                        case "deviceId":
                            builder.deviceId = nextNode.isNull() ? null : this.mStringParser.parse(nextNode);
                            break;
                        case "customerId":
                            builder.customerId = nextNode.isNull() ? null : this.mStringParser.parse(nextNode);
                            break;
                        case "geoToken":
                            builder.geoToken = nextNode.isNull() ? null : this.mGeoTokenParser.parse(nextNode);
                            break;
                        case "decorationScheme":
                            builder.decorationScheme = nextNode.isNull() ? null : this.mStringParser.parse(nextNode);
                            break;
                        case "preferredLanguage":
                            builder.preferredLanguage = nextNode.isNull() ? null : this.mStringParser.parse(nextNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // A failing field is reported and left as the builder held it, and the loop
                    // goes on with the next name.
                    ServiceTypesProxy.getInstance().exception(e, jsonField + " failed to parse when parsing " + "GetSchedulesWithEntryCountRequest"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Verify required fields are present.
            JsonParsingUtils.checkNotNull(builder.entryCount, this, "entryCount");
            // Runs only after every name has been visited, so any required value still null after
            // the loop is caught here, whatever the field order.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.channelIds, this, "channelIds");
            JsonParsingUtils.checkNotNull(builder.decorationScheme, this, "decorationScheme");

            // The constructor's NullPointerException checks apply again during build.
            return builder.build();
        }

        @Override
        @Nonnull
        public GetSchedulesWithEntryCountRequest parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Traces the streaming parse under the ":Parse" suffix. endTrace is in finally, so the
            // trace closes even when parsing throws.
            final Object timerToken = proxy.beginTrace("GetSchedulesWithEntryCountRequest" + ":Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(timerToken);
            }
        }

        @Override
        @Nonnull
        public GetSchedulesWithEntryCountRequest parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Tree parsing is traced under ":ParseTree" so it stays distinct from the streaming
            // path. finally ends the trace on success and on failure.
            final Object timerToken = proxy.beginTrace("GetSchedulesWithEntryCountRequest" + ":ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(timerToken);
            }
        }

    }
}
