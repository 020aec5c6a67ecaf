/*
 * Turns a JSON object holding a products array into an immutable response with a list of
 * RatedProduct values, reading from either a streaming JsonParser or a JsonNode tree. Each element
 * is read by a RatedProduct.Parser wrapped in a ListParser, built from the ObjectMapper given to
 * this parser. The public parse methods wrap their private parseInternal twins in a
 * ServiceTypesProxy trace. Each twin fills a Builder, requires products to be set, and builds. The
 * private constructor rejects a null list again for hand-built responses.
 */
package com.amazon.atv.parentalcontrols.catalog;

import com.amazon.atv.catalog.ratings.RatedProduct;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

public class GetProductInfoResponse {

    /**
     * Holds a single list parser, so the rules for parsing each element live in
     * RatedProduct.Parser, not here.
     */
    public static class Parser extends JacksonJsonParserBase<GetProductInfoResponse> {

        @Nonnull
        private final ListParser<RatedProduct> ratedProductsListParser;

        /**
         * The same ObjectMapper is passed to the base class and to the nested RatedProduct.Parser.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.ratedProductsListParser = ListParser.newParser(new RatedProduct.Parser(objectMapper));
        }

        /**
         * Needs the parser on the object's opening token. It reads pairs until the validator
         * reports the end of the object.
         */
        @Nonnull
        private GetProductInfoResponse parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder result;
            result = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            for (JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jsonParser.nextToken()) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Steps onto the value, so the list parser or skipChildren starts at the array
                    // or value token.
                    jsonParser.nextToken();
                    final JsonToken fieldValue = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "products":
                                // An explicit null stores null, which the required check after the
                                // loop then reports. A repeated products key replaces the earlier
                                // list.
                                result.products = fieldValue == JsonToken.VALUE_NULL ? null
                                    : this.ratedProductsListParser.parse(jsonParser);
                                break;
                            default:
                                // Unknown fields are skipped whole, nested objects and arrays
                                // included.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // A rejected products array is skipped if the parser still sits on its
                        // opening token. The error is then reported instead of rethrown, so any
                        // later fields are still read.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e,
                            fieldName + " failed to parse when parsing GetProductInfoResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // This check runs after the loop, so products may appear anywhere in the object. A
            // missing, null or failed products value leaves the field unset here unless an earlier
            // key set it.
            JsonParsingUtils.checkNotNull(result.products, this, "products");

            return result.build();
        }

        /**
         * Tree twin with the same rules. Each child node is parsed directly, so nothing is skipped
         * on failure.
         */
        @Nonnull
        private GetProductInfoResponse parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetProductInfoResponse");
            final Builder result = new Builder();
            final Iterator<String> it = jsonNode.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "products":
                            // A JSON null maps to null, and a failed list parse is reported below;
                            // either way, the required check decides the outcome.
                            result.products = fieldValue.isNull() ? null
                                : this.ratedProductsListParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e,
                        fieldName + " failed to parse when parsing GetProductInfoResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(result.products, this, "products");
            return result.build();
        }

        /**
         * Traces the streaming parse. The finally block closes the trace even when parsing throws.
         */
        @Nonnull
        @Override
        public GetProductInfoResponse parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            final Object handle = instance.beginTrace("GetProductInfoResponse:Parse");
            try {
                return this.parseInternal(jsonParser);
            } finally {
                instance.endTrace(handle);
            }
        }

        /**
         * Tree entry point, traced under a separate ParseTree label.
         */
        @Nonnull
        @Override
        public GetProductInfoResponse parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            final Object handle = instance.beginTrace("GetProductInfoResponse:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            } finally {
                instance.endTrace(handle);
            }
        }
    }

    /**
     * Mutable staging object. build() does not validate, leaving the null check to the
     * constructor.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ImmutableList<RatedProduct> products;

        public GetProductInfoResponse build() {
            return new GetProductInfoResponse(this);
        }
    }

    /**
     * List of rated products.
     */
    @Nonnull
    public final ImmutableList<RatedProduct> products;

    /**
     * Equality and hashing use the products list only, through Guava's null-tolerant helpers.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof GetProductInfoResponse)) {
            return false;
        }
        final GetProductInfoResponse that = (GetProductInfoResponse)obj;
        return Objects.equal(products, that.products);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(products);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("products", products)
                .toString();
    }

    /**
     * Guava's checkNotNull throws NullPointerException with the given message when products is
     * null, for example for new Builder().build().
     */
    private GetProductInfoResponse(final Builder builder) {
        this.products = Preconditions.checkNotNull(builder.products, "Unexpected null field: products");
    }
}
