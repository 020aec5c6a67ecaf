/*
 * Models a browse-restrictions request that adds a kid-friendly flag, a required BrowseType and an
 * only-allowed-ratings flag to the marketplace, client and customer fields inherited from
 * CustomerClientRequest. The nested Parser reads a JSON object from either a streaming JsonParser
 * or a JsonNode tree into the builder, sending marketplaceId and customerId to a string parser,
 * client to Client.Parser and type to an enum parser. A field whose parse raises a contract
 * exception is reported through ServiceTypesProxy and skipped. After the loop the parser checks
 * the required fields, and the constructor separately refuses a null type.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * type is the only field the constructor enforces; the two booleans default to false when the
 * builder never sets them.
 */
public class GetBrowseRestrictionsRequest extends CustomerClientRequest {
    public final boolean kidFriendly;

    @Nonnull
    public final BrowseType type;

    public final boolean onlyAllowedRatings;

    /**
     * Extends the parent builder so one object carries both inherited and local fields; the flags
     * start false and type starts null, which build() rejects.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends CustomerClientRequest.Builder {
        public boolean kidFriendly;

        @Nullable
        public BrowseType type;

        public boolean onlyAllowedRatings;

        public GetBrowseRestrictionsRequest build() {
            return new GetBrowseRestrictionsRequest(this);
        }
    }

    /**
     * super(builder) copies the inherited fields first; a null type then makes Preconditions throw
     * NullPointerException with the given message, so no instance is created.
     */
    private GetBrowseRestrictionsRequest(@Nonnull final Builder builder) {
        super(builder);
        this.kidFriendly = builder.kidFriendly;
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.onlyAllowedRatings = builder.onlyAllowedRatings;
    }

    /**
     * Combines super.equals with the three local fields; hashCode mixes super.hashCode() with the
     * same fields, so equal requests hash alike.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetBrowseRestrictionsRequest)) {
            return false;
        }
        final GetBrowseRestrictionsRequest o = (GetBrowseRestrictionsRequest)obj;
        return super.equals(o) && Objects.equal(this.kidFriendly, o.kidFriendly) && Objects.equal(this.type, o.type) && Objects.equal(this.onlyAllowedRatings, o.onlyAllowedRatings);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.kidFriendly, this.type, this.onlyAllowedRatings);
    }

    /**
     * Only the three local fields are listed; inherited values such as marketplaceId do not appear
     * in the output.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("kidFriendly", this.kidFriendly);
        helper.add("type", this.type);
        helper.add("onlyAllowedRatings", this.onlyAllowedRatings);
        return helper.toString();
    }

    /**
     * Both string fields share the StringParser singleton, and the BrowseType enum parser is built
     * once and reused for every call.
     */
    public static class Parser extends JacksonJsonParserBase<GetBrowseRestrictionsRequest> {
        private final Client.Parser mClientParser;

        private final SimpleParsers.StringParser mmarketplaceIdParser;

        private final SimpleParsers.StringParser mlegacyCustomerIdParser;

        private final EnumParser<BrowseType> mbrowseTypeParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mClientParser = new Client.Parser(mapper);
            this.mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mlegacyCustomerIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mbrowseTypeParser = EnumParser.newParser(BrowseType.class);
        }

        @Nonnull
        private GetBrowseRestrictionsRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The stream must already be on this object's START_OBJECT token; any other position
            // is rejected before reading keys.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    token = parser.nextToken(); // go to the value
                    // The value token lets a JSON null leave a reference field null without
                    // calling its parser, while the primitive flags below treat null as a contract
                    // error.
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "marketplaceId":
                                builder.marketplaceId = (valueToken == JsonToken.VALUE_NULL) ? null : mmarketplaceIdParser.parse(parser);
                                break;
                            case "client":
                                builder.client = (valueToken == JsonToken.VALUE_NULL) ? null : mClientParser.parse(parser);
                                break;
                            case "kidFriendly":
                                // A boolean cannot hold null, so an explicit null raises a
                                // contract exception that the handler below logs; the flag keeps
                                // its default, so {"kidFriendly": null} ends with kidFriendly
                                // false rather than a failed parse.
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field kidFriendly can't be null");
                                }
                                builder.kidFriendly = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "type":
                                // If the enum parser raises a contract exception, the handler logs
                                // it and type stays null, which the checks after the loop and the
                                // constructor then act on.
                                builder.type = (valueToken == JsonToken.VALUE_NULL) ? null : mbrowseTypeParser.parse(parser);
                                break;
                            case "customerId":
                                // The JSON key customerId is read with the field named for the
                                // legacy id and stored in the inherited customerId builder field.
                                builder.customerId = (valueToken == JsonToken.VALUE_NULL) ? null : mlegacyCustomerIdParser.parse(parser);
                                break;
                            case "onlyAllowedRatings":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field onlyAllowedRatings can't be null");
                                }
                                builder.onlyAllowedRatings = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            default:
                                // skipChildren passes over an unknown object or array value and is
                                // a no-op for scalars, so the next token is the following field
                                // name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jce) {
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing GetBrowseRestrictionsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = parser.nextToken();
            }

            // Required-field checks run once the whole object has been read, so a key that never
            // appeared is caught here; the two boolean flags are boxed for the call and therefore
            // arrive as non-null values.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.kidFriendly, this, "kidFriendly");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.onlyAllowedRatings, this, "onlyAllowedRatings");
            // build() enforces type again, so if the checks above return with type still null,
            // construction throws NullPointerException.
            final GetBrowseRestrictionsRequest result = builder.build();
            return result;
        }

        @Nonnull
        private GetBrowseRestrictionsRequest parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // The tree path only requires an object node; there is no token position to check.
            JsonParsingUtils.throwIfNotObject(jsonNode, /*targetType*/"GetBrowseRestrictionsRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldIterator = jsonNode.fieldNames();
            while (fieldIterator.hasNext()) {
                String fieldName = fieldIterator.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "marketplaceId":
                            builder.marketplaceId = fieldNode.isNull() ? null : mmarketplaceIdParser.parse(fieldNode);
                            break;
                        case "client":
                            builder.client = fieldNode.isNull() ? null : mClientParser.parse(fieldNode);
                            break;
                        case "kidFriendly":
                            // Same null rule as the streaming path, with fieldNode.isNull()
                            // detecting the JSON null; the caught exception leaves the flag false.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field kidFriendly can't be null");
                            }
                            builder.kidFriendly = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        case "type":
                            builder.type = fieldNode.isNull() ? null : mbrowseTypeParser.parse(fieldNode);
                            break;
                        case "customerId":
                            builder.customerId = fieldNode.isNull() ? null : mlegacyCustomerIdParser.parse(fieldNode);
                            break;
                        case "onlyAllowedRatings":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field onlyAllowedRatings can't be null");
                            }
                            builder.onlyAllowedRatings = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        // Unknown keys are ignored; the tree is fully in memory, so nothing needs
                        // skipping.
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing GetBrowseRestrictionsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the streaming path, applied after every key in the
            // tree has been visited.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.kidFriendly, this, "kidFriendly");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.onlyAllowedRatings, this, "onlyAllowedRatings");
            final GetBrowseRestrictionsRequest result = builder.build();
            return result;
        }

        @Override
        @Nonnull
        public GetBrowseRestrictionsRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace span whether the streaming parse returns or throws.
            final Object traceToken = serviceTypesProxy.beginTrace("GetBrowseRestrictionsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public GetBrowseRestrictionsRequest parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // A distinct trace name separates tree parses from streaming parses.
            final Object traceToken = serviceTypesProxy.beginTrace("GetBrowseRestrictionsRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
