/*
 * Holds a client device's identity and capabilities as an immutable value, with a mutable Builder
 * for assembling one and a Jackson-based Parser that reads it from JSON. The Parser accepts either
 * a streaming JsonParser or a JsonNode tree. Both paths fill a fresh Builder field by field and
 * then call build, which wraps every reference field in Optional. A field whose value breaks its
 * parser's contract is reported through ServiceTypesProxy and left unset, so one bad field does
 * not abort the whole object. equals, hashCode and toString all cover the same 21 fields, so
 * adding a field means updating the Builder, the constructor, both parse paths and all three of
 * those methods together.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.AudioFormat;
import com.amazon.urlvending.types.BitrateAdaptation;
import com.amazon.urlvending.types.DRMKeyScheme;
import com.amazon.urlvending.types.Drm;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.HdrFormat;
import com.amazon.urlvending.types.ProtocolType;
import com.amazon.urlvending.types.StreamingTechnology;
import com.amazon.urlvending.types.VideoQuality;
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
 * Every reference field is an Optional. It is absent when the Builder left it null, which includes
 * a JSON null or a value that failed to parse. The one primitive field, legacySubtitleDevice, has
 * no absent state and falls back to false.
 */
public class Device {
    public final Optional<String> deviceTypeId;
    public final Optional<String> clientVersion;
    /**
     * Maps a resource key to its protocol. An absent Optional (key missing or null in JSON) is
     * distinct from a present empty map, and equals treats the two as different.
     */
    public final Optional<com.google.common.collect.ImmutableMap<String, com.amazon.urlvending.types.ProtocolType>> protocolByResource;
    /**
     * Deprecated fields are still parsed, stored and compared exactly like the others, so a JSON
     * payload that sets them still affects equality.
     */
    @Deprecated
    public final Optional<com.google.common.collect.ImmutableList<com.amazon.urlvending.types.BitrateAdaptation>> bitrateAdaptations;
    public final Optional<DRMKeyScheme> supportedDRMKeyScheme;
    @Deprecated
    public final Optional<VideoQuality> videoQualitySupported;
    public final Optional<String> userAgent;
    public final Optional<String> devicePlatform;
    public final Optional<String> advertisingId;
    @Deprecated
    public final Optional<HdrFormat> hdrFormatSupported;
    public final Optional<String> operatingSystem;
    public final Optional<String> deviceId;
    @Deprecated
    public final Optional<com.google.common.collect.ImmutableList<com.amazon.urlvending.types.StreamingTechnology>> streamingTechnologies;
    public final Optional<ProtocolType> protocol;
    @Deprecated
    public final Optional<com.google.common.collect.ImmutableList<com.amazon.urlvending.types.HdrFormat>> hdrFormats;
    @Deprecated
    public final Optional<com.amazon.urlvending.types.Encode> codecPrefered;
    /**
     * Primitive, so it cannot be absent. It is false unless JSON supplied a boolean, because the
     * Builder field defaults to false and the parsers reject a JSON null for it.
     */
    public final boolean legacySubtitleDevice;
    @Deprecated
    public final Optional<com.amazon.urlvending.types.BitrateAdaptation> bitrateAdaptationPrefered;
    public final Optional<String> deviceCategory;
    @Deprecated
    public final Optional<com.amazon.urlvending.types.AudioFormat> audioFormatSupported;
    @Deprecated
    public final Optional<Drm> drmSupported;
    /**
     * Private, so the only way to create a Device is Builder.build. Each builder field is read
     * once here, so reassigning a builder field afterwards does not change this Device.
     * Optional.fromNullable maps null to absent and anything else to a present value.
     */
    private Device(final Builder builder) {
        this.drmSupported         = Optional.fromNullable( builder.drmSupported );
        this.protocol             = Optional.fromNullable( builder.protocol );
        this.bitrateAdaptationPrefered = Optional.fromNullable( builder.bitrateAdaptationPrefered );
        this.hdrFormats           = Optional.fromNullable( builder.hdrFormats );
        this.hdrFormatSupported   = Optional.fromNullable( builder.hdrFormatSupported );
        this.clientVersion        = Optional.fromNullable( builder.clientVersion );
        this.audioFormatSupported = Optional.fromNullable( builder.audioFormatSupported );
        this.videoQualitySupported = Optional.fromNullable( builder.videoQualitySupported );
        // Copied as-is; there is no null case to wrap.
        this.legacySubtitleDevice = builder.legacySubtitleDevice;
        this.deviceTypeId         = Optional.fromNullable( builder.deviceTypeId );
        this.deviceId             = Optional.fromNullable( builder.deviceId );
        this.protocolByResource   = Optional.fromNullable( builder.protocolByResource );
        this.devicePlatform       = Optional.fromNullable( builder.devicePlatform );
        this.deviceCategory       = Optional.fromNullable( builder.deviceCategory );
        this.codecPrefered        = Optional.fromNullable( builder.codecPrefered );
        this.advertisingId        = Optional.fromNullable( builder.advertisingId );
        this.bitrateAdaptations   = Optional.fromNullable( builder.bitrateAdaptations );
        this.operatingSystem      = Optional.fromNullable( builder.operatingSystem );
        this.userAgent            = Optional.fromNullable( builder.userAgent );
        this.supportedDRMKeyScheme = Optional.fromNullable( builder.supportedDRMKeyScheme );
        this.streamingTechnologies = Optional.fromNullable( builder.streamingTechnologies );
    }

    /**
     * Two Devices are equal only when all 21 fields match. Optional equality compares the
     * contained values, and absent equals absent, so a Device with deviceId absent never equals
     * one with deviceId present.
     */
    @Override
    public boolean equals( final Object obj ) {
        if ( obj == this ) {
            return true;
        }
        // Uses instanceof rather than a getClass comparison, so an instance of a subclass can
        // compare equal to a plain Device with the same field values.
        if ( ! ( obj instanceof Device ) ) {
            return false;
        }
        final Device that = (Device)obj;
        // The && chain stops at the first field that differs. The order of the fields does not
        // change the result, only how many comparisons run.
        return Objects.equal( this.drmSupported, that.drmSupported )
            && Objects.equal( this.protocol, that.protocol )
            && Objects.equal( this.bitrateAdaptationPrefered, that.bitrateAdaptationPrefered )
            && Objects.equal( this.hdrFormats, that.hdrFormats )
            && Objects.equal( this.hdrFormatSupported, that.hdrFormatSupported )
            && Objects.equal( this.clientVersion, that.clientVersion )
            && Objects.equal( this.audioFormatSupported, that.audioFormatSupported )
            && Objects.equal( this.videoQualitySupported, that.videoQualitySupported )
            && Objects.equal( this.legacySubtitleDevice, that.legacySubtitleDevice )
            && Objects.equal( this.deviceTypeId, that.deviceTypeId )
            && Objects.equal( this.deviceId, that.deviceId )
            && Objects.equal( this.protocolByResource, that.protocolByResource )
            && Objects.equal( this.devicePlatform, that.devicePlatform )
            && Objects.equal( this.deviceCategory, that.deviceCategory )
            && Objects.equal( this.codecPrefered, that.codecPrefered )
            && Objects.equal( this.advertisingId, that.advertisingId )
            && Objects.equal( this.bitrateAdaptations, that.bitrateAdaptations )
            && Objects.equal( this.operatingSystem, that.operatingSystem )
            && Objects.equal( this.userAgent, that.userAgent )
            && Objects.equal( this.supportedDRMKeyScheme, that.supportedDRMKeyScheme )
            && Objects.equal( this.streamingTechnologies, that.streamingTechnologies );
    }

    /**
     * Hashes exactly the fields that equals compares, which keeps equal Devices producing equal
     * hash codes. Leaving a field out of one method but not the other would break HashMap and
     * HashSet lookups.
     */
    @Override
    public int hashCode() {
        // The boolean is autoboxed into the varargs array. Each Optional contributes its own hash,
        // and an absent Optional hashes the same in every Device.
        return Objects.hashCode( this.drmSupported
                               , this.protocol
                               , this.bitrateAdaptationPrefered
                               , this.hdrFormats
                               , this.hdrFormatSupported
                               , this.clientVersion
                               , this.audioFormatSupported
                               , this.videoQualitySupported
                               , this.legacySubtitleDevice
                               , this.deviceTypeId
                               , this.deviceId
                               , this.protocolByResource
                               , this.devicePlatform
                               , this.deviceCategory
                               , this.codecPrefered
                               , this.advertisingId
                               , this.bitrateAdaptations
                               , this.operatingSystem
                               , this.userAgent
                               , this.supportedDRMKeyScheme
                               , this.streamingTechnologies
                               );
    }

    /**
     * Lists every field under its own name. Each value prints through the Optional's own toString,
     * so present and absent values look different in the output.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper( this )
            .add( "drmSupported"          , this.drmSupported )
            .add( "protocol"              , this.protocol )
            .add( "bitrateAdaptationPrefered"  , this.bitrateAdaptationPrefered )
            .add( "hdrFormats"            , this.hdrFormats )
            .add( "hdrFormatSupported"    , this.hdrFormatSupported )
            .add( "clientVersion"         , this.clientVersion )
            .add( "audioFormatSupported"  , this.audioFormatSupported )
            .add( "videoQualitySupported" , this.videoQualitySupported )
            .add( "legacySubtitleDevice"  , this.legacySubtitleDevice )
            .add( "deviceTypeId"          , this.deviceTypeId )
            .add( "deviceId"              , this.deviceId )
            .add( "protocolByResource"    , this.protocolByResource )
            .add( "devicePlatform"        , this.devicePlatform )
            .add( "deviceCategory"        , this.deviceCategory )
            .add( "codecPrefered"         , this.codecPrefered )
            .add( "advertisingId"         , this.advertisingId )
            .add( "bitrateAdaptations"    , this.bitrateAdaptations )
            .add( "operatingSystem"       , this.operatingSystem )
            .add( "userAgent"             , this.userAgent )
            .add( "supportedDRMKeyScheme" , this.supportedDRMKeyScheme )
            .add( "streamingTechnologies" , this.streamingTechnologies )
            .toString();
    }

    /**
     * Has public mutable fields and no synchronization, so one Builder must not be shared between
     * threads. build can be called more than once, and each call yields a separate Device that
     * reflects the field values at the moment of that call.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        @Deprecated
        public Drm drmSupported;
        public ProtocolType protocol;
        @Deprecated
        public BitrateAdaptation bitrateAdaptationPrefered;
        @Deprecated
        public com.google.common.collect.ImmutableList<HdrFormat> hdrFormats;
        @Deprecated
        public HdrFormat hdrFormatSupported;
        public String clientVersion;
        @Deprecated
        public AudioFormat audioFormatSupported;
        @Deprecated
        public VideoQuality videoQualitySupported;
        /**
         * Defaults to false, which is the value a Device gets when JSON never sets this field or
         * its value failed to parse.
         */
        public boolean legacySubtitleDevice;
        public String deviceTypeId;
        public String deviceId;
        public ImmutableMap<String, ProtocolType> protocolByResource;
        public String devicePlatform;
        public String deviceCategory;
        @Deprecated
        public Encode codecPrefered;
        public String advertisingId;
        @Deprecated
        public com.google.common.collect.ImmutableList<BitrateAdaptation> bitrateAdaptations;
        public String operatingSystem;
        public String userAgent;
        public DRMKeyScheme supportedDRMKeyScheme;
        @Deprecated
        public com.google.common.collect.ImmutableList<StreamingTechnology> streamingTechnologies;

        /**
         * Does no validation; any combination of null fields is accepted and becomes absent
         * Optionals.
         */
        public Device build() {
            return new Device( this );
        }
    }

    /**
     * Each Parser instance creates its own sub-parsers once and reuses them for every object it
     * parses. The two public parse methods add tracing around the matching private parseInternal
     * overload.
     */
    public static class Parser extends JacksonJsonParserBase<Device> {
        /**
         * Precondition: the parser must already sit on this object's START_OBJECT token. The loop
         * walks field by field and dispatches on the name. For example, with
         * {"deviceId":"abc","foo":{"x":1}}, the loop sees FIELD_NAME deviceId, advances to
         * VALUE_STRING and stores "abc". It then sees FIELD_NAME foo, advances to START_OBJECT and
         * skips the nested object through the default branch. The next token is the outer
         * END_OBJECT, which ends the loop.
         */
        @Nonnull
        private Device parseInternal( @Nonnull final JsonParser parser )
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Requires the current token to be START_OBJECT, so the caller must have advanced the
            // parser onto it before calling parse.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, parser.getCurrentToken(), parser );
            for ( JsonToken token = parser.nextToken(); JsonValidator.isInsideObject( token ); token = parser.nextToken() ) {
                // Only field names start work here. After each value is consumed, the parser rests
                // on that value's last token, so the next nextToken call yields the following
                // field name or the end of the object.
                if ( token == JsonToken.FIELD_NAME ) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value token. Capturing its type lets each case detect a JSON
                    // null before invoking a sub-parser that may not accept null.
                    parser.nextToken();
                    final JsonToken nextTokenType = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "drmSupported":
                                // Every nullable field follows this pattern: a JSON null stores
                                // null, which the constructor turns into absent. Otherwise the
                                // sub-parser reads the value. If a key appears twice, the later
                                // value overwrites the earlier one.
                                builder.drmSupported = (nextTokenType == JsonToken.VALUE_NULL ? null : mDrmSupportedParser.parse(parser));
                                break;
                            case "protocol":
                                builder.protocol = (nextTokenType == JsonToken.VALUE_NULL ? null : mProtocolTypeParser.parse(parser));
                                break;
                            case "bitrateAdaptationPrefered":
                                builder.bitrateAdaptationPrefered = (nextTokenType == JsonToken.VALUE_NULL ? null : mBitrateAdaptationParser.parse(parser));
                                break;
                            case "hdrFormats":
                                builder.hdrFormats = (nextTokenType == JsonToken.VALUE_NULL ? null : mhdrFormatsParser.parse(parser));
                                break;
                            case "hdrFormatSupported":
                                builder.hdrFormatSupported = (nextTokenType == JsonToken.VALUE_NULL ? null : mHdrFormatParser.parse(parser));
                                break;
                            case "clientVersion":
                                builder.clientVersion = (nextTokenType == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                                break;
                            case "audioFormatSupported":
                                builder.audioFormatSupported = (nextTokenType == JsonToken.VALUE_NULL ? null : mAudioFormatSupportedParser.parse(parser));
                                break;
                            case "videoQualitySupported":
                                builder.videoQualitySupported = (nextTokenType == JsonToken.VALUE_NULL ? null : mVideoQualitySupportedParser.parse(parser));
                                break;
                            case "legacySubtitleDevice":
                                // Primitive field - error if it's being assigned null
                                if (nextTokenType == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field legacySubtitleDevice can't be null");
                                }
                                // Reached only for a non-null token. The null case throws just
                                // above; that exception is caught below, so the field stays false
                                // and parsing goes on.
                                builder.legacySubtitleDevice = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            case "deviceTypeId":
                                builder.deviceTypeId = (nextTokenType == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                                break;
                            case "deviceId":
                                builder.deviceId = (nextTokenType == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                                break;
                            case "protocolByResource":
                                builder.protocolByResource = (nextTokenType == JsonToken.VALUE_NULL ? null : mProtocolByResourceParser.parse(parser));
                                break;
                            case "devicePlatform":
                                builder.devicePlatform = (nextTokenType == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                                break;
                            case "deviceCategory":
                                builder.deviceCategory = (nextTokenType == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                                break;
                            case "codecPrefered":
                                builder.codecPrefered = (nextTokenType == JsonToken.VALUE_NULL ? null : mEncodeParser.parse(parser));
                                break;
                            case "advertisingId":
                                builder.advertisingId = (nextTokenType == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                                break;
                            case "bitrateAdaptations":
                                builder.bitrateAdaptations = (nextTokenType == JsonToken.VALUE_NULL ? null : mBitrateAdaptationsParser.parse(parser));
                                break;
                            case "operatingSystem":
                                builder.operatingSystem = (nextTokenType == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                                break;
                            case "userAgent":
                                builder.userAgent = (nextTokenType == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                                break;
                            case "supportedDRMKeyScheme":
                                builder.supportedDRMKeyScheme = (nextTokenType == JsonToken.VALUE_NULL ? null : mDRMKeySchemeParser.parse(parser));
                                break;
                            case "streamingTechnologies":
                                builder.streamingTechnologies = (nextTokenType == JsonToken.VALUE_NULL ? null : mStreamingTechnologiesParser.parse(parser));
                                break;
                            default:
                                // Unknown keys are ignored. skipChildren jumps over a nested
                                // object or array to its matching end token and does nothing for a
                                // scalar, so either way the loop resumes at the next field.
                                parser.skipChildren();
                                break;
                        }
                    } catch ( JsonContractException contractException ) {
                        // If the failure left the parser on the start of an object or array, this
                        // moves past the rest of that value so the loop does not read its inner
                        // tokens as fields of the Device. The builder field keeps whatever it held
                        // before the failure.
                        parser.skipChildren();
                        // Reports the failure without rethrowing it, so the returned Device simply
                        // lacks this field. Any check on required fields is left to whatever
                        // consumes the Device.
                        ServiceTypesProxy.getInstance().exception( contractException, fieldName + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing." );
                        // The field is abandoned, and the loop advances to the next token as
                        // usual.
                        continue;
                    }
                }
            }
            // Builds even when some fields failed; those fields come out absent, or false for
            // legacySubtitleDevice.
            return builder.build();
        }

        /**
         * Tree-based counterpart of the streaming parser, with the same per-field null handling
         * and error reporting. The node must be a JSON object, which throwIfNotObject checks
         * first. There is no cursor to manage here, so a field name without a case simply matches
         * no branch and is ignored.
         */
        @Nonnull
        private Device parseInternal( @Nonnull final JsonNode node )
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject( node, "Device" );
            final Builder builder = new Builder();
            for ( final Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                // Fetches the value by name for each name the iterator yields, so the node is
                // never missing here. A JSON null shows up as a node whose isNull returns true,
                // not as a Java null.
                final JsonNode fieldNode = node.get( fieldName );
                try {
                    switch ( fieldName ) {
                        case "drmSupported"              : builder.drmSupported                   = fieldNode.isNull() ? null : mDrmSupportedParser.parse( fieldNode ); break;
                        case "protocol"                  : builder.protocol                       = fieldNode.isNull() ? null : mProtocolTypeParser.parse( fieldNode ); break;
                        case "bitrateAdaptationPrefered" : builder.bitrateAdaptationPrefered      = fieldNode.isNull() ? null : mBitrateAdaptationParser.parse( fieldNode ); break;
                        case "hdrFormats"                : builder.hdrFormats                     = fieldNode.isNull() ? null : mhdrFormatsParser.parse( fieldNode ); break;
                        case "hdrFormatSupported"        : builder.hdrFormatSupported             = fieldNode.isNull() ? null : mHdrFormatParser.parse( fieldNode ); break;
                        case "clientVersion"             : builder.clientVersion                  = fieldNode.isNull() ? null : mStringParser.parse( fieldNode ); break;
                        case "audioFormatSupported"      : builder.audioFormatSupported           = fieldNode.isNull() ? null : mAudioFormatSupportedParser.parse( fieldNode ); break;
                        case "videoQualitySupported"     : builder.videoQualitySupported          = fieldNode.isNull() ? null : mVideoQualitySupportedParser.parse( fieldNode ); break;
                        // As in the streaming path, a JSON null for the primitive throws. The
                        // catch below reports it, and the builder keeps false.
                        case "legacySubtitleDevice"      :
                            if ( fieldNode.isNull() ) {
                                throw new JsonContractException( "primitive field legacySubtitleDevice can't be null" );
                            }
                            builder.legacySubtitleDevice = SimpleParsers.parsePrimitiveBoolean( fieldNode ); break;
                        case "deviceTypeId"              : builder.deviceTypeId                   = fieldNode.isNull() ? null : mStringParser.parse( fieldNode ); break;
                        case "deviceId"                  : builder.deviceId                       = fieldNode.isNull() ? null : mStringParser.parse( fieldNode ); break;
                        case "protocolByResource"        : builder.protocolByResource             = fieldNode.isNull() ? null : mProtocolByResourceParser.parse( fieldNode ); break;
                        case "devicePlatform"            : builder.devicePlatform                 = fieldNode.isNull() ? null : mStringParser.parse( fieldNode ); break;
                        case "deviceCategory"            : builder.deviceCategory                 = fieldNode.isNull() ? null : mStringParser.parse( fieldNode ); break;
                        case "codecPrefered"             : builder.codecPrefered                  = fieldNode.isNull() ? null : mEncodeParser.parse( fieldNode ); break;
                        case "advertisingId"             : builder.advertisingId                  = fieldNode.isNull() ? null : mStringParser.parse( fieldNode ); break;
                        case "bitrateAdaptations"        : builder.bitrateAdaptations             = fieldNode.isNull() ? null : mBitrateAdaptationsParser.parse( fieldNode ); break;
                        case "operatingSystem"           : builder.operatingSystem                = fieldNode.isNull() ? null : mStringParser.parse( fieldNode ); break;
                        case "userAgent"                 : builder.userAgent                      = fieldNode.isNull() ? null : mStringParser.parse( fieldNode ); break;
                        case "supportedDRMKeyScheme"     : builder.supportedDRMKeyScheme          = fieldNode.isNull() ? null : mDRMKeySchemeParser.parse( fieldNode ); break;
                        case "streamingTechnologies"     : builder.streamingTechnologies          = fieldNode.isNull() ? null : mStreamingTechnologiesParser.parse( fieldNode ); break;
                    }
                } catch ( JsonContractException contractException ) {
                    // Unlike the streaming path, nothing needs to be skipped, because each field's
                    // node stands on its own and the iterator moves on regardless.
                    ServiceTypesProxy.getInstance().exception( contractException, fieldName + " failed to parse when parsing Device so we may drop this from the response (if field was required). Will try to continue parsing." );
                    continue;
                }
            }
            return builder.build();
        }

        /**
         * Opens a trace before parsing. The finally block closes that trace even when parsing
         * throws an IOException or JsonContractException, and the exception still reaches the
         * caller.
         */
        @Override
        @Nonnull
        public Device parse( @Nonnull final JsonParser parser )
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceProxy.beginTrace( "Device:Parse" );
            try {
                return parseInternal( parser );
            } finally {
                serviceProxy.endTrace( traceToken );
            }
        }

        /**
         * Same tracing wrapper as the streaming parse, but under a separate trace name so tree
         * parsing can be told apart from streaming parsing.
         */
        @Override
        @Nonnull
        public Device parse( @Nonnull final JsonNode node )
            throws IOException, JsonContractException {
            final ServiceTypesProxy serviceProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceProxy.beginTrace( "Device:ParseTree" );
            try {
                return parseInternal( node );
            } finally {
                serviceProxy.endTrace( traceToken );
            }
        }

        /**
         * Each enum parser converts a JSON value into a constant of the given enum class. One
         * instance is created per Parser and shared by both parse paths.
         */
        private final EnumParser<HdrFormat> mHdrFormatParser = EnumParser.newParser( HdrFormat.class );
        private final EnumParser<Drm> mDrmSupportedParser = EnumParser.newParser( Drm.class );
        private final EnumParser<AudioFormat> mAudioFormatSupportedParser = EnumParser.newParser( AudioFormat.class );
        private final EnumParser<DRMKeyScheme> mDRMKeySchemeParser = EnumParser.newParser( DRMKeyScheme.class );
        private final EnumParser<Encode> mEncodeParser = EnumParser.newParser( Encode.class );
        /**
         * List parsers apply the wrapped enum parser to each element. This list has its own
         * HdrFormat element parser, separate from mHdrFormatParser, which handles the single
         * hdrFormatSupported value.
         */
        private final ListParser<HdrFormat> mhdrFormatsParser = ListParser.newParser( EnumParser.newParser( HdrFormat.class ) );
        private final ListParser<BitrateAdaptation> mBitrateAdaptationsParser = ListParser.newParser( EnumParser.newParser( BitrateAdaptation.class ) );
        private final ListParser<StreamingTechnology> mStreamingTechnologiesParser = ListParser.newParser( EnumParser.newParser( StreamingTechnology.class ) );
        /**
         * Keys go through the shared StringParser singleton and values through a ProtocolType enum
         * parser, producing the ImmutableMap stored in protocolByResource.
         */
        private final MapParser<String,ProtocolType> mProtocolByResourceParser = MapParser.newParser( SimpleParsers.StringParser.INSTANCE, EnumParser.newParser( ProtocolType.class ) );
        private final EnumParser<BitrateAdaptation> mBitrateAdaptationParser = EnumParser.newParser( BitrateAdaptation.class );
        /**
         * The single StringParser instance serves all eight String fields on both parse paths.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<ProtocolType> mProtocolTypeParser = EnumParser.newParser( ProtocolType.class );
        private final EnumParser<VideoQuality> mVideoQualitySupportedParser = EnumParser.newParser( VideoQuality.class );
        /**
         * The ObjectMapper is handed to JacksonJsonParserBase; this class never uses it directly.
         */
        public Parser( @Nonnull final ObjectMapper objectMapper ) {
            super( objectMapper );
        }
    }
}
