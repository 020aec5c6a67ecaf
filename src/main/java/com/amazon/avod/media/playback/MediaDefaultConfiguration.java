package com.amazon.avod.media.playback;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.DashConfig;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Configuration items for the Media package which are exposed via a general config service.
 */
@Immutable
public class MediaDefaultConfiguration extends MediaConfigBase {
    /**
     * Each FourCC here is written in lower case because the constants double as keys of
     * mMimeTypeByFourCC, and getMimeTypesByFourCC lower-cases its argument before the lookup. An
     * upper-case constant would never match.
     */
    private static final String PRIMARY_HEVC_FOUR_CC = "hvc1";
    private static final String DDP_FOUR_CC = "ec-3";
    private static final String ATMO_FOUR_CC = "atmo";
    public static final String DOLBY_VISION_FOURCC = "dvhe";

    /**
     * These three feature names only supply the default of mHdrSupportFeatureNames. A remote list
     * replaces them entirely rather than adding to them.
     */
    private static final String SONY_HDR_FEATURE_NAME = "com.sony.dtv.hardware.hdr";
    private static final String LG_HDR_FEATURE_NAME = "com.lg.feature.hdr_capable";
    private static final String SAMSUNG_HDR_FEATURE_NAME = "com.samsung.feature.hdr_capable";
    /**
     * Built during static initialization. The constructor only reads compile-time String
     * constants, which are inlined, so this order is fine. A non-constant static field declared
     * below this line would still be null when the constructor runs.
     */
    private static final MediaDefaultConfiguration INSTANCE = new MediaDefaultConfiguration();

    /**
     * Resolved when INSTANCE is constructed, so loading this class also calls
     * DashConfig.getInstance().
     */
    private final DashConfig mDashConfig = DashConfig.getInstance();

    /**
     * The keys must equal the MIME strings passed by getCryptoSchemes, and lookup is exact and
     * case-sensitive. Each list keeps its insertion order, which callers read as preference order.
     */
    private final Map<String, ImmutableList<UUID>> mCryptoSchemes = ImmutableMap
            .<String, ImmutableList<UUID>>builder()
            .put("application/vnd.ms-playready.media.pyv",
                    ImmutableList.of(
                            UUID.fromString("11ef8ba9-79d6-4ace-a3c8-27dcd51d2111"),
                            UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95")))
            .put("application/video/wvm",
                    ImmutableList.of(
                            UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
                    )).build();

    /**
     * The following lists define the mapping of MIME type by FourCC.  The lists of MIME types
     * are ordered for precedence: Types that appear first should be preferentially selected.
     */
    private final Map<String, ImmutableList<String>> mMimeTypeByFourCC;

    // Values from remote config
    private final ConfigurationValue<Long> mMinimumFirmwareVersionNumEnableHEVC;
    private final ConfigurationValue<Boolean> mIsWidevineFieldProvisioningEnabled;
    private final ConfigurationValue<Boolean> mIsDisplaySecurityFlagEvaluationEnabled;
    private final ConfigurationValue<Boolean> mIsMediaDrmHdcpLevelEvaluationEnabled;
    private final ConfigurationValue<Boolean> mIsNonBlockingAudioRenderingEnabled;
    private final ConfigurationValue<Boolean> mIsAudioTrackLatencyComputationEnabled;
    private final ConfigurationValue<Boolean> mIsAudioTimestampApiEnabled;
    private final ConfigurationValue<Boolean> mIsAdjustedTimeFrameReleaseEnabled;
    private final ConfigurationValue<Boolean> mIsAudioStallingOptimizationEnabled;
    private final ConfigurationValue<Boolean> mNewGetBufferApiEnabled;
    private final ConfigurationValue<Integer> mMaxConcurrentSampleCount;
    private final ConfigurationValue<Integer> mTickIntervalMillis;
    private final ConfigurationValue<Boolean> mShouldValidateVideoDecodingCadence;
    private final ConfigurationValue<Long> mVideoDecodingCadenceThresholdInMillis;
    private final ConfigurationValue<Long> mVideoDecodingCadenceLoggingThresholdInMillis;
    private final ConfigurationValue<Integer> mAsyncWatchdogTickIntervalMillis;
    private final ConfigurationValue<Integer> mAudioTrackBufferMultiplicationFactor;
    private final ConfigurationValue<Long> mPassThroughAudioTrackTrackBufferSizeUs;
    private final ConfigurationValue<Long> mTunnelModeAudioTrackTrackBufferSizeUs;
    private final ConfigurationValue<Long> mAudioTrackBufferMinSizeUs;
    private final ConfigurationValue<Long> mAudioTrackBufferMaxSizeUs;
    private final ConfigurationValue<Boolean> mWaitForAudioStartupEnabled;
    private final ConfigurationValue<Long> mAvSyncRenderThresholdV21Us;
    private final ConfigurationValue<Boolean> mIsHDMIAudioPassthroughEnabled;
    private final ConfigurationValue<Boolean> mIsOpticalAudioPassthroughEnabled;
    private final ConfigurationValue<List<String>> mDefaultSupportedAudioCodecs;
    private final ConfigurationValue<List<String>> mMediaCodecSupportedAudioCodecs;
    private final ConfigurationValue<Boolean> mOverrideHDRDeviceCapability;
    private final ConfigurationValue<List<String>> mHdrSupportFeatureNames;
    private final ConfigurationValue<Boolean> mIsSamsungSmartFittingEnabled;
    private final ConfigurationValue<Boolean> mIsHdr10Supported;
    private final ConfigurationValue<Boolean> mIsDolbyVisionHdrSupported;
    private final ConfigurationValue<Boolean> mWidevineMultiKeyDecryptionEnabled;
    private final ConfigurationValue<Long> mDrmSanityCheckerTimeoutMillis;
    private final ConfigurationValue<Boolean> mShouldReportAVSyncStats;
    private final TimeConfigurationValue mAVSyncThreshold;
    private final ConfigurationValue<Boolean> mIsTunnelModeNewWriteAPIForAudioBufferEnabled;
    private final ConfigurationValue<Boolean> mIsTunnelModeNonBlockingAudioRenderingEnabled;
    private final ConfigurationValue<Float> mTunnelModeAudioTrackSizeScaleFactor;
    private final ConfigurationValue<Boolean> mIsMediaCodecZeroMemCopyMediaSourceEnabled;
    private final TimeConfigurationValue mBufferedTimeThrottle;
    private final ConfigurationValue<Boolean> mIsOmxIlZeroMemCopyEnabled;
    @Nonnull
    private final ConfigurationValue<Boolean> mIsMemStoreBasedRendererZeroMemCopyAllowed;
    private final ConfigurationValue<Boolean> mPersistRendererSchemeFailuresAcrossAppRestarts;
    private final ConfigurationValue<Boolean> mShouldFlushBeforeAudioTrackStop;
    private final ConfigurationValue<Boolean> mShouldRetryOnAudioTrackCreationFailure;
    private final ConfigurationValue<Integer> mNumTriesForAudioTrackCreationFailure;
    private final TimeConfigurationValue mBackoffTimeForRetriesOnAudioTrackCreationFailure;
    private final ConfigurationValue<Boolean> mIsAsynchronousModeEnabled;
    private final ConfigurationValue<Integer> mAsyncTaskRetryIntervalMillis;
    private final ConfigurationValue<Integer> mAsyncBlockingQueueSize;
    private final ConfigurationValue<Boolean> mIsDynamicVideoSurfaceResizeEnabled;
    private final ConfigurationValue<Boolean> mIsFrameDropSimulationEnabled;
    private final ConfigurationValue<Integer> mNumSimulatedFrameDrops;
    private final ConfigurationValue<Boolean> mAreTunnelModePipelineStatsEnabled;

    private MediaDefaultConfiguration() {
        final ImmutableList<String> aacMimeTypes = ImmutableList.of("audio/mp4a-latm");
        final ImmutableList<String> avcMimeTypes = ImmutableList.of("video/avc");
        final ImmutableList<String> hevcMimeTypes = ImmutableList.of("video/hevc");
        final ImmutableList<String> dolbyVisionMimeTypes = ImmutableList.of("video/dolby-vision");

        // The keys must be lower case to match the lower-cased lookup.
        // ImmutableMap.Builder.build() throws IllegalArgumentException on a duplicate key. Because
        // this runs during class initialization, a repeated FourCC would make the class fail to
        // load. The same list instance is shared by several keys, which is harmless since it is
        // immutable. In the DDP and atmo lists, "audio/eac3" comes before "audio/ac3" and is
        // therefore the preferred type.
        mMimeTypeByFourCC = ImmutableMap.<String, ImmutableList<String>>builder()
                // AAC
                .put("aacl", aacMimeTypes)
                .put("aach", aacMimeTypes)
                .put("ach2", aacMimeTypes)
                // DDP
                .put(DDP_FOUR_CC, ImmutableList.of("audio/eac3", "audio/ac3"))
                .put(ATMO_FOUR_CC, ImmutableList.of("audio/eac3", "audio/ac3"))
                // H.264
                .put("avc1", avcMimeTypes)
                .put("h264", avcMimeTypes)
                // Primary and alternate HEVC codec names
                .put(PRIMARY_HEVC_FOUR_CC, hevcMimeTypes)
                .put("hev1", hevcMimeTypes)
                .put(DOLBY_VISION_FOURCC, dolbyVisionMimeTypes)
                .build();

        // With Long.MIN_VALUE as the default, no firmware version number can be lower than the
        // minimum unless a remote value is set.
        mMinimumFirmwareVersionNumEnableHEVC =
                newLongConfigValue("playback_minimumFirmwareVersionNumEnableHEVC",
                        Long.MIN_VALUE);

        mIsWidevineFieldProvisioningEnabled =
                newBooleanConfigValue("playback_isWidevineFieldProvisioningEnabled",
                        true);

        mIsDisplaySecurityFlagEvaluationEnabled =
                newBooleanConfigValue("playback_isDisplaySecurityFlagEvaluationEnabled",
                        true);

        mIsMediaDrmHdcpLevelEvaluationEnabled =
                newBooleanConfigValue("playback_isMediaDrmHdcpLevelEvaluationEnabled",
                        false);

        mIsNonBlockingAudioRenderingEnabled =
                newBooleanConfigValue("playback_isNonBlockingAudioRenderingEnabled",
                        true);

        mIsAudioTrackLatencyComputationEnabled =
                newBooleanConfigValue("playback_isAudioTrackLatencyComputationEnabled",
                        true);

        mIsAudioTimestampApiEnabled = newBooleanConfigValue("playback_isAudioTimestampApiEnabled",
                true);

        mIsAdjustedTimeFrameReleaseEnabled =
                newBooleanConfigValue("playback_isAdjustedTimeFrameReleaseEnabled", true);

        mIsAudioStallingOptimizationEnabled =
                newBooleanConfigValue("playback_isAudioStallingOptimizationEnabled",
                        true);

        mNewGetBufferApiEnabled =
                newBooleanConfigValue("playback_newGetBufferApiEnabled",
                        false);

        mMaxConcurrentSampleCount =
                newIntConfigValue("playback_maxConcurrentSampleCount", 4);

        mTickIntervalMillis =
                newIntConfigValue("playback_tickIntervalMillis", 10);

        mShouldValidateVideoDecodingCadence =
                newBooleanConfigValue("playback_shouldValidateVideoDecodingCadence",
                        true);

        // The default is 6 s, which is 6,000 ms.
        mVideoDecodingCadenceThresholdInMillis =
                newLongConfigValue("playback_videoDecodingThresholdInMillis",
                        TimeUnit.SECONDS.toMillis(6));

        // The default is 1 s, which is 1,000 ms. Unlike most values here, this one is registered
        // as ConfigType.SERVER.
        mVideoDecodingCadenceLoggingThresholdInMillis =
                newLongConfigValue("playback_videoDecodingLoggingThresholdInMillis",
                        TimeUnit.SECONDS.toMillis(1), ConfigType.SERVER);

        // MILLISECONDS.toMillis is an identity conversion, so the default is just 250. The int
        // cast cannot overflow at that size.
        mAsyncWatchdogTickIntervalMillis =
                newIntConfigValue("playback_asyncWatchdogTickIntervalMillis",
                        (int) TimeUnit.MILLISECONDS.toMillis(250), ConfigType.SERVER);

        mAudioTrackBufferMultiplicationFactor =
                newIntConfigValue("playback_audioTrackBufferMultiplicationFactor", 4);

        // 250 ms is 250,000 µs.
        mPassThroughAudioTrackTrackBufferSizeUs =
                newLongConfigValue("playback_passThroughAudioTrackBufferSizeUs",
                        TimeUnit.MILLISECONDS.toMicros(250));

        // The config key names "passThroughTunnelMode", not the field name. The key string, not
        // the field, decides which remote value is read, so renaming it drops any value already
        // set.
        mTunnelModeAudioTrackTrackBufferSizeUs =
                newLongConfigValue("playback_passThroughTunnelModeAudioTrackBufferSizeUs",
                        TimeUnit.MILLISECONDS.toMicros(250));

        // The default minimum of 250,000 µs is a third of the default maximum of 750,000 µs.
        // Overrides of either value are not checked against each other here.
        mAudioTrackBufferMinSizeUs =
                newLongConfigValue("playback_audioTrackBufferMinSizeUs",
                        TimeUnit.MILLISECONDS.toMicros(250));

        mAudioTrackBufferMaxSizeUs =
                newLongConfigValue("playback_audioTrackBufferMaxSizeUs",
                        TimeUnit.MILLISECONDS.toMicros(750));

        mWaitForAudioStartupEnabled =
                newBooleanConfigValue("playback_waitForAudioStartupEnabled", true);

        // 500 ms is 500,000 µs.
        mAvSyncRenderThresholdV21Us =
                newLongConfigValue("playback_avSyncRenderThresholdV21Us",
                        TimeUnit.MILLISECONDS.toMicros(500));

        mIsHDMIAudioPassthroughEnabled =
                newBooleanConfigValue("playback_isHDMIAudioPassthroughEnabled", true);

        mIsOpticalAudioPassthroughEnabled =
                newBooleanConfigValue("playback_isOpticalAudioPassthroughEnabled", true);

        // Remote values are semicolon-delimited. The defaults are taken from
        // AudioStreamType.getFourCC, so they follow that enum rather than the literals in
        // mMimeTypeByFourCC.
        mDefaultSupportedAudioCodecs =
                newSemicolonDelimitedStringListConfigurationValue(
                    "playback_defaultSupportedAudioCodecs",
                        new String[] {
                                AudioStreamType.AACL.getFourCC(),
                                AudioStreamType.DDP.getFourCC()
                        });

        mMediaCodecSupportedAudioCodecs =
                newSemicolonDelimitedStringListConfigurationValue(
                    "playback_mediaCodecSupportedAudioCodecs",
                        new String[] {
                                AudioStreamType.AACH.getFourCC(),
                                AudioStreamType.AACHV2.getFourCC(),
                                AudioStreamType.AACL.getFourCC()
                        });

        mOverrideHDRDeviceCapability =
                newBooleanConfigValue("mediacodec_overrideHdrDeviceCapability", false);

        mHdrSupportFeatureNames =
                newSemicolonDelimitedStringListConfigurationValue(
                    "playback_hdrSupportFeatureNames",
                        new String[] {
                                SAMSUNG_HDR_FEATURE_NAME,
                                SONY_HDR_FEATURE_NAME,
                                LG_HDR_FEATURE_NAME
                        });

        mIsSamsungSmartFittingEnabled =
                newBooleanConfigValue("playback_isSamsungSmartFittingEnabled", true);

        mIsHdr10Supported =
                newBooleanConfigValue("playback_isHdr10Supported", true);
        // The key, including its "_2" suffix, is what the remote value is looked up by. Values set
        // under any other key are not read.
        mIsDolbyVisionHdrSupported =
                newBooleanConfigValue("playback_isDolbyVisionHdrSupported_2", false);

        mWidevineMultiKeyDecryptionEnabled =
                newBooleanConfigValue("mediadrm_widevineMultiKeyDecryptionEnabled", true);

        mDrmSanityCheckerTimeoutMillis =
                newLongConfigValue("playback_drmSanityCheckerTimeoutMillis",
                        TimeUnit.SECONDS.toMillis(5));

        mShouldReportAVSyncStats =
                newBooleanConfigValue("playback_shouldReportAVSyncStats", true);

        // The remote value is read in MICROSECONDS, matching the "Us" key suffix. The 100 ms
        // default corresponds to a configured value of 100,000.
        mAVSyncThreshold = newTimeConfigurationValue(
                "playback_AVSyncThresholdUs", TimeSpan.fromMilliseconds(100L), TimeUnit.MICROSECONDS);

        mIsTunnelModeNewWriteAPIForAudioBufferEnabled =
                newBooleanConfigValue("playback_isTunnelModeNewWriteAPIForAudioBufferEnabled",
                        false);

        mIsTunnelModeNonBlockingAudioRenderingEnabled =
                newBooleanConfigValue("playback_isTunnelModeNonBlockingAudioRenderingEnabled",
                        false);

        mTunnelModeAudioTrackSizeScaleFactor =
                newFloatConfigValue("playback_tunnelModeAudioTrackSizeScaleFactor", 1.0f);

        mIsMediaCodecZeroMemCopyMediaSourceEnabled =
                newBooleanConfigValue("playback_isMediaCodecZeroMemCopyMediaSourceEnabled", true);

        // The remote value is in microseconds. The 30 s default equals 30,000,000 µs.
        mBufferedTimeThrottle = newTimeConfigurationValue(
                "playback_bytebuffer_throttle_bufferedtime_microsecs", TimeSpan.fromSeconds(30.0), TimeUnit.MICROSECONDS);

        mIsOmxIlZeroMemCopyEnabled =
                newBooleanConfigValue("playback_omxil_zeromem_copy_enabled", false);

        // This is the only value in the class with a setter,
        // setIsMemStoreBasedRendererZeroMemCopyAllowed. Readers therefore see whatever updateValue
        // last stored, not only the remote or default value.
        mIsMemStoreBasedRendererZeroMemCopyAllowed =
                newBooleanConfigValue("playback_isMemStoreBasedRendererZeroMemCopyAllowed",
                        false, ConfigType.INTERNAL);

        mPersistRendererSchemeFailuresAcrossAppRestarts = newBooleanConfigValue("playback_persistRendererSchemeFailuresAcrossAppRestarts", true);
        mShouldFlushBeforeAudioTrackStop = newBooleanConfigValue("playback_shouldFlushBeforeAudioTrackStop", true);
        mShouldRetryOnAudioTrackCreationFailure = newBooleanConfigValue("playback_shouldRetryOnAudioTrackCreationFailure", true);
        // The default of 1 is what getNumTriesForAudioTrackCreationFailure returns when no remote
        // value is set.
        mNumTriesForAudioTrackCreationFailure = newIntConfigValue("playback_numTriesForAudioTrackCreationFailure", 1);
        // Unlike the microsecond-based time values above, this key and its unit are in
        // milliseconds. The default is 400 ms.
        mBackoffTimeForRetriesOnAudioTrackCreationFailure = newTimeConfigurationValue(
                        "playback_backoffTimeForRetriesOnAudioTrackCreationFailuresInMillis", TimeSpan.fromMilliseconds(400L), TimeUnit.MILLISECONDS);

        mIsAsynchronousModeEnabled = newBooleanConfigValue("playback_isAsynchronousModeEnabled", false);

        mAsyncTaskRetryIntervalMillis = newIntConfigValue("playback_asyncTaskRetryIntervalMillis", 10);

        mAsyncBlockingQueueSize = newIntConfigValue("playback_asyncBlockingQueueSize", 20);

        mIsDynamicVideoSurfaceResizeEnabled =
                newBooleanConfigValue("playback_isDynamicVideoSurfaceResizeEnabled",
                        true);
        mIsFrameDropSimulationEnabled = newBooleanConfigValue("playback_isFrameDropSimulationEnabled", false);

        // The default of 0 matches mIsFrameDropSimulationEnabled defaulting to false.
        mNumSimulatedFrameDrops = newIntConfigValue("playback_numSimulatedFrameDrops", 0);

        // Registered as ConfigType.SERVER, like the logging threshold and watchdog interval.
        mAreTunnelModePipelineStatsEnabled =
                newBooleanConfigValue("playback_areTunnelModePipelineStatsEnabled", true, ConfigType.SERVER);
    }

    @Nonnull
    public static MediaDefaultConfiguration getInstance() {
        // Every caller shares this one instance and its configuration values.
        return INSTANCE;
    }

    /**
     * Returns true if we need to report tunnel mode pipeline stats.
     */
    public boolean areTunnelModePipelineStatsEnabled() {
        return mAreTunnelModePipelineStatsEnabled.getValue();
    }

    /**
     * Returns audio video sync threshold
     */
    public TimeSpan getAVSyncThreshold() {
        // The TimeSpan is built from a microsecond config value, so an override of 50,000 gives 50
        // ms.
        return mAVSyncThreshold.getValue();
    }

    /**
     * Returns the capacity for the asynchronous input and output queues.
     * @return the queue capacity
     */
    public int getAsyncBlockingQueueSize() {
        return mAsyncBlockingQueueSize.getValue();
    }

    /**
     * The interval before an asynchronous task is retried.
     */
    public int getAsyncTaskRetryIntervalMillis() {
        return mAsyncTaskRetryIntervalMillis.getValue();
    }

    /**
     * The interval before an AsyncEventWatchdog is ticked if async media codec mode (AndroidM+).
     */
    public int getAsyncWatchdogTickIntervalMillis() {
        return mAsyncWatchdogTickIntervalMillis.getValue();
    }

    /**
     * Returns the max size of Audio Track buffer in usec
     */
    public long getAudioTrackBufferMaxSizeUs() {
        return mAudioTrackBufferMaxSizeUs.getValue();
    }

    /**
     * Returns the min size of Audio Track buffer in usec
     */
    public long getAudioTrackBufferMinSizeUs() {
        return mAudioTrackBufferMinSizeUs.getValue();
    }

    /**
     * The factor by which audio track buffer multiplied.
     *
     * @return audio track buffer multiplication factor
     */
    public int getAudioTrackBufferMultiplicationFactor() {
        return mAudioTrackBufferMultiplicationFactor.getValue();
    }

    /**
     * The audio/video sync render threshold for API 21 and above.
     */
    public long getAvSyncRenderThresholdV21Us() {
        return mAvSyncRenderThresholdV21Us.getValue();
    }

    /**
     * Controls the backoff time for retries on Audio Track creation failures.
     */
    @Nonnull
    public TimeSpan getBackoffTimeForRetriesOnAudioTrackCreationFailure() {
        return mBackoffTimeForRetriesOnAudioTrackCreationFailure.getValue();
    }

    // Upper bound on the buffered time of decrypted data.
    public TimeSpan getBufferedTimeMicroSecsThrottle() {
        // The TimeSpan comes from a microsecond config value. The default is 30 s.
        return mBufferedTimeThrottle.getValue();
    }

    /**
     * Only two DrmScheme values map to MIME keys. Every other scheme gets an empty, immutable list
     * rather than null.
     */
    @Nonnull
    public List<UUID> getCryptoSchemes(@Nonnull final DrmScheme drmScheme) {
        // Throws NullPointerException with the message "drmScheme" before any comparison is made.
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        // These MIME strings must stay identical to the mCryptoSchemes keys. A mismatch silently
        // yields an empty list instead of an error.
        return drmScheme == DrmScheme.PLAYREADY
            ? getPreferredCryptoSchemes("application/vnd.ms-playready.media.pyv")
            : drmScheme == DrmScheme.WIDEVINE ? getPreferredCryptoSchemes("application/video/wvm")
                : Collections.<UUID> emptyList();
    }

    /** Gets the default list of supported audio codecs by the platform. */
    public List<String> getDefaultSupportedAudioCodecs() {
        return mDefaultSupportedAudioCodecs.getValue();
    }

    /**
     * Return a list of MIME types, in order of precedence, for the DDP FourCC.
     */
    @Nonnull
    public List<String> getDolbyDigitalPlusMimeTypes() {
        // "atmo" maps to the same list, so both FourCCs resolve to identical MIME types.
        return getMimeTypesByFourCC(DDP_FOUR_CC);
    }

    /**
     * The timeout of the DRM sanity checker.
     * <p>
     * The supplied value is in milliseconds.
     * </p>
     */
    public long getDrmSanityCheckerTimeoutMillis() {
        return mDrmSanityCheckerTimeoutMillis.getValue();
    }


    /**
     * Gets a list of feature names which indicate HDR support.
     */
    public List<String> getHdrFeatureNameList() {
        return mHdrSupportFeatureNames.getValue();
    }

    /**
     * Return a list of MIME types, in order of precedence, for the HEVC FourCC.
     */
    @Nonnull
    public List<String> getHevcMimeTypes() {
        // "hev1" maps to the same list as the primary "hvc1" key used here.
        return getMimeTypesByFourCC(PRIMARY_HEVC_FOUR_CC);
    }

    /**
     * Returns the maximum number of media samples that can be queued at any given time.
     */
    public int getMaxConcurrentSampleCount() {
        return mMaxConcurrentSampleCount.getValue();
    }

    /** Gets the list of audio codecs, excluding passthrough, that are supported by MediaCodec. */
    public List<String> getMediaCodecSupportedAudioCodecs() {
        return mMediaCodecSupportedAudioCodecs.getValue();
    }

    /**
     * Lookups the MIME type associated with a FourCC identifier.
     * <p>
     * Many FourCC identifiers are associated with multiple MIME types.  In such case list
     * entries are sorted such that those preferred for selection are listed first.
     * </p>
     * @param fourCC The FourCC identifier, in any case.
     * @return The MIME types, or an empty list if no mapping exists in the MIME type list.
     */
    @Nonnull
    public List<String> getMimeTypesByFourCC(@Nonnull final String fourCC) {
        // Locale.US keeps the lowercasing independent of the device locale. Under a Turkish
        // locale, for example, "I" would become a dotless "ı" and miss a key. A null fourCC throws
        // NullPointerException here.
        final String lowercaseFourCC = fourCC.toLowerCase(Locale.US);
        // An unknown FourCC yields an empty immutable list, never null.
        return MoreObjects.firstNonNull(mMimeTypeByFourCC.get(lowercaseFourCC),
                Collections.<String> emptyList());
    }

    /**
     * Gets the minimum firmware version number for HEVC support.
     *
     * @return minimum firmware version HEVC support.
     */
    public long getMinimumFirmwareVersionNumEnableHEVC() {
        return mMinimumFirmwareVersionNumEnableHEVC.getValue();
    }

    /**
     * Controls the number of frames dropped to simulate frame drops.
     */
    public int getNumSimulatedFrameDrops() {
        return mNumSimulatedFrameDrops.getValue();
    }

    /**
     * The number of tries for Audio Track creation.
     */
    public int getNumTriesForAudioTrackCreationFailure() {
        return mNumTriesForAudioTrackCreationFailure.getValue();
    }

    /**
     * Gets whether we should override the reported HDR capability with our curated list of devices.
     */
    public boolean getOverrideHDRDeviceCapability() {
        return mOverrideHDRDeviceCapability.getValue();
    }

    /**
     * Passthrough audio buffer size in Us (microsecond).
     */
    public long getPassThroughAudioTrackBufferSizeUs() {
        return mPassThroughAudioTrackTrackBufferSizeUs.getValue();
    }

    /**
     * Retrieves crypto schemes for the media classification specified using the MIME classification
     * parameter.
     * @param mimeType
     *            MIME classification, such as {@code "application/vnd.ms-playready.media.pyv"}.
     */
    @SuppressWarnings("null")
    @Nonnull
    public List<UUID> getPreferredCryptoSchemes(@Nonnull final String mimeType) {
        // Unlike getMimeTypesByFourCC, the MIME type is not normalized, so lookup is
        // case-sensitive. An unknown type yields an empty immutable list.
        return MoreObjects.firstNonNull(mCryptoSchemes.get(mimeType), Collections.<UUID> emptyList());
    }

    /**
     * The interval at which to periodically check the player for progress.
     * <p>
     * The supplied value is in milliseconds.
     * </p>
     */
    public int getTickIntervalMillis() {
        return mTickIntervalMillis.getValue();
    }

    /**
     * Tunnel mode audio buffer size in Us (microsecond).
     */
    public long getTunnelModeAudioTrackBufferSizeUs() {
        return mTunnelModeAudioTrackTrackBufferSizeUs.getValue();
    }

    /**
     * Controls the scaling factor for audio track size requested when tunnel mode playback is used.
     */
    public float getTunnelModeAudioTrackSizeScaleFactor() { return mTunnelModeAudioTrackSizeScaleFactor.getValue(); }

    /**
     * The frame generation cadence recorded for logging purposes.
     */
    public long getVideoDecodingCadenceLoggingThresholdInMillis() {
        return mVideoDecodingCadenceLoggingThresholdInMillis.getValue();
    }

    /**
     * The frame generation cadence over which the watchdog will be notified of a lost frame event.
     */
    public long getVideoDecodingCadenceThresholdInMillis() {
        return mVideoDecodingCadenceThresholdInMillis.getValue();
    }

    /**
     * Gets whether to enable adjusted time frame release.
     */
    public boolean isAdjustedTimeFrameReleaseEnabled() {
        return mIsAdjustedTimeFrameReleaseEnabled.getValue();
    }

    /**
     * Returns true if we need to async, false otherwise.
     */
    public boolean isAsynchronousModeEnabled() {
        return mIsAsynchronousModeEnabled.getValue();
    }

    /**
     * Gets whether to enable optimized audio stalling.
     */
    public boolean isAudioStallingOptimizationEnabled() {
        return mIsAudioStallingOptimizationEnabled.getValue();
    }

    /**
     * Gets whether AudioTimestamp API should be used to query playback position.
     * Always defaults to true.
     */
    public boolean isAudioTimestampApiEnabled() {
        return mIsAudioTimestampApiEnabled.getValue();
    }

    /**
     * Returns whether audio track latency needs to be computed.
     */
    public boolean isAudioTrackLatencyComputationEnabled() {
        return mIsAudioTrackLatencyComputationEnabled.getValue();
    }

    /**
     * Gets whether the display security flags are evaluated.
     */
    public boolean isDisplaySecurityFlagEvaluationEnabled() {
        return mIsDisplaySecurityFlagEvaluationEnabled.getValue();
    }

    public boolean isDolbyVisionHdrSupported() {
        return mIsDolbyVisionHdrSupported.getValue();
    }

    /**
     * Gets whether dynamic video surface resizing is enabled.
     */
    public boolean isDynamicVideoSurfaceResizeEnabled() { return mIsDynamicVideoSurfaceResizeEnabled.getValue();}

    /**
     * Gets whether to periodically drop frames.
     */
    public boolean isFrameDropSimulationEnabled () {
        return mIsFrameDropSimulationEnabled.getValue();
    }

    /**
     * Returns whether platform supports HDMI audio passthrough.
     */
    public boolean isHDMIAudioPassthroughEnabled() {

        return mIsHDMIAudioPassthroughEnabled.getValue();
    }

    public boolean isHdr10Supported() {
        return mIsHdr10Supported.getValue();
    }

    /**
     * Check if extended media source should be used with Android MediaCodec Interface
     */
    public boolean isMediaCodecZeroMemCopyMediaSourceEnabled() {
        return mIsMediaCodecZeroMemCopyMediaSourceEnabled.getValue();
    }

    /**
     * Gets whether to enable evaluation of the HDCP level reported by MediaDrm.
     */
    public boolean isMediaDrmHdcpLevelEvaluationEnabled() {
        return mIsMediaDrmHdcpLevelEvaluationEnabled.getValue();
    }

    /**
     * Gets whether to enable zero-memory-copy extension of media source in the case when
     * the sample is backed up by a native MemStore buffer.
     */
    public boolean isMemStoreBasedRendererZeroMemCopyAllowed() {
        return mIsMemStoreBasedRendererZeroMemCopyAllowed.getValue();
    }

    public boolean isNewGetBufferApiEnabled() {
        return mNewGetBufferApiEnabled.getValue();
    }

    /**
     * Gets whether to enable non-blocking audio rendering.
     */
    public boolean isNonBlockingAudioRenderingEnabled() {
        return mIsNonBlockingAudioRenderingEnabled.getValue();
    }

    /**
     * Check if zero-memory-copy should be used in OMX IL rendering path for video source.
     */
    public boolean isOmxIlZeroMemCopyEnabled() {
        return mIsOmxIlZeroMemCopyEnabled.getValue();
    }

    /**
     * Returns whether platform supports optical audio passthrough.
     */
    public boolean isOpticalAudioPassthroughEnabled() {
        return mIsOpticalAudioPassthroughEnabled.getValue();
    }

    public boolean isSamsungSmartFittingEnabled() {
        return mIsSamsungSmartFittingEnabled.getValue();
    }

    /**
     * Use new write API for audio buffer in tunnel mode.
     * @return If using new write API for audio buffer
     */
    public boolean isTunnelModeNewWriteAPIForAudioBufferEnabled() {
        return mIsTunnelModeNewWriteAPIForAudioBufferEnabled.getValue();
    }

    /**
     * Returns whether platform supports non-blocking audio rendering in tunnel mode
     * @return If audio rendering is non-blocking
     */
    public boolean isTunnelModeNonBlockingAudioRenderingEnabled() {
        return mIsTunnelModeNonBlockingAudioRenderingEnabled.getValue();
    }

    /**
     * Gets whether Widevine is enabled.
     */
    public boolean isWidevineEnabled() {
        // This value comes from DashConfig, not from a config value registered in this class.
        return mDashConfig.isWidevineEnabled();
    }
    /**
     * Gets whether Widevine provisioning is enabled.
     */
    public boolean isWidevineFieldProvisioningEnabled() {
        return mIsWidevineFieldProvisioningEnabled.getValue();
    }
    /**
     * Gets whether to enable Widevine multi-key decryption.
     */
    public boolean isWidevineMultiKeyDecryptionEnabled() {
        return mWidevineMultiKeyDecryptionEnabled.getValue();
    }

    /**
     * Sets whether zero-memory-copy is allowed for MemStore-based rendering.
     */
    public void setIsMemStoreBasedRendererZeroMemCopyAllowed(final boolean status) {
        // Changes the shared value for all callers of getInstance.
        mIsMemStoreBasedRendererZeroMemCopyAllowed.updateValue(status);
    }

    /**
     * Controls whether the audio track is flushed before it is stopped.
     */
    public boolean shouldFlushBeforeAudioTrackStop() {
        return mShouldFlushBeforeAudioTrackStop.getValue();
    }

    /**
     * Returns whether renderer scheme failures are persisted across app restarts or only for the
     * current app session
     */
    public boolean shouldPersistRendererSchemeFailuresAcrossAppRestarts() { return mPersistRendererSchemeFailuresAcrossAppRestarts.getValue(); }

    /**
     * Find out if AV Sync stats should be reported. By default this returns true.
     */
    public boolean shouldReportAVSyncStats() {
        return mShouldReportAVSyncStats.getValue();
    }

    /**
     * Controls whether a retry has to be done on Audio track creation failures or not.
     */
    public boolean shouldRetryOnAudioTrackCreationFailure() {
        return mShouldRetryOnAudioTrackCreationFailure.getValue();
    }

    /** Returns true if we need to validate for video decoding cadence, false otherwise. */
    public boolean shouldValidateVideoDecodingCadence() {
        return mShouldValidateVideoDecodingCadence.getValue();
    }

    /**
     * Returns if we need to wait for first audio sample to be played before video starts.
     */
    public boolean waitForAudioStartupEnabled() {
        return mWaitForAudioStartupEnabled.getValue();
    }
}
