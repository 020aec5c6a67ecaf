/*
 * Models a catalog product that carries ratings, adding to Product an optional simplified rating,
 * an optional title, an optional list of ratings and an adult flag, and parses it from JSON. The
 * Parser reads either a streaming JsonParser or a JsonNode tree and fills a mutable Builder field
 * by field, handing each rating object to Rating.Parser. A field whose value breaks its contract
 * is reported through ServiceTypesProxy and left at its builder default while parsing moves on.
 * Only after every field is read are asin and adult checked, and build() then wraps the nullable
 * builder fields in Optional.
 */
package com.amazon.atv.catalog.ratings;

import com.amazon.atv.catalog.Product;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class RatedProduct extends Product {

    /**
     * Builder nulls become Optional.absent() here, so a JSON null, a missing key and a field that
     * failed to parse all end up absent; adult has no absent state and stays false unless the JSON
     * set it.
     */
    private RatedProduct(@Nonnull final Builder builder) {
        super(builder);
        this.simplifiedRating = Optional.fromNullable(builder.simplifiedRating);
        this.title = Optional.fromNullable(builder.title);
        this.ratings = Optional.fromNullable(builder.ratings);
        this.adult = builder.adult;
    }

    public final Optional<Rating> simplifiedRating;
    public final Optional<String> title;
    public final Optional<ImmutableList<Rating>> ratings;
    public final boolean adult;

    /**
     * Adds this class's four fields to Product's own equals check; Guava Optional compares by
     * content, so two absent titles are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RatedProduct)) {
            return false;
        }

        final RatedProduct that = (RatedProduct) obj;

        return super.equals(obj)
                && Objects.equal(this.simplifiedRating, that.simplifiedRating)
                && Objects.equal(this.title, that.title)
                && Objects.equal(this.ratings, that.ratings)
                && Objects.equal(this.adult, that.adult);
    }

    /**
     * Combines Product's hash with the same four fields equals compares, so equal objects hash
     * alike; adult is boxed to Boolean for the varargs call.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.simplifiedRating, this.title, this.ratings, this.adult);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("simplifiedRating", this.simplifiedRating)
                .add("title", this.title)
                .add("ratings", this.ratings)
                .add("adult", this.adult)
                .toString();
    }

    /**
     * Parser assigns these public fields directly, and asin is inherited from Product.Builder;
     * unset reference fields stay null and adult stays false until build().
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Product.Builder {
        public Rating simplifiedRating;
        public String title;
        public ImmutableList<Rating> ratings;
        public boolean adult;

        @Override
        public RatedProduct build() {
            return new RatedProduct(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<RatedProduct> {

        /**
         * Used only for the single simplifiedRating object; the ratings array gets its own
         * Rating.Parser instance, wrapped in the ListParser below.
         */
        private final Rating.Parser mRatingParser;
        private final ListParser<Rating> mratingsListParser;
        private final SimpleParsers.StringParser mbasicStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mRatingParser = new Rating.Parser(objectMapper);
            this.mratingsListParser = ListParser.newParser(new Rating.Parser(objectMapper));
            this.mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Expects the parser to sit on the object's START_OBJECT token and consumes tokens field
         * by field until the inside-object check ends the loop. Each known field is read by its
         * sub-parser, and a repeated key overwrites the earlier value because each occurrence
         * assigns again.
         */
        @Nonnull
        private RatedProduct parseInternal(@Nonnull final JsonParser json)
                throws IOException, JsonParseException, JsonContractException {
            final RatedProduct.Builder builder = new RatedProduct.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, json.getCurrentToken(), json);
            for (JsonToken token = json.nextToken(); JsonValidator.isInsideObject(token); token = json.nextToken()) {
                switch (token) {
                    case FIELD_NAME:
                        final String fieldName = json.getCurrentName();

                        json.nextToken(); // move to the value
                        final JsonToken valueToken = json.getCurrentToken();

                        try {
                            switch (fieldName) {
                                case "simplifiedRating":
                                    // The null check runs before the sub-parser, so a JSON null
                                    // never reaches Rating.Parser, whose streaming path requires a
                                    // START_OBJECT token.
                                    builder.simplifiedRating = valueToken == JsonToken.VALUE_NULL ? null : this.mRatingParser.parse(json);
                                    break;
                                case "title":
                                    builder.title = valueToken == JsonToken.VALUE_NULL ? null : this.mbasicStringParser.parse(json);
                                    break;
                                case "ratings":
                                    builder.ratings = valueToken == JsonToken.VALUE_NULL ? null : this.mratingsListParser.parse(json);
                                    break;
                                case "adult":
                                    // primitive field, so null is not accepted
                                    if (valueToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field adult can't be null");
                                    }
                                    builder.adult = SimpleParsers.parsePrimitiveBoolean(json);
                                    break;
                                case "asin":
                                    builder.asin = valueToken == JsonToken.VALUE_NULL ? null : this.mbasicStringParser.parse(json);
                                    break;
                                default:
                                    // skip parsing the child
                                    json.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            // If a sub-parser failed while the parser still sits on the value's
                            // opening brace or bracket, skipChildren jumps to the matching close
                            // so the loop resumes at the next field; on a scalar it does nothing.
                            // Example: {"asin":"A","adult":null,"title":"T"} reports the adult
                            // failure, leaves adult false, still reads title T and goes on to
                            // build with asin A.
                            json.skipChildren();
                            // Report the failure and continue with the next field.
                            ServiceTypesProxy.getInstance().exception(
                                    e,
                                    fieldName + " failed to parse when parsing RatedProduct so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    default:
                        break;
                }
            }
            // Required fields are checked only after the loop, so a missing key, a JSON null and a
            // field whose parse failed and was reported all reach this check alike.
            JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
            JsonParsingUtils.checkNotNull(builder.adult, this, "adult");

            return builder.build();
        }

        /**
         * Tree form of the same mapping: throwIfNotObject rejects a non-object node up front, then
         * each key is dispatched by name, and no skipChildren is needed because unknown keys are
         * simply passed over.
         */
        @Nonnull
        private RatedProduct parseInternal(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(json, "RatedProduct");
            final RatedProduct.Builder builder = new RatedProduct.Builder();
            final Iterator<String> fieldNamesIter = json.fieldNames();
            while (fieldNamesIter.hasNext()) {
                final String fieldName = fieldNamesIter.next();
                // The name comes from this node's own iterator, so get finds a value for it; a
                // JSON null arrives as a NullNode, which isNull() detects.
                final JsonNode value = json.get(fieldName);

                try {
                    switch (fieldName) {
                        case "simplifiedRating":
                            builder.simplifiedRating = value.isNull() ? null : this.mRatingParser.parse(value);
                            break;
                        case "title":
                            builder.title = value.isNull() ? null : this.mbasicStringParser.parse(value);
                            break;
                        case "ratings":
                            builder.ratings = value.isNull() ? null : this.mratingsListParser.parse(value);
                            break;
                        case "adult":
                            // primitive field, so null is not accepted
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field adult can't be null");
                            }
                            builder.adult = SimpleParsers.parsePrimitiveBoolean(value);
                            break;
                        case "asin":
                            builder.asin = value.isNull() ? null : this.mbasicStringParser.parse(value);
                            break;
                        default:
                            // ignore unknown fields
                            break;
                    }
                } catch (JsonContractException e) {
                    // Report the failure and continue with the next field.
                    ServiceTypesProxy.getInstance().exception(
                            e,
                            fieldName + " failed to parse when parsing RatedProduct so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
            JsonParsingUtils.checkNotNull(builder.adult, this, "adult");

            return builder.build();
        }

        /**
         * Wraps the streaming parse in a trace labelled RatedProduct:Parse; the finally block ends
         * the trace even when parseInternal throws, so every trace that is begun is closed.
         */
        @Override
        @Nonnull
        public RatedProduct parse(@Nonnull final JsonParser json) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object timedCommand = serviceTypesProxy.beginTrace("RatedProduct:Parse");
            try {
                return parseInternal(json);
            } finally {
                serviceTypesProxy.endTrace(timedCommand);
            }
        }

        /**
         * Same tracing around the tree parse, under the label RatedProduct:ParseTree instead of
         * the streaming path's label.
         */
        @Override
        @Nonnull
        public RatedProduct parse(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object timedCommand = serviceTypesProxy.beginTrace("RatedProduct:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                serviceTypesProxy.endTrace(timedCommand);
            }
        }
    }
}
