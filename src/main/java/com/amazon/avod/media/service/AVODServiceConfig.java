/*
 * Answers playback feature questions by combining configuration values with device facts: the
 * Build manufacturer, model and hardware, a device identity checked against per-device
 * whitelist/blacklist profiles, an experiment manager and a high-frame-rate performance holder.
 * Its largest decisions are whether DASH replaces Smooth for given content, whether Miyagi is on
 * and whether the high-frame-rate override applies; the remaining getters return single settings
 * for the playback health service, the advertising-id collector, live manifests and the content
 * URL override. One shared instance serves the app through getInstance, and a package-private
 * constructor lets tests inject each collaborator.
 */
package com.amazon.avod.media.service;

import amazon.android.config.ConfigurationValue;

import android.os.Build;

import com.amazon.avod.content.smoothstream.quality.HighFrameRateQualityHolder;
import com.amazon.avod.content.smoothstream.quality.HighFrameRateQualityHolderInterface;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.core.AndroidDeviceIdentity;
import com.amazon.avod.util.DLog;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.amazon.avod.weblabs.PlaybackFeatureWeblab;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AVODServiceConfig extends MediaConfigBase {

    /**
     * The keys are package-visible so tests can set or read these configuration entries by the
     * exact names used here.
     */
    @VisibleForTesting
    static final String KEY_IS_PLAYBACK_HEALTH_SERVICE_ENABLED = "isPlaybackHealthServiceEnabled_3";

    @VisibleForTesting
    static final String KEY_IS_PLAYBACK_HEALTH_SERVICE_ENABLED_TNF = "isPlaybackHealthServiceEnabled_TNF";
    @VisibleForTesting
    static final String KEY_PLAYBACK_HEALTH_SERVICE_MINIMUM_HEARTBEAT_DURATION_IN_SECONDS =
        "playbackHealthServiceMinimumHeartbeatDurationInSeconds";

    @VisibleForTesting
    static final String KEY_PLAYBACK_HEALTH_SERVICE_SHOULD_RESPECT_CLOSE_PLAYER_ACTION_FLAG =
        "playbackHealthServiceShouldRespectClosePlayerActionFlag";

    @VisibleForTesting
    static final String KEY_MANUFACTURER_DEVICE_MODEL_BLACK_LIST = "dashManufacturerDeviceModelBlacklist";

    @VisibleForTesting
    static final String KEY_HARDWARE_BLACK_LIST = "dashHardwareBlacklist";

    @VisibleForTesting
    static final String KEY_IS_DASH_STREAMING_OVERRIDE_ENABLED = "isDashStreamingOverrideEnabled_2";

    @VisibleForTesting
    static final String KEY_IS_DASH_DOWNLOAD_OVERRIDE_ENABLED = "isDashDownloadOverrideEnabled_2";

    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call, so the
     * instance is created lazily and exactly once even with concurrent callers.
     */
    private static final class SingletonHolder {
        public static final AVODServiceConfig INSTANCE = new AVODServiceConfig();
    }

    public static AVODServiceConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final ExperimentManager mExperimentManager;
    private final DeviceIdentity mDeviceIdentity;
    /**
     * Manufacturer and model joined by one space, e.g. "MAKER" and "M1" give "MAKER M1"; it must
     * match a model blacklist entry exactly to exclude the device.
     */
    private final String mManufacturerDeviceModel;
    private final String mHardware;
    private final WhitelistBlacklistAvailabilityProfileConfig<Boolean> mIsDashStreamingOverrideEnabled;
    private final WhitelistBlacklistAvailabilityProfileConfig<Boolean> mIsDashDownloadOverrideEnabled;
    private final ConfigurationValue<Boolean> mIsSmoothOverrideEnabled;
    private final ConfigurationValue<Boolean> mIsPlaybackHealthServiceEnabled;
    private final ConfigurationValue<Boolean> mIsPlaybackHealthServiceEnabledTNF;
    private final TimeConfigurationValue mPlaybackHealthServiceMinimumHeartbeatDurationInSeconds;
    private final ConfigurationValue<Boolean> mShouldRespectPlaybackHealthServiceClosePlayerActionFlag;
    private final ConfigurationValue<Set<String>> mDashManufacturerDeviceModelBlackList;
    private final ConfigurationValue<Set<String>> mHardwareBlackList;
    private final ConfigurationValue<Boolean> mIsMiyagiEnabled;
    /**
     * May be null, in which case the weblab path of isMiyagiEnabled is skipped and the result
     * depends only on the config flag.
     */
    private final String mWeblabNameForMiyagiStagedRollout;
    private final ConfigurationValue<Boolean> mIsContentUrlOverrideEnabled;
    private final ConfigurationValue<String> mContentUrlOverrideValue;
    private final ConfigurationValue<Long> mAdvertisingIdCollectorTimeoutInMillis;
    private final ConfigurationValue<Boolean> mAdvertisingIdCollectorUseStaleData;
    private final ConfigurationValue<String> mLiveManifestCapabilities;
    private final ConfigurationValue<Boolean> mPlaybackUrlsFromGetPlaybackResourcesClient;
    private final WhitelistBlacklistAvailabilityProfileConfig<Boolean> mIsDeviceWhitelistedForHFR;
    private final ConfigurationValue<Boolean> mIsVideoFrameRateOverrideEnabled;
    private final HighFrameRateQualityHolderInterface mHighFrameRateQualityHolder;

    /**
     * The weblab name is derived from MediaSystem's device type id during construction, so that
     * identity must be obtainable when getInstance is first called. The HFR whitelist key
     * "isVideoFrameRateOverrideEnabled" is a separate setting from the boolean
     * "playback_isVideoFrameRateOverrideEnabled" created in the other constructor.
     */
    private AVODServiceConfig() {
        this(ExperimentManager.getInstance(),
            AndroidDeviceIdentity.getInstance(),
            String.format("%s %s", Build.MANUFACTURER, Build.MODEL),
            Build.HARDWARE,
            new WhitelistBlacklistAvailabilityProfileConfig<Boolean>(KEY_IS_DASH_STREAMING_OVERRIDE_ENABLED,
                ThirdPartyConfigurationProfile.getInstance(),
                "HD_HEVC:true;HD:true;HDR:true;UHD_HDR:true",
                Boolean.FALSE,
                ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                false),
            new WhitelistBlacklistAvailabilityProfileConfig<Boolean>(KEY_IS_DASH_DOWNLOAD_OVERRIDE_ENABLED,
                ThirdPartyConfigurationProfile.getInstance(),
                "HD_HEVC:true;HD:true;HDR:true;UHD_HDR:true",
                Boolean.FALSE,
                ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                false),
            ActiveWeblabs.getWeblabNameForPlaybackFeature(MediaSystem.getInstance().getDeviceIdentity().getDeviceTypeId(), PlaybackFeatureWeblab.MIYAGI),
            new WhitelistBlacklistAvailabilityProfileConfig<Boolean>("isVideoFrameRateOverrideEnabled",
                ThirdPartyConfigurationProfile.getInstance(),
                "HD_HEVC:true;HD:true;HDR:true;UHD_HDR:true",
                Boolean.FALSE,
                ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                false),
            HighFrameRateQualityHolder.INSTANCE);
    }

    @VisibleForTesting
    AVODServiceConfig(final @Nonnull ExperimentManager experimentManager,
                      final @Nonnull DeviceIdentity deviceIdentity,
                      final @Nonnull String manufacturerDeviceModel,
                      final @Nonnull String hardware,
                      final @Nonnull WhitelistBlacklistAvailabilityProfileConfig<Boolean> isDashStreamingOverrideEnabled,
                      final @Nonnull WhitelistBlacklistAvailabilityProfileConfig<Boolean> isDashDownloadOverrideEnabled,
                      final @Nullable String weblabNameForMiyagiStagedRollout,
                      final @Nonnull WhitelistBlacklistAvailabilityProfileConfig<Boolean> isDeviceWhitelistedForHFR,
                      final @Nonnull HighFrameRateQualityHolderInterface highFrameRateQualityHolder) {
        // Each required argument is checked here so a missing collaborator fails at construction
        // with a NullPointerException naming it, not later on a getter.
        mExperimentManager = Preconditions.checkNotNull(experimentManager);
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity);
        mManufacturerDeviceModel = Preconditions.checkNotNull(manufacturerDeviceModel, "manufacturerDeviceModel");
        mHardware = Preconditions.checkNotNull(hardware, "hardware");
        mIsDashStreamingOverrideEnabled = Preconditions.checkNotNull(isDashStreamingOverrideEnabled, "isDashStreamingOverrideEnabled");
        mIsDashDownloadOverrideEnabled = Preconditions.checkNotNull(isDashDownloadOverrideEnabled, "isDashDownloadOverrideEnabled");
        mIsSmoothOverrideEnabled = newBooleanConfigValue("isSmoothOverrideEnabled", false);
        mIsPlaybackHealthServiceEnabled = newBooleanConfigValue(KEY_IS_PLAYBACK_HEALTH_SERVICE_ENABLED, false);
        mIsPlaybackHealthServiceEnabledTNF = newBooleanConfigValue(KEY_IS_PLAYBACK_HEALTH_SERVICE_ENABLED_TNF, false);
        // Defaults to 30 seconds; the getter reports it as whole seconds.
        mPlaybackHealthServiceMinimumHeartbeatDurationInSeconds = newTimeConfigurationValue(
            KEY_PLAYBACK_HEALTH_SERVICE_MINIMUM_HEARTBEAT_DURATION_IN_SECONDS,
            TimeSpan.fromSeconds(30.0), TimeUnit.SECONDS);
        mShouldRespectPlaybackHealthServiceClosePlayerActionFlag = newBooleanConfigValue(KEY_PLAYBACK_HEALTH_SERVICE_SHOULD_RESPECT_CLOSE_PLAYER_ACTION_FLAG, true);
        // Both blacklists default to empty sets, so no device is excluded until a
        // semicolon-delimited list such as "hw1;hw2" is configured.
        mDashManufacturerDeviceModelBlackList = newSemicolonDelimitedStringSetConfigurationValue(KEY_MANUFACTURER_DEVICE_MODEL_BLACK_LIST, new String[0]);
        mHardwareBlackList = newSemicolonDelimitedStringSetConfigurationValue(KEY_HARDWARE_BLACK_LIST, new String[0]);
        // Defaults to true, so the staged-rollout weblab is consulted only when this flag is
        // configured off.
        mIsMiyagiEnabled = newBooleanConfigValue("playback_isMiyagiEnabled", true);
        mWeblabNameForMiyagiStagedRollout = weblabNameForMiyagiStagedRollout;
        mIsContentUrlOverrideEnabled = newBooleanConfigValue("playback_isContentUrlOverrideEnabled", false);
        mContentUrlOverrideValue = newStringConfigValue("playback_contentUrlOverrideValue",
            "https://content-override.example/v1/dash/origin/dash_stream.mpd");
        // Default wait of 40 ms for the advertising-id collector.
        mAdvertisingIdCollectorTimeoutInMillis = newLongConfigValue("playback_advertisingIdCollectorTimeoutInMillis", 40L);
        mAdvertisingIdCollectorUseStaleData = newBooleanConfigValue("playback_advertisingIdCollectorUseStaleData", true);
        mLiveManifestCapabilities = newStringConfigValue("playback_liveManifestCapabilities", "live,accumulating");
        mPlaybackUrlsFromGetPlaybackResourcesClient = newBooleanConfigValue("playback_playbackUrlsFromGetPlaybackResourcesClient_2", true);
        mIsDeviceWhitelistedForHFR = Preconditions.checkNotNull(isDeviceWhitelistedForHFR, "isDeviceWhitelistedForHFR");
        mIsVideoFrameRateOverrideEnabled = newBooleanConfigValue("playback_isVideoFrameRateOverrideEnabled", false);
        mHighFrameRateQualityHolder = Preconditions.checkNotNull(highFrameRateQualityHolder, "highFrameRateQualityHolder");
    }

    public long getAdvertisingIdCollectorTimeoutInMillis() {
        return mAdvertisingIdCollectorTimeoutInMillis.getValue();
    }

    /**
     * A null event type selects the main flag; any non-null type, even an empty string, selects
     * the TNF flag instead.
     */
    public boolean getIsPlaybackHealthServiceEnabled(final @Nullable String eventType) {
        if (eventType == null) {
            return mIsPlaybackHealthServiceEnabled.getValue();
        } else {
            return mIsPlaybackHealthServiceEnabledTNF.getValue();
        }
    }

    @Nonnull
    public String getLiveManifestCapabilities() {
        return mLiveManifestCapabilities.getValue();
    }

    @Nonnull
    public AudioVideoUrls getOverrideContentUrl() {
        // Builds a fresh single-URL result on each call, with no audio track metadata and an empty
        // map, using the configured override URL.
        return new AudioVideoUrls(
            ImmutableList.of(new ContentUrl(mContentUrlOverrideValue.getValue(), "sessionId")),
            ImmutableList.<AudioTrackMetadata>of(),
            "encodeId",
            Collections.emptyMap(),
            null,
            null
        );
    }

    public int getPlaybackHealthServiceMinimumHeartbeatDurationInSeconds() {
        return mPlaybackHealthServiceMinimumHeartbeatDurationInSeconds.getValue().getTotalSeconds();
    }

    public boolean isAdvertisingIdCollectorUseStaleData() {
        return mAdvertisingIdCollectorUseStaleData.getValue();
    }

    public boolean isContentUrlOverrideEnabled() {
        return mIsContentUrlOverrideEnabled.getValue();
    }

    /**
     * Checks run in priority order: live content is always DASH, even on blacklisted devices or
     * with the Smooth override; then the Smooth override forces false; then a blacklisted hardware
     * or model forces false; only then the per-consumption profile decides. Example: VOD streaming
     * with Build.HARDWARE "hw1" and blacklist "hw1;hw2" returns false whatever the streaming
     * profile says. A consumption type other than Streaming or Download throws
     * IllegalArgumentException.
     */
    public boolean isDashOverrideEnabled(final ContentType contentType, final ConsumptionType consumptionType) {
        if (ContentType.isLive(contentType)) {
            return true;
        }

        if (mIsSmoothOverrideEnabled.getValue()) {
            return false;
        }

        if (mHardwareBlackList.getValue().contains(mHardware)
            || mDashManufacturerDeviceModelBlackList.getValue().contains(mManufacturerDeviceModel)) {
            return false;
        }

        switch (consumptionType) {
            case Streaming:
                return mIsDashStreamingOverrideEnabled.isAvailableForDevice(mDeviceIdentity);
            case Download:
                return mIsDashDownloadOverrideEnabled.isAvailableForDevice(mDeviceIdentity);
            default:
                throw new IllegalArgumentException("Unrecognized ConsumptionType " + consumptionType);
        }
    }

    /**
     * Whether the Miyagi feature should be enabled or not.
     * The config value is the overall value for this feature which means that the weblab value is only checked if the config value
     * does not indicate that the Miyagi feature should be enabled.
     * @return true if Miyagi is enabled, false otherwise
     */
    public boolean isMiyagiEnabled() {
        // The config value is the overall value for this feature which means that the weblab value is only checked if the config value
        // does not indicate that the Miyagi feature should be enabled.
        if (mIsMiyagiEnabled.getValue()) {
            return true;
        }

        // No weblab exists for this device type, so return false without waiting on the experiment
        // manager.
        if (mWeblabNameForMiyagiStagedRollout == null) {
            return false;
        }

        // Blocks the calling thread, ignoring interrupts, until experiments are loaded, so the
        // lookup below sees assigned treatments.
        mExperimentManager.waitOnInitializationUninterruptibly();
        final Experiment experiment = mExperimentManager.get(mWeblabNameForMiyagiStagedRollout);
        // A missing experiment means disabled; any treatment other than control counts as enabled.
        if (experiment != null) {
            return !ActiveWeblabs.isControl(experiment);
        } else {
            return false;
        }
    }

    public boolean isPlaybackUrlsFromGetPlaybackResourcesClient() {
        return mPlaybackUrlsFromGetPlaybackResourcesClient.getValue();
    }

    /**
     * A device outside the HFR whitelist is always refused; for whitelisted devices the weblab
     * treatment chooses how the decision is made.
     */
    public boolean isVideoFrameRateOverrideEnabled() {
        if (mIsDeviceWhitelistedForHFR.isAvailableForDevice(mDeviceIdentity)) {

            final MobileWeblab hfrPerfWeblab = ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_3P_AVIATOR_HFR_223619");
            // Under T1 the performance evaluator alone decides; under any other treatment both the
            // evaluator and the config flag, which defaults to false, must be true.
            if (WeblabTreatment.T1.equals(hfrPerfWeblab.getCurrentTreatment())) {
                DLog.logf("HFRPlayback HFRPerformanceEvaluator %s, weblab %s: T1", mHighFrameRateQualityHolder.isHFRPlaybackAllowedByPerfEvaluator(), "AIVPLAYERS_3P_AVIATOR_HFR_223619");
                return mHighFrameRateQualityHolder.isHFRPlaybackAllowedByPerfEvaluator();
            } else {

                DLog.logf("HFRPlayback HFRPerformanceEvaluator %s, config %s", mHighFrameRateQualityHolder.isHFRPlaybackAllowedByPerfEvaluator(), mIsVideoFrameRateOverrideEnabled.getValue());
                return (mHighFrameRateQualityHolder.isHFRPlaybackAllowedByPerfEvaluator() && mIsVideoFrameRateOverrideEnabled.getValue());
            }

        } else {
            DLog.logf("Device is not whitelisted for HFR");
            return false;
        }
    }

    /**
     * Defaults to true.
     */
    public boolean shouldRespectPlaybackHealthServiceClosePlayerActionFlag() {
        return mShouldRespectPlaybackHealthServiceClosePlayerActionFlag.getValue();
    }
}
