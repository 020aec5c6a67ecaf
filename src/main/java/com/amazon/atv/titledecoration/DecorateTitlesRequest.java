/*
 * Models a title-decoration request as an immutable value with eleven fields. Four are required
 * and held as plain references: marketplaceId, titleIds, decorationScheme and deviceTypeId. The
 * other seven are optional strings wrapped in Guava Optional. Parser reads a streaming JsonParser
 * or a JsonNode tree into a mutable Builder, checks the four required fields through
 * JsonParsingUtils, then calls build, whose constructor enforces those four again with
 * Preconditions and wraps the rest. A value that fails with JsonContractException is reported
 * through ServiceTypesProxy and left unset, so a required field that failed is caught by the later
 * null checks rather than by the field parser.
 */
package com.amazon.atv.titledecoration;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * The type-safe Java representation of the {@code DecorateTitlesRequest} type.
 */
public class DecorateTitlesRequest {

    /**
     * Optional fields are absent when the key was missing or held JSON null, and never hold null
     * themselves.
     */
    public final Optional<String> osLocale;
    public final Optional<String> deviceId;
    public final Optional<String> currentTerritory;
    /**
     * Required and non-null in every built instance, because the constructor rejects null.
     */
    public final String marketplaceId;
    public final Optional<String> recordTerritory;
    public final Optional<String> clientIp;
    /**
     * Required list of title ids in the order given in the JSON, and immutable, so later changes
     * to a Builder do not reach a request already built.
     */
    public final ImmutableList<String> titleIds;
    public final String decorationScheme;
    public final Optional<String> customerId;
    public final Optional<String> language;
    public final String deviceTypeId;

    /**
     * Only Builder.build calls this; it runs once per build, so a reused builder gives independent
     * instances.
     */
    private DecorateTitlesRequest(DecorateTitlesRequest.Builder builder) {
        // Optional.fromNullable maps a null builder value to absent and anything else to present.
        this.osLocale = Optional.fromNullable(builder.osLocale);
        this.deviceId = Optional.fromNullable(builder.deviceId);
        this.currentTerritory = Optional.fromNullable(builder.currentTerritory);
        // Preconditions.checkNotNull throws NullPointerException with the given message when the
        // builder value is null, for each of the four required fields.
        this.marketplaceId = Preconditions.checkNotNull(builder.marketplaceId, "Unexpected null field: marketplaceId");
        this.recordTerritory = Optional.fromNullable(builder.recordTerritory);
        this.clientIp = Optional.fromNullable(builder.clientIp);
        this.titleIds = Preconditions.checkNotNull(builder.titleIds, "Unexpected null field: titleIds");
        this.decorationScheme = Preconditions.checkNotNull(builder.decorationScheme, "Unexpected null field: decorationScheme");
        this.customerId = Optional.fromNullable(builder.customerId);
        this.language = Optional.fromNullable(builder.language);
        this.deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");
    }

    // Equals

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DecorateTitlesRequest)) {
            return false;
        }
        final DecorateTitlesRequest other = (DecorateTitlesRequest) obj;
        // Compares all eleven fields; two Optionals are equal when both are absent or both hold
        // equal values, and list equality depends on order, so ["a","b"] differs from ["b","a"].
        return 
                Objects.equal(this.osLocale, other.osLocale)
                && Objects.equal(this.deviceId, other.deviceId)
                && Objects.equal(this.currentTerritory, other.currentTerritory)
                && Objects.equal(this.marketplaceId, other.marketplaceId)
                && Objects.equal(this.recordTerritory, other.recordTerritory)
                && Objects.equal(this.clientIp, other.clientIp)
                && Objects.equal(this.titleIds, other.titleIds)
                && Objects.equal(this.decorationScheme, other.decorationScheme)
                && Objects.equal(this.customerId, other.customerId)
                && Objects.equal(this.language, other.language)
                && Objects.equal(this.deviceTypeId, other.deviceTypeId);
    }

    // HashCode

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so equal requests get equal hashes.
        return Objects.hashCode(
                this.osLocale,
                this.deviceId,
                this.currentTerritory,
                this.marketplaceId,
                this.recordTerritory,
                this.clientIp,
                this.titleIds,
                this.decorationScheme,
                this.customerId,
                this.language,
                this.deviceTypeId);
    }

    // ToString

    @Override
    public String toString() {
        // Prints every field, and optional ones show as Optional.absent() or Optional.of(...),
        // following Guava's Optional toString.
        return MoreObjects.toStringHelper(this)
                .add("osLocale", this.osLocale)
                .add("deviceId", this.deviceId)
                .add("currentTerritory", this.currentTerritory)
                .add("marketplaceId", this.marketplaceId)
                .add("recordTerritory", this.recordTerritory)
                .add("clientIp", this.clientIp)
                .add("titleIds", this.titleIds)
                .add("decorationScheme", this.decorationScheme)
                .add("customerId", this.customerId)
                .add("language", this.language)
                .add("deviceTypeId", this.deviceTypeId)
                .toString();
    }

    /**
     * Public mutable holder filled by Parser; nothing is checked until build, which throws if a
     * required field is still null.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String osLocale;
        public String deviceId;
        public String currentTerritory;
        public String marketplaceId;
        public String recordTerritory;
        public String clientIp;
        /**
         * Takes an ImmutableList, which the parser's list parser returns.
         */
        public ImmutableList<String> titleIds;
        public String decorationScheme;
        public String customerId;
        public String language;
        public String deviceTypeId;

        public DecorateTitlesRequest build() {
            return new DecorateTitlesRequest(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<DecorateTitlesRequest> {

        @Override
        @Nonnull
        public DecorateTitlesRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally below, so it closes even when a required field is
            // missing and parsing throws.
            final Object traceToken = typesProxy.beginTrace("DecorateTitlesRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public DecorateTitlesRequest parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // A separate trace name marks tree parses apart from streaming ones.
            final Object traceToken = typesProxy.beginTrace("DecorateTitlesRequest:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                typesProxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private DecorateTitlesRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final DecorateTitlesRequest.Builder builder = new DecorateTitlesRequest.Builder();

            // The parser must already sit on the object's START_OBJECT token, and any other token
            // is rejected at once.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // For
            // {"marketplaceId":"M","titleIds":["t1","t2"],"decorationScheme":"S","deviceTypeId":"D","clientIp":null,"x":{"y":1}},
            // the loop sets the four required fields, gives titleIds two entries, leaves clientIp
            // null and skips the "x" object entirely.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Advances from the field name onto its value, and value keeps that token for the
                // null test in each case.
                parser.nextToken();
                final JsonToken value = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                         case "osLocale":
                            // JSON null stores null without calling a parser, and when a key
                            // appears twice the last value wins.
                            builder.osLocale = (value == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                            break;
                        case "deviceId":
                            builder.deviceId = (value == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                            break;
                        case "currentTerritory":
                            builder.currentTerritory = (value == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                            break;
                        case "marketplaceId":
                            // mMarketplaceIdParser is the same StringParser instance, so
                            // marketplaceId gets the same handling as any other string field.
                            builder.marketplaceId = (value == JsonToken.VALUE_NULL ? null : mMarketplaceIdParser.parse(parser));
                            break;
                        case "recordTerritory":
                            builder.recordTerritory = (value == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                            break;
                        case "clientIp":
                            builder.clientIp = (value == JsonToken.VALUE_NULL ? null : mIPAddressParser.parse(parser));
                            break;
                        case "titleIds":
                            // The list parser reads the array with StringParser applied to each
                            // element.
                            builder.titleIds = (value == JsonToken.VALUE_NULL ? null : mTitleIdListParser.parse(parser));
                            break;
                        case "decorationScheme":
                            builder.decorationScheme = (value == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                            break;
                        case "customerId":
                            builder.customerId = (value == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                            break;
                        case "language":
                            builder.language = (value == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId = (value == JsonToken.VALUE_NULL ? null : mDeviceTypeIdParser.parse(parser));
                            break;
                        default :
                            // Unknown keys are skipped with skipChildren, which consumes a whole
                            // nested object or array so its inner keys are not read as request
                            // fields; scalars need no skipping.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Skipping after a failure passes over a container value the field parser left
                    // unread, and the loop then continues instead of aborting.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing DecorateTitlesRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // A required field can be null here for three reasons: its key was absent, it held
            // JSON null, or its value failed and was only logged. These checks name the field and
            // this parser, and any null that remains is still rejected by the constructor with a
            // NullPointerException.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.titleIds, this, "titleIds");
            JsonParsingUtils.checkNotNull(builder.decorationScheme, this, "decorationScheme");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            return builder.build();
        }

        @Nonnull
        private DecorateTitlesRequest parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // A root that is not a JSON object is rejected before the builder is created.
            JsonParsingUtils.throwIfNotObject(rootNode, "DecorateTitlesRequest");
            final DecorateTitlesRequest.Builder builder = new DecorateTitlesRequest.Builder();

            // Walks the object's keys in the order the tree returns them, looking each value up by
            // name.
            for (final Iterator<String> it = rootNode.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode node = rootNode.get(fieldName);

                try {
                    switch(fieldName) {
                         case "osLocale":
                            // node.isNull() marks an explicit JSON null, which becomes null in the
                            // builder and absent in the request.
                            builder.osLocale = (node.isNull() ? null : mStringParser.parse(node));
                            break;
                        case "deviceId":
                            builder.deviceId = (node.isNull() ? null : mStringParser.parse(node));
                            break;
                        case "currentTerritory":
                            builder.currentTerritory = (node.isNull() ? null : mStringParser.parse(node));
                            break;
                        case "marketplaceId":
                            builder.marketplaceId = (node.isNull() ? null : mMarketplaceIdParser.parse(node));
                            break;
                        case "recordTerritory":
                            builder.recordTerritory = (node.isNull() ? null : mStringParser.parse(node));
                            break;
                        case "clientIp":
                            builder.clientIp = (node.isNull() ? null : mIPAddressParser.parse(node));
                            break;
                        case "titleIds":
                            // The same list parser reads the array node, with StringParser applied
                            // to each element.
                            builder.titleIds = (node.isNull() ? null : mTitleIdListParser.parse(node));
                            break;
                        case "decorationScheme":
                            builder.decorationScheme = (node.isNull() ? null : mStringParser.parse(node));
                            break;
                        case "customerId":
                            builder.customerId = (node.isNull() ? null : mStringParser.parse(node));
                            break;
                        case "language":
                            builder.language = (node.isNull() ? null : mStringParser.parse(node));
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId = (node.isNull() ? null : mDeviceTypeIdParser.parse(node));
                            break;
                        // Unknown keys are ignored, since a tree needs no tokens consumed.
                        default :
                    }
                } catch (JsonContractException e) {
                    // The failed field stays null; if it is one of the four required fields, the
                    // checks below still catch it.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing DecorateTitlesRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These are the same required-field checks as the streaming path, so both entry points
            // accept and reject the same missing fields.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.titleIds, this, "titleIds");
            JsonParsingUtils.checkNotNull(builder.decorationScheme, this, "decorationScheme");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            return builder.build();
        }

        /**
         * Builds a list parser from StringParser, and its output is assigned directly to the
         * builder's ImmutableList field.
         */
        private final ListParser<String> mTitleIdListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * The marketplace, IP address and device type fields all refer to the one
         * StringParser.INSTANCE, so those values are read as ordinary strings.
         */
        private final SimpleParsers.StringParser mMarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mIPAddressParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mDeviceTypeIdParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * The ObjectMapper is handed on to JacksonJsonParserBase, and this class keeps no
         * reference to it.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }
    }
}
