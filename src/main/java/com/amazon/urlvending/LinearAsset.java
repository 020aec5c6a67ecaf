/*
 * Holds one asset entry with a duration, streaming technology, playback id, sequence number, a
 * stitched flag and a list of LinearAssetUrl entries, and reads it from JSON by streaming tokens
 * or from a tree. Each Parser path sets Builder fields as keys appear and then calls build.
 * Numbers and strings go to shared SimpleParsers singletons, and the url list goes to a ListParser
 * over LinearAssetUrl.Parser. Nullable fields become Optionals, while stitched is a plain boolean
 * that defaults to false. A field that breaks its contract is reported and skipped, and parsing
 * continues with the next key.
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

public class LinearAsset {
    public final Optional<Long> duration;
    public final Optional<String> streamingTechnology;
    public final Optional<String> playbackId;
    public final Optional<Integer> sequence;
    /**
     * Primitive, so it cannot be absent. A missing key, a JSON null or a failed value all leave it
     * false, unless an earlier duplicate key already set it true.
     */
    public final boolean stitched;
    /**
     * Absent when urls was missing, JSON null or failed to parse.
     */
    public final Optional<ImmutableList<LinearAssetUrl>> urls;

    private LinearAsset(final LinearAsset.Builder builder) {
        duration = Optional.fromNullable(builder.duration);
        streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        playbackId = Optional.fromNullable(builder.playbackId);
        sequence = Optional.fromNullable(builder.sequence);
        // Copied as is, unlike the Optional fields, because a primitive boolean in the builder has
        // no null state.
        stitched = builder.stitched;
        urls = Optional.fromNullable(builder.urls);
    }

    /**
     * Objects.equal boxes stitched into a Boolean, so the flag compares by value just like the
     * Optional fields.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof LinearAsset)) {
            return false;
        } else {
            final LinearAsset other = (LinearAsset) obj;

            return
                    Objects.equal(duration, other.duration)
                            && Objects.equal(streamingTechnology, other.streamingTechnology)
                            && Objects.equal(playbackId, other.playbackId)
                            && Objects.equal(sequence, other.sequence)
                            && Objects.equal(stitched, other.stitched)
                            && Objects.equal(urls, other.urls)

                    ;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, keeping the two methods consistent.
        return
                Objects.hashCode(duration, streamingTechnology, playbackId, sequence, stitched, urls)

                ;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("duration", duration)
                .add("streamingTechnology", streamingTechnology)
                .add("playbackId", playbackId)
                .add("sequence", sequence)
                .add("stitched", stitched)
                .add("urls", urls)

                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Boxed types let null mean "not set"; build converts each null to an absent Optional.
         */
        public Long duration;
        public String streamingTechnology;
        public String playbackId;
        public Integer sequence;
        /**
         * Starts false as a Java field default and keeps that value when the JSON omits stitched.
         */
        public boolean stitched;
        public ImmutableList<LinearAssetUrl> urls;

        public LinearAsset build() {
            return new LinearAsset(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<LinearAsset> {
        /**
         * Built once per Parser from the same mapper; the scalar parsers below are shared INSTANCE
         * singletons.
         */
        private final ListParser<LinearAssetUrl> mLinearAssetUrlListParser;
        private final SimpleParsers.IntegerParser mIntegerParser;
        private final SimpleParsers.LongParser mLongParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mLinearAssetUrlListParser = ListParser.newParser(new LinearAssetUrl.Parser(mapper));
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mLongParser = SimpleParsers.LongParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private LinearAsset parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final LinearAsset.Builder builder = new LinearAsset.Builder();

            // Requires the parser to sit on the object's opening brace already; this method does
            // not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass handles one key; the loop ends at the first token
            // JsonValidator.isInsideObject rejects, and later duplicate keys overwrite earlier
            // values.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value so currentToken can tell a JSON null apart from a real
                    // value before any sub-parser runs.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "duration":
                                // duration is read through the Long parser while sequence below
                                // uses the Integer parser, matching the widths declared on the
                                // builder.
                                builder.duration = (currentToken == JsonToken.VALUE_NULL) ? null : mLongParser.parse(parser);
                                break;

                            case "streamingTechnology":
                                builder.streamingTechnology = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;

                            case "playbackId":
                                builder.playbackId = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;

                            case "sequence":
                                builder.sequence = (currentToken == JsonToken.VALUE_NULL) ? null : mIntegerParser.parse(parser);
                                break;

                            case "stitched":
                                // A null is thrown as a contract error and caught below, so
                                // stitched keeps its prior value. For example, {"stitched": null,
                                // "sequence": 3} logs one failure and yields stitched false with
                                // sequence present as 3.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field stitched can't be null");
                                }
                                builder.stitched = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;

                            case "urls":
                                // A JSON null leaves urls null; otherwise the ListParser reads the
                                // array using LinearAssetUrl.Parser for each element.
                                builder.urls = (currentToken == JsonToken.VALUE_NULL) ? null : mLinearAssetUrlListParser.parse(parser);
                                break;

                            default:
                                // Unknown keys are passed over whole: skipChildren jumps from an
                                // opening brace or bracket to its match and does nothing on
                                // scalars.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // When the nested parse fails while its opening token is still current,
                        // this skips the rest of that value so the loop resumes at the next key.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " + "LinearAsset" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Keys never seen leave their builder fields null or false, which build turns into
            // absent Optionals or a false flag.
            return builder.build();
        }

        @Nonnull
        private LinearAsset parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Rejects a tree that is not a JSON object before the builder is made.
            JsonParsingUtils.throwIfNotObject(tree, "LinearAsset");
            final LinearAsset.Builder builder = new LinearAsset.Builder();

            // Iterates the object's own keys; unknown keys hit the empty default and need no
            // skipping because the tree is already fully read.
            for (Iterator<String> fieldNamesIterator = tree.fieldNames(); fieldNamesIterator.hasNext(); ) {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode subNode = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "duration":
                            builder.duration = subNode.isNull() ? null : mLongParser.parse(subNode);
                            break;

                        case "streamingTechnology":
                            builder.streamingTechnology = subNode.isNull() ? null : mStringParser.parse(subNode);
                            break;

                        case "playbackId":
                            builder.playbackId = subNode.isNull() ? null : mStringParser.parse(subNode);
                            break;

                        case "sequence":
                            builder.sequence = subNode.isNull() ? null : mIntegerParser.parse(subNode);
                            break;

                        case "stitched":
                            // Same rule as the streaming path: a null raises a contract error that
                            // is only reported, leaving stitched false.
                            if (subNode.isNull()) {
                                throw new JsonContractException("primitive field stitched can't be null");
                            }
                            builder.stitched = SimpleParsers.parsePrimitiveBoolean(subNode);
                            break;

                        case "urls":
                            builder.urls = subNode.isNull() ? null : mLinearAssetUrlListParser.parse(subNode);
                            break;

                        default:
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught; an IOException from a sub-parser still
                    // ends the whole parse.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " + "LinearAsset" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public LinearAsset parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace even when parsing throws, so each beginTrace here
            // is paired with an endTrace.
            Object obj = proxy.beginTrace("LinearAsset:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(obj);
            }
        }

        @Override
        @Nonnull
        public LinearAsset parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Named ParseTree so tree parsing is traced separately from streaming parsing.
            Object obj = proxy.beginTrace("LinearAsset:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(obj);
            }
        }
    }
}
