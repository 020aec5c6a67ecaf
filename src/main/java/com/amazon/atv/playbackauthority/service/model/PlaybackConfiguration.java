/*
 * Holds the settings a client needs to play one asset as an immutable object, plus a mutable
 * Builder and a Parser that reads the object from JSON. The Parser can read either a streaming
 * JsonParser or an already built JsonNode tree. Both paths fill a Builder one field at a time,
 * turn an explicit JSON null into a null builder field, and log and skip any field whose
 * sub-parser throws JsonContractException. Both then check the five required fields before calling
 * build. The constructor checks those five fields again and wraps every other field in a Guava
 * Optional, so callers never see null for an optional value.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.atv.playbackauthority.service.AssetMaterialType;
import com.amazon.atv.playbackauthority.service.ConsumptionType;
import com.amazon.atv.playbackauthority.service.ContentType;
import com.amazon.atv.playbackauthority.service.DrmType;
import com.amazon.atv.playbackauthority.service.Resolution;
import com.amazon.atv.playbackauthority.service.VideoFeature;
import com.amazon.atv.playbackauthority.service.VideoQuality;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * This represents the information necessary for the client to correctly play the content.
 */
public class PlaybackConfiguration {

    /**
     *  The consumability of the asset
     */
    public final Consumability consumability;

    /**
     * The playback resolution
     */
    public final Optional<Resolution> playbackResolution;

    /**
     * The timestamp of the last bookmark update
     */
    public final Optional<Date> bookmarkUpdateTime;

    /**
     * The DRM type
     */
    public final Optional<DrmType> drmType;

    /**
     * The type of the consumption
     */
    public final ConsumptionType consumptionType;

    /**
     * The ad treatment
     */
    public final Optional<String> adTreatment;

    /**
     * The starting timecode in seconds
     */
    public final Optional<Long> timecodeSec;

    /**
     * Deprecated, but still filled from the "legacyOfferAsin" JSON key and still part of equals,
     * hashCode and toString. Removing it therefore changes equality and output, not just the field
     * list.
     */
    @Deprecated
    public final Optional<String> legacyOfferAsin;

    /**
     * The video quality
     */
    public final VideoQuality videoQuality;

    /**
     * The runtime of the video in seconds
     */
    public final Optional<Long> runtimeSec;

    /**
     * The timestamp after which the asset should be deleted.
     */
    public final Optional<Date> deleteAssetAfter;

    /**
     * The video features
     */
    public final Optional<ImmutableList<VideoFeature>> videoFeatures;

    /**
     * The ad configuration
     */
    public final Optional<AdConfiguration> adConfiguration;

    /**
     * The video player controls configuration.
     */
    public final Optional<PlayerControlsConfiguration> playerControlsConfig;

    /**
     * The asset material type
     */
    public final AssetMaterialType assetMaterialType;

    /**
     * The video quality of the asset bundle.
     */
    public final Optional<VideoQuality> assetBundleQuality;

    /**
     * The entitlement metadata for this asset.
     */
    public final Optional<EntitlementMetadata> consumedVia;

    /**
     * Absent whenever the builder value is null, whether the key was missing, was null in the
     * JSON, or failed to parse. It is read with the same shared long parser instance type as
     * timecodeSec and runtimeSec.
     */
    public final Optional<Long> consumptionDurationSecond;

    /**
     * Required like consumability, consumptionType, videoQuality and assetMaterialType: the
     * constructor throws on null instead of wrapping it in Optional. The constructor check only
     * tests for null, so an empty string gets through it.
     */
    public final String videoSourceId;
    /**
     * The content type
     */
    public final Optional<ContentType> contentType;

    /**
     * Copies the builder's current values in one pass. The five required fields go through
     * Preconditions.checkNotNull, which throws NullPointerException with the quoted message if any
     * is null. Every other field goes through Optional.fromNullable, so null becomes
     * Optional.absent(). For example, a builder with drmType left null gives drmType ==
     * Optional.absent(), while a builder with videoSourceId left null makes construction throw.
     */
    private PlaybackConfiguration(@Nonnull final Builder builder) {
        consumability = Preconditions.checkNotNull(builder.consumability, "Unexpected null field: consumability");
        playbackResolution = Optional.fromNullable(builder.playbackResolution);
        bookmarkUpdateTime = Optional.fromNullable(builder.bookmarkUpdateTime);
        drmType = Optional.fromNullable(builder.drmType);
        consumptionType = Preconditions.checkNotNull(builder.consumptionType, "Unexpected null field: consumptionType");
        adTreatment = Optional.fromNullable(builder.adTreatment);
        timecodeSec = Optional.fromNullable(builder.timecodeSec);
        legacyOfferAsin = Optional.fromNullable(builder.legacyOfferAsin);
        videoQuality = Preconditions.checkNotNull(builder.videoQuality, "Unexpected null field: videoQuality");
        runtimeSec = Optional.fromNullable(builder.runtimeSec);
        deleteAssetAfter = Optional.fromNullable(builder.deleteAssetAfter);
        videoFeatures = Optional.fromNullable(builder.videoFeatures);
        adConfiguration = Optional.fromNullable(builder.adConfiguration);
        playerControlsConfig = Optional.fromNullable(builder.playerControlsConfig);
        assetMaterialType = Preconditions.checkNotNull(builder.assetMaterialType, "Unexpected null field: assetMaterialType");
        assetBundleQuality = Optional.fromNullable(builder.assetBundleQuality);
        consumedVia = Optional.fromNullable(builder.consumedVia);
        consumptionDurationSecond = Optional.fromNullable(builder.consumptionDurationSecond);
        videoSourceId = Preconditions.checkNotNull(builder.videoSourceId, "Unexpected null field: videoSourceId");
        contentType = Optional.fromNullable(builder.contentType);
    }

    /**
     * Two configurations are equal only if all twenty fields match under Objects.equal. Absent
     * Optionals equal each other, and Date values compare by their millisecond time. A new field
     * must be added here, in hashCode and in toString, or equal-looking objects will compare as
     * different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlaybackConfiguration)) {
            return false;
        }
        PlaybackConfiguration other = (PlaybackConfiguration) o;
        return Objects.equal(consumability, other.consumability) &&
            Objects.equal(playbackResolution, other.playbackResolution) &&
            Objects.equal(bookmarkUpdateTime, other.bookmarkUpdateTime) &&
            Objects.equal(drmType, other.drmType) &&
            Objects.equal(consumptionType, other.consumptionType) &&
            Objects.equal(adTreatment, other.adTreatment) &&
            Objects.equal(timecodeSec, other.timecodeSec) &&
            Objects.equal(legacyOfferAsin, other.legacyOfferAsin) &&
            Objects.equal(videoQuality, other.videoQuality) &&
            Objects.equal(runtimeSec, other.runtimeSec) &&
            Objects.equal(deleteAssetAfter, other.deleteAssetAfter) &&
            Objects.equal(videoFeatures, other.videoFeatures) &&
            Objects.equal(adConfiguration, other.adConfiguration) &&
            Objects.equal(playerControlsConfig, other.playerControlsConfig) &&
            Objects.equal(assetMaterialType, other.assetMaterialType) &&
            Objects.equal(assetBundleQuality, other.assetBundleQuality) &&
            Objects.equal(consumedVia, other.consumedVia) &&
            Objects.equal(consumptionDurationSecond, other.consumptionDurationSecond) &&
            Objects.equal(videoSourceId, other.videoSourceId) &&
            Objects.equal(contentType, other.contentType);
    }

    /**
     * Hashes the same twenty fields that equals compares, so equal objects always get equal hash
     * codes. Keep this list in step with equals when fields change.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            consumability,
            playbackResolution,
            bookmarkUpdateTime,
            drmType,
            consumptionType,
            adTreatment,
            timecodeSec,
            legacyOfferAsin,
            videoQuality,
            runtimeSec,
            deleteAssetAfter,
            videoFeatures,
            adConfiguration,
            playerControlsConfig,
            assetMaterialType,
            assetBundleQuality,
            consumedVia,
            consumptionDurationSecond,
            videoSourceId,
            contentType
        );
    }

    /**
     * Prints every field by name. Optional fields show as Optional.of(...) or Optional.absent(),
     * so an absent value still appears in the output rather than being left out.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("consumability", consumability)
            .add("playbackResolution", playbackResolution)
            .add("bookmarkUpdateTime", bookmarkUpdateTime)
            .add("drmType", drmType)
            .add("consumptionType", consumptionType)
            .add("adTreatment", adTreatment)
            .add("timecodeSec", timecodeSec)
            .add("legacyOfferAsin", legacyOfferAsin)
            .add("videoQuality", videoQuality)
            .add("runtimeSec", runtimeSec)
            .add("deleteAssetAfter", deleteAssetAfter)
            .add("videoFeatures", videoFeatures)
            .add("adConfiguration", adConfiguration)
            .add("playerControlsConfig", playerControlsConfig)
            .add("assetMaterialType", assetMaterialType)
            .add("assetBundleQuality", assetBundleQuality)
            .add("consumedVia", consumedVia)
            .add("consumptionDurationSecond", consumptionDurationSecond)
            .add("videoSourceId", videoSourceId)
            .add("contentType", contentType)
            .toString();
    }

    /**
     * Plain holder with public, mutable fields and no checks until build. Both parse paths create
     * a fresh Builder per call, so instances are not shared between threads there. Calling build
     * again after changing fields gives a new, independent snapshot of the field values at that
     * moment.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public Consumability consumability;
        public Resolution playbackResolution;
        public Date bookmarkUpdateTime;
        public DrmType drmType;
        public ConsumptionType consumptionType;
        public String adTreatment;
        public Long timecodeSec;
        @Deprecated
        public String legacyOfferAsin;
        public VideoQuality videoQuality;
        public Long runtimeSec;
        public Date deleteAssetAfter;
        public ImmutableList<VideoFeature> videoFeatures;
        public AdConfiguration adConfiguration;
        public PlayerControlsConfiguration playerControlsConfig;
        public AssetMaterialType assetMaterialType;
        public VideoQuality assetBundleQuality;
        public EntitlementMetadata consumedVia;
        public Long consumptionDurationSecond;
        public String videoSourceId;
        public ContentType contentType;

        /**
         * Throws NullPointerException if consumability, consumptionType, videoQuality,
         * assetMaterialType or videoSourceId is still null; every other field may be left unset.
         */
        public PlaybackConfiguration build() {
            return new PlaybackConfiguration(this);
        }
    }

    /**
     * Keeps one sub-parser per JSON field. All of them are created once in the constructor and
     * reused for every call to parse, on both the streaming and the tree path.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackConfiguration> {

        private final Consumability.Parser mConsumabilityParser;
        private final EnumParser<ConsumptionType> mConsumptionTypeParser;
        private final EntitlementMetadata.Parser mEntitlementMetadataParser;
        /**
         * The two date fields and the three long fields below are all set to the shared INSTANCE
         * singletons of their parser types; they are separate fields only by name.
         */
        private final SimpleParsers.DateParser mbookmarkUpdateTimestampParser;
        private final SimpleParsers.DateParser mdeleteAssetAfterTimeStampParser;
        private final SimpleParsers.LongParser mtimecodeSecLongParser;
        private final SimpleParsers.LongParser mruntimeSecLongParser;
        private final SimpleParsers.LongParser mconsumptionDurationLongParser;
        private final AdConfiguration.Parser mAdConfigurationParser;
        private final PlayerControlsConfiguration.Parser mPlayerControlsConfigurationParser;
        private final EnumParser<Resolution> mResolutionParser;
        private final ListParser<VideoFeature> mVideoFeaturesListParser;
        private final EnumParser<AssetMaterialType> mAssetMaterialTypeParser;
        /**
         * Used for both videoQuality and assetBundleQuality, since both hold a VideoQuality value.
         */
        private final EnumParser<VideoQuality> mVideoQualityParser;
        private final SimpleParsers.StringParser madTreatmentStringParser;
        private final SimpleParsers.StringParser mlegacyOfferAsinStringParser;
        private final SimpleParsers.StringParser mvideoSourceIdStringParser;
        private final EnumParser<ContentType> mContentTypeParser;
        private final EnumParser<DrmType> mDrmTypeParser;

        /**
         * Nested object types get parsers built with the same ObjectMapper. Enum fields get
         * EnumParser instances for their own enum class, and plain strings, longs and dates reuse
         * the SimpleParsers singletons.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

            mConsumabilityParser = new Consumability.Parser(objectMapper);
            mConsumptionTypeParser = EnumParser.newParser(ConsumptionType.class);
            mEntitlementMetadataParser = new EntitlementMetadata.Parser(objectMapper);
            mbookmarkUpdateTimestampParser = SimpleParsers.DateParser.INSTANCE;
            mdeleteAssetAfterTimeStampParser = SimpleParsers.DateParser.INSTANCE;
            mtimecodeSecLongParser = SimpleParsers.LongParser.INSTANCE;
            mruntimeSecLongParser = SimpleParsers.LongParser.INSTANCE;
            mconsumptionDurationLongParser = SimpleParsers.LongParser.INSTANCE;
            mAdConfigurationParser = new AdConfiguration.Parser(objectMapper);
            mPlayerControlsConfigurationParser = new PlayerControlsConfiguration.Parser(objectMapper);
            mResolutionParser = EnumParser.newParser(Resolution.class);
            // Wraps an enum parser so that each element of the JSON array is parsed as a
            // VideoFeature.
            mVideoFeaturesListParser = ListParser.newParser(EnumParser.newParser(VideoFeature.class));
            mAssetMaterialTypeParser = EnumParser.newParser(AssetMaterialType.class);
            mVideoQualityParser = EnumParser.newParser(VideoQuality.class);
            madTreatmentStringParser = SimpleParsers.StringParser.INSTANCE;
            mlegacyOfferAsinStringParser = SimpleParsers.StringParser.INSTANCE;
            mvideoSourceIdStringParser = SimpleParsers.StringParser.INSTANCE;
            mContentTypeParser = EnumParser.newParser(ContentType.class);
            mDrmTypeParser = EnumParser.newParser(DrmType.class);
        }

        /**
         * Streaming path. On entry the parser must already sit on the object's START_OBJECT token,
         * and the loop reads tokens until JsonValidator reports it has left the object. Each
         * FIELD_NAME selects a sub-parser by key. If a key appears twice, the later value
         * overwrites the earlier one in the builder. Only JsonContractException is caught per
         * field; IOException and JsonParseException still end the whole parse.
         */
        @Nonnull
        private PlaybackConfiguration parseInternal(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Requires the current token to be START_OBJECT, so the caller must have advanced the
            // parser onto the object before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Tokens other than FIELD_NAME are passed over. Each sub-parser or skipChildren call
            // must leave the parser on the last token of its value, so that the next nextToken
            // lands on the following field name or the closing brace.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value, so the null test and the
                    // sub-parser both start at the value token.
                    jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "consumability": {
                                // An explicit JSON null is stored as null without calling the
                                // sub-parser, which makes it the same as a missing key. For
                                // required fields such as this one, that null is reported after
                                // the loop.
                                builder.consumability = value == JsonToken.VALUE_NULL ? null : mConsumabilityParser.parse(jp);
                                break;
                            }
                            case "playbackResolution": {
                                builder.playbackResolution = value == JsonToken.VALUE_NULL ? null : mResolutionParser.parse(jp);
                                break;
                            }
                            case "bookmarkUpdateTime": {
                                // Uses the shared DateParser; a null token yields a null Date,
                                // which the constructor turns into Optional.absent().
                                builder.bookmarkUpdateTime = value == JsonToken.VALUE_NULL ? null : mbookmarkUpdateTimestampParser.parse(jp);
                                break;
                            }
                            case "drmType": {
                                builder.drmType = value == JsonToken.VALUE_NULL ? null : mDrmTypeParser.parse(jp);
                                break;
                            }
                            case "consumptionType": {
                                builder.consumptionType = value == JsonToken.VALUE_NULL ? null : mConsumptionTypeParser.parse(jp);
                                break;
                            }
                            case "adTreatment": {
                                builder.adTreatment = value == JsonToken.VALUE_NULL ? null : madTreatmentStringParser.parse(jp);
                                break;
                            }
                            case "timecodeSec": {
                                builder.timecodeSec = value == JsonToken.VALUE_NULL ? null : mtimecodeSecLongParser.parse(jp);
                                break;
                            }
                            case "legacyOfferAsin": {
                                builder.legacyOfferAsin = value == JsonToken.VALUE_NULL ? null : mlegacyOfferAsinStringParser.parse(jp);
                                break;
                            }
                            case "videoQuality": {
                                builder.videoQuality = value == JsonToken.VALUE_NULL ? null : mVideoQualityParser.parse(jp);
                                break;
                            }
                            case "runtimeSec": {
                                builder.runtimeSec = value == JsonToken.VALUE_NULL ? null : mruntimeSecLongParser.parse(jp);
                                break;
                            }
                            case "deleteAssetAfter": {
                                builder.deleteAssetAfter = value == JsonToken.VALUE_NULL ? null : mdeleteAssetAfterTimeStampParser.parse(jp);
                                break;
                            }
                            case "videoFeatures": {
                                // The list parser reads the whole array. A null token gives null
                                // here, which the constructor turns into Optional.absent(), not
                                // into an empty list.
                                builder.videoFeatures = value == JsonToken.VALUE_NULL ? null : mVideoFeaturesListParser.parse(jp);
                                break;
                            }
                            case "adConfiguration": {
                                builder.adConfiguration = value == JsonToken.VALUE_NULL ? null : mAdConfigurationParser.parse(jp);
                                break;
                            }
                            case "playerControlsConfig": {
                                builder.playerControlsConfig = value == JsonToken.VALUE_NULL ? null : mPlayerControlsConfigurationParser.parse(jp);
                                break;
                            }
                            case "assetMaterialType": {
                                builder.assetMaterialType = value == JsonToken.VALUE_NULL ? null : mAssetMaterialTypeParser.parse(jp);
                                break;
                            }
                            case "assetBundleQuality": {
                                // Reuses the VideoQuality parser for a second field, so both
                                // fields accept the same set of values.
                                builder.assetBundleQuality = value == JsonToken.VALUE_NULL ? null : mVideoQualityParser.parse(jp);
                                break;
                            }
                            case "consumedVia": {
                                builder.consumedVia = value == JsonToken.VALUE_NULL ? null : mEntitlementMetadataParser.parse(jp);
                                break;
                            }
                            case "consumptionDurationSecond": {
                                builder.consumptionDurationSecond = value == JsonToken.VALUE_NULL ? null : mconsumptionDurationLongParser.parse(jp);
                                break;
                            }
                            case "videoSourceId": {
                                builder.videoSourceId = value == JsonToken.VALUE_NULL ? null : mvideoSourceIdStringParser.parse(jp);
                                break;
                            }
                            case "contentType": {
                                builder.contentType = value == JsonToken.VALUE_NULL ? null : mContentTypeParser.parse(jp);
                                break;
                            }
                            // An unknown key is skipped. skipChildren jumps from a START_OBJECT or
                            // START_ARRAY to its matching end token and does nothing for a scalar.
                            // For example, "extra": {"a":1} is passed over whole, and the next
                            // nextToken reads the following key.
                            default: {
                                jp.skipChildren();
                                break;
                            }
                        }
                    } catch (final JsonContractException jce) {
                        // The builder field keeps whatever it held before, which is null unless an
                        // earlier duplicate key set it. skipChildren then passes over the value
                        // when the parser is still on its opening brace or bracket.
                        jp.skipChildren();
                        // The failure is logged and the loop goes on. For example, if the
                        // timecodeSec sub-parser throws JsonContractException, timecodeSec stays
                        // null, the error is logged, and the result has timecodeSec absent.
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PlaybackConfiguration so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // These run only after the whole object has been read. As a result, a required field
            // that was missing, was null, or failed to parse is reported here by name, not by the
            // constructor's less specific check.
            JsonParsingUtils.checkNotNull(builder.consumability, this, "consumability");
            JsonParsingUtils.checkNotNull(builder.consumptionType, this, "consumptionType");
            JsonParsingUtils.checkNotNull(builder.videoQuality, this, "videoQuality");
            JsonParsingUtils.checkNotNull(builder.assetMaterialType, this, "assetMaterialType");
            JsonParsingUtils.checkNotNull(builder.videoSourceId, this, "videoSourceId");

            // Reached only after all five required fields have passed the checks above, so the
            // constructor's own null checks also pass.
            return builder.build();
        }

        /**
         * Tree path with the same field mapping as the streaming path. Because the whole JSON
         * value is already in memory, no token skipping is needed for unknown or failed fields. As
         * on the streaming path, only JsonContractException is caught per field.
         */
        @Nonnull
        private PlaybackConfiguration parseInternal(@Nonnull final JsonNode tree)
            throws IOException, JsonContractException {
            // Fail if the node is not a JSON object
            JsonParsingUtils.throwIfNotObject(tree, "PlaybackConfiguration");

            // A new builder per call, so nothing carries over between parses.
            final Builder builder = new Builder();

            // Walks the object's keys in the order the tree reports them; each key's value is
            // looked up by name below.
            final Iterator<String> names = tree.fieldNames();
            while (names.hasNext()) {
                final String fieldName = names.next();
                // The node for a key that is present is never null here. A JSON null comes back as
                // a null node, which isNull() detects below.
                final JsonNode value = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "consumability": {
                            // An explicit null node is stored as null without calling the
                            // sub-parser, the same as the token check on the streaming path.
                            builder.consumability = value.isNull() ? null : mConsumabilityParser.parse(value);
                            break;
                        }
                        case "playbackResolution": {
                            builder.playbackResolution = value.isNull() ? null : mResolutionParser.parse(value);
                            break;
                        }
                        case "bookmarkUpdateTime": {
                            builder.bookmarkUpdateTime = value.isNull() ? null : mbookmarkUpdateTimestampParser.parse(value);
                            break;
                        }
                        case "drmType": {
                            builder.drmType = value.isNull() ? null : mDrmTypeParser.parse(value);
                            break;
                        }
                        case "consumptionType": {
                            builder.consumptionType = value.isNull() ? null : mConsumptionTypeParser.parse(value);
                            break;
                        }
                        case "adTreatment": {
                            builder.adTreatment = value.isNull() ? null : madTreatmentStringParser.parse(value);
                            break;
                        }
                        case "timecodeSec": {
                            builder.timecodeSec = value.isNull() ? null : mtimecodeSecLongParser.parse(value);
                            break;
                        }
                        case "legacyOfferAsin": {
                            builder.legacyOfferAsin = value.isNull() ? null : mlegacyOfferAsinStringParser.parse(value);
                            break;
                        }
                        case "videoQuality": {
                            builder.videoQuality = value.isNull() ? null : mVideoQualityParser.parse(value);
                            break;
                        }
                        case "runtimeSec": {
                            builder.runtimeSec = value.isNull() ? null : mruntimeSecLongParser.parse(value);
                            break;
                        }
                        case "deleteAssetAfter": {
                            builder.deleteAssetAfter = value.isNull() ? null : mdeleteAssetAfterTimeStampParser.parse(value);
                            break;
                        }
                        case "videoFeatures": {
                            builder.videoFeatures = value.isNull() ? null : mVideoFeaturesListParser.parse(value);
                            break;
                        }
                        case "adConfiguration": {
                            builder.adConfiguration = value.isNull() ? null : mAdConfigurationParser.parse(value);
                            break;
                        }
                        case "playerControlsConfig": {
                            builder.playerControlsConfig = value.isNull() ? null : mPlayerControlsConfigurationParser.parse(value);
                            break;
                        }
                        case "assetMaterialType": {
                            builder.assetMaterialType = value.isNull() ? null : mAssetMaterialTypeParser.parse(value);
                            break;
                        }
                        case "assetBundleQuality": {
                            builder.assetBundleQuality = value.isNull() ? null : mVideoQualityParser.parse(value);
                            break;
                        }
                        case "consumedVia": {
                            builder.consumedVia = value.isNull() ? null : mEntitlementMetadataParser.parse(value);
                            break;
                        }
                        case "consumptionDurationSecond": {
                            builder.consumptionDurationSecond = value.isNull() ? null : mconsumptionDurationLongParser.parse(value);
                            break;
                        }
                        case "videoSourceId": {
                            builder.videoSourceId = value.isNull() ? null : mvideoSourceIdStringParser.parse(value);
                            break;
                        }
                        case "contentType": {
                            builder.contentType = value.isNull() ? null : mContentTypeParser.parse(value);
                            break;
                        }
                        // Unknown keys are ignored; the tree holds them already, so there is
                        // nothing to skip.
                        default: {
                            break;
                        }
                    }
                } catch (final JsonContractException jce) {
                    // Logs and moves to the next key, leaving the failed builder field at its
                    // prior value, usually null.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PlaybackConfiguration so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The same required-field checks as the streaming path, so both inputs reject the same
            // missing values.
            JsonParsingUtils.checkNotNull(builder.consumability, this, "consumability");
            JsonParsingUtils.checkNotNull(builder.consumptionType, this, "consumptionType");
            JsonParsingUtils.checkNotNull(builder.videoQuality, this, "videoQuality");
            JsonParsingUtils.checkNotNull(builder.assetMaterialType, this, "assetMaterialType");
            JsonParsingUtils.checkNotNull(builder.videoSourceId, this, "videoSourceId");

            // Builds only after the required-field checks above have run.
            return builder.build();
        }

        /**
         * Streaming entry point: opens a trace before parsing and closes it in finally. The trace
         * therefore ends even when parsing throws.
         */
        @Nonnull
        @Override
        public PlaybackConfiguration parse(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace name "PlaybackConfiguration:Parse" marks the streaming path, separate from
            // the tree path's name below.
            Object jsonTrace = serviceTypesProxy.beginTrace("PlaybackConfiguration:Parse");

            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(jsonTrace);
            }
        }

        /**
         * Tree entry point with the same begin and end trace pairing. It uses the distinct name
         * "PlaybackConfiguration:ParseTree", so the two input kinds can be told apart in traces.
         */
        @Nonnull
        @Override
        public PlaybackConfiguration parse(@Nonnull final JsonNode jp)
            throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object jsonTrace = serviceTypesProxy.beginTrace("PlaybackConfiguration:ParseTree");

            try {
                return parseInternal(jp);
            } finally {
                // Runs on success and on any exception from parseInternal, so every begun trace is
                // ended.
                serviceTypesProxy.endTrace(jsonTrace);
            }
        }
    }
}
