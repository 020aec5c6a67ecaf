/*
 * Models a playback URL response with five optional parts: a cache key, a default audio track id,
 * a string-keyed map of PlaybackUrlSet, a default set id and a list of AudioTrackMetadata. The
 * nested Parser reads a streaming JsonParser or a JsonNode tree, sets Builder fields per key, and
 * calls build to wrap each value in an Optional. Nested sets are handed to PlaybackUrlSet.Parser
 * through a map parser, and audio tracks to AudioTrackMetadata.Parser through a list parser. A
 * JsonContractException on one key is logged through ServiceTypesProxy and drops only that key.
 * Explicit nulls and unknown keys leave fields absent.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Playback Urls is the model used in delivering the URLs
 */
public class PlaybackUrls {

    /**
     * Each Optional field is absent when its key is missing, is JSON null, or fails with a
     * JsonContractException.
     */
    public final Optional<String> cacheKey;

    public final Optional<String> defaultAudioTrackId;

    /**
     * Each value is a full PlaybackUrlSet, so the failure handling of that class applies inside
     * every entry.
     */
    public final Optional<ImmutableMap<String, PlaybackUrlSet>> urlSets;

    /**
     * Held as given; nothing here looks it up in urlSets, and the same holds for
     * defaultAudioTrackId against audioTracks.
     */
    public final Optional<String> defaultUrlSetId;

    public final Optional<ImmutableList<AudioTrackMetadata>> audioTracks;

    /**
     * Copies each builder reference once; a null becomes Optional.absent(), and later builder
     * changes do not affect the built object.
     */
    private PlaybackUrls(Builder builder) {
        this.cacheKey = Optional.fromNullable(builder.cacheKey);
        this.defaultAudioTrackId = Optional.fromNullable(builder.defaultAudioTrackId);
        this.urlSets = Optional.fromNullable(builder.urlSets);
        this.defaultUrlSetId = Optional.fromNullable(builder.defaultUrlSetId);
        this.audioTracks = Optional.fromNullable(builder.audioTracks);
    }

    /**
     * Compares all five Optionals by value, so omitted keys and explicit JSON nulls give equal
     * objects.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PlaybackUrls)) {
            return false;
        }

        PlaybackUrls rhs = (PlaybackUrls) obj;
        return Objects.equal(cacheKey, rhs.cacheKey)
            && Objects.equal(defaultAudioTrackId, rhs.defaultAudioTrackId)
            && Objects.equal(urlSets, rhs.urlSets)
            && Objects.equal(defaultUrlSetId, rhs.defaultUrlSetId)
            && Objects.equal(audioTracks, rhs.audioTracks)
            ;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal objects hash alike.
        return Objects.hashCode(cacheKey, defaultAudioTrackId, urlSets, defaultUrlSetId, audioTracks);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("cacheKey", cacheKey)
            .add("defaultAudioTrackId", defaultAudioTrackId)
            .add("urlSets", urlSets)
            .add("defaultUrlSetId", defaultUrlSetId)
            .add("audioTracks", audioTracks)
            .toString();
    }

    /**
     * Builder class for iterative construction of 'PlaybackUrls's
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        /**
         * Cache key of these playback URLs.
         */
        public String cacheKey;

        /**
         * Id of the default audio track.
         */
        public String defaultAudioTrackId;

        /**
         * A map of urlsets keyed by a string id.
         */
        public ImmutableMap<String, PlaybackUrlSet> urlSets;

        /**
         * The id of the default urlset.
         */
        public String defaultUrlSetId;

        /**
         * List of audio tracks of the PlaybackUrls
         */
        public ImmutableList<AudioTrackMetadata> audioTracks;

        /**
         * Default constructor
         */
        public Builder() {
        }

        /**
         * Creates a {@link PlaybackUrls}
         * @return an immutable {@link PlaybackUrls} object
         */
        public PlaybackUrls build() {
            // Returns a new instance on every call, using the builder's current values.
            return new PlaybackUrls(this);
        }

    }

    /**
     * Parser class for producing {@code PlaybackUrls} objects from {@code JsonParser}
     * or {@code JsonNode} objects.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackUrls> {

        private final ListParser<AudioTrackMetadata> mAudioTrackMetadataListParser;
        /**
         * Keys are parsed as strings and each value by a PlaybackUrlSet.Parser sharing this
         * parser's mapper.
         */
        private final MapParser<String, PlaybackUrlSet> mPlaybackUrlSetMapParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Builds the nested parsers once so that one Parser instance can be reused across
         * responses.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            mAudioTrackMetadataListParser = ListParser.newParser(new AudioTrackMetadata.Parser(mapper));
            mPlaybackUrlSetMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new PlaybackUrlSet.Parser(mapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private PlaybackUrls parseInternal(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The parser must already be positioned on the opening START_OBJECT of this object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken nextToken = parser.nextToken();
            while(JsonValidator.isInsideObject(nextToken)) {
                if(nextToken == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Steps from the key to the first token of its value, which is where the
                    // sub-parsers start reading.
                    parser.nextToken();
                    JsonToken currentToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "cacheKey":
                                // A JSON null stores null without calling the string parser, so
                                // the field ends up absent as if omitted. A repeated key
                                // overwrites the earlier value.
                                builder.cacheKey = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "defaultAudioTrackId":
                                builder.defaultAudioTrackId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "urlSets":
                                // If one entry's inner field fails, PlaybackUrlSet.Parser logs it
                                // and keeps the set with that field absent. Only a
                                // JsonContractException thrown out of the map parser drops urlSets
                                // as a whole here.
                                builder.urlSets = currentToken == JsonToken.VALUE_NULL ? null : mPlaybackUrlSetMapParser.parse(parser);
                                break;
                            case "defaultUrlSetId":
                                builder.defaultUrlSetId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "audioTracks":
                                builder.audioTracks = currentToken == JsonToken.VALUE_NULL ? null : mAudioTrackMetadataListParser.parse(parser);
                                break;
                            default:
                                // skipChildren passes over an unknown object or array value and
                                // does nothing for a scalar, so the loop moves on to the next key.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jsonContractException) {
                        // After a contract failure, skipChildren discards the rest of the value if
                        // the parser is still on its opening token; the error is then logged and
                        // parsing resumes with the next key.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jsonContractException, fieldName
                            + " failed to parse when parsing PlaybackUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Each branch must leave the parser on the last token of its value so this advance
                // reaches the next key or the end of the object.
                nextToken = parser.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private PlaybackUrls parseInternal(@Nonnull final JsonNode root)
            throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(root, "PlaybackUrls");

            Builder builder = new Builder();
            // Iterates every key of the tree; unknown keys reach default and are ignored. For
            // example, {"cacheKey": "k", "urlSets": {"s1": {"urlSetId": "s1"}}, "defaultUrlSetId":
            // "s1"} gives cacheKey "k", a one-entry urlSets map and audioTracks absent.
            Iterator<String> fieldNameIterator = root.fieldNames();
            while(fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                JsonNode node = root.get(fieldName);

                try {
                    switch (fieldName) {
                        case "cacheKey":
                            builder.cacheKey = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        case "defaultAudioTrackId":
                            builder.defaultAudioTrackId = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        case "urlSets":
                            builder.urlSets = node.isNull() ? null : mPlaybackUrlSetMapParser.parse(node);
                            break;
                        case "defaultUrlSetId":
                            builder.defaultUrlSetId = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        case "audioTracks":
                            // The null check comes first, so the list parser never receives a JSON
                            // null.
                            builder.audioTracks = node.isNull() ? null : mAudioTrackMetadataListParser.parse(node);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException jsonContractException) {
                    // Only JsonContractException is caught per key; IOException from a sub-parser
                    // still aborts the whole parse.
                    ServiceTypesProxy.getInstance().exception(jsonContractException, fieldName
                        + " failed to parse when parsing PlaybackUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public PlaybackUrls parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy telemetry = ServiceTypesProxy.getInstance();
            // Traces the streaming parse; the finally block ends the trace even when parsing
            // throws.
            final Object timerToken = telemetry.beginTrace("PlaybackUrls:Parse");

            try {
                return parseInternal(parser);
            } finally {
                telemetry.endTrace(timerToken);
            }
        }

        @Override
        @Nonnull
        public PlaybackUrls parse(@Nonnull final JsonNode root)
            throws IOException, JsonContractException {
            final ServiceTypesProxy telemetry = ServiceTypesProxy.getInstance();
            // The separate "ParseTree" name keeps tree-based timings apart from streaming ones.
            final Object timerToken = telemetry.beginTrace("PlaybackUrls:ParseTree");

            try {
                return parseInternal(root);
            } finally {
                telemetry.endTrace(timerToken);
            }
        }
    }
}
