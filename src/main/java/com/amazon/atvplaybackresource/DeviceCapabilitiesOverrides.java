/*
 * Holds up to eleven optional overrides of a device's playback capabilities as an immutable value
 * and reads them from JSON. Callers or the Parser fill a mutable Builder whose fields start as
 * null, and build() turns each null into an absent Optional. The Parser has a streaming path over
 * JsonParser tokens and a tree path over a JsonNode. Both paths fill the same Builder and ignore
 * unknown keys. A field that breaks the JSON contract is reported through ServiceTypesProxy and
 * left unset, so a single bad field does not abort the whole object. Each public parse call runs
 * inside a trace scope that is closed in a finally block.
 */
package com.amazon.atvplaybackresource;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

import com.amazon.atvplaybackdevice.types.AudioQuality;
import com.amazon.atvplaybackdevice.types.BitrateAdaptation;
import com.amazon.atvplaybackdevice.types.Codec;
import com.amazon.atvplaybackdevice.types.Drm;
import com.amazon.atvplaybackdevice.types.FragmentRepresentation;
import com.amazon.atvplaybackdevice.types.HdrFormat;
import com.amazon.atvplaybackdevice.types.Protocol;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.StreamingTechnology;
import com.amazon.atvplaybackdevice.types.VideoQuality;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
 * Optional overrides for a device's capabilities.
 */
public class DeviceCapabilitiesOverrides {
    /**
     * Absent both when the key was missing and when its JSON value was null, so readers cannot
     * tell those two cases apart.
     */
    @Nonnull
    public final Optional<Protocol> protocolOverride;
    @Nonnull
    public final Optional<ImmutableList<BitrateAdaptation>> bitrateAdaptationsOverride;
    @Nonnull
    public final Optional<StreamingTechnology> streamingTechnologyOverride;
    @Nonnull
    public final Optional<ImmutableList<HdrFormat>> hdrFormatsOverride;
    @Nonnull
    public final Optional<FragmentRepresentation> fragmentRepresentation;
    /**
     * Filled by the Parser's mDesiredResourcesListParser, a list parser whose elements are
     * Resource enum values.
     */
    @Nonnull
    public final Optional<ImmutableList<Resource>> protocolOverrideResources;
    /**
     * Boxed Integer so that "not given" can be held as null in the Builder and then as absent
     * here, with no sentinel number.
     */
    @Nonnull
    public final Optional<Integer> pdcsVersion;
    @Nonnull
    public final Optional<VideoQuality> videoQualityOverride;
    @Nonnull
    public final Optional<AudioQuality> audioQualityOverride;
    @Nonnull
    public final Optional<ImmutableList<Codec>> videoCodecOverride;
    @Nonnull
    public final Optional<Drm> drmOverride;

    /**
     * Each builder field goes through Optional.fromNullable: null gives Optional.absent() and a
     * non-null value gives Optional.of(value). The ImmutableList references from the builder are
     * wrapped as they are. The builder stays usable after this call.
     */
    private DeviceCapabilitiesOverrides(final Builder builder) {
        protocolOverride = Optional.<Protocol> fromNullable(builder.protocolOverride);
        bitrateAdaptationsOverride = Optional.<ImmutableList<BitrateAdaptation>> fromNullable(builder.bitrateAdaptationsOverride);
        streamingTechnologyOverride = Optional.<StreamingTechnology> fromNullable(builder.streamingTechnologyOverride);
        hdrFormatsOverride = Optional.<ImmutableList<HdrFormat>> fromNullable(builder.hdrFormatsOverride);
        fragmentRepresentation = Optional.<FragmentRepresentation> fromNullable(builder.fragmentRepresentation);
        protocolOverrideResources = Optional.<ImmutableList<Resource>> fromNullable(builder.protocolOverrideResources);
        pdcsVersion = Optional.<Integer> fromNullable(builder.pdcsVersion);
        videoQualityOverride = Optional.fromNullable(builder.videoQualityOverride);
        audioQualityOverride = Optional.fromNullable(builder.audioQualityOverride);
        videoCodecOverride = Optional.fromNullable(builder.videoCodecOverride);
        drmOverride = Optional.fromNullable(builder.drmOverride);
    }

    /**
     * Two instances are equal only when all eleven Optionals are equal. Two absent Optionals are
     * equal, and present ones compare their contents, so two lists with the same elements in the
     * same order match.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof DeviceCapabilitiesOverrides)) {
            return false;
        }
        final DeviceCapabilitiesOverrides that = (DeviceCapabilitiesOverrides)o;
        
        return Objects.equal(this.protocolOverride, that.protocolOverride) &&
               Objects.equal(this.bitrateAdaptationsOverride, that.bitrateAdaptationsOverride) &&
               Objects.equal(this.streamingTechnologyOverride, that.streamingTechnologyOverride) &&
               Objects.equal(this.hdrFormatsOverride, that.hdrFormatsOverride) &&
               Objects.equal(this.fragmentRepresentation, that.fragmentRepresentation) &&
               Objects.equal(this.protocolOverrideResources, that.protocolOverrideResources) &&
               Objects.equal(this.pdcsVersion, that.pdcsVersion) &&
               Objects.equal(this.videoQualityOverride, that.videoQualityOverride) &&
               Objects.equal(this.audioQualityOverride, that.audioQualityOverride) &&
               Objects.equal(this.videoCodecOverride, that.videoCodecOverride) &&
               Objects.equal(this.drmOverride, that.drmOverride);
    }

    /**
     * Hashes the same eleven fields that equals compares, so equal instances always produce equal
     * hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(protocolOverride,
                                bitrateAdaptationsOverride,
                                streamingTechnologyOverride,
                                hdrFormatsOverride,
                                fragmentRepresentation,
                                protocolOverrideResources,
                                pdcsVersion,
                                videoQualityOverride,
                                audioQualityOverride,
                                videoCodecOverride,
                                drmOverride
                                );
    }

    /**
     * Prints each field as its Optional, so an unset field shows as absent and not as null.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("protocolOverride", protocolOverride).add("bitrateAdaptationsOverride", bitrateAdaptationsOverride)
               .add("streamingTechnologyOverride", streamingTechnologyOverride).add("hdrFormatsOverride", hdrFormatsOverride)
               .add("fragmentRepresentation", fragmentRepresentation).add("protocolOverrideResources", protocolOverrideResources)
               .add("pdcsVersion", pdcsVersion)
               .add("videoQualityOverride", videoQualityOverride).add("audioQualityOverride", audioQualityOverride).add("videoCodecOverride", videoCodecOverride)
               .add("drmOverride", drmOverride).toString();
    }

    /**
     * Has public mutable fields in which null means "no override". Each build() call snapshots the
     * current field values into a new immutable instance, so one builder can produce several
     * results. Instances must not be shared across threads.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public Protocol protocolOverride;
        public ImmutableList<BitrateAdaptation> bitrateAdaptationsOverride;
        public StreamingTechnology streamingTechnologyOverride;
        public ImmutableList<HdrFormat> hdrFormatsOverride;
        public FragmentRepresentation fragmentRepresentation;
        public ImmutableList<Resource> protocolOverrideResources;
        public Integer pdcsVersion;
        public VideoQuality videoQualityOverride;
        public AudioQuality audioQualityOverride;
        public ImmutableList<Codec> videoCodecOverride;
        public Drm drmOverride;

        /**
         * Fields that were never assigned are still null here and become absent Optionals in the
         * result.
         */
        public DeviceCapabilitiesOverrides build() {
            return new DeviceCapabilitiesOverrides(this);
        }
    }

    /**
     * Keeps one sub-parser per field, created once per Parser instance and reused for every object
     * it parses. The enum and list-of-enum parsers are built around each target enum class.
     */
    public static class Parser extends JacksonJsonParserBase<DeviceCapabilitiesOverrides> {
        private final EnumParser<FragmentRepresentation> mfragmentRepresentationParser = EnumParser.newParser(FragmentRepresentation.class);
        private final EnumParser<Protocol> mprotocolParser = EnumParser.newParser(Protocol.class);
        private final ListParser<BitrateAdaptation> mBitrateAdaptationsOverrideParser = ListParser.newParser(EnumParser.newParser(BitrateAdaptation.class));
        private final ListParser<HdrFormat> mHdrFormatsOverrideParser = ListParser.newParser(EnumParser.newParser(HdrFormat.class));
        private final ListParser<Resource> mDesiredResourcesListParser = ListParser.newParser(EnumParser.newParser(Resource.class));
        private final ListParser<Codec> mVideoCodecOverrideParser = ListParser.newParser(EnumParser.newParser(Codec.class));
        private final SimpleParsers.IntegerParser mintegerTargetParser = SimpleParsers.IntegerParser.INSTANCE;
        private final EnumParser<Drm> mdrmParser = EnumParser.newParser(Drm.class);
        private final EnumParser<VideoQuality> mvideoQualityParser = EnumParser.newParser(VideoQuality.class);
        private final EnumParser<StreamingTechnology> mstreamingTechnologyParser = EnumParser.newParser(StreamingTechnology.class);
        private final EnumParser<AudioQuality> maudioQualityParser = EnumParser.newParser(AudioQuality.class);

        /**
         * The ObjectMapper is only handed to the base class. The per-field logic below does not
         * use it directly.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }
        
        /**
         * Streaming path. On entry the parser must be positioned on the object's START_OBJECT
         * token. It reads key/value pairs until JsonValidator.isInsideObject rejects a token. For
         * example, {"protocolOverride": null, "pdcsVersion": 3, "x": {"a": 1}} gives an absent
         * protocol override and pdcsVersion 3, and the "x" object is skipped.
         */
        @Nonnull
        private DeviceCapabilitiesOverrides parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            
            // Checks the precondition before the loop starts, so a non-object input fails here
            // rather than being read field by field.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
            // Tokens other than FIELD_NAME inside the object are passed over by the if below. Each
            // loop step starts with a field name.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Moves from the field name onto its value, because every sub-parser and the
                    // VALUE_NULL check below expect the value token to be current.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();

                    try {
                        // Records whether a known key matched, so that only unknown keys have
                        // their values skipped after the switch.
                        boolean parsed = false;
                        switch (currentFieldName) {
                            case "protocolOverride": {
                                parsed = true;
                                // A JSON null stores null, which becomes an absent Optional. If a
                                // key appears twice, the later value overwrites the earlier one.
                                builder.protocolOverride = currentToken == VALUE_NULL ? null : mprotocolParser.parse(parser);
                                break;
                            }
                            case "bitrateAdaptationsOverride": {
                                parsed = true;
                                builder.bitrateAdaptationsOverride = currentToken == VALUE_NULL ? null : mBitrateAdaptationsOverrideParser.parse(parser);
                                break;
                            }
                            case "streamingTechnologyOverride": {
                                parsed = true;
                                builder.streamingTechnologyOverride = currentToken == VALUE_NULL ? null : mstreamingTechnologyParser.parse(parser);
                                break;
                            }
                            case "hdrFormatsOverride": {
                                parsed = true;
                                builder.hdrFormatsOverride = currentToken == VALUE_NULL ? null : mHdrFormatsOverrideParser.parse(parser);
                                break;
                            }
                            case "fragmentRepresentation": {
                                parsed = true;
                                builder.fragmentRepresentation = currentToken == VALUE_NULL ? null : mfragmentRepresentationParser.parse(parser);
                                break;
                            }
                            case "protocolOverrideResources": {
                                parsed = true;
                                builder.protocolOverrideResources = currentToken == VALUE_NULL ? null : mDesiredResourcesListParser.parse(parser);
                                break;
                            }
                            case "pdcsVersion": {
                                parsed = true;
                                builder.pdcsVersion = currentToken == VALUE_NULL ? null : mintegerTargetParser.parse(parser);
                                break;
                            }
                            case "videoQualityOverride": {
                                parsed = true;
                                builder.videoQualityOverride = currentToken == VALUE_NULL ? null : mvideoQualityParser.parse(parser);
                                break;
                            }
                            case "audioQualityOverride": {
                                parsed = true;
                                builder.audioQualityOverride = currentToken == VALUE_NULL ? null : maudioQualityParser.parse(parser);
                                break;
                            }
                            case "videoCodecOverride": {
                                parsed = true;
                                builder.videoCodecOverride = currentToken == VALUE_NULL ? null : mVideoCodecOverrideParser.parse(parser);
                                break;
                            }
                            case "drmOverride": {
                                parsed = true;
                                builder.drmOverride = currentToken == VALUE_NULL ? null : mdrmParser.parse(parser);
                                break;
                            }
                        }

                        // Skip unknown token iff we were parsing an unknown field!
                        if (!parsed) {
                            // For an object or array value, skipChildren moves to its matching end
                            // token so that the next nextToken lands on the following field name.
                            // For a scalar value it does nothing.
                            parser.skipChildren();
                        }

                    } catch (JsonContractException ex) {
                        // skipChildren only acts when the current token is START_OBJECT or
                        // START_ARRAY, so it skips a value the sub-parser had not yet entered. The
                        // field keeps whatever value it held before: null, or an earlier
                        // duplicate's value.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, currentFieldName + " failed to parse when parsing DeviceCapabilitiesOverrides so we may"
                                + " drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }
            // Returns normally even when some fields failed. Those failures appear only in the
            // reports sent through ServiceTypesProxy.
            return builder.build();
        }

        /**
         * Tree path with the same per-field rules. It throws JsonContractException before reading
         * any field if the node is not a JSON object.
         */
        @Nonnull
        private DeviceCapabilitiesOverrides parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "DeviceCapabilitiesOverrides");

            Builder builder = new Builder();
            // An object node cannot hold duplicate keys, so each field is assigned at most once
            // here.
            Iterator<String> fieldNameItr = node.fieldNames();
            while (fieldNameItr.hasNext()) {
                final String currentFieldName = fieldNameItr.next();
                final JsonNode currentNode = node.get(currentFieldName);

                try {
                    // There is no default case: unknown keys are simply left alone, because
                    // nothing has to be skipped in a tree.
                    switch (currentFieldName) {
                        case "protocolOverride": {
                            builder.protocolOverride = currentNode.isNull() ? null : mprotocolParser.parse(currentNode);
                            break;
                        }
                        case "bitrateAdaptationsOverride": {
                            builder.bitrateAdaptationsOverride = currentNode.isNull() ? null : mBitrateAdaptationsOverrideParser.parse(currentNode);
                            break;
                        }
                        case "streamingTechnologyOverride": {
                            builder.streamingTechnologyOverride = currentNode.isNull() ? null : mstreamingTechnologyParser.parse(currentNode);
                            break;
                        }
                        case "hdrFormatsOverride": {
                            builder.hdrFormatsOverride = currentNode.isNull() ? null : mHdrFormatsOverrideParser.parse(currentNode);
                            break;
                        }
                        case "fragmentRepresentation": {
                            builder.fragmentRepresentation = currentNode.isNull() ? null : mfragmentRepresentationParser.parse(currentNode);
                            break;
                        }
                        case "protocolOverrideResources": {
                            builder.protocolOverrideResources = currentNode.isNull() ? null : mDesiredResourcesListParser.parse(currentNode);
                            break;
                        }
                        case "pdcsVersion": {
                            builder.pdcsVersion = currentNode.isNull() ? null : mintegerTargetParser.parse(currentNode);
                            break;
                        }
                        case "videoQualityOverride": {
                            builder.videoQualityOverride = currentNode.isNull() ? null : mvideoQualityParser.parse(currentNode);
                            break;
                        }
                        case "audioQualityOverride": {
                            builder.audioQualityOverride = currentNode.isNull() ? null : maudioQualityParser.parse(currentNode);
                            break;
                        }
                        case "videoCodecOverride": {
                            builder.videoCodecOverride = currentNode.isNull() ? null : mVideoCodecOverrideParser.parse(currentNode);
                            break;
                        }
                        case "drmOverride": {
                            builder.drmOverride = currentNode.isNull() ? null : mdrmParser.parse(currentNode);
                            break;
                        }
                    }

                } catch (JsonContractException ex) {
                    ServiceTypesProxy.getInstance().exception(ex, currentFieldName + " failed to parse when parsing DeviceCapabilitiesOverrides so we may"
                            + " drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Streaming entry point. endTrace runs in the finally block, so the trace scope is closed
         * whether parseInternal returns or throws IOException or JsonContractException.
         */
        @Override
        @Nonnull
        public DeviceCapabilitiesOverrides parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceProxy = ServiceTypesProxy.getInstance();
            Object scopeContextObject = serviceProxy.beginTrace("DeviceCapabilitiesOverrides:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceProxy.endTrace(scopeContextObject);
            }
        }

        /**
         * Tree entry point. It uses the same trace pattern under its own scope name, so timings of
         * the two paths are recorded apart.
         */
        @Override
        @Nonnull
        public DeviceCapabilitiesOverrides parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceProxy = ServiceTypesProxy.getInstance();
            Object scopeContextObject = serviceProxy.beginTrace("DeviceCapabilitiesOverrides:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceProxy.endTrace(scopeContextObject);
            }
        }
    }
}
