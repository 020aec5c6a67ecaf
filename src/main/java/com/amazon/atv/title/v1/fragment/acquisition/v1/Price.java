/*
 * Holds a price amount and optional currency code as an immutable value and builds it from JSON.
 * Parser has a streaming path and a tree path; each is wrapped in a ServiceTypesProxy trace and
 * fills a Builder before calling build. A field that raises JsonContractException is reported and
 * skipped, so the other field can still be read. Because value is a primitive float, a price whose
 * amount was missing or null reads as 0.0.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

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

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class Price
{

    /**
     * Defaults to 0.0f when "value" is missing, null or fails to parse, so a zero price and an
     * absent one look the same.
     */
    public final float value;

    public final Optional<String> currencyCode;

    /**
     * Private, so instances come from Builder.build; fromNullable turns an unset currency code
     * into absent.
     */
    private Price(final Price.Builder builder) {
        value = builder.value;
        currencyCode = Optional.fromNullable(builder.currencyCode);
    }
    @Override
    public boolean equals(final java.lang.Object obj){
        if (obj == this) return true;
        if (!(obj instanceof Price)) return false;
        final Price cast = (Price) obj;
        // The float is boxed to Float, whose equals compares bit patterns. So two NaN values count
        // as equal, while 0.0f and -0.0f do not.
        if (!Objects.equal(value, cast.value)){
            return false;
        }
        if (!Objects.equal(currencyCode, cast.currencyCode)){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals; the boxed Float hash keeps NaN and signed zero
        // consistent with that equals.
        return Objects.hashCode(value, currencyCode);
    }

    @Override
    public java.lang.String toString() {
        return MoreObjects.toStringHelper(this)
                .add("value", value)
                .add("currencyCode", currencyCode)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<Price> {
        
        private final SimpleParsers.StringParser mbasicStringParser;
        

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private Price parseInternal(@Nonnull final JsonParser parser) throws java.io.IOException, JsonParseException, JsonContractException {
            final Price.Builder builder = new Price.Builder();

            // Precondition: the parser must be on the object's opening token; Offer's parser
            // advances onto the value before calling here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken jsonToken = parser.getCurrentToken();
                    try {switch(fieldName) {
                        case "value":
                            if(JsonToken.VALUE_NULL == jsonToken){
                                    // Thrown so the catch below reports it. For example,
                                    // {"value":null,"currencyCode":"X"} still yields currencyCode
                                    // "X", with value left at 0.0.
                                    throw new JsonContractException("primitive field value can't be null");
                                }
                            // If "value" appears twice, the later number overwrites the earlier
                            // one in the Builder.
                            builder.value = SimpleParsers.parsePrimitiveFloat(parser);
                            break;
                        case "currencyCode":
                                builder.currencyCode = JsonToken.VALUE_NULL == jsonToken ? null : mbasicStringParser.parse(parser);
                                break;
                        default:
                            // An unknown object or array is skipped to its end; a scalar is
                            // already consumed.
                            parser.skipChildren();
                        }} catch (final JsonContractException exception) {
                            // Only JsonContractException is caught here; read errors and malformed
                            // JSON still propagate out of parse.
                            parser.skipChildren();
                            ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing Price so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                }
            }

            final Price result = builder.build();

            return result;
        }

        @Nonnull
        private Price parseInternal(@Nonnull final JsonNode tree) throws java.io.IOException, JsonContractException {
            // Outside the per-field try, so a non-object node fails the whole call instead of
            // producing a zero price.
            JsonParsingUtils.throwIfNotObject(tree, "Price");
            final Price.Builder builder = new Price.Builder();
            final java.util.Iterator<String> treeFieldIterator = tree.fieldNames();
            while (treeFieldIterator.hasNext()) {
                final String fieldName = treeFieldIterator.next();
                final JsonNode node = tree.get(fieldName);
                try {
                    switch(fieldName) {
                    case "value":
                        // Same null rule as the streaming path. The tree path has no cursor, so
                        // the catch needs no skipChildren.
                        if(node.isNull()){
                                throw new JsonContractException("primitive field value can't be null");
                            }
                        builder.value = SimpleParsers.parsePrimitiveFloat(node);
                        break;
                    case "currencyCode":
                            builder.currencyCode = node.isNull() ? null : mbasicStringParser.parse(node);
                            break;
                    default:
                        break;
                    }} catch (final JsonContractException exception) {
                        ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing Price so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
    
            }

            final Price result = builder.build();

            return result;
        }

        @Override
        @Nonnull
        public Price parse(@Nonnull final JsonParser parser) throws java.io.IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The finally block ends the "Price:Parse" trace even when parseInternal throws.
            final Object metricTrace = serviceTypesProxy.beginTrace("Price:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(metricTrace);
            }
        }

        @Override
        @Nonnull
        public Price parse(@Nonnull final JsonNode tree) throws java.io.IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object metricTrace = serviceTypesProxy.beginTrace("Price:ParseTree");
            try {
                return parseInternal(tree);            
            } finally {
                serviceTypesProxy.endTrace(metricTrace);
            }
        }
    }

    
    /**
     * Fields start at 0.0f and null and are public and mutable. Each build call makes a new Price
     * from the current values.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public float value;
        
        public String currencyCode;
	
        public Price build() {
            return new Price(this);
        }
    }
}
