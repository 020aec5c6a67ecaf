/*
 * Models a product in the ratings context as three optional parts: a list of international
 * ratings, a single decision rating and a string identifier. Parser reads these from JSON through
 * a streaming route and a tree route. Each route fills a mutable Builder, delegates the list to a
 * ListParser built around InternationalRating.Parser and the decision rating to Rating.Parser, and
 * logs fields that break the contract instead of failing. No field is required, so every object
 * that parses yields an instance, and keys that are absent or null become absent Optionals.
 */
package com.amazon.atv.catalog.ratings;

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

/**
 * Represents an international Product in the context of ratings
 */
public class InternationalProduct {
    /**
     * Absent when the key was missing, null or failed to parse; present with whatever list
     * ListParser produced, including an empty one.
     */
    public final Optional<ImmutableList<InternationalRating>> availableRatings;
    /**
     * Typed as the base Rating and filled by Rating.Parser, so it holds no territories list,
     * unlike the entries of availableRatings.
     */
    public final Optional<Rating> decisionRating;
    public final Optional<String> identifier;

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        /**
         * Builder fields hold plain nullable values; the null-to-Optional conversion happens only
         * in the constructor.
         */
        public ImmutableList<InternationalRating> availableRatings;
        public Rating decisionRating;
        public String identifier;

        /**
        * Creates a new {@link InternationalProduct} using the current builder state
        */
       public InternationalProduct build() {
           return new InternationalProduct(this);
       }
    }

    /**
     * Optional.fromNullable turns each null builder field into Optional.absent(), so an empty
     * builder gives a product whose three fields are all absent rather than null.
     */
    private InternationalProduct(final Builder builder) {
        this.availableRatings = Optional.fromNullable(builder.availableRatings);
        this.decisionRating = Optional.fromNullable(builder.decisionRating);
        this.identifier = Optional.fromNullable(builder.identifier);
    }

    /**
     * All three Optionals take part, so an absent identifier and a present one make two products
     * unequal even when their ratings match.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean result;

        if (obj == this) {
            result = true;
        } else if (!(obj instanceof InternationalProduct)) {
            result = false;
        } else {
            final InternationalProduct other = (InternationalProduct)obj;
            result = Objects.equal(availableRatings, other.availableRatings) 
                    && Objects.equal(decisionRating, other.decisionRating) 
                    && Objects.equal(identifier, other.identifier) ;
        }
        return result;
    }

    @Override
    public int hashCode() {
         return Objects.hashCode(availableRatings, decisionRating, identifier);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("availableRatings", availableRatings)
                .add("decisionRating", decisionRating)
                .add("identifier", identifier)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<InternationalProduct> {
        /**
         * The parsers are created once per Parser from the same ObjectMapper and reused for every
         * object this parser reads.
         */
        private final Rating.Parser mRatingParser;
        private final ListParser<InternationalRating> minternationalRatingListParser;
        private final SimpleParsers.StringParser midentifierParser;

        public Parser(
                @Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mRatingParser = new Rating.Parser(objectMapper);
            // ListParser.newParser wraps an element parser; the resulting parser returns the
            // ImmutableList that is stored in the builder.
            minternationalRatingListParser = ListParser.newParser(new InternationalRating.Parser(objectMapper));
            midentifierParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public InternationalProduct parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The streaming and tree routes open traces under different labels, and each trace
            // ends in its finally block even when parsing throws.
            Object trace = serviceTypesProxy.beginTrace("InternationalProduct:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private InternationalProduct parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {

            Builder builder = new Builder();
            // The parser must stand on this object's START_OBJECT token; the nested parsers below
            // are handed jp while it stands on their own value token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken jt = jp.nextToken();
            // Each pass handles one field name and its value; the nextToken at the bottom advances
            // past the value just read, or past a token that is not a field name.
            while (JsonValidator.isInsideObject(jt)) {
                if (jt == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    jt = jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "availableRatings" :
                                // A JSON null is kept as null without calling the list parser, and
                                // it becomes absent in the built product.
                                builder.availableRatings = valueToken == JsonToken.VALUE_NULL ?
                                        null : minternationalRatingListParser.parse(jp);
                                break;

                            case "decisionRating" :
                                // Only the base Rating parser is used here, so any territoriesList
                                // key inside decisionRating is not read into this field.
                                builder.decisionRating = valueToken == JsonToken.VALUE_NULL ?
                                        null : mRatingParser.parse(jp);
                                break;

                            case "identifier" :
                                builder.identifier = valueToken == JsonToken.VALUE_NULL ?
                                        null : midentifierParser.parse(jp);
                                break;
                        default:
                            // skipChildren on an unknown object or array value moves to its
                            // matching end token, so its nested fields are never taken for this
                            // object's own fields.
                            jp.skipChildren();
                            break;
                        }
                    }
                    catch (JsonContractException e)
                    {
                        // The error is logged and parsing continues, leaving the failed field at
                        // its earlier value, usually null, so a bad decisionRating still leaves
                        // availableRatings and identifier intact.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, 
                                fieldName + " failed to parse when parsing InternationalProduct so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                jt = jp.nextToken();
            }

            // Unlike Product and InternationalRating, nothing is checked before build, so {}
            // yields a product with all three fields absent.
            return builder.build();

        }

        @Override
        @Nonnull
        public InternationalProduct parse(@Nonnull JsonNode rootNode)
                throws IOException, JsonContractException{
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object trace = serviceTypesProxy.beginTrace("InternationalProduct:ParseTree");
            try
            {
                return parseInternal(rootNode);
            }
            finally
            {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private InternationalProduct parseInternal(@Nonnull final JsonNode rootNode)
                throws IOException, JsonContractException {

            // Only this check can make the tree route fail outright; otherwise each failing field
            // is caught below and logged.
            JsonParsingUtils.throwIfNotObject(rootNode, "InternationalProduct");
            Builder builder = new Builder();
            Iterator<String> fieldNames = rootNode.fieldNames();

            // rootNode.get reads each value by name without consuming anything, so unknown keys
            // need no skipping and fall to the empty default.
            while(fieldNames.hasNext())
            {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "availableRatings" :
                            builder.availableRatings = fieldNode.isNull() ?
                                    null : minternationalRatingListParser.parse(fieldNode);
                            break;
                        case "decisionRating" :
                            builder.decisionRating = fieldNode.isNull() ?
                                    null : mRatingParser.parse(fieldNode);
                            break;
                        case "identifier" :
                            builder.identifier = fieldNode.isNull() ?
                                    null : midentifierParser.parse(fieldNode);
                            break;
                    default:
                        break;
                    }
                }
                catch (JsonContractException e)
                {
                    ServiceTypesProxy.getInstance().exception(e, 
                            fieldName + " failed to parse when parsing InternationalProduct so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // As in the streaming route, no field is required, so the result always exists once
            // the root is an object.
            return builder.build();
        }
    }
}
