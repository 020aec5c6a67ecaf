/*
 * Extends the shared reviews fragment with an optional AmazonRating and parses it from JSON
 * alongside the inherited version and validUntil strings. Two parse paths, one over streaming
 * tokens and one over a JsonNode tree, fill one Builder. Each hands the "rating" object to
 * AmazonRating.Parser and the two strings to the shared StringParser instance. A field that fails
 * is reported through ServiceTypesProxy and skipped. Once every field has been read, version is
 * passed to JsonParsingUtils.checkNotNull just before build(). The public parse methods wrap the
 * work in a named trace that a finally block always closes.
 */
package com.amazon.atv.title.v1.fragment.reviews.v1;

import com.amazon.atv.title.v1.ReviewsFragment;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class ReviewsFragmentV1 extends ReviewsFragment
{
    /**
     * Absent when the input had no "rating" key, had null there, or raised a contract error before
     * the builder field was assigned.
     */
    public final Optional<AmazonRating> rating;

    /**
     * super(builder) takes the inherited fields from the same builder, and fromNullable turns a
     * null builder.rating into Optional.absent(), so this field itself is never null.
     */
    private ReviewsFragmentV1(@Nonnull final ReviewsFragmentV1.Builder builder)
    {
        super(builder);
        this.rating = Optional.fromNullable(builder.rating);
    }

//    ----------------------------------------------------------------
//        equals / hashCode / toString
//    ----------------------------------------------------------------

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof ReviewsFragmentV1))
        {
            return false;
        }

        final ReviewsFragmentV1 that = (ReviewsFragmentV1) o;
        // Requires the inherited fields to match through ReviewsFragment.equals before comparing
        // the optional ratings; two absent ratings compare equal.
        return super.equals(o) &&
                Objects.equal(this.rating, that.rating);
    }

    @Override
    public int hashCode()
    {
        // Mixes the base-class hash with the rating, covering the same state that equals compares.
        return Objects.hashCode(
            super.hashCode(),
            this.rating
        );
    }

    @Override
    public String toString()
    {
        // Lists only the rating; the inherited fields do not appear in this output.
        return MoreObjects.toStringHelper(this)
            .add("rating", this.rating)
            .toString();
    }

//    ----------------------------------------------------------------
//        Parser
//    ----------------------------------------------------------------
    public static class Parser extends JacksonJsonParserBase<ReviewsFragmentV1>
    {
        /**
         * Nested parser for the "rating" object, built with the same ObjectMapper as this parser.
         */
        private final AmazonRating.Parser mAmazonRatingParser;
        /**
         * Both string fields use the same StringParser.INSTANCE.
         */
        private final SimpleParsers.StringParser mFragmentVersionParser;
        private final SimpleParsers.StringParser mValidUntilTimestampParser;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
            this.mAmazonRatingParser =
                    new AmazonRating.Parser(objectMapper);
            this.mFragmentVersionParser =
                    SimpleParsers.StringParser.INSTANCE;
            this.mValidUntilTimestampParser =
                    SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private ReviewsFragmentV1 parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ReviewsFragmentV1.Builder builder = new ReviewsFragmentV1.Builder();
            // The parser must be on the fragment's opening brace; the loop reads the tokens inside
            // it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken())
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String _fieldName = jp.getCurrentName();
                    // After this step the value token is current, which is where
                    // AmazonRating.Parser expects to start: on the rating object's opening brace.
                    jp.nextToken();
                    final JsonToken _token = jp.getCurrentToken();
                    try
                    {
                        switch (_fieldName)
                        {
                            case "version":
                            {
                                // A JSON null stores null in the builder instead of calling the
                                // parser; version is checked again after the loop.
                                builder.version =
                                        _token == JsonToken.VALUE_NULL ? null :
                                                this.mFragmentVersionParser.parse(jp);
                                break;
                            }
                            case "validUntil":
                            {
                                builder.validUntil =
                                        _token == JsonToken.VALUE_NULL ? null :
                                                this.mValidUntilTimestampParser.parse(jp);
                                break;
                            }
                            case "rating":
                            {
                                // The nested parser reads the rating object field by field from
                                // its opening brace; a null rating leaves builder.rating null,
                                // which the constructor turns into Optional.absent().
                                builder.rating =
                                        _token == JsonToken.VALUE_NULL ? null :
                                                this.mAmazonRatingParser.parse(jp);
                                break;
                            }
                            default:
                            {
                                // Unknown keys are skipped whole, including nested objects and
                                // arrays.
                                jp.skipChildren();
                            }
                        }
                    }
                    catch (final JsonContractException ex)
                    {
                        // A failed field is reported and skipped rather than ending the parse, so
                        // a contract error in validUntil still leaves version and rating parsed,
                        // whatever their order in the JSON.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex,
                                _fieldName + " failed to parse when parsing ReviewsFragmentV1 so we may drop this from the response (if field was required). "
                                        + "Will try to continue parsing.");
                    }
                }
            }
            // Just an additional sanity check for the fragment.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            // build() runs only after checkNotNull has returned for version; rating and validUntil
            // get no such check and may stay null.
            return builder.build();
        }

        @Nonnull
        private ReviewsFragmentV1 parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException
        {
            // The node must be an object; keys other than the three handled ones fall through the
            // switch unread.
            JsonParsingUtils.throwIfNotObject(jn, "ReviewsFragmentV1");
            final ReviewsFragmentV1.Builder builder = new ReviewsFragmentV1.Builder();
            for (final Iterator<String> iter = jn.fieldNames(); iter.hasNext(); )
            {
                final String _fieldName = iter.next();
                final JsonNode subTree = jn.get(_fieldName);
                try
                {
                    switch (_fieldName)
                    {
                        case "version":
                        {
                            // A null subtree maps to null here, as it does in the streaming path.
                            builder.version =
                                    subTree.isNull() ? null :
                                            this.mFragmentVersionParser.parse(subTree);
                            break;
                        }
                        case "validUntil":
                        {
                            builder.validUntil =
                                    subTree.isNull() ? null :
                                            this.mValidUntilTimestampParser.parse(subTree);
                            break;
                        }
                        case "rating":
                        {
                            // Hands the rating subtree to AmazonRating's tree parser, which checks
                            // on its own that the subtree is an object.
                            builder.rating =
                                    subTree.isNull() ? null :
                                            this.mAmazonRatingParser.parse(subTree);
                            break;
                        }
                    }
                }
                catch (final JsonContractException ex)
                {
                    // The error is reported and the field skipped; the tree form has no token
                    // stream to resynchronize.
                    ServiceTypesProxy.getInstance().exception(ex,
                            _fieldName + " failed to parse when parsing ReviewsFragmentV1 so we may drop this from the response (if field was required). "
                                    + "Will try to continue parsing.");
                }
            }
            // Just an additional sanity check for the fragment.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            // The same post-loop version check as in the streaming path precedes this build.
            return builder.build();
        }

        @Nonnull
        @Override
        public ReviewsFragmentV1 parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy servicetypesProxy = ServiceTypesProxy.getInstance();
            // The trace ends in finally, also when parseInternal or the version check throws.
            final Object trace = servicetypesProxy.beginTrace("ReviewsFragmentV1:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                servicetypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public ReviewsFragmentV1 parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException
        {
            final ServiceTypesProxy servicetypesProxy = ServiceTypesProxy.getInstance();
            // The tree path uses its own trace label, so the two parse routes can be told apart.
            final Object trace = servicetypesProxy.beginTrace("ReviewsFragmentV1:ParseTree");
            try
            {
                return parseInternal(jn);
            }
            finally
            {
                servicetypesProxy.endTrace(trace);
            }
        }
    }

//    ----------------------------------------------------------------
//        Builder
//    ----------------------------------------------------------------
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends ReviewsFragment.Builder
    {
        public AmazonRating rating;

        /**
         * Passes both the inherited fields and rating to the constructor; an unset rating yields
         * Optional.absent().
         */
        public ReviewsFragmentV1 build()
        {
            return new ReviewsFragmentV1(this);
        }
    }
}
