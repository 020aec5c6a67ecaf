package com.amazon.avod.media.framework.config;

/**
 * A container class for all playback media config keys
 */
public class PlaybackConfigKeys {

    /**
     * Config key for the fixed static audio start bitrate.
     */
    public static final String FIXED_STATIC_AUDIO_START_BITRATE = "playback_fixedStaticAudioStartBitrate";

    /**
     * Config key that defines the audio start bitrate selection mode.
     */
    public static final String AUDIO_START_BITRATE_SELECTION_MODE = "playback_audioStartBitrateSelectionMode";
    /**
     * Each string value is the stored setting name, and the "_2" and "_3" suffixes are part of
     * that name. Changing a string reads a different setting than before, while renaming the
     * constant only affects Java callers.
     */
    public static final String PLAYBACK_NATIVE_MEMORY_MAX_ALLOCATION = "playback_nativeMemoryAllocationMaxInMegabytes_3";
    public static final String PLAYBACK_NATIVE_MEMORY_MIN_ALLOCATION = "playback_nativeMemoryAllocationMinInMegabytes_3";

    /**
     * Key that allows setting Failover Path for Playback
     */
    public static final String FAILOVER_MAPPING = "playback_failoverMap_2";

    /**
     * Unlike most keys here, several below carry no "playback_" prefix; the exact string is what
     * gets looked up.
     */
    public static final String PLAYBACK_PERF_ENABLED_KEY = "playback_isPerfEnabled";

    public static final String VIDEO_VIEW_DIAGNOSTIC_VIEW_AVAILABLE =
            "videoview_DiagnosticsViewAvailable";
    public static final String VIDEO_VIEW_DIAGNOSTIC_VIEW_AVAILABLE_TO_USER =
            "videoview_DiagnosticsViewAvailableUser";
    public static final String VIDEO_VIEW_SHOW_TTFF_TOAST_MESSAGE =
            "videoview_ShowTTFFToastMessage";
    public static final String GALAXY_S7_EXYNOS_MODELS_KEY =
            "playback_samsungS7ExynosModels";

    /**
     * Capability keys are matched by their exact, case-sensitive strings.
     */
    public static final String IS_HEVC_ENABLED = "isHevcEnabled";
    public static final String IS_HDR_ENABLED = "isHdrEnabled";
    public static final String HEURISTIC_OVERRIDE_ABR_MODE = "heuristic_overrideVideoAbrMode";
    public static final String HEURISTIC_OVERRIDE_AUDIO_ABR_MODE = "heuristic_overrideAudioAbrMode";
    public static final String CAN_PLAY_HD = "canPlayHD";
    public static final String CAN_PLAY_ULTRA_HD = "canPlayUltraHD";
    public static final String CAN_PLAY_1080P_HD = "canPlay1080pHD";

    // Config key for enabling multiple MediaDrm sessions
    public static final String MEDIADRM_MULTI_SESSION_ENABLED = "mediadrm_multiSessionEnabled_2";

    public static final String MEDIADRM_WIDEVINE_MULTIKEY_DECRYPTION_ENABLED = "mediadrm_widevineMultiKeyDecryptionEnabled";

    // Sets generateCryptoInfoForClearSamples to be true or false in MediaDrm library
    public static final String GENERATE_CRYPTOINFO_FOR_CLEAR_SAMPLES = "mediadrm_generateCryptoInfoForClearSamples";

    /**
     * Configuration key that overrides the HDR device capability.
     */
    public static final String OVERRIDE_HDR_DEVICE_CAPABILITY = "mediacodec_overrideHdrDeviceCapability";

    // Config keys overriding whether DASH is enabled for streaming and downloads.
    public static final String IS_DASH_STREAMING_OVERRIDE_ENABLED =
            "isDashStreamingOverrideEnabled_2";
    /**
     * The download override is a separate key from the streaming one, so each can be set on its
     * own.
     */
    public static final String IS_DASH_DOWNLOAD_OVERRIDE_ENABLED =
            "isDashDownloadOverrideEnabled_2";

    public static final String MEDIA_CODEC_MEDIA_DRM = "MediaCodecMediaDrm";
    public static final String MEDIA_CODEC_SOFTWARE_PLAYREADY = "MediaCodecSoftwarePlayReady";

    public static final String PRELOAD_MEDIADRM_ON_STARTUP = "mediadrm_preLoadMediaDrmOnStartup";

    /**
     * Config key for enabling Widevine client on the device
     */
    public static final String PLAYBACK_IS_WIDEVINE_ENABLED = "playback_isWidevineEnabled";

    /**
     * Config key for WidevineKeys maxRestoreKeysMillis.
     */
    public static final String WIDEVINE_MAX_RESTORE_KEYS_MILLIS = "widevine_maxRestoreKeysMillis";

    /**
     * Config key for player for 3P
     */
    public static final String PLAYBACK_3P_PROFILE_KEY = "playback_3p_profile_3";
}
