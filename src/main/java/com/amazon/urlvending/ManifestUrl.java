/*
 * Turns one JSON object describing a manifest URL into an immutable ManifestUrl, whose 21 Optional
 * fields are 20 strings and one long. Parser reads either a streaming JsonParser or a JsonNode
 * tree and fills a mutable Builder one field at a time. build() then wraps every Builder value
 * with Optional.fromNullable. Unknown keys are skipped, and explicit JSON nulls stay null. A field
 * that throws JsonContractException is reported and left unset, so one bad value does not stop the
 * rest of the object from parsing. The result is a ManifestUrl with that field absent rather than
 * a failure.
 */
package com.amazon.urlvending;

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
 * Instances come only from Builder.build(), and all fields are final, so a built value never
 * changes; equals, hashCode and toString all cover the same 21 fields.
 */
public class ManifestUrl {
    /**
     * Each Optional is absent when its key was missing, was JSON null, or failed to parse; after
     * building, these three cases cannot be told apart.
     */
    public final Optional<String> livePlaybackStreamId;
    public final Optional<String> cdn;
    public final Optional<String> encodingVersion;
    public final Optional<String> subtitleRepresentation;
    public final Optional<String> videoQuality;
    public final Optional<String> bitrateAdaption;
    public final Optional<String> fragmentRepresentation;
    public final Optional<String> contiguityType;
    public final Optional<String> audioTrackId;
    public final Optional<String> origin;
    public final Optional<String> startTime;
    public final Optional<String> cdnOrigin;
    public final Optional<String> drm;
    public final Optional<String> streamingTechnology;
    public final Optional<String> compressionStandard;
    public final Optional<String> audioFormat;
    public final Optional<String> midasRegion;
    public final Optional<String> url;
    /**
     * duration is the one numeric field, filled through mLongParser rather than the string parser.
     */
    public final Optional<Long> duration;
    public final Optional<String> dynamicAdInsertion;
    public final Optional<String> dynamicRange;

    /**
     * Copies each Builder field into an Optional, turning null into absent. Because String and
     * Long are immutable, later writes to the same Builder do not affect this instance.
     */
    private ManifestUrl(@Nonnull final Builder builder) {
        livePlaybackStreamId = Optional.fromNullable(builder.livePlaybackStreamId);
        cdn = Optional.fromNullable(builder.cdn);
        encodingVersion = Optional.fromNullable(builder.encodingVersion);
        subtitleRepresentation = Optional.fromNullable(builder.subtitleRepresentation);
        videoQuality = Optional.fromNullable(builder.videoQuality);
        bitrateAdaption = Optional.fromNullable(builder.bitrateAdaption);
        fragmentRepresentation = Optional.fromNullable(builder.fragmentRepresentation);
        contiguityType = Optional.fromNullable(builder.contiguityType);
        audioTrackId = Optional.fromNullable(builder.audioTrackId);
        origin = Optional.fromNullable(builder.origin);
        startTime = Optional.fromNullable(builder.startTime);
        cdnOrigin = Optional.fromNullable(builder.cdnOrigin);
        drm = Optional.fromNullable(builder.drm);
        streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
        compressionStandard = Optional.fromNullable(builder.compressionStandard);
        audioFormat = Optional.fromNullable(builder.audioFormat);
        midasRegion = Optional.fromNullable(builder.midasRegion);
        url = Optional.fromNullable(builder.url);
        duration = Optional.fromNullable(builder.duration);
        dynamicAdInsertion = Optional.fromNullable(builder.dynamicAdInsertion);
        dynamicRange = Optional.fromNullable(builder.dynamicRange);
    }

    /**
     * Two ManifestUrls are equal only when all 21 Optionals match; Guava Optional compares by
     * content, so two absent fields count as equal, and so do two present fields holding equal
     * values.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
          return true;
        }

        if (!(obj instanceof ManifestUrl)) {
            return false;
        }

        final ManifestUrl other = (ManifestUrl) obj;
        return Objects.equal(livePlaybackStreamId, other.livePlaybackStreamId)
            && Objects.equal(cdn, other.cdn)
            && Objects.equal(encodingVersion, other.encodingVersion)
            && Objects.equal(subtitleRepresentation, other.subtitleRepresentation)
            && Objects.equal(videoQuality, other.videoQuality)
            && Objects.equal(bitrateAdaption, other.bitrateAdaption)
            && Objects.equal(fragmentRepresentation, other.fragmentRepresentation)
            && Objects.equal(contiguityType, other.contiguityType)
            && Objects.equal(audioTrackId, other.audioTrackId)
            && Objects.equal(origin, other.origin)
            && Objects.equal(startTime, other.startTime)
            && Objects.equal(cdnOrigin, other.cdnOrigin)
            && Objects.equal(drm, other.drm)
            && Objects.equal(streamingTechnology, other.streamingTechnology)
            && Objects.equal(compressionStandard, other.compressionStandard)
            && Objects.equal(audioFormat, other.audioFormat)
            && Objects.equal(midasRegion, other.midasRegion)
            && Objects.equal(url, other.url)
            && Objects.equal(duration, other.duration)
            && Objects.equal(dynamicAdInsertion, other.dynamicAdInsertion)
            && Objects.equal(dynamicRange, other.dynamicRange);
    }

    /**
     * Hashes the same 21 fields in the same order that equals compares them, which keeps equal
     * objects on equal hash codes; a field added to one method must be added to the other.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            livePlaybackStreamId,
            cdn,
            encodingVersion,
            subtitleRepresentation,
            videoQuality,
            bitrateAdaption,
            fragmentRepresentation,
            contiguityType,
            audioTrackId,
            origin,
            startTime,
            cdnOrigin,
            drm,
            streamingTechnology,
            compressionStandard,
            audioFormat,
            midasRegion,
            url,
            duration,
            dynamicAdInsertion,
            dynamicRange);
    }

    /**
     * Lists every field by name; absent fields print as Optional.absent() and present ones as
     * Optional.of(value), so the output shows which keys the response carried.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("livePlaybackStreamId", livePlaybackStreamId)
            .add("cdn", cdn)
            .add("encodingVersion", encodingVersion)
            .add("subtitleRepresentation", subtitleRepresentation)
            .add("videoQuality", videoQuality)
            .add("bitrateAdaption", bitrateAdaption)
            .add("fragmentRepresentation", fragmentRepresentation)
            .add("contiguityType", contiguityType)
            .add("audioTrackId", audioTrackId)
            .add("origin", origin)
            .add("startTime", startTime)
            .add("cdnOrigin", cdnOrigin)
            .add("drm", drm)
            .add("streamingTechnology", streamingTechnology)
            .add("compressionStandard", compressionStandard)
            .add("audioFormat", audioFormat)
            .add("midasRegion", midasRegion)
            .add("url", url)
            .add("duration", duration)
            .add("dynamicAdInsertion", dynamicAdInsertion)
            .add("dynamicRange", dynamicRange)
            .toString();
    }

    /**
     * The object is immutable and cannot be constructed directly.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * All fields start as null, which build() turns into absent Optionals; the parsers assign
         * a field only when its key appears.
         */
        public String livePlaybackStreamId;
        public String cdn;
        public String encodingVersion;
        public String subtitleRepresentation;
        public String videoQuality;
        public String bitrateAdaption;
        public String fragmentRepresentation;
        public String contiguityType;
        public String audioTrackId;
        public String origin;
        public String startTime;
        public String cdnOrigin;
        public String drm;
        public String streamingTechnology;
        public String compressionStandard;
        public String audioFormat;
        public String midasRegion;
        public String url;
        /**
         * Boxed Long rather than long, so that "not set" can be null and become an absent
         * duration.
         */
        public Long duration;
        public String dynamicAdInsertion;
        public String dynamicRange;

        /**
         * May be called more than once; each call makes a new ManifestUrl holding the Builder's
         * values at that moment.
         */
        public ManifestUrl build() {
            return new ManifestUrl(this);
        }
    }

    /**
     * Parses {@link ManifestUrl}s.
     */
    public static class Parser extends JacksonJsonParserBase<ManifestUrl> {
        /**
         * Shared singleton instances hold no per-parse state here, so one Parser can reuse them
         * for every object it reads.
         */
        private final SimpleParsers.LongParser mLongParser = SimpleParsers.LongParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Each of these per-field string parsers refers to the same StringParser.INSTANCE as
         * mStringParser, so every string field is read the same way whichever field name is used.
         */
        private final SimpleParsers.StringParser mCdnParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mSubtitleRepresentationParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mVideoQualityParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mBitrateAdaptionParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mFragmentRepresentationParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mContiguityTypeParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mDynamicAdInsertionTypeParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mDrmParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mStreamingTechnologyParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mCompressionStandardParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mAudioFormatParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mDynamicRangeParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * The ObjectMapper goes only to JacksonJsonParserBase; the parse methods below do not use
         * it directly.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Precondition: src must already sit on the object's opening token. The method checks
         * START_OBJECT against the current token without advancing first, so a caller that has
         * already consumed that token will not pass the check.
         */
        @Nonnull
        private ManifestUrl parseInternal(@Nonnull final JsonParser src) throws IOException, JsonParseException,
                JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, src.getCurrentToken(), src);

            // Moves token by token through this object's entries and stops once
            // JsonValidator.isInsideObject rejects a token. Each step leaves the parser on the
            // last token of the entry it just handled, so the loop's nextToken lands on the next
            // field name.
            for (JsonToken token = src.nextToken(); JsonValidator.isInsideObject(token); token = src.nextToken()) {
                // Only FIELD_NAME tokens start an entry; any other token seen at this level is
                // passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                // The key is read before advancing, because after nextToken the current token is
                // the value.
                final String fieldName = src.getCurrentName();
                // Moves onto the value, so the field parsers below and the null test both see the
                // value token rather than the key.
                src.nextToken();

                // The token is tested for VALUE_NULL before any parser runs. A JSON null therefore
                // gives null, and later an absent Optional, instead of being handed to a typed
                // parser.
                final JsonToken fieldValue = src.getCurrentToken();
                try {
                    // A repeated key is simply assigned again, so the last value wins. For
                    // example, {"cdn":"a","cdn":"b"} leaves builder.cdn as "b".
                    switch (fieldName) {
                        case "livePlaybackStreamId" :
                            // Worked case: for {"url":"u","drm":null,"duration":120}, url becomes
                            // "u", drm stays null (absent), and duration takes the value
                            // mLongParser reads from 120.
                            builder.livePlaybackStreamId = (fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(src));
                            break;
                        case "cdn" :
                            builder.cdn = (fieldValue == JsonToken.VALUE_NULL ? null : mCdnParser.parse(src));
                            break;
                        case "encodingVersion" :
                            builder.encodingVersion = (fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(src));
                            break;
                        case "subtitleRepresentation" :
                            builder.subtitleRepresentation = (fieldValue == JsonToken.VALUE_NULL ? null : mSubtitleRepresentationParser.parse(src));
                            break;
                        case "videoQuality" :
                            builder.videoQuality = (fieldValue == JsonToken.VALUE_NULL ? null : mVideoQualityParser.parse(src));
                            break;
                        case "bitrateAdaption" :
                            builder.bitrateAdaption = (fieldValue == JsonToken.VALUE_NULL ? null : mBitrateAdaptionParser.parse(src));
                            break;
                        case "fragmentRepresentation" :
                            builder.fragmentRepresentation = (fieldValue == JsonToken.VALUE_NULL ? null : mFragmentRepresentationParser.parse(src));
                            break;
                        case "contiguityType" :
                            builder.contiguityType = (fieldValue == JsonToken.VALUE_NULL ? null : mContiguityTypeParser.parse(src));
                            break;
                        case "audioTrackId" :
                            builder.audioTrackId = (fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(src));
                            break;
                        case "origin" :
                            builder.origin = (fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(src));
                            break;
                        case "startTime" :
                            builder.startTime = (fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(src));
                            break;
                        case "cdnOrigin" :
                            builder.cdnOrigin = (fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(src));
                            break;
                        case "drm" :
                            builder.drm = (fieldValue == JsonToken.VALUE_NULL ? null : mDrmParser.parse(src));
                            break;
                        case "streamingTechnology" :
                            builder.streamingTechnology = (fieldValue == JsonToken.VALUE_NULL ? null : mStreamingTechnologyParser.parse(src));
                            break;
                        case "compressionStandard" :
                            builder.compressionStandard = (fieldValue == JsonToken.VALUE_NULL ? null : mCompressionStandardParser.parse(src));
                            break;
                        case "audioFormat" :
                            builder.audioFormat = (fieldValue == JsonToken.VALUE_NULL ? null : mAudioFormatParser.parse(src));
                            break;
                        case "midasRegion" :
                            builder.midasRegion = (fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(src));
                            break;
                        case "url" :
                            builder.url = (fieldValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(src));
                            break;
                        case "duration" :
                            // Same null rule as the string fields: "duration":null leaves the Long
                            // null, so duration is absent rather than zero.
                            builder.duration = (fieldValue == JsonToken.VALUE_NULL ? null : mLongParser.parse(src));
                            break;
                        case "dynamicAdInsertion" :
                            builder.dynamicAdInsertion = (fieldValue == JsonToken.VALUE_NULL ? null : mDynamicAdInsertionTypeParser.parse(src));
                            break;
                        case "dynamicRange" :
                            builder.dynamicRange = (fieldValue == JsonToken.VALUE_NULL ? null : mDynamicRangeParser.parse(src));
                            break;
                        default:
                            // Unknown keys may hold objects or arrays. skipChildren jumps past a
                            // whole nested container, so its inner field names are not mistaken
                            // for keys of this object. For a scalar value it does nothing, and the
                            // loop's nextToken moves on.
                            src.skipChildren();
                    }
                } catch (JsonContractException contractException) {
                    // On a failed field, skipChildren passes over the value if the parser still
                    // sits on a container start. That way parsing can resume at the next key of
                    // this object.
                    src.skipChildren();
                    // The failure is passed to ServiceTypesProxy's exception method with the field
                    // name, and is not rethrown; the field keeps whatever the Builder already
                    // held, normally null.
                    ServiceTypesProxy.getInstance().exception(
                        contractException,
                        fieldName + " failed to parse when parsing ManifestUrl so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Keys that never appeared leave their Builder fields null, so an empty object {}
            // yields a ManifestUrl with all 21 fields absent.
            return builder.build();
        }

        /**
         * Tree form of the same mapping, with the same field names, parsers and null rule; it
         * needs no token positioning because the JsonNode is already fully built.
         */
        @Nonnull
        private ManifestUrl parseInternal(@Nonnull final JsonNode src) throws IOException,
                JsonContractException {
            // Rejects a src that is not a JSON object before any field is read, passing the type
            // name "ManifestUrl" along with it.
            JsonParsingUtils.throwIfNotObject(src, "ManifestUrl");
            final Builder builder = new Builder();

            // Only keys actually present are visited, in the order fieldNames yields them; a
            // missing key never reaches the switch, so its field stays null.
            final Iterator<String> fieldIter = src.fieldNames();
            while (fieldIter.hasNext()) {
                final String fieldName = fieldIter.next();
                // fieldValue is never null here since the name came from the same node; isNull
                // below is true only for an explicit JSON null.
                final JsonNode fieldValue = src.get(fieldName);
                try {
                    switch (fieldName) {
                        case "livePlaybackStreamId" :
                            builder.livePlaybackStreamId = (fieldValue.isNull() ? null : mStringParser.parse(fieldValue));
                            break;
                        case "cdn" :
                            builder.cdn = (fieldValue.isNull() ? null : mCdnParser.parse(fieldValue));
                            break;
                        case "encodingVersion" :
                            builder.encodingVersion = (fieldValue.isNull() ? null : mStringParser.parse(fieldValue));
                            break;
                        case "subtitleRepresentation" :
                            builder.subtitleRepresentation = (fieldValue.isNull() ? null : mSubtitleRepresentationParser.parse(fieldValue));
                            break;
                        case "videoQuality" :
                            builder.videoQuality = (fieldValue.isNull() ? null : mVideoQualityParser.parse(fieldValue));
                            break;
                        case "bitrateAdaption" :
                            builder.bitrateAdaption = (fieldValue.isNull() ? null : mBitrateAdaptionParser.parse(fieldValue));
                            break;
                        case "fragmentRepresentation" :
                            builder.fragmentRepresentation = (fieldValue.isNull() ? null : mFragmentRepresentationParser.parse(fieldValue));
                            break;
                        case "contiguityType" :
                            builder.contiguityType = (fieldValue.isNull() ? null : mContiguityTypeParser.parse(fieldValue));
                            break;
                        case "audioTrackId" :
                            builder.audioTrackId = (fieldValue.isNull() ? null : mStringParser.parse(fieldValue));
                            break;
                        case "origin" :
                            builder.origin = (fieldValue.isNull() ? null : mStringParser.parse(fieldValue));
                            break;
                        case "startTime" :
                            builder.startTime = (fieldValue.isNull() ? null : mStringParser.parse(fieldValue));
                            break;
                        case "cdnOrigin" :
                            builder.cdnOrigin = (fieldValue.isNull() ? null : mStringParser.parse(fieldValue));
                            break;
                        case "drm" :
                            builder.drm = (fieldValue.isNull() ? null : mDrmParser.parse(fieldValue));
                            break;
                        case "streamingTechnology" :
                            builder.streamingTechnology = (fieldValue.isNull() ? null : mStreamingTechnologyParser.parse(fieldValue));
                            break;
                        case "compressionStandard" :
                            builder.compressionStandard = (fieldValue.isNull() ? null : mCompressionStandardParser.parse(fieldValue));
                            break;
                        case "audioFormat" :
                            builder.audioFormat = (fieldValue.isNull() ? null : mAudioFormatParser.parse(fieldValue));
                            break;
                        case "midasRegion" :
                            builder.midasRegion = (fieldValue.isNull() ? null : mStringParser.parse(fieldValue));
                            break;
                        case "url" :
                            builder.url = (fieldValue.isNull() ? null : mStringParser.parse(fieldValue));
                            break;
                        case "duration" :
                            builder.duration = (fieldValue.isNull() ? null : mLongParser.parse(fieldValue));
                            break;
                        case "dynamicAdInsertion" :
                            builder.dynamicAdInsertion = (fieldValue.isNull() ? null : mDynamicAdInsertionTypeParser.parse(fieldValue));
                            break;
                        case "dynamicRange" :
                            builder.dynamicRange = (fieldValue.isNull() ? null : mDynamicRangeParser.parse(fieldValue));
                            break;
                        // Unknown keys need no skipping in a tree, because each value is reached
                        // by name and nothing has to be consumed.
                        default:
                            // ignore field
                    }
                } catch (JsonContractException contractException) {
                    // As in the streaming form, a failing field is reported and left unset, and
                    // the remaining keys are still processed.
                    ServiceTypesProxy.getInstance().exception(
                        contractException,
                        fieldName + " failed to parse when parsing ManifestUrl so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Wraps the streaming parse in a trace labelled "ManifestUrl:Parse". The finally block
         * ends the trace even when parseInternal throws.
         */
        @Override
        @Nonnull
        public ManifestUrl parse(@Nonnull final JsonParser src) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object token = proxy.beginTrace("ManifestUrl:Parse");
            try {
                return parseInternal(src);
            } finally {
                // endTrace gets the same token that beginTrace returned, pairing the two calls for
                // this parse.
                proxy.endTrace(token);
            }
        }

        /**
         * Tree entry point; it uses the separate trace label "ManifestUrl:ParseTree", so the two
         * input paths can be told apart in traces.
         */
        @Override
        @Nonnull
        public ManifestUrl parse(@Nonnull final JsonNode src) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object token = proxy.beginTrace("ManifestUrl:ParseTree");
            try {
                return parseInternal(src);
            } finally {
                proxy.endTrace(token);
            }
        }

    }
}
