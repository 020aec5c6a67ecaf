package com.amazon.avod.content.smoothstream.quality

import amazon.android.config.ConfigType
import amazon.android.config.ConfigurationValue
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.MediaConfigBase
import com.amazon.avod.media.framework.config.TimeConfigurationValue
import java.util.concurrent.TimeUnit

/**
 * All config values for HFR media.
 */
object HighFrameRateQualityConfig : MediaConfigBase() {
    /**
     * Maximum video bitrate in bits per second.
     */
    const val MAX_VIDEO_BITRATE_BPS = 50_000_000

    /**
     * ServerSideConfig which sets the minimum frame rate, in FPS, for renderer performance evaluation.
     */
    val minimumFrameRateRendererPerformanceEvaluation: Float = newFloatConfigValue(
            "playback_minimumFrameRateRendererPerformanceEvaluation",
            10f,
            ConfigType.SERVER).value

    /**
     * Frame rate threshold used to distinguish high frame rate media, in FPS.
     */
    val highFrameRateThreshold: Float = newFloatConfigValue(
            "playback_highFrameRateThreshold",
            45.0f,
            ConfigType.SERVER).value

    /**
     * Flag determining whether or not to apply HFR smooth streaming static capping to live/linear media.
     */
    val shouldApplyHFRCappingLive: Boolean = newBooleanConfigValue(
            "playback_shouldApplyHFRCappingLive",
            true,
            ConfigType.SERVER).value

    /**
     * Flag determining whether or not to apply HFR smooth streaming static capping to non-live/VOD media.
     */
    val shouldApplyHFRCappingNonLive: Boolean = newBooleanConfigValue(
            "playback_shouldApplyHFRCappingNonLive",
            false,
            ConfigType.SERVER).value

    /**
     * Flag determining whether or not to apply HFR smooth streaming dynamic capping.
     */
    val shouldApplyDynamicQualityCap: Boolean = newBooleanConfigValue(
            "playback_shouldApplyDynamicQualityCap",
            false,
            ConfigType.SERVER).value

    /**
     * Flag determining whether or not to enable the HFR performance evaluator.
     */
    val isHFRPerformanceEvaluatorEnabled: Boolean = newBooleanConfigValue(
            "playback_isHFRPerformanceEvaluatorEnabled",
            false,
            ConfigType.SERVER).value

    /**
     * Flag determining whether or not to track frame drop burst.
     */
    val shouldTrackFrameDropBurst: Boolean = newBooleanConfigValue(
            "playback_shouldTrackFrameDropBurst",
            true,
            ConfigType.SERVER).value

    /**
     * Length in milliseconds of window for tracking burst frame drops.
     */
    val burstFrameDropWindowLength: TimeSpan = newTimeConfigurationValue(
            "playback_burstFrameDropWindowLengthMillis",
            TimeSpan.fromSeconds(30.0),
            TimeUnit.MILLISECONDS,
            ConfigType.SERVER).value

    /**
     * Threshold to raise a burst frame drop anomaly.
     */
    val burstFrameDropWindowThreshold: Int = newIntConfigValue(
            "playback_burstFrameDropWindowThreshold",
            3,
            ConfigType.SERVER).value
    /**
     * Percentage of frames that should be dropped within the configured [burstFrameDropWindowLength] window
     * to determine that there is a burst frame drop anomaly.
     */
    val burstFrameDropDetectionPercentage: Float = newFloatConfigValue(
            "playback_burstFrameDropDetectionPercentage",
            30.0f,
            ConfigType.SERVER).value

    /**
     * Flag determining whether or not to check for continual frame drop anomaly.
     */
    val shouldTrackFrameDropContinual: Boolean = newBooleanConfigValue(
            "playback_shouldTrackFrameDropContinual",
            true,
            ConfigType.SERVER).value

    /**
     * Length in milliseconds of window for tracking continual frame drops.
     */
    val continualFrameDropWindowLength: TimeSpan = newTimeConfigurationValue(
            "playback_continualFrameDropWindowLengthMillis",
            TimeSpan.fromSeconds(30.0),
            TimeUnit.MILLISECONDS,
            ConfigType.SERVER).value

    /**
     * Threshold to raise a continual frame drop anomaly.
     */
    val continualFrameDropWindowThreshold: Int = newIntConfigValue(
            "playback_continualFrameDropWindowThreshold",
            10,
            ConfigType.SERVER).value

    /**
     * Minimum percentage of frames dropped in the configured [continualFrameDropWindowLength] window
     * to determine that there is a continual frame drop.
     */
    val continualFrameDropDetectionPercentage: Float = newFloatConfigValue(
            "playback_continualFrameDropDetectionPercentage",
            5.0f,
            ConfigType.SERVER).value

    /**
     * Static bitrate cap for AVC HFR streaming.
     */
    val avcHfrStaticStreamingBitrateCap: Int =
            newIntConfigValue("playback_avcHfrStreamingBitrateCap_static", MAX_VIDEO_BITRATE_BPS, ConfigType.SERVER).value

    /**
     * Static bitrate cap for HEVC HFR streaming.
     */
    val hevcHfrStaticStreamingBitrateCap: Int =
            newIntConfigValue("playback_hevcHfrStreamingBitrateCap_static", MAX_VIDEO_BITRATE_BPS, ConfigType.SERVER).value

    /**
     * Dynamic bitrate caps for AVC and HEVC HFR streaming.
     */
    val avcHfrDynamicStreamingBitrateCap: ConfigurationValue<Int> =
            newIntConfigValue("playback_avcHfrStreamingBitrateCap_dynamic", MAX_VIDEO_BITRATE_BPS, ConfigType.INTERNAL)
    /**
     * HEVC counterpart of the AVC dynamic cap above. The static caps hold the figure read once
     * when this object is first initialized, but both dynamic caps keep the ConfigurationValue
     * itself. Callers therefore read through it on each use and can see a value set after startup.
     * The default is MAX_VIDEO_BITRATE_BPS (50,000,000 bps, i.e. 50 Mbps), the same as the static
     * caps, so with no override the dynamic cap is no tighter than the static one.
     */
    val hevcHfrDynamicStreamingBitrateCap: ConfigurationValue<Int> =
            newIntConfigValue("playback_hevcHfrStreamingBitrateCap_dynamic", MAX_VIDEO_BITRATE_BPS, ConfigType.INTERNAL)

    /**
     * Static resolution cap for AVC HFR streaming.
     */
    val avcHfrStaticStreamingResolutionCap: String =
            newStringConfigValue("playback_avcHfrStreamingResolutionCap_static", "ULTRA_HD", ConfigType.SERVER).value

    /**
     * Static resolution cap for HEVC HFR streaming.
     */
    val hevcHfrStaticStreamingResolutionCap: String =
            newStringConfigValue("playback_hevcHfrStreamingResolutionCap_static", "ULTRA_HD", ConfigType.SERVER).value

    /**
     * Dynamic resolution caps for AVC and HEVC HFR streaming.
     */
    val avcHfrDynamicStreamingResolutionCap: ConfigurationValue<String> =
            newStringConfigValue("playback_avcHfrStreamingResolutionCap_dynamic", "ULTRA_HD", ConfigType.INTERNAL)
    /**
     * HEVC counterpart of the AVC dynamic resolution cap. Like the bitrate caps, it is held as a
     * ConfigurationValue so each read sees the current setting rather than a startup snapshot. The
     * cap is a plain string defaulting to "ULTRA_HD", the same as the static resolution caps.
     * Nothing here checks that a stored value names a known resolution, so whoever reads it must
     * handle unexpected text.
     */
    val hevcHfrDynamicStreamingResolutionCap: ConfigurationValue<String> =
            newStringConfigValue("playback_hevcHfrStreamingResolutionCap_dynamic", "ULTRA_HD", ConfigType.INTERNAL)

    /**
     * Whether SD high frame rate fallback is allowed.
     */
    val isSDHighFrameRateFallbackAllowed: Boolean =
            newBooleanConfigValue("playback_isSDHighFrameRateFallbackAllowed", false, ConfigType.SERVER).value

    /**
     * Whether all frame drop anomalies are reported.
     */
    val shouldReportAllFrameDropAnomalies: Boolean =
            newBooleanConfigValue("playback_shouldReportAllFrameDropAnomalies", true, ConfigType.SERVER).value

    /**
     * This config enables player restart on HFR performance anomaly.
     */
    val isPlayerRestartOnHFRPerformanceAnomalyEnabled: Boolean =
            newBooleanConfigValue("playback_isPlayerRestartOnHFRPerformanceAnomalyEnabled", true, ConfigType.SERVER).value

    /**
     * Whether the player is restarted when HFR dynamic capping is applied.
     */
    val shouldRestartPlayerOnHFRDynamicCapping: Boolean =
            newBooleanConfigValue("playback_shouldRestartPlayerOnHFRDynamicCapping", true, ConfigType.SERVER).value

    /**
     * Whether HFR playback is allowed by the performance evaluator.
     */
    val isHFRPlaybackAllowedByPerfEvaluator: ConfigurationValue<Boolean> = newBooleanConfigValue(
            "playback_isHFRPlaybackAllowedByPerfEvaluator",
            true,
            ConfigType.INTERNAL)

    /**
     * Config used to clear the HFR performance evaluator state; defaults to TRY_0.
     */
    val clearStateConfig: String = newStringConfigValue(
            "highFrameRateQualityConfig_clearStateConfig",
            "TRY_0",
            ConfigType.SERVER).value

    /**
     * Internal config used to clear the HFR performance evaluator state.
     */
    val clearStateInternalConfig: ConfigurationValue<String> = newStringConfigValue(
            "highFrameRateQualityConfig_clearStateInternalConfig",
            "NA",
            ConfigType.INTERNAL)
}
