/*
 * Holds the lowest purchase price and lowest rental price read from a JSON object, and builds it
 * from either a streaming JsonParser or an already parsed JsonNode tree. Both parse paths fill a
 * mutable Builder field by field. They hand each price value to one shared Price.Parser and finish
 * with build, which wraps each field in an Optional. A field whose value fails with a
 * JsonContractException is reported and left unset, so the rest of the object still parses.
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

public class PriceSummaries {
    /**
     * Absent when the JSON omits the field, holds an explicit null, or its value failed to parse;
     * only a non-null value that parses gives a present Price.
     */
    @Nonnull
    public final Optional<Price> lowestPurchasePrice;

    @Nonnull
    public final Optional<Price> lowestRentalPrice;

    /**
     * Reads the builder's fields as they are at this moment and turns each null into
     * Optional.absent(); the builder keeps no reference to the result, so it can be changed and
     * built again.
     */
    private PriceSummaries(Builder builder_) {
        lowestPurchasePrice = Optional.fromNullable(builder_.lowestPurchasePrice);
        lowestRentalPrice = Optional.fromNullable(builder_.lowestRentalPrice);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PriceSummaries)) {
            return false;
        }
        PriceSummaries o = (PriceSummaries)obj;
        // Compares the Optional wrappers, so two summaries are equal when each price is absent in
        // both, or present in both and equal by Price.equals.
        return Objects.equal(lowestPurchasePrice, o.lowestPurchasePrice) &&
                Objects.equal(lowestRentalPrice, o.lowestRentalPrice);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(lowestPurchasePrice,
    lowestRentalPrice);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("lowestPurchasePrice", lowestPurchasePrice)
                .add("lowestRentalPrice", lowestRentalPrice)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Null means no price; the parsers leave a field null when it is missing, null in the
         * JSON, or fails to parse.
         */
        public Price lowestPurchasePrice;
        public Price lowestRentalPrice;

        public PriceSummaries build() {
            return new PriceSummaries(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PriceSummaries> {
        /**
         * Created once per Parser from the same ObjectMapper and used for both price fields on
         * both parse paths.
         */
        private final Price.Parser mPriceParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mPriceParser = new Price.Parser(objectMapper);
        }

        @SuppressWarnings("PMD.NPathComplexity")
        @Nonnull
        private PriceSummaries parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must already sit on the object's opening brace; the loop then advances
            // token by token until the validator reports that the tokens have left the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken currentToken = jp.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = jp.nextToken()) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
            
                final String fieldName = jp.getCurrentName();
                // Moves from the field name onto its value, so fieldToken is the value's first
                // token and the nested Price parser starts reading there.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try {
                    switch(fieldName) {
            
                        case "lowestPurchasePrice":
                        {
                            // An explicit JSON null is stored as null without calling the Price
                            // parser; any other value is handed to it. If a key appears twice, the
                            // later value overwrites the earlier one.
                            builder.lowestPurchasePrice = 
                                
                            ((fieldToken == JsonToken.VALUE_NULL) ?
                            null : 
                            mPriceParser.parse(jp)
                            )
                            ;
                        }
                        break;
            
                        case "lowestRentalPrice":
                        {
                            builder.lowestRentalPrice = 
                                
                            ((fieldToken == JsonToken.VALUE_NULL) ?
                            null : 
                            mPriceParser.parse(jp)
                            )
                            ;
                        }
                        break;
            
                        default: {
                            // Unknown fields are skipped whole: skipChildren jumps past a nested
                            // object or array to its closing token and does nothing for a scalar,
                            // so the next loop step lands on the following field name.
                            jp.skipChildren();
                        }
                        break;
                    }
                }
                catch (final JsonContractException ex) {
                    // The rest of the failed value is skipped if the parser still sits on its
                    // opening token, and the error is reported instead of thrown. That field stays
                    // null while the loop carries on; IOException and other exceptions still
                    // propagate.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " + PriceSummaries.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @SuppressWarnings("PMD.NPathComplexity")
        @Nonnull
        private PriceSummaries parseInternal(@Nonnull final JsonNode nodeRoot) throws IOException, JsonContractException {
            // The root is checked before the builder is created or any field is read; fields are
            // then visited in the tree's own order.
            JsonParsingUtils.throwIfNotObject(nodeRoot, PriceSummaries.class.getSimpleName());

            final Builder builder = new Builder();

            Iterator<String> fieldNamesIter = nodeRoot.fieldNames();
            while (fieldNamesIter.hasNext()) {
                final String fieldName = fieldNamesIter.next();

                final JsonNode node = nodeRoot.get(fieldName);
                try {
                    switch(fieldName) {
                    case "lowestPurchasePrice":
                    {
                        
                        // Same null rule as the streaming path: a NullNode becomes null, and any
                        // other node goes to the tree overload of Price.Parser.
                        builder.lowestPurchasePrice = 
                        
                        
                            ((node.isNull()) ?
                                null :
                                mPriceParser.parse(node)
                            )
                        
                        ;
                    }
                    break;
                    case "lowestRentalPrice":
                    {
                        
                        builder.lowestRentalPrice = 
                        
                        
                            ((node.isNull()) ?
                                null :
                                mPriceParser.parse(node)
                            )
                        
                        ;
                    }
                    break;
                    // A tree node has no cursor to move past, so unknown fields are simply
                    // ignored.
                    default:
                    break;
                    }
                }
                    catch (final JsonContractException ex){
                    // Reported per field without skipChildren, because tree fields are fetched by
                    // name rather than read from a stream.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " + PriceSummaries.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public PriceSummaries parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes whether parseInternal returns or throws.
            final Object timer = serviceTypesProxy.beginTrace("PriceSummaries:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(timer);
            }
        }

        @Nonnull
        @Override
        public PriceSummaries parse(@Nonnull final JsonNode treeNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // A separate trace name keeps tree parsing apart from streaming parsing.
            final Object timer = serviceTypesProxy.beginTrace("PriceSummaries:ParseTree");
            
            try {
                return parseInternal(treeNode);
            } finally {
                serviceTypesProxy.endTrace(timer);
            }
        }
    }
}
