/*
 * Combines a list of AvUrlsCdnSet entries, a default audio track id and a list of
 * AudioTrackMetadata into an immutable value whose fields are all optional. It reads that value
 * from streaming JSON or from a JsonNode tree. The Parser creates element parsers for the two
 * lists once, in its constructor, and hands each list field to them. Nested CDN sets and track
 * metadata are therefore read by their own Parser classes, with their own tracing and per-field
 * error handling. Missing, null or failed fields become absent and unknown keys are ignored. A
 * failed field is reported through ServiceTypesProxy, and the remaining fields are still read.
 */
package com.amazon.atvplaybackresource;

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
 * Immutable value built only through Builder. The two list fields hold whatever ImmutableList
 * instances the parsers produced.
 */
public class AudioVideoUrls {
    public final Optional<ImmutableList<AvUrlsCdnSet>> avCdnUrlSets;
    public final Optional<String> defaultAudioTrackId;
    public final Optional<ImmutableList<AudioTrackMetadata>> audioTrackMetadata;

    /**
     * A null list becomes absent, and that is a different state from a present empty list: absent
     * means the key was missing, null or failed to parse.
     */
    private AudioVideoUrls(final Builder builder) {
        avCdnUrlSets = Optional.fromNullable(builder.avCdnUrlSets);
        defaultAudioTrackId = Optional.fromNullable(builder.defaultAudioTrackId);
        audioTrackMetadata = Optional.fromNullable(builder.audioTrackMetadata);
    }

    /**
     * List fields compare element by element and in order through ImmutableList.equals, so the
     * result depends on the equals methods of the element types.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof AudioVideoUrls)) {
            return false;
        } else {
            final AudioVideoUrls that = (AudioVideoUrls) other;
            return Objects.equal(this.avCdnUrlSets, that.avCdnUrlSets)
                    && Objects.equal(this.defaultAudioTrackId, that.defaultAudioTrackId)
                    && Objects.equal(this.audioTrackMetadata, that.audioTrackMetadata);
        }
    }



    /**
     * Hashes the same three fields that equals compares, keeping hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.avCdnUrlSets,
                this.defaultAudioTrackId,
                this.audioTrackMetadata
        );
    }



    @Override
    public String toString() {
        return MoreObjects.toStringHelper( this )
                .add("avCdnUrlSets", this.avCdnUrlSets)
                .add("defaultAudioTrackId", this.defaultAudioTrackId)
                .add("audioTrackMetadata", this.audioTrackMetadata)
                .toString();
    }

    /**
     * Builder for AudioVideoUrls
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Written directly by the parsers; a field left null becomes absent when build is called.
         */
        public ImmutableList<AvUrlsCdnSet> avCdnUrlSets;
        public String defaultAudioTrackId;
        public ImmutableList<AudioTrackMetadata> audioTrackMetadata;

        /**
         * Builds object.
         */
        public AudioVideoUrls build() {
            return new AudioVideoUrls(this);
        }
    }

    /**
     * Parser for AudioVideoUrls
     */
    public static class Parser extends JacksonJsonParserBase<AudioVideoUrls> {
        /**
         * Created once per Parser and reused for every object it parses. Each wraps a new element
         * parser built with the same ObjectMapper.
         */
        private final ListParser<AvUrlsCdnSet> mAvCdnUrlSetsParser;
        private final ListParser<AudioTrackMetadata> mAudioTrackMetadataListParser;
        private final SimpleParsers.StringParser mstringTargetParser;

        /**
         * Public constructor.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Element parsers take the ObjectMapper passed in here, so nested objects are read
            // with the same mapper configuration as the outer object.
            mAvCdnUrlSetsParser = ListParser.newParser(new AvUrlsCdnSet.Parser(objectMapper));
            mAudioTrackMetadataListParser = ListParser.newParser(new AudioTrackMetadata.Parser(objectMapper));
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming path: requires the parser to sit on START_OBJECT and reads field names until
         * the loop condition reports the end of the object. Example:
         * {"defaultAudioTrackId":"a1","audioTrackMetadata":null} yields defaultAudioTrackId
         * present and both lists absent.
         */
        @Nonnull
        private AudioVideoUrls parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder b = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken nextToken;
            for(nextToken = jp.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = jp.nextToken()) {
                if(nextToken == JsonToken.FIELD_NAME) {
                    final String targetField = jp.getCurrentName();
                    jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();

                    try {
                        switch(targetField) {
                            case "avCdnUrlSets":
                                // The loop needs the list parser to consume the entire array, so
                                // that the next nextToken in the for header lands on the following
                                // field name or on the end of the object.
                                b.avCdnUrlSets = (valueToken == JsonToken.VALUE_NULL
                                                ? null
                                                : this.mAvCdnUrlSetsParser.parse(jp)
                                                );
                                break;

                            case "defaultAudioTrackId":
                                // The track id is stored as a plain string and is not checked here
                                // against the ids in audioTrackMetadata.
                                b.defaultAudioTrackId = (valueToken == JsonToken.VALUE_NULL
                                                        ? null
                                                        : this.mstringTargetParser.parse(jp)
                                                        );
                                break;

                            case "audioTrackMetadata":
                                b.audioTrackMetadata = (valueToken == JsonToken.VALUE_NULL
                                                        ? null
                                                        : this.mAudioTrackMetadataListParser.parse(jp)
                                                        );
                                break;

                            // Skips the whole value of an unrecognised key, including nested
                            // objects or arrays, so that their inner field names are not mistaken
                            // for this object's fields.
                            default:
                                jp.skipChildren();
                                break;

                        }

                    }
                    catch (final JsonContractException ex) {
                        jp.skipChildren();
                        final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
                        stProxy.exception(ex, targetField + " failed to parse when parsing AudioVideoUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }

            return b.build();
        }

        /**
         * Tree path: the same key-to-field mapping over a JsonNode. A non-object node is rejected
         * first, and unknown keys simply fall through.
         */
        @Nonnull
        private AudioVideoUrls parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jn,"AudioVideoUrls");
            final Builder b = new Builder();
            final Iterator<String> nodeFieldNames = jn.fieldNames();

            while(nodeFieldNames.hasNext()) {
                final String targetField = nodeFieldNames.next();
                final JsonNode valueTree = jn.get(targetField);

                try {
                    switch(targetField) {
                        case "avCdnUrlSets":
                            // An explicit JSON null leaves the list null, so it is absent in the
                            // result. Any other node, including a non-array, is passed to the list
                            // parser, which decides whether it is valid.
                            b.avCdnUrlSets = (valueTree.isNull()
                                            ? null
                                            : this.mAvCdnUrlSetsParser.parse(valueTree)
                                            );
                            break;

                        case "defaultAudioTrackId":
                            b.defaultAudioTrackId = (valueTree.isNull()
                                                    ? null
                                                    : this.mstringTargetParser.parse(valueTree)
                                                    );
                            break;

                        case "audioTrackMetadata":
                            b.audioTrackMetadata = (valueTree.isNull()
                                                    ? null
                                                    : this.mAudioTrackMetadataListParser.parse(valueTree)
                                                    );
                            break;

                        default:
                            break;

                    }

                }
                catch (final JsonContractException ex) {
                    final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
                    stProxy.exception(ex, targetField + " failed to parse when parsing AudioVideoUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }

            return b.build();
        }

        /**
         * Ends the trace in finally, so a trace started for a failing parse is always closed
         * before the exception propagates.
         */
        @Override
        @Nonnull
        public AudioVideoUrls parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            final Object handle = stProxy.beginTrace("AudioVideoUrls:Parse");

            AudioVideoUrls result;
            try {
                result = this.parseInternal(jp);
            }
            finally {
                stProxy.endTrace(handle);
            }

            return result;
        }

        /**
         * Tree variant, traced under the ParseTree label to keep it separate from streaming
         * parses.
         */
        @Override
        @Nonnull
        public AudioVideoUrls parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy stProxy = ServiceTypesProxy.getInstance();
            final Object handle = stProxy.beginTrace("AudioVideoUrls:ParseTree");

            AudioVideoUrls result;
            try {
                result = this.parseInternal(jn);
            }
            finally {
                stProxy.endTrace(handle);
            }

            return result;
        }

    }

}
