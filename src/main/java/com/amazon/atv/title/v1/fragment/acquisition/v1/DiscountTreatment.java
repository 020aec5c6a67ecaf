/*
 * Models a discount on a title as an optional original Price and builds it from JSON. The Parser
 * accepts a streaming JsonParser or a JsonNode tree, hands the originalPrice value to
 * Price.Parser, and fills a Builder whose build() wraps the result in an Optional. Both entry
 * points bracket parsing in a ServiceTypesProxy trace that is ended in a finally block. No field
 * is required, so an empty object {} parses to a treatment with originalPrice absent.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
 * Discount treatment of a title, holding its original price.
 */
public class DiscountTreatment {

    /**
     * Absent when originalPrice was missing, explicitly null, or failed to parse; these cases are
     * not told apart.
     */
    public final Optional<Price> originalPrice;

    private DiscountTreatment(final Builder builder) {
        this.originalPrice = Optional.fromNullable(builder.originalPrice);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DiscountTreatment)) {
            return false;
        }
        final DiscountTreatment that = (DiscountTreatment) obj;
        // Equality rests on the single Optional, so two treatments that both lack a price are
        // equal.
        return Objects.equal(this.originalPrice, that.originalPrice);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hashCode(originalPrice);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("originalPrice", originalPrice)
            .toString();
    }

    /**
     * Unsynchronized mutable builder: set originalPrice directly, then call build().
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        @Nullable
        public Price originalPrice;

        public Builder() {
        }

        @Nonnull
        public DiscountTreatment build() {
            return new DiscountTreatment(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<DiscountTreatment> {

        /**
         * Created once per Parser and reused for every originalPrice value.
         */
        private final Price.Parser mPriceParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mPriceParser = new Price.Parser(objectMapper);
        }

        /** {@inheritDoc} */
        @Nonnull
        @Override
        public DiscountTreatment parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object transaction = proxy.beginTrace("DiscountTreatment:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(transaction);
            }
        }

        /** {@inheritDoc} */
        @Nonnull
        @Override
        public DiscountTreatment parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object transaction = proxy.beginTrace("DiscountTreatment:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(transaction);
            }
        }

        /**
         * Requires jp on this value's START_OBJECT. Example: {"originalPrice":null,"note":{"a":1}}
         * stores null for the price, skips the nested "note" object with skipChildren, and yields
         * a treatment with originalPrice absent.
         */
        @Nonnull
        private DiscountTreatment parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {

            DiscountTreatment.Builder builder = new DiscountTreatment.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();
            for ( ; JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = jp.getCurrentName();
                // Advances onto the value token so both the null test and Price.Parser see the
                // value's first token.
                jp.nextToken();
                JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "originalPrice":
                            builder.originalPrice = currentToken == JsonToken.VALUE_NULL ? null : mPriceParser.parse(jp);
                        break;
                        default:
                            jp.skipChildren();
                    }
                }
                catch (JsonContractException ex) {
                    // Skips the failing value when jp still rests on its opening token, so the
                    // next field can be read; originalPrice keeps whatever it held before.
                    jp.skipChildren();
                    ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    // Only JsonContractException is reported and tolerated; I/O and syntax errors
                    // still end the parse.
                    proxy.exception(ex, fieldName + " failed to parse when parsing DiscountTreatment so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            // Unlike AcquisitionFragmentV1, no required-field check runs before building.
            return builder.build();
        }
        
        /**
         * Rejects a non-object node first, then reads names in iteration order; any name other
         * than originalPrice is ignored.
         */
        @Nonnull
        private DiscountTreatment parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {

            JsonParsingUtils.throwIfNotObject(node, "DiscountTreatment");
            DiscountTreatment.Builder builder = new DiscountTreatment.Builder();
            Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                JsonNode child = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "originalPrice":
                            builder.originalPrice = child.isNull() ? null : mPriceParser.parse(child);
                            break;
                        default:
                    }
                }
                catch (JsonContractException ex) {
                    // A failure leaves originalPrice unset and iteration goes on.
                    ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
                    proxy.exception(ex, fieldName + " failed to parse when parsing DiscountTreatment so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }

            return builder.build();
        }
    } 
}
