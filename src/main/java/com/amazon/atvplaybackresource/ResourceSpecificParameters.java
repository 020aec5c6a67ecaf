/*
 * Holds the optional per-request playback parameters as one immutable value: DRM challenges and
 * key ids, session ids, x-ray, linear-restriction and schedule strings, language and subtitle
 * choices, and an ad-tracking flag. Callers fill a mutable Builder and call build, and the
 * constructor wraps each nullable builder field in a Guava Optional. The Parser produces instances
 * from JSON, either from a streaming Jackson JsonParser or from an already-built JsonNode tree.
 * Both paths assign recognized keys onto one Builder and call build once at the end. A
 * JsonContractException on a single field is reported through ServiceTypesProxy and does not abort
 * the object, and unknown keys are ignored.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackresource.types.LanguageFeature;
import com.amazon.atvplaybackresource.types.SubtitleFormat;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable once built: every member is final, and all but optOutAdTracking are Optionals, so an
 * absent value is never represented by null. Adding a field means touching the Builder, the
 * constructor, equals, hashCode, toString and both parseInternal methods, or the copies drift
 * apart.
 */
public class ResourceSpecificParameters {

    /**
     * Challenges and key ids for PlayReady and FairPlay are carried as strings, while the Widevine
     * and FairPlay challenges below are raw ByteBuffers parsed by the blob parser.
     */
    public final Optional<String> playReadyChallenge;

    public final Optional<String> playReadyKeyId;
    public final Optional<ByteBuffer> widevine2Challenge;
    public final Optional<ByteBuffer> fairplayChallenge;
    public final Optional<String> fairplayKeyId;

    public final Optional<String> drmSessionId;
    /**
     * Boxed and optional, so it has three states (absent, true, false), unlike the primitive
     * optOutAdTracking, which cannot be absent and reads false when not supplied.
     */
    public final Optional<Boolean> includeHdcpTestKeyInLicense;
    public final Optional<String> userWatchSessionId;
    public final Optional<String> titleDecorationScheme;
    public final Optional<String> advertisingId;

    public final Optional<LanguageFeature> languageFeature;

    /**
     * The format that will be used for subtitles
     */
    public final Optional<SubtitleFormat> subtitleFormat;

    public final Optional<String> playbackSettingsFormatVersion;

    public final Optional<String> xrayDeviceClass;

    public final Optional<String> xrayPlaybackMode;

    public final Optional<String> xrayToken;

    public final Optional<String> linearRestrictionStart;

    public final Optional<String> linearRestrictionEnd;

    public final Optional<String> liveScheduleConfigToken;

    /*
     * indicates whether customer opts out of ads tracking experience
     */
    public final boolean optOutAdTracking;

    /**
     * Reads the builder exactly once, turning each null into Optional.absent(); later
     * reassignments of builder fields do not reach this instance, so one Builder can produce
     * several differing instances.
     */
    private ResourceSpecificParameters(@Nonnull final Builder builder) {
        this.fairplayChallenge = Optional.fromNullable(builder.fairplayChallenge);
        this.liveScheduleConfigToken = Optional.fromNullable(builder.liveScheduleConfigToken);
        this.userWatchSessionId = Optional.fromNullable(builder.userWatchSessionId);
        this.xrayDeviceClass = Optional.fromNullable(builder.xrayDeviceClass);
        this.linearRestrictionEnd = Optional.fromNullable(builder.linearRestrictionEnd);
        this.playReadyKeyId = Optional.fromNullable(builder.playReadyKeyId);
        this.titleDecorationScheme = Optional.fromNullable(builder.titleDecorationScheme);
        this.drmSessionId = Optional.fromNullable(builder.drmSessionId);
        this.languageFeature = Optional.fromNullable(builder.languageFeature);
        this.subtitleFormat = Optional.fromNullable(builder.subtitleFormat);
        this.playbackSettingsFormatVersion = Optional.fromNullable(builder.playbackSettingsFormatVersion);
        this.xrayPlaybackMode = Optional.fromNullable(builder.xrayPlaybackMode);
        this.advertisingId = Optional.fromNullable(builder.advertisingId);
        this.includeHdcpTestKeyInLicense = Optional.fromNullable(builder.includeHdcpTestKeyInLicense);
        this.linearRestrictionStart = Optional.fromNullable(builder.linearRestrictionStart);
        this.xrayToken = Optional.fromNullable(builder.xrayToken);
        this.optOutAdTracking = builder.optOutAdTracking;
        this.playReadyChallenge = Optional.fromNullable(builder.playReadyChallenge);
        this.fairplayKeyId = Optional.fromNullable(builder.fairplayKeyId);
        this.widevine2Challenge = Optional.fromNullable(builder.widevine2Challenge);
    }

    /**
     * Field-by-field equality over all twenty members; absent equals absent, and the two
     * ByteBuffer Optionals compare by their remaining bytes, so equal content with different
     * positions can compare unequal.
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof ResourceSpecificParameters)) {
            return false;
        }
        final ResourceSpecificParameters rhs = (ResourceSpecificParameters) object;
        return Objects.equal(this.fairplayChallenge, rhs.fairplayChallenge)
            && Objects.equal(this.liveScheduleConfigToken, rhs.liveScheduleConfigToken)
            && Objects.equal(this.userWatchSessionId, rhs.userWatchSessionId)
            && Objects.equal(this.xrayDeviceClass, rhs.xrayDeviceClass)
            && Objects.equal(this.linearRestrictionEnd, rhs.linearRestrictionEnd)
            && Objects.equal(this.playReadyKeyId, rhs.playReadyKeyId)
            && Objects.equal(this.titleDecorationScheme, rhs.titleDecorationScheme)
            && Objects.equal(this.drmSessionId, rhs.drmSessionId)
            && Objects.equal(this.languageFeature, rhs.languageFeature)
            && Objects.equal(this.subtitleFormat, rhs.subtitleFormat)
            && Objects.equal(this.playbackSettingsFormatVersion, rhs.playbackSettingsFormatVersion)
            && Objects.equal(this.xrayPlaybackMode, rhs.xrayPlaybackMode)
            && Objects.equal(this.advertisingId, rhs.advertisingId)
            && Objects.equal(this.includeHdcpTestKeyInLicense, rhs.includeHdcpTestKeyInLicense)
            && Objects.equal(this.linearRestrictionStart, rhs.linearRestrictionStart)
            && Objects.equal(this.xrayToken, rhs.xrayToken)
            && Objects.equal(this.optOutAdTracking, rhs.optOutAdTracking)
            && Objects.equal(this.playReadyChallenge, rhs.playReadyChallenge)
            && Objects.equal(this.fairplayKeyId, rhs.fairplayKeyId)
            && Objects.equal(this.widevine2Challenge, rhs.widevine2Challenge);
    }

    /**
     * Uses exactly the same twenty members as equals, which keeps the equals/hashCode contract;
     * because ByteBuffer hashes its remaining content, moving a buffer's position after it is used
     * as a map key changes its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.fairplayChallenge, this.liveScheduleConfigToken, this.userWatchSessionId,
                this.xrayDeviceClass, this.linearRestrictionEnd, this.playReadyKeyId, this.titleDecorationScheme,
                this.drmSessionId, this.languageFeature, this.subtitleFormat, this.playbackSettingsFormatVersion,
                this.xrayPlaybackMode, this.advertisingId, this.includeHdcpTestKeyInLicense,
                this.linearRestrictionStart, this.xrayToken, this.optOutAdTracking,this.playReadyChallenge,
                this.fairplayKeyId, this.widevine2Challenge);
    }

    /**
     * Prints every member, Optionals included, so absent values show as Optional.absent() rather
     * than being omitted, and challenge and identifier contents appear in the output.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("fairplayChallenge", this.fairplayChallenge)
                .add("liveScheduleConfigToken", this.liveScheduleConfigToken)
                .add("userWatchSessionId", this.userWatchSessionId)
                .add("xrayDeviceClass", this.xrayDeviceClass)
                .add("linearRestrictionEnd", this.linearRestrictionEnd)
                .add("playReadyKeyId", this.playReadyKeyId)
                .add("titleDecorationScheme", this.titleDecorationScheme)
                .add("drmSessionId", this.drmSessionId)
                .add("languageFeature", this.languageFeature)
                .add("subtitleFormat", this.subtitleFormat)
                .add("playbackSettingsFormatVersion", this.playbackSettingsFormatVersion)
                .add("xrayPlaybackMode", this.xrayPlaybackMode)
                .add("advertisingId", this.advertisingId)
                .add("includeHdcpTestKeyInLicense", this.includeHdcpTestKeyInLicense)
                .add("linearRestrictionStart", this.linearRestrictionStart)
                .add("xrayToken", this.xrayToken)
                .add("optOutAdTracking", this.optOutAdTracking)
                .add("playReadyChallenge", this.playReadyChallenge)
                .add("fairplayKeyId", this.fairplayKeyId)
                .add("widevine2Challenge", this.widevine2Challenge)
                .toString();
    }

    /**
     * Plain public fields with no setters; object fields start null, which build turns into
     * absent, and optOutAdTracking starts false. Instances must not be shared between threads
     * while being filled.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String drmSessionId;
        public String userWatchSessionId;
        public Boolean includeHdcpTestKeyInLicense;
        public String xrayDeviceClass;
        public SubtitleFormat subtitleFormat;
        public String xrayToken;
        public String xrayPlaybackMode;
        public String titleDecorationScheme;
        public ByteBuffer widevine2Challenge;
        public ByteBuffer fairplayChallenge;
        public String fairplayKeyId;
        public String advertisingId;
        public String linearRestrictionStart;
        public String linearRestrictionEnd;
        public String liveScheduleConfigToken;
        public String playbackSettingsFormatVersion;
        public LanguageFeature languageFeature;
        public String playReadyChallenge;
        public String playReadyKeyId;
        public boolean optOutAdTracking;

        public Builder() {
        }

        /**
         * Creates an immutable {@link ResourceSpecificParameters} instance.
         */
        public ResourceSpecificParameters build() {
            // Can be called repeatedly; each call snapshots the current field values into a new
            // instance.
            return new ResourceSpecificParameters(this);
        }

    }

    /**
     * Parses {@link ResourceSpecificParameters} from JSON.
     *
     */
    public static class Parser extends JacksonJsonParserBase<ResourceSpecificParameters> {
        /**
         * Enum parsers are created per Parser instance for the two enum-typed fields; the blob,
         * boolean and string parsers are shared singleton instances.
         */
        private final EnumParser<LanguageFeature> mLanguageFeatureParser =
            EnumParser.newParser(LanguageFeature.class);
        private final SimpleParsers.BlobParser mblobTargetParser = SimpleParsers.BlobParser.INSTANCE;
        private final SimpleParsers.BooleanParser mbooleanTargetParser = SimpleParsers.BooleanParser.INSTANCE;
        private final EnumParser<SubtitleFormat> mSubtitleFormatParser =
            EnumParser.newParser(SubtitleFormat.class);
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * The mapper is handed to the base class unchanged; this class adds only the field
         * dispatch and tracing.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Precondition: the parser is already positioned on the object's START_OBJECT token, so
         * the caller must have advanced to it. The loop advances one token at a time while still
         * inside the object, reacts only to FIELD_NAME tokens, and relies on each value parser or
         * skipChildren leaving the parser on the last token of that value. The next nextToken then
         * lands on the following key or the closing brace.
         */
        @Nonnull
        private ResourceSpecificParameters parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Validates the starting position before any token is consumed, so a stream not
            // positioned on an object is not read into the builder.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the key onto its value, so every value parser and the null checks
                    // below see the value token rather than the field name.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "fairplayChallenge":
                                builder.fairplayChallenge =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mblobTargetParser.parse(parser);
                                break;
                            case "liveScheduleConfigToken":
                                builder.liveScheduleConfigToken =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mstringTargetParser.parse(parser);
                                break;
                            case "userWatchSessionId":
                                builder.userWatchSessionId =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mstringTargetParser.parse(parser);
                                break;
                            case "xrayDeviceClass":
                                builder.xrayDeviceClass =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mstringTargetParser.parse(parser);
                                break;
                            case "linearRestrictionEnd":
                                builder.linearRestrictionEnd =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mstringTargetParser.parse(parser);
                                break;
                            case "playReadyKeyId":
                                builder.playReadyKeyId =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mstringTargetParser.parse(parser);
                                break;
                            case "titleDecorationScheme":
                                builder.titleDecorationScheme =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mstringTargetParser.parse(parser);
                                break;
                            case "drmSessionId":
                                builder.drmSessionId =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mstringTargetParser.parse(parser);
                                break;
                            case "languageFeature":
                                // Enum values go through the per-instance EnumParser; a parse
                                // failure there is a JsonContractException caught below, so the
                                // field stays unset rather than ending the whole parse.
                                builder.languageFeature =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mLanguageFeatureParser.parse(parser);
                                break;
                            case "subtitleFormat":
                                builder.subtitleFormat =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mSubtitleFormatParser.parse(parser);
                                break;
                            case "playbackSettingsFormatVersion":
                                builder.playbackSettingsFormatVersion =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mstringTargetParser.parse(parser);
                                break;
                            case "xrayPlaybackMode":
                                builder.xrayPlaybackMode =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mstringTargetParser.parse(parser);
                                break;
                            case "advertisingId":
                                builder.advertisingId =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mstringTargetParser.parse(parser);
                                break;
                            case "includeHdcpTestKeyInLicense":
                                builder.includeHdcpTestKeyInLicense =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mbooleanTargetParser.parse(parser);
                                break;
                            case "linearRestrictionStart":
                                builder.linearRestrictionStart =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mstringTargetParser.parse(parser);
                                break;
                            case "xrayToken":
                                builder.xrayToken =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mstringTargetParser.parse(parser);
                                break;
                            case "optOutAdTracking":
                                // optOutAdTracking is a primitive with no absent state, so null is
                                // rejected. The throw is caught by the handler below, and with
                                // input {"optOutAdTracking": null} the builder keeps false, or an
                                // earlier duplicate key's value, and parsing continues.
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field optOutAdTracking can't be null");
                                }
                                builder.optOutAdTracking =
                                SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "playReadyChallenge":
                                builder.playReadyChallenge =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mstringTargetParser.parse(parser);
                                break;
                            case "fairplayKeyId":
                                builder.fairplayKeyId =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mstringTargetParser.parse(parser);
                                break;
                            case "widevine2Challenge":
                                builder.widevine2Challenge =
                                    (valueToken == JsonToken.VALUE_NULL)
                                        ? null : mblobTargetParser.parse(parser);
                                break;
                            // For an unknown key, skipChildren jumps over a nested object or array
                            // to its matching end token and does nothing on a scalar. This keeps
                            // nested keys from being read as top-level ones; for example,
                            // {"extra": {"drmSessionId": "x"}} leaves drmSessionId unset.
                            default:
                                // Skip it because we don't know this field ...
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // If the failing value was an object or array and the parser still sits on
                        // its start token, this skips the rest of it, so the loop resumes at the
                        // next key instead of inside the nested value.
                        parser.skipChildren();
                        // Only JsonContractException is handled here; the assignment never
                        // happened, so the builder field keeps its previous value, while
                        // IOException and JsonParseException propagate to the caller.
                        ServiceTypesProxy.getInstance().exception(e, fieldName
                            + " failed to parse when parsing ResourceSpecificParameters so we may drop this "
                            + "from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Built once after the closing brace; keys never seen stay absent, and when a key
            // repeats, the last value that parsed successfully wins because each one overwrites
            // the builder field.
            return builder.build();
        }

        /**
         * Tree counterpart of the streaming method, with the same dispatch and null rules. The
         * whole object is already in memory, so it looks values up by name and has no token
         * position to manage or skip.
         */
        @Nonnull
        private ResourceSpecificParameters parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Guards that the tree is an object before any field names are read, passing the type
            // name for the error message.
            JsonParsingUtils.throwIfNotObject(tree, "ResourceSpecificParameters");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The name comes from the tree's own iterator, so the lookup returns a node; a
                // JSON null arrives as a node whose isNull() is true, which the checks below map
                // to an absent value.
                final JsonNode field = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "fairplayChallenge":
                            builder.fairplayChallenge = field.isNull() ? null : mblobTargetParser.parse(field);
                            break;
                        case "liveScheduleConfigToken":
                            builder.liveScheduleConfigToken = field.isNull() ? null : mstringTargetParser.parse(field);
                            break;
                        case "userWatchSessionId":
                            builder.userWatchSessionId = field.isNull() ? null : mstringTargetParser.parse(field);
                            break;
                        case "xrayDeviceClass":
                            builder.xrayDeviceClass = field.isNull() ? null : mstringTargetParser.parse(field);
                            break;
                        case "linearRestrictionEnd":
                            builder.linearRestrictionEnd = field.isNull() ? null : mstringTargetParser.parse(field);
                            break;
                        case "playReadyKeyId":
                            builder.playReadyKeyId = field.isNull() ? null : mstringTargetParser.parse(field);
                            break;
                        case "titleDecorationScheme":
                            builder.titleDecorationScheme = field.isNull() ? null : mstringTargetParser.parse(field);
                            break;
                        case "drmSessionId":
                            builder.drmSessionId = field.isNull() ? null : mstringTargetParser.parse(field);
                            break;
                        case "languageFeature":
                            builder.languageFeature = field.isNull() ? null : mLanguageFeatureParser.parse(field);
                            break;
                        case "subtitleFormat":
                            builder.subtitleFormat = field.isNull() ? null : mSubtitleFormatParser.parse(field);
                            break;
                        case "playbackSettingsFormatVersion":
                            builder.playbackSettingsFormatVersion =
                                field.isNull() ? null : mstringTargetParser.parse(field);
                            break;
                        case "xrayPlaybackMode":
                            builder.xrayPlaybackMode = field.isNull() ? null : mstringTargetParser.parse(field);
                            break;
                        case "advertisingId":
                            builder.advertisingId = field.isNull() ? null : mstringTargetParser.parse(field);
                            break;
                        case "includeHdcpTestKeyInLicense":
                            builder.includeHdcpTestKeyInLicense =
                                field.isNull() ? null : mbooleanTargetParser.parse(field);
                            break;
                        case "linearRestrictionStart":
                            builder.linearRestrictionStart = field.isNull() ? null : mstringTargetParser.parse(field);
                            break;
                        case "xrayToken":
                            builder.xrayToken = field.isNull() ? null : mstringTargetParser.parse(field);
                            break;
                        case "optOutAdTracking":
                            // Same primitive rule as the streaming path: a null node raises a
                            // contract error that the catch below reports, leaving
                            // optOutAdTracking at false or its earlier value.
                            if (field.isNull()) {
                                throw new JsonContractException("primitive field optOutAdTracking can't be null");
                            }
                            builder.optOutAdTracking = SimpleParsers.parsePrimitiveBoolean(field);
                            break;
                        case "playReadyChallenge":
                            builder.playReadyChallenge = field.isNull() ? null : mstringTargetParser.parse(field);
                            break;
                        case "fairplayKeyId":
                            builder.fairplayKeyId = field.isNull() ? null : mstringTargetParser.parse(field);
                            break;
                        case "widevine2Challenge":
                            builder.widevine2Challenge = field.isNull() ? null : mblobTargetParser.parse(field);
                            break;
                        // Nothing needs skipping here because nested values are separate nodes and
                        // the iterator only yields this object's own keys.
                        default:
                            // Skip it because we don't know this field ...
                    }
                } catch (final JsonContractException e) {
                    // A field that fails is reported and left unset, and iteration continues with
                    // the next name; there is no stream state to repair, unlike the streaming
                    // catch.
                    ServiceTypesProxy.getInstance().exception(e, fieldName
                        + " failed to parse when parsing ResourceSpecificParameters so we may drop this "
                        + "from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Streaming entry point: wraps parseInternal in a trace labelled for this type, and ends
         * the trace in finally so it closes on every outcome, whether a result or any thrown
         * exception.
         */
        @Override
        @Nonnull
        public ResourceSpecificParameters parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ResourceSpecificParameters:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Tree entry point with the same tracing pattern; the distinct ParseTree label keeps the
         * two parsing paths separate in trace output.
         */
        @Override
        @Nonnull
        public ResourceSpecificParameters parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("ResourceSpecificParameters:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
     }
}
