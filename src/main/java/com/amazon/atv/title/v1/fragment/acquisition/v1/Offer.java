/*
 * Represents a purchasable offer: an optional current price, display treatments, metadata, offer
 * ASIN and offer token. It also parses that offer from JSON. Parser composes the Price, Metadata
 * and DisplayTreatments parsers and a shared string parser, dispatching on each field name. It
 * works either on a streaming JsonParser, which the nested parsers advance in place, or on a
 * JsonNode tree, where each field's node is handed over. Every field goes through a Builder, and
 * Optional.fromNullable in the constructor turns unset fields into absent values. A
 * JsonContractException from one field is reported and that field is left out, while parsing
 * continues with the rest.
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

public class Offer
{

    /**
     * All five fields are Optional. A missing key, a JSON null and a field whose parse failed all
     * end up absent.
     */
    public final Optional<com.amazon.atv.title.v1.fragment.acquisition.v1.Price> currentPrice;

    public final Optional<com.amazon.atv.title.v1.fragment.acquisition.v1.DisplayTreatments> displayTreatments;

    public final Optional<com.amazon.atv.title.v1.fragment.acquisition.v1.Metadata> metadata;

    public final Optional<String> offerAsin;

    public final Optional<String> offerToken;

    /**
     * Protected rather than private, so a subclass can also be constructed from an Offer.Builder.
     */
    protected Offer(final Offer.Builder builder) {
        currentPrice = Optional.fromNullable(builder.currentPrice);
        displayTreatments = Optional.fromNullable(builder.displayTreatments);
        metadata = Optional.fromNullable(builder.metadata);
        offerAsin = Optional.fromNullable(builder.offerAsin);
        offerToken = Optional.fromNullable(builder.offerToken);
    }
    @Override
    public boolean equals(final java.lang.Object obj){
        if (obj == this) return true;
        if (!(obj instanceof Offer)) return false;
        final Offer cast = (Offer) obj;
        // Optional equality compares the wrapped values. Two offers are therefore equal only when
        // their nested Price, DisplayTreatments and Metadata are equal by those classes' own
        // equals.
        if (!Objects.equal(currentPrice, cast.currentPrice)){
            return false;
        }
        if (!Objects.equal(displayTreatments, cast.displayTreatments)){
            return false;
        }
        if (!Objects.equal(metadata, cast.metadata)){
            return false;
        }
        if (!Objects.equal(offerAsin, cast.offerAsin)){
            return false;
        }
        if (!Objects.equal(offerToken, cast.offerToken)){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, keeping equal offers in the same hash
        // bucket.
        return Objects.hashCode(currentPrice, displayTreatments, metadata, offerAsin, offerToken);
    }

    @Override
    public java.lang.String toString() {
        return MoreObjects.toStringHelper(this)
                .add("currentPrice", currentPrice)
                .add("displayTreatments", displayTreatments)
                .add("metadata", metadata)
                .add("offerAsin", offerAsin)
                .add("offerToken", offerToken)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<Offer> {
        
        /**
         * Each nested parser is built once in the constructor with the same ObjectMapper, and
         * reused for every Offer parsed.
         */
        private final com.amazon.atv.title.v1.fragment.acquisition.v1.Price.Parser mPriceParser;
        
        private final com.amazon.atv.title.v1.fragment.acquisition.v1.Metadata.Parser mMetadataParser;
        
        /**
         * One string parser instance serves both offerAsin and offerToken.
         */
        private final SimpleParsers.StringParser mbasicStringParser;
        
        private final com.amazon.atv.title.v1.fragment.acquisition.v1.DisplayTreatments.Parser mDisplayTreatmentsParser;
        

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mPriceParser = new com.amazon.atv.title.v1.fragment.acquisition.v1.Price.Parser(objectMapper);
            mMetadataParser = new com.amazon.atv.title.v1.fragment.acquisition.v1.Metadata.Parser(objectMapper);
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
            mDisplayTreatmentsParser = new com.amazon.atv.title.v1.fragment.acquisition.v1.DisplayTreatments.Parser(objectMapper);
        }

        @Nonnull
        private Offer parseInternal(@Nonnull final JsonParser parser) throws java.io.IOException, JsonParseException, JsonContractException {
            final Offer.Builder builder = new Offer.Builder();

            // Precondition: the parser must be on the object's opening token. A nested Offer is
            // therefore handed in positioned on its value, not on its field name.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value, so a nested parser such as mPriceParser starts on the
                    // value's own opening token, as its own start check requires.
                    parser.nextToken();
                    final JsonToken jsonToken = parser.getCurrentToken();
                    try {switch(fieldName) {
                        case "currentPrice":
                                // A nested parse runs its own "Price:Parse" trace inside this
                                // Offer trace. It also handles bad fields inside the price itself,
                                // so those do not reach the catch here.
                                builder.currentPrice = JsonToken.VALUE_NULL == jsonToken ? null : mPriceParser.parse(parser);
                                break;
                        case "displayTreatments":
                                builder.displayTreatments = JsonToken.VALUE_NULL == jsonToken ? null : mDisplayTreatmentsParser.parse(parser);
                                break;
                        case "metadata":
                                builder.metadata = JsonToken.VALUE_NULL == jsonToken ? null : mMetadataParser.parse(parser);
                                break;
                        case "offerAsin":
                                // A repeated key is parsed again and replaces the earlier value in
                                // the Builder.
                                builder.offerAsin = JsonToken.VALUE_NULL == jsonToken ? null : mbasicStringParser.parse(parser);
                                break;
                        case "offerToken":
                                builder.offerToken = JsonToken.VALUE_NULL == jsonToken ? null : mbasicStringParser.parse(parser);
                                break;
                        default:
                            // Unknown fields are stepped over whole when they hold an object or
                            // array; scalar values need no skipping.
                            parser.skipChildren();
                        }} catch (final JsonContractException exception) {
                            // Reached only for JsonContractException; IOException and
                            // JsonParseException propagate and end the parse. When the parser
                            // still sits on the failed value's opening token, the whole value is
                            // skipped before the loop reads the next field.
                            parser.skipChildren();
                            ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing Offer so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                }
            }

            final Offer result = builder.build();

            return result;
        }

        @Nonnull
        private Offer parseInternal(@Nonnull final JsonNode tree) throws java.io.IOException, JsonContractException {
            // Runs outside the per-field try, so a non-object tree makes the whole call fail
            // rather than yielding an empty Offer.
            JsonParsingUtils.throwIfNotObject(tree, "Offer");
            final Offer.Builder builder = new Offer.Builder();
            final java.util.Iterator<String> treeFieldIterator = tree.fieldNames();
            while (treeFieldIterator.hasNext()) {
                final String fieldName = treeFieldIterator.next();
                final JsonNode node = tree.get(fieldName);
                try {
                    switch(fieldName) {
                    case "currentPrice":
                            builder.currentPrice = node.isNull() ? null : mPriceParser.parse(node);
                            break;
                    case "displayTreatments":
                            builder.displayTreatments = node.isNull() ? null : mDisplayTreatmentsParser.parse(node);
                            break;
                    case "metadata":
                            // The nested node goes straight to Metadata's tree parser, which
                            // starts its own "Metadata:ParseTree" trace.
                            builder.metadata = node.isNull() ? null : mMetadataParser.parse(node);
                            break;
                    case "offerAsin":
                            builder.offerAsin = node.isNull() ? null : mbasicStringParser.parse(node);
                            break;
                    case "offerToken":
                            builder.offerToken = node.isNull() ? null : mbasicStringParser.parse(node);
                            break;
                    default:
                        break;
                    }} catch (final JsonContractException exception) {
                        ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing Offer so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
    
            }

            final Offer result = builder.build();

            return result;
        }

        @Override
        @Nonnull
        public Offer parse(@Nonnull final JsonParser parser) throws java.io.IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The finally block ends the "Offer:Parse" trace whether parseInternal returns or
            // throws.
            final Object metricTrace = serviceTypesProxy.beginTrace("Offer:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(metricTrace);
            }
        }

        @Override
        @Nonnull
        public Offer parse(@Nonnull final JsonNode tree) throws java.io.IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object metricTrace = serviceTypesProxy.beginTrace("Offer:ParseTree");
            try {
                return parseInternal(tree);            
            } finally {
                serviceTypesProxy.endTrace(metricTrace);
            }
        }
    }

    
    /**
     * Public mutable fields starting as null. Each build call copies the current references into a
     * new Offer, so reusing the Builder does not change offers already built.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public Price currentPrice;
        
        public DisplayTreatments displayTreatments;
        
        public Metadata metadata;
        
        public String offerAsin;
        
        public String offerToken;
	
        public Offer build() {
            return new Offer(this);
        }
    }
}
