package com.amazon.avod.qos;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.qos.metadata.QOSEventName;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Configuration for event reporting.
 */
public class QoSConfig extends MediaConfigBase {

    //make this a single instance
    public static final QoSConfig INSTANCE = new QoSConfig();

    //How frequently should we send playback session updates
    private final TimeConfigurationValue mIntervalBetweenPlaybackSessionUploads =
            newTimeConfigurationValue( "qos_intervalBetweenPlaybackSessionUploadsMinutes", TimeSpan.fromMinutes(20L), TimeUnit.MINUTES );

    //How many fragments are batched before upload
    private final ConfigurationValue<Integer> mFragmentBatchSize =
            newIntConfigValue( "qos_fragmentBatchSize", 50 );

    //Probability that a batch of events is uploaded to QoS Backend
    private final ConfigurationValue<Integer> mBatchUploadProbability =
            newIntConfigValue( "qos_fragmentBatchUploadProbability", 100 );

    //Fragment download time threshold for QoS event reporting
    private final TimeConfigurationValue mFragmentDownloadTimeReportingThreshold =
            newTimeConfigurationValue( "qos_FragmentDownloadTimeThreshold", TimeSpan.fromMilliseconds(100000), TimeUnit.MILLISECONDS );

    //Configuration that keeps track of reporting configurations changes:
    private final ConfigurationValue<String> mReportingConfigVersion =
            newStringConfigValue( "qos_ReportingConfigVersion", "(default)" );

    /**
     * Per-fragment metrics on download are off unless configured.
     */
    private final ConfigurationValue<Boolean> mReportPerFragmentMetricsOnDownload =
            newBooleanConfigValue( "qos_ReportPerFragmentMetricsOnDownload", false );

    /**
     * Semicolon-delimited; defaults to StartPlayback and PlaybackSession, either of which triggers
     * an immediate batch upload.
     */
    private final ConfigurationValue<Set<String>> mImmediateEvents =
            newSemicolonDelimitedStringSetConfigurationValue( "qos_immediateUploadEvents", QOSEventName.StartPlayback.name(), QOSEventName.PlaybackSession.name() );

    /**
     * No default entries are given.
     */
    private final ConfigurationValue<Set<String>> mBlacklistedGenericEvents =
            newSemicolonDelimitedStringSetConfigurationValue( "qos_BlacklistedGenericEvents" );

    /**
     * Defaults: multi-session reporting off, caching metrics on, performance event throttling on,
     * SdkPlayer event dropping on.
     */
    private final ConfigurationValue<Boolean> mMultiSessionReportingEnabled =
            newBooleanConfigValue("qos_enableMultiSessionReporting", false);

    private final ConfigurationValue<Boolean> mShouldReportMetricsForCaching =
            newBooleanConfigValue("qos_shouldReportMetricsForCaching", true);

    private final ConfigurationValue<Boolean> mShouldThrottlePerformanceEvents =
            newBooleanConfigValue( "qos_shouldThrottlePerformanceEvents", true );

    private final ConfigurationValue<Boolean> mShouldDropQoSEventsForSdkPlayer =
            newBooleanConfigValue( "qos_shouldDropQoSEventsForSdkPlayer", true );

    //If the current bitrate remains constant during the specified time interval, we will report bitrate change event to QoS back end
    private final TimeConfigurationValue mIntervalToEnsureStableBitrateInSeconds =
         newTimeConfigurationValue("qos_IntervalToEnsureStableBitrateInSecond", TimeSpan.fromSeconds(30.0), TimeUnit.SECONDS);

    private QoSConfig() {
        //do not accept public construction
    }

    /**
     * @return events configured for blacklisting
     */
    public Set<String> getBlacklistedGenericEvents() {
        return this.mBlacklistedGenericEvents.getValue();
    }

    /**
     * @return fragmentBatchSize - How many fragments to be batched up before uploading to QoS backend
     */
    public int getFragmentBatchSize() {
        return this.mFragmentBatchSize.getValue();
    }

    /**
     * @return Probability in between 0-100 stating likelihood of uploading batched up events to QoS backend
     */
    public int getFragmentBatchUploadProbability() {
        // Defaults to 100 on the 0-100 scale, so every batch is uploaded unless configured lower.
        return this.mBatchUploadProbability.getValue();
    }

    /**
     * @return fragment download time threshold
     */
    public TimeSpan getFragmentDownloadTimeThreshold() {
        // Defaults to 100000 ms, which is 100 seconds.
        return this.mFragmentDownloadTimeReportingThreshold.getValue();
    }

    /**
     * Gets the current set of events that should trigger an immediate event batch upload.
     *
     * @return set of event names mapped to {@link QOSEventName} as a string.
     */
    public Set<String> getImmediateUploadEvents() {
        return this.mImmediateEvents.getValue();
    }

    /**
     * @return The interval between playback session uploads.
     */
    public TimeSpan getIntervalBetweenPlaybackSessionUploads() {
        return this.mIntervalBetweenPlaybackSessionUploads.getValue();
    }

    /**
     * @return Multi session reporting enabled flag
     */
    public boolean getMultiSessionReportingEnabled() {
        return this.mMultiSessionReportingEnabled.getValue();
    }

    /**
     * @return caching metrics QoS field reporting enabled flag.
     */
    public boolean shouldReportMetricsForCaching() {
        return this.mShouldReportMetricsForCaching.getValue();
    }

    /**
     * @return Version of reporting configuration.
     */
    public String getReportingConfigVersion() {
        return this.mReportingConfigVersion.getValue();
    }

    /**
     * @return boolean that decides whether per fragment metrics to be captured for record
     */
    public boolean reportPerFragmentMetricsOnDownload() {
        return this.mReportPerFragmentMetricsOnDownload.getValue();
    }

    public TimeSpan getTimeIntervalToEnsureStableBitrate() {
        return this.mIntervalToEnsureStableBitrateInSeconds.getValue();
    }

    /**
     * @return whether performance events should be throttled.
     */
    public boolean shouldThrottlePerformanceEvents() {
        return this.mShouldThrottlePerformanceEvents.getValue();
    }

    /**
     * Adding a flag to determine whether we should drop the SdkPlayer QoS events at Aggregation stage
     */
    public boolean shouldDropQoSEventsForSdkPlayer() {
        return this.mShouldDropQoSEventsForSdkPlayer.getValue();
    }
}
