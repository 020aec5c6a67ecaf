/*
 * Turns a JSON object, streamed or as a JsonNode tree, into an immutable SelectUrlsResponse with
 * an optional default audio track id, an optional list of AudioTrackMetadata and an optional map
 * from string keys to SelectUrlsResult. The parser hands the list to a ListParser over
 * AudioTrackMetadata.Parser, and the map to a MapParser whose values go through
 * SelectUrlsResult.Parser, so nested objects are parsed by those parsers. Each key is parsed into
 * a Builder, unknown keys are passed over, and a JsonContractException on one key is reported and
 * parsing continues. build() wraps nulls as absent Optionals.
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

public class SelectUrlsResponse {

    /**
     * The three sub-parsers are created once in the constructor from the same ObjectMapper, and
     * both the streaming and the tree paths use them.
     */
    public static class Parser extends JacksonJsonParserBase<SelectUrlsResponse> {

        private final ListParser<AudioTrackMetadata> mAudioTrackMetadataListParser;

        /**
         * Keys go through the shared string parser and values through SelectUrlsResult.Parser, so
         * each map value becomes a SelectUrlsResult.
         */
        private final MapParser<String, SelectUrlsResult> mSelectUrlsResultMapParser;

        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mAudioTrackMetadataListParser = ListParser.newParser(new AudioTrackMetadata.Parser(objectMapper));
            mSelectUrlsResultMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new SelectUrlsResult.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;

        }

        /**
         * Requires the current token to be START_OBJECT, which checkEqual checks. It reads key by
         * key until JsonValidator.isInsideObject reports the object has ended, so {} gives all
         * three fields absent.
         */
        @Nonnull
        private SelectUrlsResponse parseInternal(@Nonnull final JsonParser p) throws
                IOException, JsonParseException, JsonContractException {
            final Builder value = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            JsonToken token = p.nextToken();

            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = p.getCurrentName();
                    // Steps from the key to the value's first token, where the list, map and
                    // string parsers start reading.
                    p.nextToken();
                    final JsonToken currentToken = p.getCurrentToken();
                    try {
                        // A JSON null for any of the three keys leaves the Builder field null, so
                        // the result treats it the same as a missing key. A repeated key
                        // overwrites the earlier value.
                        switch (fieldName) {
                        case "defaultAudioTrackId":
                            // optional type String
                            value.defaultAudioTrackId = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(p);
                            break;
                        case "audioTrackMetadataList":
                            // optional type ImmutableList<AudioTrackMetadata>
                            value.audioTrackMetadataList = currentToken == JsonToken.VALUE_NULL ? null : mAudioTrackMetadataListParser.parse(p);
                            break;
                        case "results":
                            // optional type ImmutableMap<String, SelectUrlsResult>
                            value.results = currentToken == JsonToken.VALUE_NULL ? null : mSelectUrlsResultMapParser.parse(p);
                            break;
                        default:
                            // Unknown keys with object or array values are skipped to their
                            // closing token, so the loop stays aligned on keys; scalar values need
                            // no skip.
                            p.skipChildren();

                        }
                    } catch (final JsonContractException e) {
                        // The failed key's Builder field keeps its earlier value, normally null.
                        // skipChildren steps past the value if the parser is still on its opening
                        // token, then the failure is reported and the next key is read.
                        p.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SelectUrlsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Moves to the next key or to the token that ends the object.
                token = p.nextToken();
            }
            return value.build();
        }

        /**
         * Tree path: a non-object node is rejected first, then each key is looked up in the node.
         * A failure or unknown key needs no skipping, because every value is a separate subtree.
         */
        @Nonnull
        private SelectUrlsResponse parseInternal(@Nonnull final JsonNode node) throws
                IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "SelectUrlsResponse");
            final Builder value = new Builder();

            final Iterator<String> fieldIterator = node.fieldNames();
            while (fieldIterator.hasNext()) {
                final String fieldName = fieldIterator.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    // Same null rule as the streaming path: JSON null and a missing key both end
                    // as absent.
                    switch (fieldName) {
                    case "defaultAudioTrackId":
                        // optional type String
                        value.defaultAudioTrackId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    case "audioTrackMetadataList":
                        // optional type ImmutableList<AudioTrackMetadata>
                        value.audioTrackMetadataList = fieldNode.isNull() ? null : mAudioTrackMetadataListParser.parse(fieldNode);
                        break;
                    case "results":
                        // optional type ImmutableMap<String, SelectUrlsResult>
                        value.results = fieldNode.isNull() ? null : mSelectUrlsResultMapParser.parse(fieldNode);
                        break;
                    default: // NOPMD
                        // ignore unknown fields.

                    }
                } catch (final JsonContractException e) {
                    // Reported the same way as in the streaming path, then the next field name is
                    // taken.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SelectUrlsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");

                }
            }
            return value.build();
        }

        /**
         * Parses the supplied Json into a SelectUrlsResponse, using the given {@link JsonParser}.
         *
         * @param p a {@link JsonParser} with current token {@link JsonToken#START_OBJECT}.
         * @return a new instance.
         * @throws IOException
         * @throws JsonParseException
         * @throws JsonContractException
         */
        @Override
        @Nonnull
        public SelectUrlsResponse parse(@Nonnull final JsonParser p) throws
                IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes even when parsing throws.
            final Object trace = instance.beginTrace("SelectUrlsResponse:Parse");
            try {
                return parseInternal(p);
            } finally {
                instance.endTrace(trace);
            }
        }

        /**
         * Parses the supplied Json tree into a SelectUrlsResponse.
         *
         * @param node the json tree
         * @return a new instance.
         * @throws IOException
         * @throws JsonContractException
         */
        @Override
        @Nonnull
        public SelectUrlsResponse parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // Same trace handling, under the "ParseTree" label.
            final Object trace = instance.beginTrace("SelectUrlsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                instance.endTrace(trace);
            }
        }

    }

    /**
     * None of the three fields is ever null; each is absent when its key was missing, null or
     * failed to parse.
     */
    @Nonnull
    public final Optional<String> defaultAudioTrackId;

    @Nonnull
    public final Optional<ImmutableList<AudioTrackMetadata>> audioTrackMetadataList;

    @Nonnull
    public final Optional<ImmutableMap<String, SelectUrlsResult>> results;

    /**
     * null Builder fields become Optional.absent(), and the list and map arrive already in their
     * immutable Guava types.
     */
    private SelectUrlsResponse(@Nonnull final Builder builder) {
        this.defaultAudioTrackId = Optional.fromNullable(builder.defaultAudioTrackId);
        this.audioTrackMetadataList = Optional.fromNullable(builder.audioTrackMetadataList);
        this.results = Optional.fromNullable(builder.results);
    }

    /**
     * Returns true if both objects are of the same type and have the same property values. May
     * be overridden in subclass as necessary.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SelectUrlsResponse)) {
            return false;
        }

        final SelectUrlsResponse that = (SelectUrlsResponse) o;
        // Optionals compare equal when both are absent or hold equal contents, so two responses
        // with equal lists and maps are equal.
        return Objects.equal(this.defaultAudioTrackId, that.defaultAudioTrackId)
                && Objects.equal(this.audioTrackMetadataList, that.audioTrackMetadataList)
                && Objects.equal(this.results, that.results)
                ;
    }

    /**
     * Returns the hashcode for this object. May be overridden in subclass
     * as necessary.
     */
    @Override
    public int hashCode() {
        // Hashes the same three values equals compares.
        return Objects.hashCode(defaultAudioTrackId, audioTrackMetadataList, results);
    }

    /**
     * Returns a string representation of this object. May be overridden in
     * subclass as necessary.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("defaultAudioTrackId", defaultAudioTrackId)
                .add("audioTrackMetadataList", audioTrackMetadataList)
                .add("results", results)
                .toString();
    }

    /**
     * Mutable holder filled by both parse paths, with public fields that tests can set directly.
     * All fields start null.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String defaultAudioTrackId;

        public ImmutableList<AudioTrackMetadata> audioTrackMetadataList;

        public ImmutableMap<String, SelectUrlsResult> results;


        /**
         * Each call makes a new SelectUrlsResponse from the fields' current values.
         */
        public SelectUrlsResponse build() {
            return new SelectUrlsResponse(this);
        }

    }

}
