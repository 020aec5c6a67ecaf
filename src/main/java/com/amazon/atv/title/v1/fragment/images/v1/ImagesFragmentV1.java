/*
 * Holds a fragment's optional map of string keys to string image URLs on top of the version and
 * validUntil fields set through the ImagesFragment base builder, and builds it from JSON. The
 * Parser reads either a streaming JsonParser or a JsonNode tree, copies each recognised field into
 * a Builder, then calls build, which wraps the map in an Optional. A field whose value breaks its
 * contract is logged through ServiceTypesProxy and left unset, while input that is not an object
 * fails the whole parse. Both public parse methods run inside a named trace.
 */
package com.amazon.atv.title.v1.fragment.images.v1;

import com.amazon.atv.title.v1.ImagesFragment;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * v1 implementation of the ImagesFragment.
 */
public class ImagesFragmentV1 extends ImagesFragment {
    /**
     * Absent when the JSON had no imageUrls key, had null for it, or its map failed to parse; the
     * Optional itself is never null.
     */
    @Nonnull
    public final Optional<ImmutableMap<String, String>> imageUrls;

    private ImagesFragmentV1(@Nonnull final ImagesFragmentV1.Builder builder) {
        super(builder);
        // fromNullable turns a null builder map into Optional.absent(), so callers test presence
        // instead of checking for null.
        imageUrls = Optional.fromNullable(builder.imageUrls);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ImagesFragmentV1)) {
            return false;
        }
        ImagesFragmentV1 other = (ImagesFragmentV1) obj;
        // The fields held by the base class must match before the URL maps are compared.
        if (!super.equals(obj)) {
            return false;
        }
        return Objects.equal(imageUrls, other.imageUrls);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Mixes the base hash with the map so that objects equal under equals also hash the same.
        return Objects.hashCode(super.hashCode(), imageUrls);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Only imageUrls is printed; base-class fields do not appear in this string.
        return MoreObjects.toStringHelper(this).add("imageUrls", imageUrls).toString();
    }

    /**
     * Use for testing only to build ImagesFragmentV1 directly.
     *
     * @see ImagesFragment.Builder
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends ImagesFragment.Builder {
        /**
         * Left null unless set, and null becomes an absent Optional in the built fragment.
         */
        public ImmutableMap<String, String> imageUrls;

        public ImagesFragmentV1 build() {
            return new ImagesFragmentV1(this);
        }
    }

    /**
     * Parser for ImagesFragmentV1.
     */
    public static class Parser extends JacksonJsonParserBase<ImagesFragmentV1> {
        /**
         * Reads a JSON object whose keys and values are both parsed as strings; both the stream
         * and tree paths use it, so it is built once per Parser.
         */
        private final MapParser<String, String> mUrlMapParser =
                MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        private final SimpleParsers.StringParser mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Defines the {@link ObjectMapper} this type will use for Json serialization and deserialization.
         *
         * @param mapper The mapper to use.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private ImagesFragmentV1 parseInternal(@Nonnull final JsonParser parser) throws IOException,
                                                                                        JsonParseException,
                                                                                        JsonContractException {
            final ImagesFragmentV1.Builder builder = new ImagesFragmentV1.Builder();

            // The caller must leave the parser on this object's START_OBJECT token; any other
            // token is rejected before fields are read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each step reads one token, and the loop stops when JsonValidator.isInsideObject
            // rejects the token reached.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only field names start work; any other token reached here is passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves from the key to its value, so the null test and the sub-parsers see the
                // value's first token, for example START_OBJECT for an imageUrls map.
                parser.nextToken();
                final JsonToken valToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "imageUrls":
                            // A JSON null sets the field to null, so when a key repeats, whichever
                            // value came last wins, including a null.
                            builder.imageUrls = valToken == JsonToken.VALUE_NULL ? null : mUrlMapParser.parse(parser);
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
                            // An unknown key's value is skipped whole: for an object or array
                            // skipChildren jumps to its matching end, for a scalar it does
                            // nothing, so the next nextToken reads the following key.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // If the parser still rests on the value's start token, this skips the rest of
                    // that value so the loop stays aligned; the field keeps whatever it held
                    // before.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing ImagesFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Only version is checked once all fields are read; imageUrls and validUntil may still
            // be null here.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        /**
         * Tree form of the same field mapping, used when the JSON is already a JsonNode.
         */
        @Nonnull
        private ImagesFragmentV1 parseInternal(@Nonnull final JsonNode node) throws IOException,
                                                                                    JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "ImagesFragmentV1");
            final ImagesFragmentV1.Builder builder = new ImagesFragmentV1.Builder();

            final Iterator<String> it = node.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                // The name comes from the node's own field list, so get finds a value; a JSON null
                // arrives as a NullNode and is caught by isNull.
                final JsonNode valNode = node.get(fieldName);
                try  {
                    switch (fieldName) {
                        case "imageUrls":
                            builder.imageUrls = valNode.isNull() ? null : mUrlMapParser.parse(valNode);
                            break;
                        case "version":
                            builder.version = valNode.isNull() ? null : mFragmentVersionParser.parse(valNode);
                            break;
                        case "validUntil":
                            builder.validUntil =
                                    valNode.isNull() ? null : mValidUntilTimestampParser.parse(valNode);
                            break;
                        // Unknown keys need no skipping because walking a tree advances no stream.
                        default:
                    }
                } catch (JsonContractException e) {
                    // There is no cursor to realign in the tree form, so the failure is only
                    // logged and the loop moves on to the next key.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing ImagesFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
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
        public ImagesFragmentV1 parse(@Nonnull final JsonParser parser) throws IOException,
                                                                               JsonParseException,
                                                                               JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The token from beginTrace must go back to endTrace, and the finally block does this
            // even when parsing throws.
            final Object token = proxy.beginTrace("ImagesFragmentV1:Parse");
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
        public ImagesFragmentV1 parse(@Nonnull final JsonNode node) throws IOException,
                                                                            JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A separate trace label keeps tree parses apart from stream parses.
            final Object token = proxy.beginTrace("ImagesFragmentV1:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
