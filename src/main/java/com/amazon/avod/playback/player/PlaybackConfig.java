/*
 * Holds playback tuning values, each created through a MediaConfigBase factory method with a
 * config key and a default, and exposed by a getter that calls getValue on its field. Integer
 * millisecond values are stored as plain numbers and wrapped into TimeSpan by their getters. Time
 * values are declared as TimeConfigurationValue in milliseconds and return a TimeSpan directly.
 * INSTANCE is the shared entry point. LowFpsChecker and PlaybackLiveTimeWindowTracker copy their
 * thresholds into final fields when they are constructed, so a later change to these values
 * reaches them only through newly built objects.
 */
package com.amazon.avod.playback.player;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.playback.PlaybackException;
import com.google.common.annotations.VisibleForTesting;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Playback related configs.
 */
public class PlaybackConfig extends MediaConfigBase {

    /**
     * The singleton instance of this config.
     */
    public static final PlaybackConfig INSTANCE = new PlaybackConfig();

    /**
     * Read by LowFpsChecker as the span of wall time that must pass before rendered and real
     * progress are compared; the default is 1000 ms.
     */
    private final ConfigurationValue<Integer> mRenderedTimeCheckIntervalMillis = newIntConfigValue(
            "playback_RenderedTimeCheckIntervalMillis",
            1000);
    private final ConfigurationValue<Boolean> mIsRendererActivityWatchdogEnabled = newBooleanConfigValue(
            "playback_rendererActivityWatchdogEnabled",
            true);
    /**
     * Declared as a TimeConfigurationValue in milliseconds, so the 4000 ms default comes back from
     * its getter as a TimeSpan with no further conversion.
     */
    private final TimeConfigurationValue mRendererInactivityThreshold = newTimeConfigurationValue(
            "playback_rendererInactivityThresholdInMillis",
            TimeSpan.fromMilliseconds(4000),
            TimeUnit.MILLISECONDS);
    /**
     * Allowed gap, in either direction, between wall-clock and rendered progress within one
     * LowFpsChecker interval. With the defaults, about 1000 ms of real time against less than 750
     * ms or more than 1250 ms of rendered time counts as a drifting interval.
     */
    private final ConfigurationValue<Integer> mRealtimeDriftThresholdMillis = newIntConfigValue(
            "playback_RealtimeRendererDriftThresholdMillis",
            250);
    private final ConfigurationValue<Integer> mVideoRegionChangeInterpolationTimeMillis = newIntConfigValue(
            "playback_VideoRegionChangeInterpolationTimeMillis",
            300);
    /**
     * Plain integer milliseconds: the start value defaults to 2000 and the continue value to 50.
     * Both are wrapped into TimeSpan by their getters.
     */
    private final ConfigurationValue<Integer> mNativeBufferRequiredForStartPlaybackInMs = newIntConfigValue(
            "NativeBufferRequiredForStartPlaybackInMs",
            2000);
    private final ConfigurationValue<Integer> mNativeBufferRequiredForContinueInMs = newIntConfigValue(
            "NativeBufferRequiredForContinueInMs",
            50);

    /**
     * LowFpsChecker posts its event only when its streak of drifting intervals is strictly greater
     * than this count. The default of 5 therefore fires on the sixth consecutive interval.
     */
    private final ConfigurationValue<Integer> mConsecutiveLowFpsIntervalsRequired = newIntConfigValue(
            "playback_consecutiveLowFpsIntervalsRequired",
            5);
    /**
     * Returned as a TimeSpan by getSeekTriggerProximityThreshold; the default is 100 ms.
     */
    private final TimeConfigurationValue mSeekTriggerProximityThreshold = newTimeConfigurationValue(
            "playback_seekTriggerProximityThresholdInMillis",
            TimeSpan.fromMilliseconds(100),
            TimeUnit.MILLISECONDS);
    /**
     * The default sleep is 50 ms. The timeout below defaults to 10 seconds, given as a double
     * because TimeSpan.fromSeconds is called with 10.0.
     */
    private final TimeConfigurationValue mRendererInitializeSleep = newTimeConfigurationValue(
            "rendererInitializeSleepMS",
            TimeSpan.fromMilliseconds(50),
            TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mRendererInitializeTimeout = newTimeConfigurationValue(
            "rendererInitializeTimeoutMS",
            TimeSpan.fromSeconds(10.0),
            TimeUnit.MILLISECONDS);
    /**
     * Defaults to 60 seconds and is returned unchanged as a TimeSpan by
     * getRendererUpdateStatisticsInterval.
     */
    private final TimeConfigurationValue mRendererUpdateStatisticsInterval = newTimeConfigurationValue(
            "rendererUpdateStatisticsIntervalMS",
            TimeSpan.fromSeconds(60.0),
            TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mTimeToRenderBeforePostingResume = newTimeConfigurationValue(
            "playback_timeRenderedBeforePostingResumeMS",
            TimeSpan.fromMilliseconds(100),
            TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mRendererTerminationTimeout = newTimeConfigurationValue(
            "rendererTerminationTimeoutMS",
            TimeSpan.fromMilliseconds(3000),
            TimeUnit.MILLISECONDS);
    private final ConfigurationValue<Boolean> mPauseDownloadWhileStreaming = newBooleanConfigValue(
            "playback_pauseDownloadWhileStreaming",
            true);
    /**
     * Base value for PlaybackLiveTimeWindowTracker. The tracker returns it unchanged when the
     * exponential flag is off, and otherwise uses it as the starting value of its
     * ExponentialBackoff.
     */
    private final TimeConfigurationValue mTimeWindowStartThreshold = newTimeConfigurationValue(
            "live_timeWindowStartThresholdMillis",
            TimeSpan.fromMilliseconds(10_000),
            TimeUnit.MILLISECONDS);
    /**
     * Returned as a TimeSpan by getLiveNativeBufferThreshold; the default is 3000 ms.
     */
    private final TimeConfigurationValue mLiveNativeBufferThreshold = newTimeConfigurationValue(
            "playback_liveNativeBufferThreshold",
            TimeSpan.fromMilliseconds(3000),
            TimeUnit.MILLISECONDS);
    /**
     * Defaults to false, so isRendererReuseEnabled returns false unless this exact key is set.
     */
    private final ConfigurationValue<Boolean> mRendererReuseEnabled = newBooleanConfigValue(
            "playback_rendererReuseEnabled_2",
            false);

    /**
     * The default set is built from the toString of one LicenseError constant and two
     * PlaybackError constants. Renaming those constants changes the default strings that
     * getLicenseFailureErrorStrings returns.
     */
    private final ConfigurationValue<Set<String>> mLicenseFailureErrorStrings =
            newSemicolonDelimitedStringSetConfigurationValue(
                    "playback_licenseFailuresErrorStrings",
                    new String[]{
                            LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE.toString(),
                            PlaybackException.PlaybackError.RENDERER_DECRYPTION_FAILURE_MISSING_KEY.toString(),
                            PlaybackException.PlaybackError.RENDERER_DECRYPTION_FAILURE_EXPIRED_KEY.toString()
                    });

    /**
     * This flag and the other two Tnf flags below default to false. Each is read independently by
     * its own getter, and nothing here checks how they combine.
     */
    private final ConfigurationValue<Boolean> mShouldUseWidevineForTnf = newBooleanConfigValue(
            "playback_shouldUseWidevineForTnf",
            false);

    private final ConfigurationValue<Boolean> mShouldForceOmxForTnf = newBooleanConfigValue(
            "playback_shouldForceOmxForTnf",
            false);

    /**
     * Defaults to true and is read as-is by shouldRestartOnCorruptFragment.
     */
    private final ConfigurationValue<Boolean> mShouldRestartOnCorruptFragment = newBooleanConfigValue(
            "playback_shouldRestartOnCorruptFragment",
            true);

    private final ConfigurationValue<Boolean> mShouldForceMediaCodecMediaDrmForTnf = newBooleanConfigValue(
            "playback_shouldForceMediaCodecMediaDrmForTnf",
            false);

    private final ConfigurationValue<Boolean> mIsAuditPingEnabled = newBooleanConfigValue(
            "playback_auditPingEnabled",
            true);

    /**
     * The audit ping codes are plain integers passed through unchanged by their getters. The
     * defaults are 1 for start, 3 for stop, 0 for opt-in and 1 for opt-out.
     */
    private final ConfigurationValue<Integer> mAuditPingStartCode = newIntConfigValue(
            "playback_auditPingNielsenStartCode",
            1);

    private final ConfigurationValue<Integer> mAuditPingStopCode = newIntConfigValue(
            "playback_auditPingNielsenStopCode",
            3);

    private final ConfigurationValue<Integer> mAuditPingUooStatusOptInCode = newIntConfigValue(
            "playback_auditPingUooStatusOptInCode",
            0);

    private final ConfigurationValue<Integer> mAuditPingUooStatusOptOutCode = newIntConfigValue(
            "playback_auditPingUooStatusOptOutCode",
            1);

    /**
     * Returned as-is by getSupportedAdAgencyForAuditPing, which is annotated Nonnull.
     */
    private final ConfigurationValue<String> mSupportedAdAgencyForAuditPing = newStringConfigValue(
            "playback_supportedAdAgencyForAuditPing",
            "Nielsen");

    /**
     * Defaults to true and is read as-is by isDrmSystemBusyRecoveryEnabled.
     */
    private final ConfigurationValue<Boolean> mIsDrmSystemBusyRecoveryEnabled = newBooleanConfigValue(
            "playback_isDrmSystemBusyRecoveryEnabled",
            true);

    private final ConfigurationValue<Boolean> mIsRendererBufferStatsEnabled = newBooleanConfigValue(
            "playback_isRendererBufferStatsEnabled",
            true);

    /**
     * Defaults to 10000 ms and is returned as a TimeSpan by
     * getPlayerLifecycleStateMachineTerminateTimeout.
     */
    private final TimeConfigurationValue mPlayerLifecycleStateMachineTerminateTimeout = newTimeConfigurationValue(
            "playback_playerLifecycleStateMachineTimeoutMillis",
            TimeSpan.fromMilliseconds(10_000),
            TimeUnit.MILLISECONDS);

    /**
     * Returned by getPlayerSurfaceTerminateTimeout; the default is 15000 ms.
     */
    private final TimeConfigurationValue mSurfaceCreationTimeout = newTimeConfigurationValue(
            "playback_surfaceCreationTimeoutMillis",
            TimeSpan.fromMilliseconds(15_000),
            TimeUnit.MILLISECONDS);

    /**
     * Passed by PlaybackLiveTimeWindowTracker as the third ExponentialBackoff argument. The first
     * two are the 10000 ms start threshold and the 60000 ms maximum threshold below.
     */
    private final ConfigurationValue<Float> mExponentialTimeWindowStartFactor = 
            newFloatConfigValue(
                    "playback_exponentialTimeWindowStartFactor",
                    2.0f);

    /**
     * When true, the default, each getTimeWindowStartThreshold call on the tracker takes the next
     * backoff value. When false, the tracker always returns the fixed start threshold.
     */
    private final ConfigurationValue<Boolean> mIsExponentialTimeWindowStartThresholdEnabled = 
            newBooleanConfigValue(
                    "playback_exponentialTimeWindowStartThresholdEnabled",
                    true);

    /**
     * Upper bound handed to ExponentialBackoff as its second argument; the default is 60000 ms.
     */
    private final TimeConfigurationValue mTimeWindowStartMaxThreshold = newTimeConfigurationValue(
            "live_timeWindowStartMaxThresholdMillis",
            TimeSpan.fromMilliseconds(60_000),
            TimeUnit.MILLISECONDS);

    /**
     * Consulted only when getPlaybackGetResourcesStateEnabled receives a null tracking id.
     */
    private final ConfigurationValue<Boolean> mIsGetResourcesStateEnabled = newBooleanConfigValue(
            "playback_getResourcesStateEnabled",
            true);

    private final ConfigurationValue<Boolean> mShouldReportStreamMetaData = newBooleanConfigValue(
            "playback_shouldReportStreamMetaData",
            true);

    /**
     * Package-private and visible for tests, so other code goes through INSTANCE. Fields are
     * initialized per instance, so each constructed config creates its own config value objects.
     */
    @VisibleForTesting
    PlaybackConfig() { }

    // A non-null tracking id always enables it; otherwise the config flag decides.
    public boolean getPlaybackGetResourcesStateEnabled(final String trackingId) {
        return trackingId != null || mIsGetResourcesStateEnabled.getValue();
    }

    public TimeSpan getRealtimeDriftThresholdMillis() {
        // Wraps the stored integer milliseconds. LowFpsChecker converts the result to nanoseconds,
        // so the default of 250 becomes 250,000,000.
        return TimeSpan.fromMilliseconds(mRealtimeDriftThresholdMillis.getValue());
    }

    public TimeSpan getRenderedTimeCheckIntervalMillis() {
        // Wraps the stored integer milliseconds in the same way. The default of 1000 becomes
        // 1,000,000,000 nanoseconds in LowFpsChecker.
        return TimeSpan.fromMilliseconds(mRenderedTimeCheckIntervalMillis.getValue());
    }

    /**
     * @return true if renderer activity watchdog is enabled, otherwise false
     */
    public boolean isRendererActivityWatchdogEnabled() {
        return mIsRendererActivityWatchdogEnabled.getValue();
    }

    /**
     * @return The maximum allowed period of time without any activity for which the renderer is deemed to be in a sane state.
     */
    @Nonnull
    public TimeSpan getRendererInactivityThreshold() {
        return mRendererInactivityThreshold.getValue();
    }

    public TimeSpan getVideoRegionInterpolationTime() {
        return TimeSpan.fromMilliseconds(mVideoRegionChangeInterpolationTimeMillis.getValue());
    }

    public TimeSpan getRequiredNativeBufferForStartPlayback() {
        return TimeSpan.fromMilliseconds(mNativeBufferRequiredForStartPlaybackInMs.getValue());
    }

    public TimeSpan getRequiredNativeBufferForContinuePlayback() {
        return TimeSpan.fromMilliseconds(mNativeBufferRequiredForContinueInMs.getValue());
    }

    public int getConsecutiveLowFpsIntervalsRequired() {
        // Returned as a raw count with no TimeSpan wrapping, because it counts intervals rather
        // than measuring time.
        return mConsecutiveLowFpsIntervalsRequired.getValue();
    }

    /**
     * How much time difference between the sought to position and the actual position before
     * we need to re-trigger a seek
     */
    public TimeSpan getSeekTriggerProximityThreshold() {
        return mSeekTriggerProximityThreshold.getValue();
    }

    public TimeSpan getRendererInitializeSleepValue() {
        return mRendererInitializeSleep.getValue();
    }

    public TimeSpan getRendererInitializeTimeoutValue() {
        return mRendererInitializeTimeout.getValue();
    }

    public TimeSpan getRendererUpdateStatisticsInterval() {
        return mRendererUpdateStatisticsInterval.getValue();
    }

    public TimeSpan getTimeToRenderBeforePostingResume() {
        return mTimeToRenderBeforePostingResume.getValue();
    }

    public TimeSpan getRendererTerminationTimeout() {
        return mRendererTerminationTimeout.getValue();
    }

    public boolean shouldPauseDownloadWhileStreaming() {
        return mPauseDownloadWhileStreaming.getValue();
    }

    /**
     * @return The offset from the start of the available window when a seek should be triggered rather than continuing to download.
     */
    public TimeSpan getTimeWindowStartThreshold() {
        return mTimeWindowStartThreshold.getValue();
    }

    public TimeSpan getLiveNativeBufferThreshold() {
        return mLiveNativeBufferThreshold.getValue();
    }

    public boolean isRendererReuseEnabled() {
        return mRendererReuseEnabled.getValue();
    }

    @Nonnull
    public Set<String> getLicenseFailureErrorStrings() {
        return mLicenseFailureErrorStrings.getValue();
    }

    public boolean shouldUseWidevineForTnf() {
        return mShouldUseWidevineForTnf.getValue();
    }

    public boolean shouldForceOmxForTnf() {
        return mShouldForceOmxForTnf.getValue();
    }

    public boolean shouldRestartOnCorruptFragment() {
        return mShouldRestartOnCorruptFragment.getValue();
    }

    public boolean shouldForceMediaCodecMediaDrmForTnf() {
        return mShouldForceMediaCodecMediaDrmForTnf.getValue();
    }

    public boolean isAuditPingEnabled() {
        return mIsAuditPingEnabled.getValue();
    }

    public int getAuditPingStartCode() {
        return mAuditPingStartCode.getValue();
    }

    public int getAuditPingStopCode() {
        return mAuditPingStopCode.getValue();
    }

    public int getAuditPingUooStatusOptInCode() {
        return mAuditPingUooStatusOptInCode.getValue();
    }

    public int getAuditPingUooStatusOptOutCode() {
        return mAuditPingUooStatusOptOutCode.getValue();
    }

    /**
     * @return The supported ad agency type.
     */
    @Nonnull
    public String getSupportedAdAgencyForAuditPing() {
        return mSupportedAdAgencyForAuditPing.getValue();
    }

    public boolean isRendererBufferStatsEnabled() {
        return mIsRendererBufferStatsEnabled.getValue();
    }

    @Nonnull
    public TimeSpan getPlayerLifecycleStateMachineTerminateTimeout() {
        return mPlayerLifecycleStateMachineTerminateTimeout.getValue();
    }

    @Nonnull
    public TimeSpan getPlayerSurfaceTerminateTimeout() {
        return mSurfaceCreationTimeout.getValue();
    }

    @Nonnull
    public TimeSpan getTimeWindowStartMaxThreshold() {
        // PlaybackLiveTimeWindowTracker reads this in milliseconds through getTotalMilliseconds
        // when it builds its backoff.
        return mTimeWindowStartMaxThreshold.getValue();
    }
    
    public boolean isExponentialTimeWindowStartThresholdEnabled() {
        return mIsExponentialTimeWindowStartThresholdEnabled.getValue();
    }

    public boolean isDrmSystemBusyRecoveryEnabled() {
        return mIsDrmSystemBusyRecoveryEnabled.getValue();
    }

    @Nonnull
    public float getExponentialTimeWindowStartFactor() {
        // The stored Float value is unboxed into the primitive return value. The default of 2.0 is
        // what the tracker passes to its backoff.
        return mExponentialTimeWindowStartFactor.getValue();
    }

    public boolean getShouldReportStreamMetaData() {
        return mShouldReportStreamMetaData.getValue();
    }
}
