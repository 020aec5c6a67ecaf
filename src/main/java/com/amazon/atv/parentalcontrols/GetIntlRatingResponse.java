/*
 * Models a rating lookup result made of a required Rating and an optional list of
 * InternationalRating values. The private constructor rejects a null rating and wraps the list in
 * an Optional, so absent means the list was unset, null or failed to parse. The Parser reads a
 * streaming JsonParser or a JsonNode tree. It hands "rating" to a Rating parser and "available" to
 * a ListParser built over an InternationalRating parser, logs per-field JsonContractException
 * failures, skips unknown fields, and checks rating before building. Each public parse call is
 * traced, and a finally block ends the trace.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.InternationalRating;
import com.amazon.atv.catalog.ratings.Rating;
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable result: rating is non-null after construction, and available is never null, only
 * present or absent.
 */
public class GetIntlRatingResponse {

    /**
     * Rating returned for the requested identifier.
     */
    public final Rating rating
            ;

    /**
     * Available international ratings, if present.
     */
    public final Optional<ImmutableList<InternationalRating>> available
            ;

    private GetIntlRatingResponse(final Builder builder) {
        // A null rating throws NullPointerException, so a response cannot be built without one;
        // available may be absent.
        rating = Preconditions.checkNotNull(builder.rating, "Unexpected null field: rating");
        available = Optional.fromNullable(builder.available);
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof GetIntlRatingResponse)) {
            return false;
        }
        final GetIntlRatingResponse thatResponse = (GetIntlRatingResponse) that;
        // Equality and the hash below use both fields, comparing the optional list by its
        // contents.
        return Objects.equal(this.rating, thatResponse.rating)
                && Objects.equal(this.available, thatResponse.available);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.rating, this.available);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("rating", this.rating)
                .add("available", this.available)
                .toString();
    }

    /**
     * Constructs {@link GetIntlRatingResponse} instances.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public Rating rating;
        /**
         * Stays null unless set; the constructor turns null into an absent Optional, not into an
         * empty list.
         */
        public ImmutableList<InternationalRating> available;

        /**
         * @return a new instance of {@link GetIntlRatingResponse} configured by this Builder.
         */
        public GetIntlRatingResponse build() {
            return new GetIntlRatingResponse(this);
        }
    }

    /** Parser for {@link GetIntlRatingResponse} instances. */
    public static class Parser extends JacksonJsonParserBase<GetIntlRatingResponse> {
        private final Rating.Parser mRatingParser;

        /**
         * ListParser.newParser wraps the element parser so that each array element of "available"
         * is parsed as an InternationalRating.
         */
        private final ListParser<InternationalRating> minternationalRatingListParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mRatingParser = new Rating.Parser(mapper);
            // Both child parsers share the mapper given to this Parser and are reused across
            // calls.
            minternationalRatingListParser = ListParser.newParser(new InternationalRating.Parser(mapper));
        }

        @Nonnull
        private GetIntlRatingResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final GetIntlRatingResponse.Builder builder = new GetIntlRatingResponse.Builder();
            // Requires the parser to be on START_OBJECT before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken subToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "rating":
                                // A JSON null rating leaves the field null, and it then fails the
                                // required check after the loop.
                                builder.rating = subToken == JsonToken.VALUE_NULL ? null : mRatingParser.parse(parser);
                                break;
                            case "available":
                                // A JSON null list stays null and becomes an absent Optional,
                                // unlike a list that parsed, which is present.
                                builder.available = subToken == JsonToken.VALUE_NULL ? null : minternationalRatingListParser.parse(parser);
                                break;
                            default:
                                // Need to consume unparsed field anyways for further parsing
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // On a failed field the parser may still be on the value's start token;
                        // skipChildren then skips to its end so the next field name is read. The
                        // field keeps its earlier value.
                        parser.skipChildren();
                        // allow for failures on this child level, these failing
                        // children will be treated as not present
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetIntlRatingResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Only rating is required: input {"available":[]} fails this check, while input with a
            // rating and no "available" builds with available absent.
            JsonParsingUtils.checkNotNull(builder.rating, this, "rating");
            return builder.build();
        }

        @Nonnull
        private GetIntlRatingResponse parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "GetIntlRatingResponse");
            final GetIntlRatingResponse.Builder builder = new GetIntlRatingResponse.Builder();
            for (Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                // for each of the fields in the object, we try to parse them and set fields
                // in builder
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "rating":
                            // A null node leaves rating unset, for the required check after the
                            // loop to reject.
                            builder.rating = fieldValueNode.isNull() ? null : mRatingParser.parse(fieldValueNode);
                            break;
                        case "available":
                            // A null node leaves the list unset, and it ends as an absent
                            // Optional.
                            builder.available = fieldValueNode.isNull() ? null : minternationalRatingListParser.parse(fieldValueNode);
                            break;
                        default:
                            // Unknown fields are ignored
                    }
                } catch (final JsonContractException e) {
                    // allow for failures on this child level, these failing children will be
                    // treated as not present
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetIntlRatingResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The tree path applies the same rating check as the streaming path.
            JsonParsingUtils.checkNotNull(builder.rating, this, "rating");
            return builder.build();
        }

        @Override
        @Nonnull
        public GetIntlRatingResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            // The streaming parse is traced as "Parse" and the tree parse as "ParseTree"; each
            // finally block ends its trace on success or failure.
            final Object trace = serviceTypes.beginTrace("GetIntlRatingResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypes.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public GetIntlRatingResponse parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypes.beginTrace("GetIntlRatingResponse:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                serviceTypes.endTrace(trace);
            }
        }

    }
}
