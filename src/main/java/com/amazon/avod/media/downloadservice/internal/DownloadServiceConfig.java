package com.amazon.avod.media.downloadservice.internal;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.cloud9.android.knobs.Knobs;

import java.util.concurrent.TimeUnit;

/**
 * Base media config for Download Service Interface configuration.
 */
public class DownloadServiceConfig extends MediaConfigBase {
    /**
     * The default User-Agent used for download requests.
     */
    public static final String DEFAULT_USER_AGENT = "AivAndroidPlayer/1.0 (AndroidDevice)";

    /**
     * Shared instance. The constructor is private, so every caller reads the same set of config
     * values.
     */
    public static final DownloadServiceConfig INSTANCE = new DownloadServiceConfig();

    /**
     * Time in millis to use for the connection timeout value when making Http requests.
     * This defaults to 8 seconds.
     */
    private final ConfigurationValue<Integer> mHttpConnectionTimeoutMilliseconds = newIntConfigValue(
            "playback_cdnHttpConnectionTimeoutMilliseconds", 8000);

    /**
     * Time in millis to use for the socket timeout value when making Http requests.
     * This defaults to 8 seconds.
     */
    private final ConfigurationValue<Integer> mHttpSocketTimeoutMilliseconds = newIntConfigValue(
            "playback_cdnHttpSocketTimeoutMilliseconds", 8000);

    /**
     * The User-Agent that should be used by download requests. The default value is
     * {@value DownloadServiceConfig#DEFAULT_USER_AGENT}.
     */
    private final ConfigurationValue<String> mHttpUserAgent = newStringConfigValue(
            "playback_cdnHttpUserAgent", DEFAULT_USER_AGENT);


    /**
     * URL to ping when downloads fail and the device has no network issues.
     */
    private final ConfigurationValue<String> mPingUrl = newStringConfigValue(
            "playback_pingUrl", "http://spectrum.s3.amazonaws.com/kindle-wifi/wifistub.html");

    /**
     * Maximum number of concurrent downloads allowed by the Download Service controller.
     */
    private final ConfigurationValue<Integer> mMaxConcurrentDownloads = newIntConfigValue(
            "playback_scheduledDownloadServiceMaxConcurrentDownloads", 2);

    /**
     * Number of threads to configure in the download pool. Defaults to 12.
     */
    private final ConfigurationValue<Integer> mDownloadServiceThreadPoolSize = newIntConfigValue(
            "playback_scheduledDownloadServiceNumberOfThreads", 12);

    /**
     * Maximum time a core thread of the download service pool is kept alive
     * when the thread is idle waiting for work. Defaults to 30 seconds.
     */
    private final TimeConfigurationValue mDownloadServiceThreadPoolCoreThreadKeepAliveTime =
            newTimeConfigurationValue("playback_scheduledDownloadServiceThreadPoolCoreThreadKeepAliveTimeSeconds",
            TimeSpan.fromSeconds(30), TimeUnit.SECONDS);

    /**
     * Should downloads be allowed to begin as soon as they are submitted?
     */
    private final ConfigurationValue<Boolean> mAllowImmediateDownloads = newBooleanConfigValue(
            "playback_downloadServiceAllowImmediateDownloads", true);

    /**
     * How often should we check for download timeouts. Defaults to 250ms.
     */
    private final TimeConfigurationValue getDownloadServiceTimeoutSweepCadence =
            newTimeConfigurationValue("playback_scheduledDownloadServiceTimeoutSweepCadenceMillis",
            TimeSpan.fromMilliseconds(250), TimeUnit.MILLISECONDS);

    /**
     * Should downloads that end due to Content-Length mismatch be treated as failures?
     */
    private final ConfigurationValue<Boolean> mFailOnContentLengthMismatch =
            newBooleanConfigValue("playback_downloadServiceFailOnContentLengthMismatch", true);

    /**
     * Number of sequential bandwidth samples to use when determining the average bandwidth. Defaults to 6.
     */
    private final ConfigurationValue<Integer> mBandwidthAverageCount = newIntConfigValue(
            "playback_downloadServiceBandwidthAverageCount", 6);

    /**
     * Are secondary downloads enabled as long as
     * there is primary content buffered at least equal to the amount specified in this
     * knob? The default is 20 seconds.
     */
    private final TimeConfigurationValue mPrimaryBufferBeforeSecondaryDownloads =
            newTimeConfigurationValue("playback_downloadServicePrimaryBufferBeforeSecondaryDownloadsSeconds",
                    TimeSpan.fromSeconds(20), TimeUnit.SECONDS);

    /**
     * What is the factor to be used when throttling downloads?
     * Setting this to nominal value of 1 results in no throttling. Defaults to 1.
     */
    private final ConfigurationValue<Float> mBackgroundThrottleFactor =
            newFloatConfigValue("playback_downloadServiceBackgroundThrottleFactor", 1.0f);

    /**
     * If we are throttling downloads, what is the maximum delay we should be applying to a
     * download. The default is 4 seconds.
     */
    private final TimeConfigurationValue mMaxBackgroundThrottleDelay = newTimeConfigurationValue(
            "playback_MaxDownloadServiceBackgroundThrottleDelay", TimeSpan.fromSeconds(4), TimeUnit.SECONDS);

    /**
     * Controls whether an attempt should be made to verify server connectivity after an
     * unsolicited download failure occurs.
     */
    private final ConfigurationValue<Boolean> mPingServerAfterDownloadFailure = newBooleanConfigValue(
            "playback_pingServerAfterDownloadFailure", false);

    /**
     * The minimum time between successive Bandwidth statistics log operations. Defaults to 60 seconds.
     */
    private final TimeConfigurationValue mBandwidthLogTimeIntervalSeconds =
            newTimeConfigurationValue("playback_BandwidthLogTimeIntervalSeconds",
                    TimeSpan.fromSeconds(60), TimeUnit.SECONDS);

    /**
     * If enabled, download sockets are tagged. Disabled by default.
     */
    private final ConfigurationValue<Boolean> mIsSocketTaggingEnabled = newBooleanConfigValue(
        "playback_enableSocketTagging", false);

    /**
     * Whether or not to use the ThrottledMeteringInputStream.
     */
    private final ConfigurationValue<Boolean> mShouldUseThrottledMeteringInputStream = newBooleanConfigValue(
        "playback_shouldUseThrottledMeteringInputStream", true);

    /**
     * If using the ThrottledMeteringInputStream, this controls its time threshold.
     * This defaults to 500ms, and should be adjusted if the bandwidth numbers are outside of the normal band,
     * and if downloads seem blocked.
     */
    private final TimeConfigurationValue mThrottledMeteringInputStreamTimeThreshold = newTimeConfigurationValue(
        "playback_throttledMeteringInputStreamTimeThresholdMillis", TimeSpan.fromMilliseconds(500), TimeUnit.MILLISECONDS);

    /**
     * Determines whether MTA downloads are enabled.
     */
    private final ConfigurationValue<Boolean> mMTADownloadEnabled = newBooleanConfigValue(
            "mta_download_enabled", true, ConfigType.SERVER);

    /**
     * Whether or not to include DTID in the query parameters for manifest and fragment requests.
     */
    private final ConfigurationValue<Boolean> mEnableDTIDInQueryParameters = newBooleanConfigValue(
            "playback_enableDTIDInQueryForManifestAndFragment", true);

    /**
     * Time to live of the offline license validator in milliseconds. Defaults to 30 minutes.
     */
    private final ConfigurationValue<Long> mOfflineLicenseValidatorTTLMillis = newLongConfigValue(
            "downloads_offline_license_validator_ttl_ms", TimeUnit.MINUTES.toMillis(30L), ConfigType.SERVER);

    /**
     * Knobs key that also enables socket tagging.
     */
    private static final String SOCKET_TAG_KNOBS_KEY = "aiv_socket_tag_enabled";

    private DownloadServiceConfig() {
        super();
    }

    public boolean allowImmediateDownloads() {
        return mAllowImmediateDownloads.getValue();
    }

    /* If Embedded Playback or Live Cache is enabled, we should use twice as many downloading threads */
    private int getAdjustmentFactor() {
        // This is re-read on every call, so a change in PlaybackConfig changes the result between
        // calls. Anything sized once keeps the value it saw at that time.
        final boolean shouldAdjust = PlaybackConfig.getInstance().isEmbeddedPlaybackEnabled() ||
                PlaybackConfig.getInstance().isLiveCacheEnabled();
        return shouldAdjust ? 2 : 1;
    }

    public boolean failOnContentLengthMismatch() {
        return mFailOnContentLengthMismatch.getValue();
    }

    /**
     * A factor of 1 means no throttling. DownloadThrottle delays by (factor - 1) times the
     * estimated download time, so values below 1 also give no delay.
     */
    public float getBackgroundThrottleFactor() {
        return mBackgroundThrottleFactor.getValue();
    }

    public int getBandwidthAverageCount() {
        return mBandwidthAverageCount.getValue();
    }

    /**
     * Returned as a TimeSpan, so callers choose the unit; the default is 60 seconds.
     */
    public TimeSpan getBandwidthLogTimeIntervalSeconds() {
        return mBandwidthLogTimeIntervalSeconds.getValue();
    }

    /**
     * Scaled by the adjustment factor. With the default of 2 this returns 2, or 4 when embedded
     * playback or live cache is enabled.
     */
    public int getDownloadServiceMaxConcurrentDownloads() {
        return getAdjustmentFactor() * mMaxConcurrentDownloads.getValue();
    }

    /**
     * Scaled the same way as the concurrent-download limit, so the default of 12 becomes 24 when
     * the factor is 2. The raw config value is never returned on its own.
     */
    public int getDownloadServiceTheadPoolSize() {
        return getAdjustmentFactor() * mDownloadServiceThreadPoolSize.getValue();
    }

    public TimeSpan getDownloadServiceThreadPoolCoreThreadKeepAliveTime() {
        return mDownloadServiceThreadPoolCoreThreadKeepAliveTime.getValue();
    }

    public TimeSpan getDownloadServiceTimeoutSweepCadence() {
        return getDownloadServiceTimeoutSweepCadence.getValue();
    }

    public int getHttpConnectionTimeoutMilliseconds() {
        return mHttpConnectionTimeoutMilliseconds.getValue();
    }

    public int getHttpSocketTimeoutMilliseconds() {
        return mHttpSocketTimeoutMilliseconds.getValue();
    }

    public String getHttpUserAgent() {
        return mHttpUserAgent.getValue();
    }

    public TimeSpan getMaxBackgroundThrottleDelay() {
        return mMaxBackgroundThrottleDelay.getValue();
    }

    /**
     * Plain milliseconds rather than a TimeSpan. The 30-minute default is 1,800,000 ms. This is a
     * SERVER config value, like the MTA flag.
     */
    public long getOfflineLicenseValidatorTTLMillis() {
        return mOfflineLicenseValidatorTTLMillis.getValue();
    }

    public String getPingUrl() {
        return mPingUrl.getValue();
    }

    /**
     * DownloadServiceQueue compares this against the primary buffer length. Only the part of the
     * buffer above this threshold is spent on auxiliary and background downloads.
     */
    public TimeSpan getPrimaryBufferBeforeSecondaryDownloads() {
        return mPrimaryBufferBeforeSecondaryDownloads.getValue();
    }

    public TimeSpan getThrottledMeteringInputStreamTimeThreshold() {
        return mThrottledMeteringInputStreamTimeThreshold.getValue();
    }

    public boolean isMTADownloadEnabled() {
        return mMTADownloadEnabled.getValue();
    }

    /**
     * Either source turns tagging on. The Knobs key is checked first and short-circuits, so the
     * config value is read only when Knobs reports false; Knobs defaults to false.
     */
    public boolean isSocketTaggingEnabled() {
        return Knobs.get(SOCKET_TAG_KNOBS_KEY, false) || mIsSocketTaggingEnabled.getValue();
    }

    public boolean shouldAddDTIDForManifestAndFragment() {
        return mEnableDTIDInQueryParameters.getValue();
    }

    public boolean shouldPingServerAfterDownloadFailure() {
        return mPingServerAfterDownloadFailure.getValue();
    }

    public boolean shouldUseThrottledMeteringInputStream() {
        return mShouldUseThrottledMeteringInputStream.getValue();
    }
}
