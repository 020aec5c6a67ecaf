/*
 * Turns a JSON object holding a marketplaceId string and an asins string array into an immutable
 * request, reading from either a streaming JsonParser or a JsonNode tree. It extends
 * MarketplaceRequest: marketplaceId lives on the parent builder and reaches the parent
 * constructor, while this class adds the asins list. Each public parse method wraps its private
 * parseInternal twin in a ServiceTypesProxy trace. Both twins fill a Builder, check marketplaceId
 * and then asins, and build. The private constructor rejects a null asins list again, so
 * hand-built requests obey the same rule.
 */
package com.amazon.atv.parentalcontrols.catalog;

import com.amazon.atv.parentalcontrols.MarketplaceRequest;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Request to get product info for the provided asins.
 */
public class GetProductInfoRequest extends MarketplaceRequest {

    /**
     * Keeps a list parser for asins, built from the shared string parser, and a string parser for
     * marketplaceId.
     */
    public static class Parser extends JacksonJsonParserBase<GetProductInfoRequest> {

        @Nonnull
        private final ListParser<String> asinsListParser;
        @Nonnull
        private final SimpleParsers.StringParser marketplaceIdParser;

        /**
         * ListParser.newParser wraps the element parser, so each array element is read as a
         * string.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.asinsListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            this.marketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Must be called with the parser on the object's opening token. It reads name and value
         * pairs in any order until the validator reports that the object has ended.
         */
        @Nonnull
        private GetProductInfoRequest parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder result;
            result = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            for (JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jsonParser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Moves from the field name onto its value, so the chosen parser or
                    // skipChildren starts there.
                    jsonParser.nextToken();
                    final JsonToken fieldValue = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "marketplaceId":
                                // An explicit null stores null, which the required check after the
                                // loop then catches. A repeated key overwrites the earlier value.
                                result.marketplaceId = fieldValue == JsonToken.VALUE_NULL ? null
                                    : this.marketplaceIdParser.parse(jsonParser);
                                break;
                            case "asins":
                                // The whole array is handed to the list parser, and its result is
                                // kept on the builder as an ImmutableList.
                                result.asins = fieldValue == JsonToken.VALUE_NULL ? null
                                    : this.asinsListParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown fields are skipped whole: skipChildren passes over
                                // nested objects and arrays and does nothing for scalars.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // If a value is rejected while the parser is still on its opening token,
                        // skipping here moves past it. The error is reported rather than rethrown,
                        // so other fields still parse.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e,
                            fieldName + " failed to parse when parsing GetProductInfoRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // These checks run only after every field has been seen, marketplaceId first and then
            // asins. For input such as {"asins":["a"]}, the marketplaceId check is the one that
            // reports the gap.
            JsonParsingUtils.checkNotNull(result.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(result.asins, this, "asins");

            return result.build();
        }

        /**
         * Tree twin with the same field rules. Child nodes are parsed directly, so no skipping is
         * needed on failure.
         */
        @Nonnull
        private GetProductInfoRequest parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetProductInfoRequest");
            final Builder result = new Builder();
            final Iterator<String> it = jsonNode.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "marketplaceId":
                            result.marketplaceId = fieldValue.isNull() ? null
                                : this.marketplaceIdParser.parse(fieldValue);
                            break;
                        case "asins":
                            // A null node stores null, and a failing list parse leaves asins
                            // unset; the checks below catch both cases.
                            result.asins = fieldValue.isNull() ? null
                                : this.asinsListParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e,
                        fieldName + " failed to parse when parsing GetProductInfoRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(result.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(result.asins, this, "asins");
            return result.build();
        }

        /**
         * Traces the streaming parse. The finally block ends the trace whether parsing returns or
         * throws.
         */
        @Nonnull
        @Override
        public GetProductInfoRequest parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            final Object handle = instance.beginTrace("GetProductInfoRequest:Parse");
            try {
                return this.parseInternal(jsonParser);
            } finally {
                instance.endTrace(handle);
            }
        }

        /**
         * Tree entry point, traced under its own ParseTree label.
         */
        @Nonnull
        @Override
        public GetProductInfoRequest parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            final Object handle = instance.beginTrace("GetProductInfoRequest:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            } finally {
                instance.endTrace(handle);
            }
        }
    }

    /**
     * Adds asins to the inherited builder, whose marketplaceId field both parsers fill. It is not
     * thread safe, and build() leaves validation to the constructors.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends MarketplaceRequest.Builder {
        public ImmutableList<String> asins;

        public GetProductInfoRequest build() {
            return new GetProductInfoRequest(this);
        }
    }

    /**
     * Asins for which product info is requested.
     */
    @Nonnull
    public final ImmutableList<String> asins;

    /**
     * After the identity and type checks, the parent's equals must also agree before asins are
     * compared.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof GetProductInfoRequest)) {
            return false;
        } else if (!super.equals(obj)) {
            return false;
        }
        final GetProductInfoRequest that = (GetProductInfoRequest)obj;
        return Objects.equal(asins, that.asins);
    }

    /**
     * Mixes the parent's hash with asins, matching equals, which also defers to the parent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), asins);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("asins", asins)
                .toString();
    }

    /**
     * The parent constructor runs first with the same builder. Guava's checkNotNull then throws
     * NullPointerException with the given message if asins is null.
     */
    private GetProductInfoRequest(final GetProductInfoRequest.Builder builder) {
        super(builder);
        this.asins = Preconditions.checkNotNull(builder.asins, "Unexpected null field: asins");
    }
}
