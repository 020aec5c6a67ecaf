/*
 * Holds ad URL settings as an immutable value: an optional long duration, an optional immutable
 * list of UrlProperties, a plain boolean stitched flag and an optional string streamingTechnology.
 * It is read from JSON either token by token or from a JsonNode tree. Both paths fill a mutable
 * Builder, and build wraps the nullable values in Optionals. The list field is handed to a list
 * parser built around a UrlProperties.Parser, so each nested element is parsed by that type's own
 * parser. Unknown keys are skipped, and a failing field is reported through ServiceTypesProxy
 * while parsing continues.
 */
package com.amazon.urlvending;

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

public class AdUrlsProperties {

    public final Optional<Long> duration;
    /**
     * Absent when the key is missing or null. When present, it holds the ImmutableList produced by
     * the list parser.
     */
    public final Optional<ImmutableList<UrlProperties>> adUrlsList;
    /**
     * A primitive, so it can never be absent. When the JSON has no stitched key, or its value is
     * null or fails to parse, it keeps the builder's value, which is false unless an earlier key
     * set it.
     */
    public final boolean stitched;
    public final Optional<String> streamingTechnology;

    private AdUrlsProperties(@Nonnull final Builder builder) {
        this.duration = Optional.fromNullable(builder.duration);
        this.adUrlsList = Optional.fromNullable(builder.adUrlsList);
        // Copied directly, unlike the other fields, because a boolean has no null to wrap.
        this.stitched = builder.stitched;
        this.streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof AdUrlsProperties)) {
            return false;
        }
        AdUrlsProperties another = (AdUrlsProperties)other;
        // stitched is autoboxed for Objects.equal, so two instances that differ only in stitched
        // are unequal.
        return Objects.equal(duration, another.duration) &&
                Objects.equal(adUrlsList, another.adUrlsList) &&
                Objects.equal(stitched, another.stitched) &&
                Objects.equal(streamingTechnology, another.streamingTechnology);
    }

    /**
     * Hashes the same four fields equals compares, with stitched autoboxed.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(duration,
                adUrlsList,
                stitched,
                streamingTechnology);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("duration", duration)
                .add("adUrlsList", adUrlsList)
                .add("stitched", stitched)
                .add("streamingTechnology", streamingTechnology)
                .toString();
    }

    /**
     * Builder for {@link AdUrlsProperties}
     **/
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public Long duration;
        public ImmutableList<UrlProperties> adUrlsList;
        /**
         * Defaults to false, which is what build uses when the parser never sets it.
         */
        public boolean stitched;
        public String streamingTechnology;

        /**
         * Builds an immutable object of type {@link AdUrlsProperties}
         **/
        public AdUrlsProperties build() {
            return new AdUrlsProperties(this);
        }
    }

    /**
     * Parser for {@link AdUrlsProperties}
     **/
    public static class Parser extends JacksonJsonParserBase<AdUrlsProperties> {
        /**
         * Created in the constructor rather than as a shared instance, because the UrlProperties
         * parser it wraps needs the ObjectMapper.
         */
        private final ListParser<UrlProperties> mAdUrlsListParser;
        private final SimpleParsers.LongParser mLongParser;
        private final SimpleParsers.StringParser mStringParser;
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The nested UrlProperties.Parser receives the same ObjectMapper as this parser.
            mAdUrlsListParser = ListParser.newParser(new UrlProperties.Parser(objectMapper));
            mLongParser = SimpleParsers.LongParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Expects the parser on START_OBJECT. For example,
         * {"duration":30,"stitched":true,"adUrlsList":null} gives duration Optional.of(30L),
         * stitched true and adUrlsList absent. If stitched were null instead, the exception thrown
         * below would be logged and stitched would stay false.
         */
        @Nonnull
        private AdUrlsProperties parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token = parser.nextToken();
            // Iterate over all the fields of this object by processing two tokens at a time
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();

                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();

                    try {
                        switch (currentName) {
                            case "duration":
                                builder.duration = currentToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(parser);
                                break;
                            case "adUrlsList":
                                // A null value leaves the list absent; otherwise the list parser
                                // reads the value starting from the current token.
                                builder.adUrlsList = currentToken == JsonToken.VALUE_NULL ? null : mAdUrlsListParser.parse(parser);
                                break;
                            case "stitched":
                                // Null is refused for the primitive field by throwing
                                // JsonContractException, so null never reaches
                                // parsePrimitiveBoolean; the catch below logs it and parsing
                                // continues.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field stitched can't be null");
                                }
                                builder.stitched = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "streamingTechnology":
                                builder.streamingTechnology = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            default:
                                // Ignoring unknown fields; also note that we have already read the next field name token ahead of this and must skip as well
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // The failed field keeps the builder's earlier value. skipChildren steps
                        // over the value if the parser still stands on an object or array start.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AdUrlsProperties "
                                + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances from the handled value to the next field name or the end of the object.
                token = parser.nextToken();
            }

            return builder.build();
        }

        /**
         * Applies the same mapping to a tree. The node must be an object, unknown keys need no
         * skipping, and null and failure handling match the streaming path.
         */
        @Nonnull
        private AdUrlsProperties parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "AdUrlsProperties");
            final Builder builder = new Builder();

            final Iterator<String> nodeIterator = node.fieldNames();
            while (nodeIterator.hasNext()) {
                final String currentName = nodeIterator.next();
                final JsonNode childNode = node.get(currentName);
                try {
                    switch (currentName) {
                        case "duration":
                            builder.duration = childNode.isNull() ? null : mLongParser.parse(childNode);
                            break;
                        case "adUrlsList":
                            builder.adUrlsList = childNode.isNull() ? null : mAdUrlsListParser.parse(childNode);
                            break;
                        case "stitched":
                            // Same null rule as the streaming path: the throw is caught just
                            // below, so stitched keeps its earlier builder value, false by
                            // default.
                            if (childNode.isNull()) {
                                throw new JsonContractException("primitive field stitched can't be null");
                            }
                            builder.stitched = SimpleParsers.parsePrimitiveBoolean(childNode);
                            break;
                        case "streamingTechnology":
                            builder.streamingTechnology = childNode.isNull() ? null : mStringParser.parse(childNode);
                            break;
                        default:
                            // Ignoring unknown fields
                    }
                } catch (JsonContractException e) {
                    // Logs and moves on to the next key rather than failing the whole object.
                    ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing AdUrlsProperties "
                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public AdUrlsProperties parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace name AdUrlsProperties:Parse separates streaming parses from the tree
            // path's AdUrlsProperties:ParseTree.
            final Object traceToken = serviceTypesProxy.beginTrace("AdUrlsProperties:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Ending the trace in finally closes it even when parseInternal throws.
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public AdUrlsProperties parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceTypesProxy.beginTrace("AdUrlsProperties:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                // Same finally rule for the tree path, so every beginTrace gets a matching
                // endTrace.
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
