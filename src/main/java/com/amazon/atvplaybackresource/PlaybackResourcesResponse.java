/*
 * Holds one parsed response as a set of optional parts. Each response is built from a JSON object,
 * either by streaming tokens or by walking a JsonNode tree. Parser fills a Builder field by field,
 * routing each known JSON key to a sub-parser that its constructor creates once. Builder.build
 * then passes itself to the private constructor, which wraps every field in Optional. A key that
 * is omitted or holds JSON null becomes Optional.absent(), and a key whose sub-parser throws
 * JsonContractException is reported and left unset. equals, hashCode and toString walk the same
 * field list, so a new field has to be added to each of them, to the builder, to the constructor
 * and to both parse paths.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atv.drm.license.widevine.coral.model.WidevineLicenseResource;
import com.amazon.atv.parentalcontrols.GetLinearRestrictionsResponse;
import com.amazon.atv.schedule.ChannelSchedule;
import com.amazon.atv.title.Title;
import com.amazon.atvbookmarking.TitleBookmark;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackoptimizationservice.SettingsResponse;
import com.amazon.atvsubtitlepresets.GetPresetsOutput;
import com.amazon.atvsyeurlvendingservice.SyeUrl;
import com.amazon.atvtransitiontimecodeservice.TTSResponse;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.xray.XRayFragmentBase;
import com.amazon.syeurlvendingservice.GetSyeUrlResponse;
import com.amazon.urlvending.PlaybackUrls;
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

/** Defines data type PlaybackResourcesResponse. */
public class PlaybackResourcesResponse {

    /**
     * Mutable staging area that the parser fills in. Every field starts null, which means not
     * present, and build turns each null into Optional.absent(). The fields are public and
     * unsynchronized, so a builder is filled and built on one thread. Building twice yields two
     * responses holding the same field objects, and reassigning a builder field later does not
     * reach a response that was already built.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Constructs an instance of this class using values supplied in the builder.
         * @return constructed instance of PlaybackResourcesResponse.
         */
        @Nonnull
        public PlaybackResourcesResponse build() {
            // Hands the whole builder to the private constructor. No field is checked or required
            // here, so a builder with every field null still builds a response whose parts are all
            // absent.
            return new PlaybackResourcesResponse(this);
        }

        /**
         * Each public field below is filled from the JSON key of the same name in both parse
         * paths. The catalogMetadata key, for example, is read with Title.Parser even though its
         * name does not say so.
         */
        public Title catalogMetadata;

        public CatalogMetadataDebugInfo catalogMetadataDebugInfo;

        public DevicePlaybackConfiguration devicePlaybackConfiguration;

        public PRSException error;

        /**
         * Keys are Resource enum constants read through an EnumParser and values are PRSException
         * objects. The whole map stays null when the JSON value is null or when parsing it throws
         * JsonContractException.
         */
        public ImmutableMap<Resource, PRSException> errorsByResource;

        public FairPlayApplicationCertificate fairPlayApplicationCertificate;

        public FairPlayLicense fairPlayLicense;

        /**
         * Has the same element type as subtitleUrls, and both keys are read by the one shared list
         * parser held in mSubtitleUrlsLanguageListParser.
         */
        public ImmutableList<SubtitleUrlLanguageOption> forcedNarratives;

        public GetLinearRestrictionsResponse linearRestrictions;

        public PlayReadyLicense playReadyLicense;

        public ImmutableList<SubtitleUrlLanguageOption> subtitleUrls;

        public GetPresetsOutput subtitlePresets;

        /**
         * List form read by mSyeUrlsParser. syeUrlsV2 further down is a separate key with its own
         * type, GetSyeUrlResponse, and neither field is filled from the other.
         */
        public ImmutableList<SyeUrl> syeUrls;

        public TrickplayUrls trickplayUrls;

        public WidevineLicenseResource widevine2License;

        public AudioVideoUrls audioVideoUrls;

        public AudioVideoUrlsDebugInfo audioVideoUrlsDebugInfo;

        public ChannelSchedule liveSchedule;

        public CuepointPlaylist cuepointPlaylist;

        public ForcedNarrativesDebugInfo forcedNarrativesDebugInfo;

        public PlaybackUrls playbackUrls;

        public PlaybackUrlsDebugInfo playbackUrlsDebugInfo;

        public SettingsResponse playbackSettings;

        public ResponseTitleRendition returnedTitleRendition;

        public TrickplayUrlsDebugInfo trickplayUrlsDebugInfo;

        public XRayFragmentBase xrayMetadata;

        public TitleBookmark whisperSyncBookmark;

        public TTSResponse transitionTimecodes;

        public LegacyMetadata legacyMetadata;

        public GetSyeUrlResponse syeUrlsV2;

        public SubtitleUrlsDebugInfo subtitleUrlsDebugInfo;
    }

    /** Constructs a PlaybackResourcesResponse using values from supplied builder. */
    private PlaybackResourcesResponse(@Nonnull final Builder builder) {
        // Copies every builder field into an Optional, so null becomes Optional.absent() and
        // anything else becomes a present Optional of that same object. Each assignment reads only
        // its own builder field, so their order does not matter. Every final field declared below
        // must be assigned here, or the class will not compile.
        widevine2License = Optional.fromNullable(builder.widevine2License);
        subtitleUrls = Optional.fromNullable(builder.subtitleUrls);
        whisperSyncBookmark = Optional.fromNullable(builder.whisperSyncBookmark);
        error = Optional.fromNullable(builder.error);
        trickplayUrlsDebugInfo = Optional.fromNullable(builder.trickplayUrlsDebugInfo);
        playbackUrls = Optional.fromNullable(builder.playbackUrls);
        legacyMetadata = Optional.fromNullable(builder.legacyMetadata);
        xrayMetadata = Optional.fromNullable(builder.xrayMetadata);
        forcedNarratives = Optional.fromNullable(builder.forcedNarratives);
        syeUrls = Optional.fromNullable(builder.syeUrls);
        errorsByResource = Optional.fromNullable(builder.errorsByResource);
        fairPlayLicense = Optional.fromNullable(builder.fairPlayLicense);
        catalogMetadata = Optional.fromNullable(builder.catalogMetadata);
        transitionTimecodes = Optional.fromNullable(builder.transitionTimecodes);
        cuepointPlaylist = Optional.fromNullable(builder.cuepointPlaylist);
        playbackUrlsDebugInfo = Optional.fromNullable(builder.playbackUrlsDebugInfo);
        syeUrlsV2 = Optional.fromNullable(builder.syeUrlsV2);
        fairPlayApplicationCertificate = Optional.fromNullable(builder.fairPlayApplicationCertificate);
        forcedNarrativesDebugInfo = Optional.fromNullable(builder.forcedNarrativesDebugInfo);
        liveSchedule = Optional.fromNullable(builder.liveSchedule);
        playReadyLicense = Optional.fromNullable(builder.playReadyLicense);
        linearRestrictions = Optional.fromNullable(builder.linearRestrictions);
        subtitlePresets = Optional.fromNullable(builder.subtitlePresets);
        returnedTitleRendition = Optional.fromNullable(builder.returnedTitleRendition);
        trickplayUrls = Optional.fromNullable(builder.trickplayUrls);
        subtitleUrlsDebugInfo = Optional.fromNullable(builder.subtitleUrlsDebugInfo);
        audioVideoUrls = Optional.fromNullable(builder.audioVideoUrls);
        audioVideoUrlsDebugInfo = Optional.fromNullable(builder.audioVideoUrlsDebugInfo);
        devicePlaybackConfiguration = Optional.fromNullable(builder.devicePlaybackConfiguration);
        playbackSettings = Optional.fromNullable(builder.playbackSettings);
        catalogMetadataDebugInfo = Optional.fromNullable(builder.catalogMetadataDebugInfo);
    }

    /** Returns true if obj is equal to this object. */
    @Override
    public boolean equals(final Object obj) {
        // Identity shortcut, which lets a response equal itself without walking all its fields.
        if (obj == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here before any field is
        // touched.
        if (!(obj instanceof PlaybackResourcesResponse)) {
            return false;
        }

        final PlaybackResourcesResponse otherValue = (PlaybackResourcesResponse) obj;
        // Compares field by field with Objects.equal and stops at the first mismatch. Two absent
        // Optionals are equal, and two present ones compare their contents. Two responses parsed
        // from the same JSON are therefore equal as long as each part type has value equality.
        return (Objects.equal(widevine2License, otherValue.widevine2License))
            && (Objects.equal(subtitleUrls, otherValue.subtitleUrls))
            && (Objects.equal(whisperSyncBookmark, otherValue.whisperSyncBookmark))
            && (Objects.equal(error, otherValue.error))
            && (Objects.equal(trickplayUrlsDebugInfo, otherValue.trickplayUrlsDebugInfo))
            && (Objects.equal(playbackUrls, otherValue.playbackUrls))
            && (Objects.equal(legacyMetadata, otherValue.legacyMetadata))
            && (Objects.equal(xrayMetadata, otherValue.xrayMetadata))
            && (Objects.equal(forcedNarratives, otherValue.forcedNarratives))
            && (Objects.equal(syeUrls, otherValue.syeUrls))
            && (Objects.equal(errorsByResource, otherValue.errorsByResource))
            && (Objects.equal(fairPlayLicense, otherValue.fairPlayLicense))
            && (Objects.equal(catalogMetadata, otherValue.catalogMetadata))
            && (Objects.equal(transitionTimecodes, otherValue.transitionTimecodes))
            && (Objects.equal(cuepointPlaylist, otherValue.cuepointPlaylist))
            && (Objects.equal(playbackUrlsDebugInfo, otherValue.playbackUrlsDebugInfo))
            && (Objects.equal(syeUrlsV2, otherValue.syeUrlsV2))
            && (Objects.equal(fairPlayApplicationCertificate, otherValue.fairPlayApplicationCertificate))
            && (Objects.equal(forcedNarrativesDebugInfo, otherValue.forcedNarrativesDebugInfo))
            && (Objects.equal(liveSchedule, otherValue.liveSchedule))
            && (Objects.equal(playReadyLicense, otherValue.playReadyLicense))
            && (Objects.equal(linearRestrictions, otherValue.linearRestrictions))
            && (Objects.equal(subtitlePresets, otherValue.subtitlePresets))
            && (Objects.equal(returnedTitleRendition, otherValue.returnedTitleRendition))
            && (Objects.equal(trickplayUrls, otherValue.trickplayUrls))
            && (Objects.equal(subtitleUrlsDebugInfo, otherValue.subtitleUrlsDebugInfo))
            && (Objects.equal(audioVideoUrls, otherValue.audioVideoUrls))
            && (Objects.equal(audioVideoUrlsDebugInfo, otherValue.audioVideoUrlsDebugInfo))
            && (Objects.equal(devicePlaybackConfiguration, otherValue.devicePlaybackConfiguration))
            && (Objects.equal(playbackSettings, otherValue.playbackSettings))
            && (Objects.equal(catalogMetadataDebugInfo, otherValue.catalogMetadataDebugInfo));
    }

    /**
     * Returns hash code of this object.
     * This method will return same hash code for instances that are equal.
     */
    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps equal responses on equal
        // hash codes. Objects.hashCode combines them in argument order, so reordering this list
        // changes the numbers but not the contract. Leaving out a field that equals checks would
        // still keep the contract, but adding one here that equals skips would break it.
        return Objects.hashCode(
               widevine2License,
               subtitleUrls,
               whisperSyncBookmark,
               error,
               trickplayUrlsDebugInfo,
               playbackUrls,
               legacyMetadata,
               xrayMetadata,
               forcedNarratives,
               syeUrls,
               errorsByResource,
               fairPlayLicense,
               catalogMetadata,
               transitionTimecodes,
               cuepointPlaylist,
               playbackUrlsDebugInfo,
               syeUrlsV2,
               fairPlayApplicationCertificate,
               forcedNarrativesDebugInfo,
               liveSchedule,
               playReadyLicense,
               linearRestrictions,
               subtitlePresets,
               returnedTitleRendition,
               trickplayUrls,
               subtitleUrlsDebugInfo,
               audioVideoUrls,
               audioVideoUrlsDebugInfo,
               devicePlaybackConfiguration,
               playbackSettings,
               catalogMetadataDebugInfo);
    }

    @Override
    public String toString() {
        // Lists every field by name together with its Optional, so absent parts still appear in
        // the text. Present values print through their own toString.
        return MoreObjects.toStringHelper(this)
                .add("widevine2License", widevine2License)
                .add("subtitleUrls", subtitleUrls)
                .add("whisperSyncBookmark", whisperSyncBookmark)
                .add("error", error)
                .add("trickplayUrlsDebugInfo", trickplayUrlsDebugInfo)
                .add("playbackUrls", playbackUrls)
                .add("legacyMetadata", legacyMetadata)
                .add("xrayMetadata", xrayMetadata)
                .add("forcedNarratives", forcedNarratives)
                .add("syeUrls", syeUrls)
                .add("errorsByResource", errorsByResource)
                .add("fairPlayLicense", fairPlayLicense)
                .add("catalogMetadata", catalogMetadata)
                .add("transitionTimecodes", transitionTimecodes)
                .add("cuepointPlaylist", cuepointPlaylist)
                .add("playbackUrlsDebugInfo", playbackUrlsDebugInfo)
                .add("syeUrlsV2", syeUrlsV2)
                .add("fairPlayApplicationCertificate", fairPlayApplicationCertificate)
                .add("forcedNarrativesDebugInfo", forcedNarrativesDebugInfo)
                .add("liveSchedule", liveSchedule)
                .add("playReadyLicense", playReadyLicense)
                .add("linearRestrictions", linearRestrictions)
                .add("subtitlePresets", subtitlePresets)
                .add("returnedTitleRendition", returnedTitleRendition)
                .add("trickplayUrls", trickplayUrls)
                .add("subtitleUrlsDebugInfo", subtitleUrlsDebugInfo)
                .add("audioVideoUrls", audioVideoUrls)
                .add("audioVideoUrlsDebugInfo", audioVideoUrlsDebugInfo)
                .add("devicePlaybackConfiguration", devicePlaybackConfiguration)
                .add("playbackSettings", playbackSettings)
                .add("catalogMetadataDebugInfo", catalogMetadataDebugInfo).toString();
    }

    /**
     * Every public field of the response is final and never null, because absence is carried by
     * Optional. A part is absent when its key was missing, was JSON null, failed to parse, or was
     * never set on a hand-filled builder.
     */
    @Nonnull
    public final Optional<LegacyMetadata> legacyMetadata;

    @Nonnull
    public final Optional<Title> catalogMetadata;

    @Nonnull
    public final Optional<CatalogMetadataDebugInfo> catalogMetadataDebugInfo;

    @Nonnull
    public final Optional<DevicePlaybackConfiguration> devicePlaybackConfiguration;

    /**
     * A single PRSException for the response as a whole, kept apart from the per-Resource map in
     * errorsByResource. Nothing here ties the two together, so either, both or neither may be
     * present.
     */
    @Nonnull
    public final Optional<PRSException> error;

    @Nonnull
    public final Optional<ImmutableMap<Resource, PRSException>> errorsByResource;

    @Nonnull
    public final Optional<FairPlayApplicationCertificate> fairPlayApplicationCertificate;

    @Nonnull
    public final Optional<FairPlayLicense> fairPlayLicense;

    @Nonnull
    public final Optional<ImmutableList<SubtitleUrlLanguageOption>> forcedNarratives;

    @Nonnull
    public final Optional<GetLinearRestrictionsResponse> linearRestrictions;

    @Nonnull
    public final Optional<PlayReadyLicense> playReadyLicense;

    @Nonnull
    public final Optional<ImmutableList<SubtitleUrlLanguageOption>> subtitleUrls;

    @Nonnull
    public final Optional<GetPresetsOutput> subtitlePresets;

    @Nonnull
    public final Optional<ImmutableList<SyeUrl>> syeUrls;

    @Nonnull
    public final Optional<TrickplayUrls> trickplayUrls;

    @Nonnull
    public final Optional<WidevineLicenseResource> widevine2License;

    @Nonnull
    public final Optional<AudioVideoUrls> audioVideoUrls;

    @Nonnull
    public final Optional<AudioVideoUrlsDebugInfo> audioVideoUrlsDebugInfo;

    @Nonnull
    public final Optional<ChannelSchedule> liveSchedule;

    @Nonnull
    public final Optional<CuepointPlaylist> cuepointPlaylist;

    @Nonnull
    public final Optional<ForcedNarrativesDebugInfo> forcedNarrativesDebugInfo;

    @Nonnull
    public final Optional<PlaybackUrls> playbackUrls;

    @Nonnull
    public final Optional<PlaybackUrlsDebugInfo> playbackUrlsDebugInfo;

    @Nonnull
    public final Optional<SettingsResponse> playbackSettings;

    @Nonnull
    public final Optional<ResponseTitleRendition> returnedTitleRendition;

    @Nonnull
    public final Optional<TrickplayUrlsDebugInfo> trickplayUrlsDebugInfo;

    @Nonnull
    public final Optional<XRayFragmentBase> xrayMetadata;

    /**
     * Several field names differ from their types. whisperSyncBookmark holds a TitleBookmark,
     * transitionTimecodes a TTSResponse, liveSchedule a ChannelSchedule and xrayMetadata an
     * XRayFragmentBase. The JSON key always matches the field name, not the type.
     */
    @Nonnull
    public final Optional<TitleBookmark> whisperSyncBookmark;

    @Nonnull
    public final Optional<TTSResponse> transitionTimecodes;

    @Nonnull
    public final Optional<GetSyeUrlResponse> syeUrlsV2;

    @Nonnull
    public final Optional<SubtitleUrlsDebugInfo> subtitleUrlsDebugInfo;

    /**
     * Turns a JSON object into a PlaybackResourcesResponse. It accepts either a streaming
     * JsonParser positioned on the object's START_OBJECT or an already read JsonNode. Both paths
     * recognise the same keys and share the sub-parsers built in the constructor, so reusing one
     * Parser across many responses avoids rebuilding them.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackResourcesResponse> {
    
        /** Constructs a new parser backing up the passed ObjectMapper. */
        public Parser(@Nonnull final ObjectMapper backingObjectMapper) {
            // The same ObjectMapper goes to the base class and to every nested parser built below.
            super(backingObjectMapper);
            mLegacyMetadataParser = new LegacyMetadata.Parser(backingObjectMapper);
            mTitleParser = new Title.Parser(backingObjectMapper);
            mCatalogMetadataDebugInfoParser = new CatalogMetadataDebugInfo.Parser(backingObjectMapper);
            mDevicePlaybackConfigurationParser = new DevicePlaybackConfiguration.Parser(backingObjectMapper);
            mPRSExceptionParser = new PRSException.Parser(backingObjectMapper);
            // Map parser whose keys pass through an EnumParser for Resource. Its values use a
            // PRSException.Parser created separately from mPRSExceptionParser, so the two do not
            // share an instance.
            mexceptionMapParser = MapParser.newParser(EnumParser.newParser(Resource.class), new PRSException.Parser(backingObjectMapper));
            mFairPlayApplicationCertificateParser = new FairPlayApplicationCertificate.Parser(backingObjectMapper);
            mFairPlayLicenseParser = new FairPlayLicense.Parser(backingObjectMapper);
            // Serves both the subtitleUrls and the forcedNarratives keys, since both hold lists of
            // SubtitleUrlLanguageOption.
            mSubtitleUrlsLanguageListParser = ListParser.newParser(new SubtitleUrlLanguageOption.Parser(backingObjectMapper));
            mGetLinearRestrictionsResponseParser = new GetLinearRestrictionsResponse.Parser(backingObjectMapper);
            mPlayReadyLicenseParser = new PlayReadyLicense.Parser(backingObjectMapper);
            mGetPresetsOutputParser = new GetPresetsOutput.Parser(backingObjectMapper);
            // Wraps SyeUrl.Parser so that the syeUrls key is read as a JSON array of entries.
            mSyeUrlsParser = ListParser.newParser(new SyeUrl.Parser(backingObjectMapper));
            mTrickplayUrlsParser = new TrickplayUrls.Parser(backingObjectMapper);
            mWidevineLicenseResourceParser = new WidevineLicenseResource.Parser(backingObjectMapper);
            mAudioVideoUrlsParser = new AudioVideoUrls.Parser(backingObjectMapper);
            mAudioVideoUrlsDebugInfoParser = new AudioVideoUrlsDebugInfo.Parser(backingObjectMapper);
            mChannelScheduleParser = new ChannelSchedule.Parser(backingObjectMapper);
            mCuepointPlaylistParser = new CuepointPlaylist.Parser(backingObjectMapper);
            mForcedNarrativesDebugInfoParser = new ForcedNarrativesDebugInfo.Parser(backingObjectMapper);
            mPlaybackUrlsParser = new PlaybackUrls.Parser(backingObjectMapper);
            mPlaybackUrlsDebugInfoParser = new PlaybackUrlsDebugInfo.Parser(backingObjectMapper);
            mSettingsResponseParser = new SettingsResponse.Parser(backingObjectMapper);
            mResponseTitleRenditionParser = new ResponseTitleRendition.Parser(backingObjectMapper);
            mTrickplayUrlsDebugInfoParser = new TrickplayUrlsDebugInfo.Parser(backingObjectMapper);
            mXRayFragmentBaseParser = new XRayFragmentBase.Parser(backingObjectMapper);
            mTitleBookmarkParser = new TitleBookmark.Parser(backingObjectMapper);
            mTTSResponseParser = new TTSResponse.Parser(backingObjectMapper);
            mGetSyeUrlResponseParser = new GetSyeUrlResponse.Parser(backingObjectMapper);
            mSubtitleUrlsDebugInfoParser = new SubtitleUrlsDebugInfo.Parser(backingObjectMapper);
        }
    
        /** {@inheritDoc} */
        @Nonnull
        @Override
        public PlaybackResourcesResponse parse(@Nonnull final JsonParser jsonParser)  throws IOException, JsonParseException, JsonContractException {
            // Brackets the streaming parse in a trace named PlaybackResourcesResponse:Parse. The
            // finally block ends that trace whether parseInternal returns or throws.
            final ServiceTypesProxy serviceProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceProxy.beginTrace("PlaybackResourcesResponse:Parse");
    
            try {
                // The private overload does the real work, so every exit path, including a thrown
                // IOException, passes through the finally block below.
                return parseInternal(jsonParser);
            } finally {
                serviceProxy.endTrace(traceToken);
            }
        }
        
        @SuppressWarnings("PMD")
        @Nonnull
        private PlaybackResourcesResponse parseInternal(@Nonnull final JsonParser jsonParser)  throws IOException, JsonParseException, JsonContractException {
            final PlaybackResourcesResponse.Builder builder = new PlaybackResourcesResponse.Builder();
            // Precondition: the caller must already have moved jsonParser onto this object's
            // START_OBJECT. Any other current token makes checkEqual fail before any field is
            // read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Moves onto the first token inside the object. For an empty object {} this is already
            // the closing END_OBJECT.
            JsonToken token = jsonParser.nextToken();
    
            // Reads one key/value pair per pass while the validator reports that the token is
            // still within this object. The nextToken at the bottom of the loop then steps past
            // the value just consumed.
            while (JsonValidator.isInsideObject(token)) {
                // Only FIELD_NAME tokens start any work. Any other token seen at this level is
                // simply passed over by the nextToken at the bottom of the loop.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Advances from the key to its value, so valueToken and every sub-parser see
                    // the value's first token, such as START_OBJECT, START_ARRAY or VALUE_NULL.
                    jsonParser.nextToken();
                    final JsonToken valueToken = jsonParser.getCurrentToken();
    
                    try {
                        // Each branch turns JSON null into a null builder field, which the
                        // constructor later makes absent; any other value is consumed by that
                        // branch's sub-parser. A repeated key overwrites the earlier result, so
                        // for {"error":{...},"error":null} the response ends with error absent.
                        if ("widevine2License".equals(fieldName)) {
                            builder.widevine2License = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mWidevineLicenseResourceParser.parse(jsonParser);
                            
                        } else if ("subtitleUrls".equals(fieldName)) {
                            // Shares its list parser with forcedNarratives below, since both keys
                            // read an array of SubtitleUrlLanguageOption entries.
                            builder.subtitleUrls = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mSubtitleUrlsLanguageListParser.parse(jsonParser);
                            
                        } else if ("whisperSyncBookmark".equals(fieldName)) {
                            builder.whisperSyncBookmark = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mTitleBookmarkParser.parse(jsonParser);
                            
                        } else if ("error".equals(fieldName)) {
                            builder.error = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mPRSExceptionParser.parse(jsonParser);
                            
                        } else if ("trickplayUrlsDebugInfo".equals(fieldName)) {
                            builder.trickplayUrlsDebugInfo = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mTrickplayUrlsDebugInfoParser.parse(jsonParser);
                            
                        } else if ("playbackUrls".equals(fieldName)) {
                            builder.playbackUrls = valueToken == JsonToken.VALUE_NULL ? null
                                                     : mPlaybackUrlsParser.parse(jsonParser);

                        } else if ("legacyMetadata".equals(fieldName)) {
                            builder.legacyMetadata = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mLegacyMetadataParser.parse(jsonParser);
                            
                        } else if ("xrayMetadata".equals(fieldName)) {
                            builder.xrayMetadata = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mXRayFragmentBaseParser.parse(jsonParser);
                            
                        } else if ("forcedNarratives".equals(fieldName)) {
                            builder.forcedNarratives = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mSubtitleUrlsLanguageListParser.parse(jsonParser);
                            
                        } else if ("syeUrls".equals(fieldName)) {
                            builder.syeUrls = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mSyeUrlsParser.parse(jsonParser);
                            
                        } else if ("errorsByResource".equals(fieldName)) {
                            // Reads an object whose keys name Resource constants.
                            // mexceptionMapParser shows how those keys and their values are
                            // parsed.
                            builder.errorsByResource = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mexceptionMapParser.parse(jsonParser);
                            
                        } else if ("fairPlayLicense".equals(fieldName)) {
                            builder.fairPlayLicense = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mFairPlayLicenseParser.parse(jsonParser);
                            
                        } else if ("catalogMetadata".equals(fieldName)) {
                            builder.catalogMetadata = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mTitleParser.parse(jsonParser);
                            
                        } else if ("transitionTimecodes".equals(fieldName)) {
                            builder.transitionTimecodes = valueToken == JsonToken.VALUE_NULL ? null
                                                        : mTTSResponseParser.parse(jsonParser);
                            
                        } else if ("cuepointPlaylist".equals(fieldName)) {
                            builder.cuepointPlaylist = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mCuepointPlaylistParser.parse(jsonParser);
                            
                        } else if ("playbackUrlsDebugInfo".equals(fieldName)) {
                            builder.playbackUrlsDebugInfo = valueToken == JsonToken.VALUE_NULL ? null
                                                 : mPlaybackUrlsDebugInfoParser.parse(jsonParser);
                            
                        } else if ("syeUrlsV2".equals(fieldName)) {
                            // syeUrlsV2 is a separate key from syeUrls and uses
                            // GetSyeUrlResponse.Parser. A response can carry either key, both or
                            // neither.
                            builder.syeUrlsV2 = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mGetSyeUrlResponseParser.parse(jsonParser);
                            
                        } else if ("fairPlayApplicationCertificate".equals(fieldName)) {
                            builder.fairPlayApplicationCertificate = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mFairPlayApplicationCertificateParser.parse(jsonParser);
                            
                        } else if ("forcedNarrativesDebugInfo".equals(fieldName)) {
                            builder.forcedNarrativesDebugInfo = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mForcedNarrativesDebugInfoParser.parse(jsonParser);
                            
                        } else if ("liveSchedule".equals(fieldName)) {
                            builder.liveSchedule = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mChannelScheduleParser.parse(jsonParser);
                            
                        } else if ("playReadyLicense".equals(fieldName)) {
                            builder.playReadyLicense = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mPlayReadyLicenseParser.parse(jsonParser);
                            
                        } else if ("linearRestrictions".equals(fieldName)) {
                            builder.linearRestrictions = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mGetLinearRestrictionsResponseParser.parse(jsonParser);
                            
                        } else if ("subtitlePresets".equals(fieldName)) {
                            builder.subtitlePresets = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mGetPresetsOutputParser.parse(jsonParser);
                            
                        } else if ("returnedTitleRendition".equals(fieldName)) {
                            builder.returnedTitleRendition = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mResponseTitleRenditionParser.parse(jsonParser);
                            
                        } else if ("trickplayUrls".equals(fieldName)) {
                            builder.trickplayUrls = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mTrickplayUrlsParser.parse(jsonParser);
                            
                        } else if ("subtitleUrlsDebugInfo".equals(fieldName)) {
                            builder.subtitleUrlsDebugInfo = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mSubtitleUrlsDebugInfoParser.parse(jsonParser);
                            
                        } else if ("audioVideoUrls".equals(fieldName)) {
                            builder.audioVideoUrls = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mAudioVideoUrlsParser.parse(jsonParser);
                            
                        } else if ("audioVideoUrlsDebugInfo".equals(fieldName)) {
                            builder.audioVideoUrlsDebugInfo = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mAudioVideoUrlsDebugInfoParser.parse(jsonParser);
                            
                        } else if ("devicePlaybackConfiguration".equals(fieldName)) {
                            builder.devicePlaybackConfiguration = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mDevicePlaybackConfigurationParser.parse(jsonParser);
                            
                        } else if ("playbackSettings".equals(fieldName)) {
                            builder.playbackSettings = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mSettingsResponseParser.parse(jsonParser);
                            
                        } else if ("catalogMetadataDebugInfo".equals(fieldName)) {
                            builder.catalogMetadataDebugInfo = valueToken == JsonToken.VALUE_NULL ? null 
                                                     : mCatalogMetadataDebugInfoParser.parse(jsonParser);
                            
                        } else {
                            // Unknown keys are skipped. For an object or array value, skipChildren
                            // moves to the matching end token; for a scalar it does nothing.
                            // Either way, the nextToken at the loop bottom then lands on the next
                            // key or the closing END_OBJECT. For example,
                            // {"foo":{"a":[1,2]},"error":null} skips the whole foo value and then
                            // sets error to null.
                            jsonParser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Recovery path for one bad value: skipChildren runs from wherever the
                        // failed sub-parser left the stream, the failure is reported, and the loop
                        // moves on. The builder field keeps whatever it held before, which is null
                        // if this is the key's first occurrence.
                        jsonParser.skipChildren();
                        // Only JsonContractException is handled here. IOException and
                        // JsonParseException from the stream escape the loop, and the whole parse
                        // fails.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlaybackResourcesResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
    
                // Steps past the last token of the value just handled. This is why every branch
                // must leave the parser on that value's final token.
                token = jsonParser.nextToken();
            }
    
            // Fields whose keys never appeared stay null in the builder and become absent in the
            // response.
            return builder.build();
        }
    
        /** {@inheritDoc} */
        @Nonnull 
        @Override
        public PlaybackResourcesResponse parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // Same tracing pattern as the streaming parse, this time under the name
            // PlaybackResourcesResponse:ParseTree.
            final ServiceTypesProxy serviceProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceProxy.beginTrace("PlaybackResourcesResponse:ParseTree");
    
            try {
                return parseInternal(rootNode);
            } finally {
                serviceProxy.endTrace(traceToken);
            }
        }
        
        @SuppressWarnings("PMD")
        @Nonnull
        private PlaybackResourcesResponse parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object, naming PARSING_DTO_NAME, before any
            // builder is created.
            JsonParsingUtils.throwIfNotObject(rootNode, PARSING_DTO_NAME);
            final PlaybackResourcesResponse.Builder builder = new PlaybackResourcesResponse.Builder();
            // Walks only the keys present in the tree. Because the values are already in memory,
            // unknown keys need no skipping and simply fall through the if chain.
            final Iterator<String> fieldNames = rootNode.fieldNames();
    
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // For a tree read from JSON text, a null value arrives as a node whose isNull() is
                // true, not as a Java null, which is what the branches below test.
                final JsonNode valueNode = rootNode.get(fieldName);
    
                try {
                    // Mirrors the streaming branches key for key but tests valueNode.isNull()
                    // instead of the token. A key added to one parseInternal must also be added to
                    // the other, or the two paths will build different responses from the same
                    // JSON.
                    if ("widevine2License".equals(fieldName)) {
                        builder.widevine2License = valueNode.isNull() ? null 
                                                 : mWidevineLicenseResourceParser.parse(valueNode);
                        
                    } else if ("subtitleUrls".equals(fieldName)) {
                        // Uses the same shared list parser as forcedNarratives, just as the
                        // streaming path does.
                        builder.subtitleUrls = valueNode.isNull() ? null 
                                                 : mSubtitleUrlsLanguageListParser.parse(valueNode);
                        
                    } else if ("whisperSyncBookmark".equals(fieldName)) {
                        builder.whisperSyncBookmark = valueNode.isNull() ? null 
                                                 : mTitleBookmarkParser.parse(valueNode);
                        
                    } else if ("error".equals(fieldName)) {
                        builder.error = valueNode.isNull() ? null 
                                                 : mPRSExceptionParser.parse(valueNode);
                        
                    } else if ("trickplayUrlsDebugInfo".equals(fieldName)) {
                        builder.trickplayUrlsDebugInfo = valueNode.isNull() ? null 
                                                 : mTrickplayUrlsDebugInfoParser.parse(valueNode);
                        
                    } else if ("playbackUrls".equals(fieldName)) {
                        builder.playbackUrls = valueNode.isNull() ? null
                                                 : mPlaybackUrlsParser.parse(valueNode);

                    } else if ("legacyMetadata".equals(fieldName)) {
                        builder.legacyMetadata = valueNode.isNull() ? null 
                                                 : mLegacyMetadataParser.parse(valueNode);
                        
                    } else if ("xrayMetadata".equals(fieldName)) {
                        builder.xrayMetadata = valueNode.isNull() ? null 
                                                 : mXRayFragmentBaseParser.parse(valueNode);
                        
                    } else if ("forcedNarratives".equals(fieldName)) {
                        builder.forcedNarratives = valueNode.isNull() ? null 
                                                 : mSubtitleUrlsLanguageListParser.parse(valueNode);
                        
                    } else if ("syeUrls".equals(fieldName)) {
                        builder.syeUrls = valueNode.isNull() ? null 
                                                 : mSyeUrlsParser.parse(valueNode);
                        
                    } else if ("errorsByResource".equals(fieldName)) {
                        // Parses the map through mexceptionMapParser, so each key must map to a
                        // Resource constant through the EnumParser.
                        builder.errorsByResource = valueNode.isNull() ? null 
                                                 : mexceptionMapParser.parse(valueNode);
                        
                    } else if ("fairPlayLicense".equals(fieldName)) {
                        builder.fairPlayLicense = valueNode.isNull() ? null 
                                                 : mFairPlayLicenseParser.parse(valueNode);
                        
                    } else if ("catalogMetadata".equals(fieldName)) {
                        builder.catalogMetadata = valueNode.isNull() ? null 
                                                 : mTitleParser.parse(valueNode);
                        
                    } else if ("transitionTimecodes".equals(fieldName)) {
                        builder.transitionTimecodes = valueNode.isNull() ? null
                                                : mTTSResponseParser.parse(valueNode);
                        
                    } else if ("cuepointPlaylist".equals(fieldName)) {
                        builder.cuepointPlaylist = valueNode.isNull() ? null 
                                                 : mCuepointPlaylistParser.parse(valueNode);
                        
                    } else if ("playbackUrlsDebugInfo".equals(fieldName)) {
                        builder.playbackUrlsDebugInfo = valueNode.isNull() ? null
                                                 : mPlaybackUrlsDebugInfoParser.parse(valueNode);
                        
                    } else if ("syeUrlsV2".equals(fieldName)) {
                        builder.syeUrlsV2 = valueNode.isNull() ? null 
                                                 : mGetSyeUrlResponseParser.parse(valueNode);
                        
                    } else if ("fairPlayApplicationCertificate".equals(fieldName)) {
                        builder.fairPlayApplicationCertificate = valueNode.isNull() ? null 
                                                 : mFairPlayApplicationCertificateParser.parse(valueNode);
                        
                    } else if ("forcedNarrativesDebugInfo".equals(fieldName)) {
                        builder.forcedNarrativesDebugInfo = valueNode.isNull() ? null 
                                                 : mForcedNarrativesDebugInfoParser.parse(valueNode);
                        
                    } else if ("liveSchedule".equals(fieldName)) {
                        builder.liveSchedule = valueNode.isNull() ? null 
                                                 : mChannelScheduleParser.parse(valueNode);
                        
                    } else if ("playReadyLicense".equals(fieldName)) {
                        builder.playReadyLicense = valueNode.isNull() ? null 
                                                 : mPlayReadyLicenseParser.parse(valueNode);
                        
                    } else if ("linearRestrictions".equals(fieldName)) {
                        builder.linearRestrictions = valueNode.isNull() ? null 
                                                 : mGetLinearRestrictionsResponseParser.parse(valueNode);
                        
                    } else if ("subtitlePresets".equals(fieldName)) {
                        builder.subtitlePresets = valueNode.isNull() ? null 
                                                 : mGetPresetsOutputParser.parse(valueNode);
                        
                    } else if ("returnedTitleRendition".equals(fieldName)) {
                        builder.returnedTitleRendition = valueNode.isNull() ? null 
                                                 : mResponseTitleRenditionParser.parse(valueNode);
                        
                    } else if ("trickplayUrls".equals(fieldName)) {
                        builder.trickplayUrls = valueNode.isNull() ? null 
                                                 : mTrickplayUrlsParser.parse(valueNode);
                        
                    } else if ("subtitleUrlsDebugInfo".equals(fieldName)) {
                        builder.subtitleUrlsDebugInfo = valueNode.isNull() ? null 
                                                 : mSubtitleUrlsDebugInfoParser.parse(valueNode);
                        
                    } else if ("audioVideoUrls".equals(fieldName)) {
                        builder.audioVideoUrls = valueNode.isNull() ? null 
                                                 : mAudioVideoUrlsParser.parse(valueNode);
                        
                    } else if ("audioVideoUrlsDebugInfo".equals(fieldName)) {
                        builder.audioVideoUrlsDebugInfo = valueNode.isNull() ? null 
                                                 : mAudioVideoUrlsDebugInfoParser.parse(valueNode);
                        
                    } else if ("devicePlaybackConfiguration".equals(fieldName)) {
                        builder.devicePlaybackConfiguration = valueNode.isNull() ? null 
                                                 : mDevicePlaybackConfigurationParser.parse(valueNode);
                        
                    } else if ("playbackSettings".equals(fieldName)) {
                        builder.playbackSettings = valueNode.isNull() ? null 
                                                 : mSettingsResponseParser.parse(valueNode);
                        
                    } else if ("catalogMetadataDebugInfo".equals(fieldName)) {
                        // There is no else branch, so any key not listed above is ignored without
                        // effect.
                        builder.catalogMetadataDebugInfo = valueNode.isNull() ? null 
                                                 : mCatalogMetadataDebugInfoParser.parse(valueNode);
                    }
                } catch (final JsonContractException e) {
                    // A JsonContractException for one key is reported, and the loop continues with
                    // the next key, leaving that builder field unchanged. Other exceptions
                    // propagate to the caller.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlaybackResourcesResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
    
            // Keys absent from the tree leave their builder fields null, which become absent parts
            // of the response.
            return builder.build();
        }
    
        /**
         * Name that the tree path passes to throwIfNotObject when the root is not an object.
         */
        private static final String PARSING_DTO_NAME = "PlaybackResourcesResponse";

        /**
         * The sub-parsers below are final and built once in the constructor, then reused for every
         * parse call. Whether one Parser may be shared across threads depends on these sub-parsers
         * and on the base class.
         */
        @Nonnull
        private final LegacyMetadata.Parser mLegacyMetadataParser;

        @Nonnull
        private final Title.Parser mTitleParser;

        @Nonnull
        private final CatalogMetadataDebugInfo.Parser mCatalogMetadataDebugInfoParser;

        @Nonnull
        private final DevicePlaybackConfiguration.Parser mDevicePlaybackConfigurationParser;

        @Nonnull
        private final PRSException.Parser mPRSExceptionParser;

        /**
         * Parses errorsByResource. The PRSException parser inside it is a separate instance from
         * mPRSExceptionParser.
         */
        @Nonnull
        private final MapParser<Resource, PRSException> mexceptionMapParser;

        @Nonnull
        private final FairPlayApplicationCertificate.Parser mFairPlayApplicationCertificateParser;

        @Nonnull
        private final FairPlayLicense.Parser mFairPlayLicenseParser;

        /**
         * Shared by the subtitleUrls and forcedNarratives keys in both parse paths.
         */
        @Nonnull
        private final ListParser<SubtitleUrlLanguageOption> mSubtitleUrlsLanguageListParser;

        @Nonnull
        private final GetLinearRestrictionsResponse.Parser mGetLinearRestrictionsResponseParser;

        @Nonnull
        private final PlayReadyLicense.Parser mPlayReadyLicenseParser;

        @Nonnull
        private final GetPresetsOutput.Parser mGetPresetsOutputParser;

        @Nonnull
        private final ListParser<SyeUrl> mSyeUrlsParser;

        @Nonnull
        private final TrickplayUrls.Parser mTrickplayUrlsParser;

        @Nonnull
        private final WidevineLicenseResource.Parser mWidevineLicenseResourceParser;

        @Nonnull
        private final AudioVideoUrls.Parser mAudioVideoUrlsParser;

        @Nonnull
        private final AudioVideoUrlsDebugInfo.Parser mAudioVideoUrlsDebugInfoParser;

        @Nonnull
        private final ChannelSchedule.Parser mChannelScheduleParser;

        @Nonnull
        private final CuepointPlaylist.Parser mCuepointPlaylistParser;

        @Nonnull
        private final ForcedNarrativesDebugInfo.Parser mForcedNarrativesDebugInfoParser;

        @Nonnull
        private final PlaybackUrls.Parser mPlaybackUrlsParser;

        @Nonnull
        private final PlaybackUrlsDebugInfo.Parser mPlaybackUrlsDebugInfoParser;

        @Nonnull
        private final SettingsResponse.Parser mSettingsResponseParser;

        @Nonnull
        private final ResponseTitleRendition.Parser mResponseTitleRenditionParser;

        @Nonnull
        private final TrickplayUrlsDebugInfo.Parser mTrickplayUrlsDebugInfoParser;

        @Nonnull
        private final XRayFragmentBase.Parser mXRayFragmentBaseParser;

        @Nonnull
        private final TitleBookmark.Parser mTitleBookmarkParser;

        @Nonnull
        private final TTSResponse.Parser mTTSResponseParser;

        /**
         * Reads the syeUrlsV2 key. It has no link to mSyeUrlsParser, which handles the list under
         * syeUrls.
         */
        @Nonnull
        private final GetSyeUrlResponse.Parser mGetSyeUrlResponseParser;

        @Nonnull
        private final SubtitleUrlsDebugInfo.Parser mSubtitleUrlsDebugInfoParser;
    }
}
