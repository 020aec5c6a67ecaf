/*
 * Holds a numeric rating value and the count of ratings behind it, and reads both from a JSON
 * object. Both numbers are primitives, so a key that is missing, null or fails to parse leaves the
 * builder's default of 0.0 or 0 in place instead of failing the whole object. The Parser offers a
 * streaming form and a JsonNode form that apply the same field rules, each wrapped in a named
 * trace. Unlike the fragment parsers, it checks no field after the loop.
 */
package com.amazon.atv.title.v1.fragment.imdb.v1;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * IMDB Rating information
 */
public class Rating {

    /**
     * Rating value
     */
    public final double value;

    /**
     * Number of ratings used to obtain the rating
     */
    public final long count;

    /**
     * Copies both primitives as they stand; no range is enforced.
     */
    private Rating(final Builder builder) {
        this.value = builder.value;
        this.count = builder.count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Rating)) {
            return false;
        }
        Rating other = (Rating) obj;
        // Objects.equal boxes the primitives, and Double.equals compares bit patterns, so two NaN
        // values are equal while 0.0 and -0.0 are not.
        return Objects.equal(value, other.value) && Objects.equal(count, other.count);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same boxed values that equals compares, which keeps the two consistent.
        return Objects.hashCode(value, count);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("value", value).add("count", count).toString();
    }

    /**
     * Only for use in hand made test data.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * These start at 0.0 and 0, which is what a parse produces for any field it could not
         * read.
         */
        public double value;
        public long count;

        public Rating build() {
            return new Rating(this);
        }
    }

    /**
     * Parser for Rating.
     */
    public static class Parser extends JacksonJsonParserBase<Rating> {
        /**
         * Defines the {@link ObjectMapper} this type will use for Json serialization and deserialization.
         *
         * @param mapper The mapper to use.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private Rating parseInternal(@Nonnull final JsonParser parser) throws IOException,
                                                                               JsonParseException,
                                                                               JsonContractException {
            final Rating.Builder builder = new Rating.Builder();

            // The parser must sit on this object's START_OBJECT; the fragment parser guarantees
            // this by advancing to the value before it delegates.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                parser.nextToken();
                final JsonToken valToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "value":
                            // A primitive cannot hold null, so a null becomes a contract failure;
                            // the catch below logs it, and value stays at 0.0 or at an earlier
                            // setting.
                            if (valToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field value can't be null");
                            }
                            builder.value = SimpleParsers.parsePrimitiveDouble(parser);
                            break;
                        case "count":
                            if (valToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field count can't be null");
                            }
                            // Example: {"value":8.1,"count":null} logs the null count and yields
                            // value 8.1 with count 0.
                            builder.count = SimpleParsers.parsePrimitiveLong(parser);
                            break;
                        default:
                            // Unrecognised keys are skipped, objects and arrays included.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // In the explicit-null case the parser rests on VALUE_NULL, where skipChildren
                    // does nothing, so the next nextToken reads the following key.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Rating so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // No field is required, so an empty object builds a Rating of 0.0 and 0.
            return builder.build();
        }

        @Nonnull
        private Rating parseInternal(@Nonnull final JsonNode node) throws IOException,
                                                                               JsonContractException {
            // A node that is not an object fails the whole parse.
            JsonParsingUtils.throwIfNotObject(node, "Rating");
            final Rating.Builder builder = new Rating.Builder();

            final Iterator<String> it = node.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode valNode = node.get(fieldName);
                try  {
                    switch (fieldName) {
                        case "value":
                            // Same null rule as the stream path, so both forms give the same
                            // Rating for the same JSON.
                            if (valNode.isNull()) {
                                throw new JsonContractException("primitive field value can't be null");
                            }
                            builder.value = SimpleParsers.parsePrimitiveDouble(valNode);
                            break;
                        case "count":
                            if (valNode.isNull()) {
                                throw new JsonContractException("primitive field count can't be null");
                            }
                            builder.count = SimpleParsers.parsePrimitiveLong(valNode);
                            break;
                        // Unknown keys are ignored.
                        default:
                    }
                } catch (JsonContractException e) {
                    // The failed field keeps its earlier value, and the remaining keys are still
                    // read.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Rating so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public Rating parse(@Nonnull final JsonParser parser) throws IOException,
                                                                          JsonParseException,
                                                                          JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace opened here is closed in finally even when parsing throws.
            final Object token = proxy.beginTrace("Rating:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Nonnull
        @Override
        public Rating parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Tree parses are traced under their own label.
            final Object token = proxy.beginTrace("Rating:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
