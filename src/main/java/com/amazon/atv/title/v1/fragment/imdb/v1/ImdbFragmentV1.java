/*
 * Holds an optional Rating on top of the version and validUntil fields set through the
 * ImdbFragment base builder, and builds it from JSON. The Parser owns a Rating.Parser and hands it
 * the rating value, so the nested object is read within the same streaming pass or tree walk. A
 * null value clears its field, unknown keys are skipped, and a field that fails its contract is
 * logged and left unset; after the loop, version is the only field checked. Both public parse
 * methods run inside a named trace.
 */
package com.amazon.atv.title.v1.fragment.imdb.v1;

import com.amazon.atv.title.v1.ImdbFragment;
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

/**
 * V1 implementation of the ImdbFragment.
 */
public class ImdbFragmentV1 extends ImdbFragment {
    /**
     * Absent when rating was missing, null, or failed its contract; the Optional itself is never
     * null.
     */
    @Nonnull
    public final Optional<Rating> rating;

    private ImdbFragmentV1(@Nonnull final ImdbFragmentV1.Builder builder) {
        super(builder);
        // A null builder rating becomes Optional.absent().
        rating = Optional.fromNullable(builder.rating);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ImdbFragmentV1)) {
            return false;
        }
        ImdbFragmentV1 other = (ImdbFragmentV1) obj;
        // The base fields must match before the ratings are compared; Rating compares its value
        // and count.
        if (!super.equals(obj)) {
            return false;
        }
        return Objects.equal(rating, other.rating);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), rating);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("rating", rating).toString();
    }

    /**
     * Use for testing only to build ImdbFragmentV1 directly.
     *
     * @see ImdbFragment.Builder
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends ImdbFragment.Builder {
        /**
         * Test code may set this directly; leaving it null yields an absent rating.
         */
        public Rating rating;

        public ImdbFragmentV1 build() {
            return new ImdbFragmentV1(this);
        }
    }

    /**
     * Parser for ImdbFragmentV1.
     */
    public static class Parser extends JacksonJsonParserBase<ImdbFragmentV1> {
        /**
         * Built in the constructor from the same ObjectMapper, so the nested parse shares this
         * parser's mapper.
         */
        private final Rating.Parser mRatingParser;
        private final SimpleParsers.StringParser mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Defines the {@link ObjectMapper} this type will use for Json serialization and deserialization.
         *
         * @param mapper The mapper to use.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mRatingParser = new Rating.Parser(mapper);
        }

        @Nonnull
        private ImdbFragmentV1 parseInternal(@Nonnull final JsonParser parser) throws IOException,
                                                                                      JsonParseException,
                                                                                      JsonContractException {
            final ImdbFragmentV1.Builder builder = new ImdbFragmentV1.Builder();

            // The current token must already be this fragment's START_OBJECT, where the code that
            // read the enclosing field left it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // After this step the parser sits on the value's first token, which is where
                // Rating.Parser expects to start: it checks for START_OBJECT at the current token.
                parser.nextToken();
                final JsonToken valToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "rating":
                            // Example: {"rating":{"value":7.5,"count":1200},"version":"1"} yields
                            // a present rating with value 7.5 and count 1200, and version "1".
                            builder.rating = valToken == JsonToken.VALUE_NULL ? null : mRatingParser.parse(parser);
                            break;
                        case "version":
                            builder.version =
                                    valToken == JsonToken.VALUE_NULL ? null : mFragmentVersionParser.parse(parser);
                            break;
                        case "validUntil":
                            builder.validUntil =
                                    valToken == JsonToken.VALUE_NULL ? null : mValidUntilTimestampParser.parse(parser);
                            break;
                        default:
                            // An unknown key has its whole value skipped, nested objects and
                            // arrays included.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Skips the value if the parser still rests on its start token; the field
                    // keeps its earlier value.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing ImdbFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // A payload with no version key, or with version null, reaches this check with a null
            // version.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Nonnull
        private ImdbFragmentV1 parseInternal(@Nonnull final JsonNode node) throws IOException,
                                                                                  JsonContractException {
            // The node must be a JSON object; any other kind fails the whole parse, not just one
            // field.
            JsonParsingUtils.throwIfNotObject(node, "ImdbFragmentV1");
            final ImdbFragmentV1.Builder builder = new ImdbFragmentV1.Builder();

            final Iterator<String> it = node.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode valNode = node.get(fieldName);
                try  {
                    switch (fieldName) {
                        case "rating":
                            // The nested node goes to Rating.Parser's tree path.
                            builder.rating = valNode.isNull() ? null : mRatingParser.parse(valNode);
                            break;
                        case "version":
                            builder.version = valNode.isNull() ? null : mFragmentVersionParser.parse(valNode);
                            break;
                        case "validUntil":
                            builder.validUntil =
                                    valNode.isNull() ? null : mValidUntilTimestampParser.parse(valNode);
                            break;
                        // The tree path needs no skipping for unknown keys.
                        default:
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught here; an IOException still ends the
                    // parse.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing ImdbFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public ImdbFragmentV1 parse(@Nonnull final JsonParser parser) throws IOException,
                                                                               JsonParseException,
                                                                               JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block closes this trace on both a normal return and an exception.
            final Object token = proxy.beginTrace("ImdbFragmentV1:Parse");
            try {
                return parseInternal(parser);
           } finally {
               proxy.endTrace(token);
           }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public ImdbFragmentV1 parse(@Nonnull final JsonNode node) throws IOException,
                                                                           JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Uses a different label from the stream parse.
            final Object token = proxy.beginTrace("ImdbFragmentV1:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
