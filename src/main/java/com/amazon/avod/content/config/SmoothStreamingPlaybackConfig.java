package com.amazon.avod.content.config;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.internal.JacksonJsonConfigurationValue;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.FragmentValidationMode;
import com.amazon.avod.content.smoothstream.StartAudioBitrateSelectionMode;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.streamstate.retentionpolicy.LiveRetentionPolicy;
import com.amazon.avod.content.urlvending.FailoverMap;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.util.DataUnit;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration for streaming and download playback.
 */
public class SmoothStreamingPlaybackConfig extends MediaConfigBase {
    /**
     * The only instance. The constructor is private, so every reader shares these configuration
     * values.
     */
    public static final SmoothStreamingPlaybackConfig INSTANCE = new SmoothStreamingPlaybackConfig();

    /**
     * The required cache size for resume playback in seconds.
     */
    private final TimeConfigurationValue mCacheRequiredForResume = newTimeConfigurationValue("rtw_minimumCacheRequiredForResumeInSec",
            TimeSpan.fromSeconds(8), TimeUnit.SECONDS);

    /**
     * The required cache size for "broadcast style" playback (such as DASH) in seconds.
     */
    private final TimeConfigurationValue mCacheRequiredForStreamingPlayback = newTimeConfigurationValue("rtw_minimumCacheRequiredForPlaybackInSec",
            TimeSpan.fromSeconds(6), TimeUnit.SECONDS);

    /**
     * The required cache size for starting LiveStreaming playback with dynamic ads in seconds.
     */
    private final TimeConfigurationValue mCacheRequiredForStreamingPlaybackForLiveWithDynamicAds = newTimeConfigurationValue("rtw_minimumCacheRequiredForPlaybackInSecAdInserted",
            TimeSpan.fromSeconds(6), TimeUnit.SECONDS);

    /**
     * The required cache size for starting LiveStreaming playback in seconds.
     */
    private final TimeConfigurationValue mCacheRequiredForStreamingPlaybackForLive = newTimeConfigurationValue("rtw_minimumCacheRequiredForPlaybackInSecLive",
            TimeSpan.fromSeconds(6), TimeUnit.SECONDS);

    /**
     * Maximum video bitrate to use while the buffer is empty.
     */
    private final ConfigurationValue<Integer> mMaxVideoBitrateWhenBufferEmpty = newIntConfigValue("heuristicsOverride_maxVideoBitrateWhenBufferEmpty", 700000);

    /**
     * The number of bytes at which a sample is considered to be too large.
     */
    private final ConfigurationValue<Integer> mMaximumSampleSizeBytes = newIntConfigValue("streaming_MaximumSampleSizeBytes", (int) DataUnit.MEGABYTES.toBytes(8f));

    /**
     * Audio stream used when download is initiated or smooth url does not
     * contain an audio stream
     */
    private final ConfigurationValue<String> mDefaultAudioStream = newStringConfigValue("streaming_DefaultAudioStream", AudioStreamType.AACL.getFourCC());

    /**
     * If true, we should make language options available to customers across all audio formats.
     */
    private final ConfigurationValue<Boolean> mAllowListingLanguagesAcrossAudioFormats = newBooleanConfigValue("streaming_allowListingLanguagesAcrossAudioFormats", true);

    /**
     * This feature flag controls whether the last bandwidth per AccessPoint should be stored and
     * used as the initial bandwidth when resuming playback.
     */
    private final ConfigurationValue<Boolean> mUseLastBandwidthForAccessPointOnResume = newBooleanConfigValue("streaming_UseLastBandwidthForAccessPoint", true);

    /**
     * The last resumable position, measured from the end of the content.
     */
    private final TimeConfigurationValue mLastResumablePositionFromEndOfContent = newTimeConfigurationValue("player_lastResumablePositionFromEndOfContent", TimeSpan.fromSeconds(15), TimeUnit.SECONDS);

    /**
     * The maximum size of the drive that will go in memory in Megabytes.
     */
    private final ConfigurationValue<Integer> mInMemoryDriveSizeInMb = newIntConfigValue("player_InMemoryDriveSizeInMb", 400);

    /**
     * The future buffer size seconds
     */
    private final ConfigurationValue<Integer> mStreamingFutureBufferSizeSeconds =
            newIntConfigValue("playback_streamingLookAheadBufferSizeInSeconds_3", 3 * 60);

    /**
     * The past buffer size seconds
     */
    private final ConfigurationValue<Integer> mStreamingPastBufferSizeSeconds =
            newIntConfigValue("playback_streamingLookBehindBufferSizeInSeconds", 60);

    /**
     * Per-fragment overhead estimates returned by getFragmentOverheadBytes: video 2200 bytes,
     * audio 1650 and subtitles 2000. Every other stream type counts 0.
     */
    private final ConfigurationValue<Integer> mVideoFragmentOverheadBytes = newIntConfigValue("playback_videoFragmentOverhead", 2200);
    private final ConfigurationValue<Integer> mAudioFragmentOverheadBytes = newIntConfigValue("playback_audioFragmentOverhead", 1650);
    private final ConfigurationValue<Integer> mSubtitleFragmentOverheadBytes = newIntConfigValue("playback_subtitleFragmentOverhead", 2000);

    /**
     * The number of prior bandwidth samples used to determine the smooth streaming "heartbeat"
     */
    private final ConfigurationValue<Integer> mBandwidthAverageCount = newIntConfigValue("playback_bandwidthAverageCount", 6);

    /**
     * Specifies how many segments need to be downloaded before a stats upload is
     * triggered.
     */
    private final ConfigurationValue<Integer> mSaveStatusEveryXFragment = newIntConfigValue("playback_saveStatsInterval", 10);

    /**
     * The required cache size for "progressive style" playback, in seconds.
     */
    private final ConfigurationValue<Integer> mRequiredCacheSizeForProgressivePlayback = newIntConfigValue("playback_requiredCacheSizeForPlaybackInSec", 10);

    /**
     * Extra disk space, in megabytes, accounted for by the content store.
     */
    private final ConfigurationValue<Integer> mDiskSpaceOverheadMegs = newIntConfigValue("playback_diskSpaceOverheadMegs", 50);

    /**
     * Defaults to 2 simultaneous requests.
     */
    private final ConfigurationValue<Integer> mConcurrentDownloadTaskNumberOfRequests =
            newIntConfigValue("download_concurrentDownloadTaskNumberOfRequests", 2);

    /**
     * Defaults to 30 failed retries before a fatal error.
     */
    private final ConfigurationValue<Integer> mNumberOfRetriesBeforeEndingProgressiveDownload =
            newIntConfigValue("download_numberOfRetriesBeforeFatalError", 30);

    /**
     * Starting bandwidth estimate, defaulting to 500 Kbps.
     */
    private final ConfigurationValue<Integer> mInitialBandwidthEstimateKbps =
            newIntConfigValue("playback_initialBandwidthEstimateKbps", 500);

    /**
     * Defaults to ITERATE_SAMPLES.
     */
    private final ConfigurationValue<FragmentValidationMode> mDownloadValidationMode =
            newEnumConfigValue("playback_downloadValidationMode", FragmentValidationMode.ITERATE_SAMPLES, FragmentValidationMode.class);

    /**
     * How long a process must 'sit' in download hoping to get the data before it times out.
     */
    private final TimeConfigurationValue mDownloadFixedFragmentTimeout =
            newTimeConfigurationValue("playback_downloadSlowFragmentDownloadTimeoutMilliseconds",
                    TimeSpan.MAX_VALUE, TimeUnit.MILLISECONDS);

    /**
     * The minimum length of time to wait on a fragment before entering the fragment yield state.
     */
    private final TimeConfigurationValue mStreamingMinFragmentTimeout =
            newTimeConfigurationValue("playback_streamingSlowFragmentDownloadTimeoutMilliseconds",
                    TimeSpan.fromSeconds(4), TimeUnit.MILLISECONDS);

    /**
     * The maximum length of time to wait on a fragment before entering the fragment yield state.
     */
    private final TimeConfigurationValue mStreamingMaxFragmentTimeout =
            newTimeConfigurationValue("playback_streamingMaxFragmentTimeoutMilliseconds",
                    TimeSpan.fromSeconds(30), TimeUnit.MILLISECONDS);

    /**
     *  A value between 0 and 1 which represents the percentage of the fragment time that the
     *  streaming mode is allowed to take before the streaming task yields.
     */
    private final ConfigurationValue<Float> mStreamingTimeoutScalingFactor =
            newFloatConfigValue("playback_streamingTimeoutScalingFactor", 0.15f);

    /**
     * The number of download attempts for an audio fragment before removing any timeout periods.
     */
    private final ConfigurationValue<Integer> mStreamingAudioMaxTriesBeforeRemovingTimeout =
            newIntConfigValue("playback_fragmentDownloadTriesBeforeRemovingTimeout", 5);

    /**
     * Defaults to 60 seconds.
     */
    private final TimeConfigurationValue mLogFragmentInfoAfterTime =
            newTimeConfigurationValue("playback_logFragmentAtDownloadTimeSeconds", TimeSpan.fromSeconds(60), TimeUnit.SECONDS);

    /**
     * Streaming retry backoff, defaulting to 100 ms. It is shared by STREAMING and LIVE_CACHE
     * sessions.
     */
    private final TimeConfigurationValue mStreamingRetryDelayBackoff =
            newTimeConfigurationValue("playback_retryDelayBackoffStreamingMilliseconds", TimeSpan.fromMilliseconds(100), TimeUnit.MILLISECONDS);

    /**
     * Download retry backoff, defaulting to 1000 ms. It is used by PROGRESSIVE_PLAYBACK, DOWNLOAD
     * and CONTENT_CACHE sessions.
     */
    private final TimeConfigurationValue mDownloadRetryDelayBackoff =
            newTimeConfigurationValue("playback_retryDelayBackoffDownloadMilliseconds", TimeSpan.fromMilliseconds(1000), TimeUnit.MILLISECONDS);

    /**
     * Upper bound on the progressive retry backoff, defaulting to 30 seconds.
     */
    private final TimeConfigurationValue mMaximumRetryDelay =
            newTimeConfigurationValue("playback_maximumRetryDelaySeconds", TimeSpan.fromSeconds(30), TimeUnit.SECONDS);

    /**
     * Defaults to 100 ms.
     */
    private final TimeConfigurationValue mPlayheadCorrectionThreshold =
            newTimeConfigurationValue("playback_playheadCorrectionThresholdMillis", TimeSpan.fromMilliseconds(100), TimeUnit.MILLISECONDS);

    /**
     * Defaults to true.
     */
    private final ConfigurationValue<Boolean> mIsFilebackedContentStoreMapNeeded =
            newBooleanConfigValue("playback_isFilebackedContentStoremMapNeeded", true);

    /**
     * Enables or disables the in memory drive code path.
     */
    private final ConfigurationValue<Boolean> mIsInMemoryDriveEnabled = newBooleanConfigValue("player_IsInMemoryDriveEnabled_3", false);

    /**
     * Feature flag for using the DASH fragment parser to parse Smooth Streaming fragments.
     */
    private final ConfigurationValue<Boolean> mUseDashFragmentParserForSmoothStreams = newBooleanConfigValue("playback_useDashFragmentParserForSmoothStreams", false);

    /**
     * The maximum limit of native memory for storing fragments, per availability profile.
     */
    private final ConfigurationValue<Integer> mNativeMemoryAllocationMaxInMegabytes = new WhitelistBlacklistAvailabilityProfileConfig<>(
            "playback_nativeMemoryAllocationMaxInMegabytes_3",
            ThirdPartyConfigurationProfile.getInstance(),
            "HD_HEVC:400;HD:400;HDR:400;UHD_HDR:400",
            0,
            ProfileConfigParser.IntProfileResultParser.getResultParser(),
            false).asConfigValue();

    /**
     * The minimum limit of native memory for storing fragments, per availability profile.
     * See also {@link #mNativeMemoryAllocationRetryFallbackInMegabytes}.
     */
    private final ConfigurationValue<Integer> mNativeMemoryAllocationMinInMegabytes = new WhitelistBlacklistAvailabilityProfileConfig<>(
            "playback_nativeMemoryAllocationMinInMegabytes_3",
            ThirdPartyConfigurationProfile.getInstance(),
            "HD_HEVC:360;HD:360;HDR:360;UHD_HDR:360",
            0,
            ProfileConfigParser.IntProfileResultParser.getResultParser(),
            false).asConfigValue();

    /**
     * Amount of native memory to retry with when the initial allocation fails.
     */
    private final ConfigurationValue<Integer> mNativeMemoryAllocationRetryFallbackInMegabytes
            = newIntConfigValue("playback_nativeMemoryAllocationRetryFallbackInMegabytes_3", 10);

    /**
     * This boolean value decides if we need to reopen the library for vram while allocating
     * memory for native driver.
     */
    private final ConfigurationValue<Boolean> mNativeMemoryAllocationReopenVramLibrary =
            newBooleanConfigValue("playback_nativeMemoryAllocationReopenVramLibrary", false);

    /**
     * Heap allocator flags for VRAM.
     */
    private final ConfigurationValue<Integer> mHeapAllocatorFlags =
            newIntConfigValue("playback_heapAllocatorFlags_3", 1);

    /**
     * The Spill Ratio we are giving to the VRAM.
     */
    private final ConfigurationValue<Integer> mHeapSpillRatioInPercents =
            newIntConfigValue("playback_heapSpillRatioInPercents_3", 20);

    /**
     * Fragmentation Headroom value for VRAM.
     */
    private final ConfigurationValue<Integer> mHeapFragmentationHeadroomInPercents =
            newIntConfigValue("playback_heapFragmentationHeadroomInPercents", 6);

    /**
     * This field controls whether native memory allocation failures should be fatal.
     */
    private final ConfigurationValue<Boolean> mShouldFatalOnNativeMemAllocFailures
            = newBooleanConfigValue("playback_shouldFatalOnNativeMemAllocFailures", false);

    /**
     * This number represents the number of manifest download tries for Vod contents.
     */
    private final ConfigurationValue<Integer> mManifestDownloadTries = newIntConfigValue("playback_manifestDownloadTries", 6);

    /**
     * This number represents the number of manifest download tries for Live contents.
     */
    private final ConfigurationValue<Integer> mLiveManifestDownloadTries = newIntConfigValue("playback_liveManifestDownloadTries", 30);

    /**
     * Maximum time allotted to download the manifest.
     */
    private final TimeConfigurationValue mManifestDownloadTimeout = newTimeConfigurationValue("playback_manifestDownloadTimeoutMillis",
            TimeSpan.fromMilliseconds(10000), TimeUnit.MILLISECONDS);

    /**
     * This section represents the Manifest download timeout in case of Live Contents.
     */
    private final TimeConfigurationValue mLiveManifestDownloadTimeout = newTimeConfigurationValue("playback_LivemanifestDownloadTimeoutMillis",
            TimeSpan.fromMilliseconds(10000), TimeUnit.MILLISECONDS);

    /**
     * This configuration is used to allow / disallow compression in manifest requests.
     */
    private final ConfigurationValue<Boolean> mManifestDownloadAllowCompression = newBooleanConfigValue("playback_manifestDownloadAllowCompression", true);

    /**
     * true/false flag for enabling exponential backoff for retry
     */
    private final ConfigurationValue<Boolean> mIsManifestRetryWithExponentialBackoffAllowed = newBooleanConfigValue("playback_isManifestRetryWithExponentialBackoffAllowed", true);

    /**
     * Minimum time between two retries while downloading manifest
     */
    private final TimeConfigurationValue mManifestDownloadRetryMinBackoffMillis = newTimeConfigurationValue("playback_manifestDownloadRetryMinBackoffMillis",
            TimeSpan.fromMilliseconds(100), TimeUnit.MILLISECONDS);

    /**
     * Maximum time between two retries while downloading manifest
     */
    private final TimeConfigurationValue mManifestDownloadRetryMaxBackoffMillis = newTimeConfigurationValue("playback_manifestDownloadRetryMaxBackoffMillis",
            TimeSpan.fromMilliseconds(3000), TimeUnit.MILLISECONDS);

    /**
     * Growth factor to calculate backoff period between successive retries while downloading manifest
     */
    private final ConfigurationValue<Float> mManifestDownloadRetryBackoffGrowthFactor = newFloatConfigValue("playback_manifestDownloadRetryBackoffGrowthFactor", 2.0f);

    /**
     * Enabling this flag restarts a cancelled in progress playback on manifest download retry failure
     */
    private final ConfigurationValue<Boolean> mIsPlayerRestartForManifestDownloadFailureAllowed = newBooleanConfigValue("playback_isPlayerRestartForManifestDownloadFailureAllowed", true);

    /**
     * The number of retries used to download Pssh Fragment
     */
    private final ConfigurationValue<Integer> mPsshFragmentDownloadTries = newIntConfigValue("playback_psshFragmentDownloadTries", 6);

    /**
     * Allow us to configure the time a download task can take to download a Pssh Fragment before
     * failing the fragment download.
     */
    private final TimeConfigurationValue mPsshFragmentDownloadTimeout = newTimeConfigurationValue(
            "playback_psshFragmentDownloadTimeoutMillis", TimeSpan.MAX_VALUE, TimeUnit.MILLISECONDS);

    /**
     * Flags passed to the DASH parser.
     */
    private final ConfigurationValue<Integer> mDashParserFlags = newIntConfigValue("playback_dashParserFlags", 0);

    /**
     * Config to guard against change in protocol which changes unsigned composition time offset to signed.
     */
    private final ConfigurationValue<Boolean> mShouldSupportSignedCompositionTimeOffset =
            newBooleanConfigValue("playback_shouldSupportSignedCompositionTimeOffset", false);

    /**
     * The fragment repair is enabled on the WAN.
     */
    private final ConfigurationValue<Boolean> mFragmentRepairEnabledOnWAN = newBooleanConfigValue("playback_fragmentRepairEnabledOnWAN", true);

    /**
     * Whether HTTPS fallback is allowed.
     */
    private final ConfigurationValue<Boolean> mIsHttpsFallbackAllowed = newBooleanConfigValue("playback_isHttpsFallbackAllowed", true);

    /**
     * Subtitle fragments need to be available for this long before consumption through the subtitle consumer.
     */
    private final TimeConfigurationValue mSubtitleLeadTime = newTimeConfigurationValue("live_subtitleLeadTime",
            TimeSpan.fromMilliseconds(500), TimeUnit.MILLISECONDS);

    /**
     * Defaults to false.
     */
    private final ConfigurationValue<Boolean> mEncodedDashManifest =
            newBooleanConfigValue("playback_requestEncodedDashManifest", false);

    /**
     * Whether the player reports invalid resolution switches.
     */
    private final ConfigurationValue<Boolean> mReportInvalidResolutionSwitch =
            newBooleanConfigValue("qos_ReportInvalidResolutionSwitch", true);

    /**
     * The amount of time by which the audio and video download processes are allowed to be offset.
     */
    private final TimeConfigurationValue mDashAudioVideoDownloadSynchronizationThreshold =
            newTimeConfigurationValue("playback_dashAudioVideoDownloadSynchronizationThreshold", TimeSpan.fromSeconds(10), TimeUnit.SECONDS);

    /**
     * The maximum amount of time to wait for fixed bitrate DASH downloads.
     */
    private final TimeConfigurationValue mDashFixedBitrateDownloadTimeout =
            newTimeConfigurationValue("playback_dashFixedBitrateDownloadTimeout", TimeSpan.fromSeconds(120), TimeUnit.SECONDS);

    /**
     * The timeout to wait until stopping the DashDownloader thread.
     */
    private final TimeConfigurationValue mStopDashDownloaderTimeout =
            newTimeConfigurationValue("playback_stopDashDownloaderTimeout", TimeSpan.fromMilliseconds(300), TimeUnit.MILLISECONDS);

    /**
     * Use lower audio bitrates to decrease user's data usage on the network
     */
    private final ConfigurationValue<Boolean> mShouldSelectLowerAudioBitrates =
            newBooleanConfigValue("playback_useLowerAudioBitrates", false);

    /**
     * Mode used to select the starting audio bitrate.
     */
    private final ConfigurationValue<StartAudioBitrateSelectionMode> mStartAudioBitrateSelectionMode =
            newEnumConfigValue("playback_audioStartBitrateSelectionMode", StartAudioBitrateSelectionMode.AUDIO_FORMAT_BASED, StartAudioBitrateSelectionMode.class);

    /**
     * Config to set fixed static audio bitrate.
     */
    private final ConfigurationValue<Integer> mFixedStaticAudioBitrate =
            newIntConfigValue("playback_fixedStaticAudioStartBitrate", 0);

    /**
     * This config will decide the extra memory that we will reserve for memstore.
     */
    private final ConfigurationValue<Integer> mMemstoreReservedMemoryInMegaBytes =
            newIntConfigValue("playback_memstoreReservedMemoryInMegaBytes", 10);

    /**
     * Config to enable/disable audio adaptation set switching.
     */
    private final ConfigurationValue<Boolean> mAudioAdaptationSetSwitchingEnabled =
            newBooleanConfigValue("playback_audioAdaptationSetSwitchingEnabled", true);

    /**
     * Defaults to true.
     */
    private final ConfigurationValue<Boolean> mHeuristicsDownloadControlsEnabled =
            newBooleanConfigValue("playback_heuristicsDownloadControlsEnabled", true);

    /**
     * Limits the number of parallel (concurrent) auxiliary downloads.
     */
    private final ConfigurationValue<Integer> mMaxAuxiliaryConcurrentRequests =
            newIntConfigValue("auxiliaryDownload_maxAuxiliaryConcurrentRequests", 1);

    /**
     * The number of auxiliary requests cancelled per round of adjustment.
     */
    private final ConfigurationValue<Integer> mMaxAuxiliaryRequestsCancellation =
            newIntConfigValue("auxiliaryDownload_maxAuxiliaryRequestsCancellation", 3);

    /**
     * Defines bandwidth threshold (in Kbps) before any auxiliary download can start.
     */
    private final ConfigurationValue<Integer> mMinBandwidthToStartAuxiliaryDownloadKbps =
            newIntConfigValue("auxiliaryDownload_minBandwidthToStartAuxiliaryDownloadKbps", 800);

    /**
     * Defines bandwidth threshold (in Kbps) below which auxiliary downloads should not continue.
     */
    private final ConfigurationValue<Integer> mMinBandwidthToMaintainAuxiliaryDownloadKbps =
            newIntConfigValue("auxiliaryDownload_minBandwidthToMaintainAuxiliaryDownloadKbps", 0);

    /**
     * Defines buffer fullness threshold (in seconds) before any auxiliary download can start.
     */
    private final ConfigurationValue<Integer> mMinBufferFullnessToStartAuxiliaryDownloadSeconds =
            newIntConfigValue("auxiliaryDownload_minBufferFullnessToStartAuxiliaryDownloadSeconds", 40);

    /**
     * Defines buffer fullness threshold (in seconds) below which auxiliary downloads should not continue.
     */
    private final ConfigurationValue<Integer> mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds =
            newIntConfigValue("auxiliaryDownload_minBufferFullnessToMaintainAuxiliaryDownloadSeconds", 20);

    /**
     * Config for the audio adaptation set selection mode.
     */
    private final ConfigurationValue<String> mAudioAdaptationSetSelectionMode =
            newStringConfigValue("audioSelection_audioAdaptationSetSelectionMode", "LEGACY");

    /**
     * Flag for dynamic front buffer sizing in live streaming.
     */
    private final ConfigurationValue<Boolean> mUseDynamicFrontBufferForLiveStreaming =
            newBooleanConfigValue("playback_useDynamicFrontBufferForLiveStreaming", true);

    /**
     * Config to enable Live Retention Policy config values other than defaults.
     */
    private final ConfigurationValue<Boolean> mIsLiveRetentionPolicyConfigEnabled =
            newBooleanConfigValue("playback_isLiveRetentionPolicyConfigEnabled_1", false);

    /**
     * Config to configurable LiveRetentionPolicy
     */
    private final ConfigurationValue<LiveRetentionPolicy> mLiveRetentionPolicy =
            newEnumConfigValue("playback_liveRetentionPolicy", LiveRetentionPolicy.ASCENDING_LIVE_EDGE_SLIDING_WINDOW, LiveRetentionPolicy.class);

    /**
     * Feature flag to toggle debug log in LiveRetention code
     */
    private final ConfigurationValue<Boolean> mIsLiveRetentionPolicyDebugLogEnabled =
            newBooleanConfigValue("playback_isLiveRetentionPolicyDebugLogEnabled", true);

    /**
     * Defaults to true, so the baseline fragment is deleted once the upgrade has downloaded.
     */
    private final ConfigurationValue<Boolean> mDeleteBaselineAfterDownloadingUpgradeInLiveStreaming =
            newBooleanConfigValue("live_deleteBaselineAfterDownloadingUpgradeInLiveStreaming", true);

    /**
     * Head padding for single fragment content store consumption.
     */
    private final ConfigurationValue<Integer> mSingleFragmentContentStoreConsumptionHeadPadding =
            newIntConfigValue("live_singleFragmentContentStoreConsumptionHeadPadding", 1);

    /**
     * Feature flag to toggle info only debug logging during download tasks
     */
    private final ConfigurationValue<Boolean> mContentDebugInfoEnabled = newBooleanConfigValue("playback_contentDebugInfoEnabled", true);

    /**
     * Feature flag to enable detailed debug logging during download tasks
     */
    private final ConfigurationValue<Boolean> mDetailedContentDebugInfoEnabled = newBooleanConfigValue("playback_detailedContentDebugInfoEnabled", false);

    /**
     * Defaults to true.
     */
    private final ConfigurationValue<Boolean> mEnableFragmentBasedAudioStreamSelectionForProgressivePlayback = newBooleanConfigValue("playback_enableFragmentBasedAudioStreamSelectionForProgressivePlayback", true);

    /**
     * Feature flag to toggle whether the manifest should be validated
     */
    private final ConfigurationValue<Boolean> mManifestValidationEnabled = newBooleanConfigValue("playback_manifestValidationEnabled", true);

    /**
     * If enabled, audio fragment is consumed exactly as video fragment would except in live.
     */
    private final ConfigurationValue<Boolean> mConsumeExactAudioFragment =
            newBooleanConfigValue("playback_consumeExactAudioFragment", true);

    /**
     * Enables periodic manifest refresh for legacy live streams.
     */
    private final ConfigurationValue<Boolean> mMultiPeriodManifestSupportForLegacyLiveStreamsEnabled = newBooleanConfigValue("playback_periodicManifestRefreshForLegacyLiveStreamsEnabled", false);

    /**
     * Manifest refresh becomes allowed once there is less than the given threshold left in the
     * live stream.
     */
    private final ConfigurationValue<Integer> mMinUpdatePeriodToEnableManifestRefreshThresholdMillis =
            newIntConfigValue("playback_minUpdatePeriodToEnableManifestRefreshThresholdMillis", 20000);

    /**
     * Read only when no playback experience is given; see
     * isFailoverManagerBasedCDNSwitchingEnabled. Defaults to false.
     */
    private final ConfigurationValue<Boolean> mIsFailoverManagerBasedCDNSwitchingEnabled =
            newBooleanConfigValue("playback_isFailoverManagerBasedCDNSwitchingEnabled_2", false);

    /**
     * Feature flag to toggle offset of the fragment end time for gaps or overlaps between fragments.
     */
    private final ConfigurationValue<Boolean> mIsOffsetForFragmentGapOrOverlapEnabled =
            newBooleanConfigValue("playback_isOffsetForFragmentGapOrOverlapEnabled", true);

    /**
     * Threshold parameter for gap calculation in between fragments
     */
    private final TimeConfigurationValue mFragmentGapOrOverlapThresholdMillis =
            newTimeConfigurationValue("playback_fragmentGapOrOverlapThresholdMillis", TimeSpan.fromMilliseconds(1), TimeUnit.MILLISECONDS);

    /**
     * Threshold parameter for reporting any gap or overlap in between fragments
     */
    private final TimeConfigurationValue mFragmentGapOrOverlapReportingThresholdMillis =
            newTimeConfigurationValue("playback_fragmentGapOrOverlapReportingThresholdMillis", TimeSpan.fromMilliseconds(500), TimeUnit.MILLISECONDS);

    /**
     * Flag to enable the fix for ads Audio fragment rounding issue
     */
    private final ConfigurationValue<Boolean> mIsAdAudioFragmentRoundingFixEnabled =
            newBooleanConfigValue("playback_isAdAudioFragmentRoundingFixEnabled", false);

    /**
     * Allows force snipping an incoming fragment that overlaps previously downloaded fragments.
     */
    private final ConfigurationValue<Boolean> mForceSnipOverlappedFragments =
            newBooleanConfigValue("playback_forceSnipOverlappedFragments",
                    true);

    /**
     * Whether the fragment url is added to the sample holder.
     */
    private final ConfigurationValue<Boolean> mAddFragmentUrlToSampleHolder =
            newBooleanConfigValue("playback_addFragmentUrlToSampleHolder",
                    true);

    /**
     * FeatureFlag for failoverManagerBasedCDNSwitching when a playback experience is given.
     */
    private final ConfigurationValue<Boolean> mIsFailoverManagerBasedCDNSwitchingEnabledTNF = newBooleanConfigValue("playback_isFailoverManagerBasedCDNSwitchingEnabled_TNF", true);

    /**
     * JSON-valued config. FailoverMap.getDefaultInstance() is supplied as the default, and the
     * value is parsed with FailoverMap.Parser through the SERVER config editor.
     */
    private final JacksonJsonConfigurationValue<FailoverMap> mFailoverMap = new JacksonJsonConfigurationValue<>(
            "playback_failoverMap_2",
            FailoverMap.getDefaultInstance(),
            FailoverMap.class,
            ConfigRegistry.getInstance().getConfigEditor(ConfigType.SERVER),
            new FailoverMap.Parser());

    /**
     * Config to control ready to watch delta percentage for single file downloads
     */
    private final ConfigurationValue<Integer> mSingleFileReadyToWatchDeltaPercentage =
            newIntConfigValue("playback_singleFileReadyToWatchDeltaPercentage", 0);

    /**
     * Config feature flag to skip notifying audio quality change updates for customers
     */
    private final ConfigurationValue<Boolean> mSkipAudioQualityChangeUpdates =
            newBooleanConfigValue("playback_skipAudioQualityChangeUpdates", false);

    /**
     * Cell to override number of manifest refresh threads per device profile.
     */
    private final ConfigurationValue<Integer> mManifestRefreshThreads = newIntConfigValue("playback.contentsession.manifestRefreshThreads", 2);

    /**
     * Used to validate the pssh box before using it for playback.
     */
    private final ConfigurationValue<Boolean> mValidateProtectionHeaderBeforeUsing =
            newBooleanConfigValue("playback_validateProtectionHeaderBeforeUsing", true);

    /*
     * Config to enable VOD pssh fetching from init fragment
     */
    private final ConfigurationValue<Boolean> mShouldFetchVodPsshFromInitFragment =
            newBooleanConfigValue("streaming_shouldFetchVodPsshFromInitFragment", false);

    /*
     * Config to enable legacy performance monitor for VOD contents
     */
    private final ConfigurationValue<Boolean> mShouldUseLegacyPerformanceMonitorVOD =
            newBooleanConfigValue("playback_useLegacyPerformanceMonitorVOD", true);

    /*
     * Config to enable legacy performance monitor for live contents
     */
    private final ConfigurationValue<Boolean> mShouldUseLegacyPerformanceMonitorLive =
            newBooleanConfigValue("playback_useLegacyPerformanceMonitorLive", false);

    /*
     * Config to use manifest content store
     */
    private final ConfigurationValue<Boolean> mShouldUseManifestContentStore =
            newBooleanConfigValue("playback_useManifestContentStore", true);

    /**
     * Cell to enable use of MultiPeriod manifest for segment template based MPEGDash manifests.
     */
    private final ConfigurationValue<Boolean> mUseMultiPeriodForSegmentTemplateBasedManifest = newBooleanConfigValue("playback_useMultiPeriodForSegmentTemplateBasedManifest", true);

    /*
     * Config to modify default audio language for Multiperiod
     */
    private final ConfigurationValue<String> mDefaultAudioLanguageMultiPeriod = newStringConfigValue("default_audioLanguageForMultiperiod", "eng");

    /**
     * Config to enable check on minimal number of video, audio bit rate streams in each content period.
     */
    private final ConfigurationValue<Boolean> mShouldValidateMinimalStreamCountPerPeriod = newBooleanConfigValue("playback_shouldValidateMinimalStreamCountPerPeriod", true);

    /**
     * Config to enable correct audio stream boundary calculation
     */
    private final ConfigurationValue<Boolean> mCorrectAudioStreamBoundaries =
            newBooleanConfigValue("playback_correctAudioStreamBoundaries", true);

    /**
     * Flag used to enable use of Native memory to store Manifests Data.
     */
    private final ConfigurationValue<Boolean> mShouldUseNativeMemoryForManifest =
            newBooleanConfigValue("playback_shouldUseNativeMemoryForManifest", true);

    /**
     * Control whether to honor or ignore client's audio stream bitrate preference.
     */
    private final ConfigurationValue<Boolean> mShouldHonorClientStreamPreference =
            newBooleanConfigValue("playback_shouldHonorClientStreamPreference", true);

    /**
     * Heuristic algorithm config for VOD
     */
    private final ConfigurationValue<HeuristicAlgorithm> mHeuristicAlgorithmVOD =
            newEnumConfigValue("playback_heuristicAlgorithmVOD", HeuristicAlgorithm.MAGNITUDE, HeuristicAlgorithm.class);

    /**
     * Heuristic algorithm config for live
     */
    private final ConfigurationValue<HeuristicAlgorithm> mHeuristicAlgorithmLive =
            newEnumConfigValue("playback_heuristicAlgorithmLive", HeuristicAlgorithm.SHORT_BUFFER, HeuristicAlgorithm.class);

    /**
     * Live cache buffer look-ahead in seconds.
     */
    private final TimeConfigurationValue mLiveCacheBufferLookAhead =
            newTimeConfigurationValue("liveCache_bufferLookAheadSeconds", TimeSpan.fromSeconds(10), TimeUnit.SECONDS);

    /**
     * Live cache buffer look-behind in seconds.
     */
    private final TimeConfigurationValue mLiveCacheBufferLookBehind =
            newTimeConfigurationValue("liveCache_bufferLookBehindSeconds", TimeSpan.fromSeconds(10), TimeUnit.SECONDS);

    /**
     * The ticker interval for the cache refresh cycle. This config can be useful to control how frequently
     * Live Cache prefetches data.
     */
    private final TimeConfigurationValue mLiveCacheTickerInterval =
            newTimeConfigurationValue("liveCache_tickerIntervalMillis", TimeSpan.fromMilliseconds(100), TimeUnit.MILLISECONDS);

    /**
     * The priority tier for LiveCache requests.
     */
    private final ConfigurationValue<PriorityTier> mLiveCacheRequestPriorityTier =
            newEnumConfigValue("liveCache_requestPriorityTier", PriorityTier.SECONDARY, PriorityTier.class);

    /**
     * Flag to use optimized cleaning of out of window fragments.
     */
    private final ConfigurationValue<Boolean> mUseOptimizedCleaningOutOfWindowFragments =
            newBooleanConfigValue("playback_useOptimizedCleaningOutOfWindowFragments", true);

    /**
     * Flag to enable cleaning out of window fragments before download.
     */
    private final ConfigurationValue<Boolean> mShouldCleanOutOfWindowFragmentsBeforeDownload =
            newBooleanConfigValue("playback_shouldCleanOutOfWindowFragmentsBeforeDownload", true);

    /**
     * Private so that INSTANCE stays the single instance. All fields are initialized in
     * declaration order as it runs.
     */
    private SmoothStreamingPlaybackConfig() {}

    /**
     * The maximum number of bytes a sample can hold
     */
    public int getMaximumSampleSizeInBytes() {
        // Defaults to 8 megabytes as converted by DataUnit and cast to int.
        return mMaximumSampleSizeBytes.getValue();
    }

    /**
     * Defaults to the AACL FourCC.
     */
    public String getAudioStream() {
        return mDefaultAudioStream.getValue();
    }

    public boolean allowListingLanguagesAcrossAudioFormats() {
        return mAllowListingLanguagesAcrossAudioFormats.getValue();
    }

    public boolean useLastBandwidthForAccessPointOnResume() {
        return mUseLastBandwidthForAccessPointOnResume.getValue();
    }

    /**
     * The last resumable position, measured from the end of the content.
     */
    public TimeSpan getLastResumablePositionFromEndOfContent() {
        // Defaults to 15 seconds before the end of the content.
        return mLastResumablePositionFromEndOfContent.getValue();
    }

    /**
     * Returns the maximum size of the in memory drive as configured by the In Memory Drive Size
     * Config.
     */
    public int getInMemoryDriveSizeInMb() {
        // Defaults to 400 MB. It is used only when the in-memory drive is enabled, which is false
        // by default.
        return mInMemoryDriveSizeInMb.getValue();
    }

    /**
     * Returns the number of seconds to buffer ahead for the stream.
     *
     * @param heuristics
     *          The current heuristics. Its forward buffer length is used when a heuristics
     *          playback config is present.
     * @return The number of seconds to buffer ahead by.
     */
    public int getStreamingFutureBufferSizeSeconds(@Nullable final Heuristics heuristics) {
        // A non-null Heuristics object without a playback config still falls back to the
        // configured value. The default is 3 * 60 = 180 seconds.
        if (heuristics != null && heuristics.getHeuristicsPlaybackConfig() != null) {
            return heuristics.getHeuristicsPlaybackConfig().getForwardBufferLengthSeconds();
        }
        return mStreamingFutureBufferSizeSeconds.getValue();
    }

    /**
     * Returns the number of seconds to keep in the past for the stream.
     *
     * @param heuristics
     *          The current heuristics. Its backward buffer length is used when a heuristics
     *          playback config is present.
     * @return The number of seconds to keep behind the playhead.
     */
    public int getStreamingPastBufferSizeSeconds(@Nullable final Heuristics heuristics) {
        // Same precedence as the future buffer. The configured fallback defaults to 60 seconds
        // behind the playhead.
        if (heuristics != null && heuristics.getHeuristicsPlaybackConfig() != null) {
            return heuristics.getHeuristicsPlaybackConfig().getBackwardBufferLengthSeconds();
        }
        return mStreamingPastBufferSizeSeconds.getValue();
    }

    /**
     * Returns the estimated overhead per fragment.
     *
     * @param streamType The type of stream for which to get the fragment overhead; 0 for types
     *                   other than video, audio and subtitles.
     */
    public int getFragmentOverheadBytes(final StreamType streamType) {
        // Switching on a null StreamType throws a NullPointerException. Any non-null type other
        // than the three below costs 0 bytes.
        switch (streamType) {
            case VIDEO:
                return mVideoFragmentOverheadBytes.getValue();
            case AUDIO:
                return mAudioFragmentOverheadBytes.getValue();
            case SUBTITLES:
                return mSubtitleFragmentOverheadBytes.getValue();
            default:
                return 0;
        }
    }

    /**
     * This determines the number of download cycles that we want to use to do our average.
     * So, this is the window size for the number of segments to average them together for the
     * bandwidth estimator.
     *
     * @return
     * The Number of segments to use for bandwidth averages.
     */
    public int getBandwidthAverageCount() {
        // Defaults to the last 6 bandwidth samples.
        return mBandwidthAverageCount.getValue();
    }

    /**
     * The number of fragments to download at a time before save is called on the stats
     * object.
     * @return The number of fragments to fetch before upload
     */
    public int getSaveStatusInterval() {
        // Defaults to every 10 fragments.
        return mSaveStatusEveryXFragment.getValue();
    }

    /**
     * The minimum required buffer for playback to begin for broadcast style playback.
     *
     * @param heuristics
     *          The current heuristics' BufferFullnessForPlaybackStartSeconds will be used if
     *          available and present.
     * @return
     * The number of seconds required before streaming can start
     */
    @Nonnull
    public TimeSpan getRequiredCacheSizeForStreamingPlayback(@Nullable final Heuristics heuristics) {
        // When a heuristics playback config is present, its start threshold replaces the
        // configured value entirely. It is given as whole seconds and converted to a TimeSpan.
        // Unlike the flag-based overload, this one ignores live and dynamic-ad status.
        if (heuristics != null && heuristics.getHeuristicsPlaybackConfig() != null) {
            TimeSpan bufferFullnessFromStreamConfiguration =
                    TimeSpan.fromSeconds(heuristics.getHeuristicsPlaybackConfig()
                            .getBufferFullnessForPlaybackStartSeconds());
            return bufferFullnessFromStreamConfiguration;
        }

        // The fallback is the general streaming key only. The live and ad-inserted keys are never
        // consulted on this path.
        return getRequiredCacheSizeForStreamingPlayback();
    }

    /**
     * The minimum required buffer for playback to begin for broadcast style playback.
     *
     * @param heuristics The current heuristic. The required buffer may be sent by heuristics
     *                   configuration on an as-necessary basis.
     * @param isLiveWithDynamicAds
     *          A boolean to determine the amount of live buffering being asserted.
     * @param isLive
     *          A boolean to help determine when live buffering should be applied.
     * @return
     * The number of seconds required before streaming can start
     */
    @Nonnull
    public TimeSpan getRequiredCacheSizeForStreamingPlayback(@Nullable final Heuristics heuristics, final boolean isLiveWithDynamicAds, final boolean isLive) {
        // Heuristics are used only when both the heuristics and their playback config are
        // non-null. The two flags are then passed through to the heuristics config, and none of
        // the three configured keys is read. Otherwise this delegates to the flag-based overload
        // below.
        if (heuristics != null && heuristics.getHeuristicsPlaybackConfig() != null) {
            final TimeSpan bufferFullnessFromStreamConfiguration = TimeSpan.fromSeconds(heuristics.getHeuristicsPlaybackConfig()
                    .getBufferFullnessForPlaybackStartSeconds(isLiveWithDynamicAds, isLive));
            return bufferFullnessFromStreamConfiguration;
        }

        return getRequiredCacheSizeForStreamingPlayback(isLiveWithDynamicAds, isLive);
    }

    /**
     * This is the cache size required to start streaming at the beginning.
     *
     * @return
     * The cache size required to start streaming at the beginning.
     */
    @VisibleForTesting
    TimeSpan getRequiredCacheSizeForStreamingPlayback() {
        // Reads only the general key, without heuristics or live handling.
        return mCacheRequiredForStreamingPlayback.getValue();
    }

    /**
     * This is the cache size required to start streaming at the beginning.
     *
     * @param isLiveWithDynamicAds
     *          A boolean to determine the amount of live buffering required.
     * @param isLive
     *          A boolean to help determine when live buffering should be applied.
     * @return
     * The number of seconds required to start streaming.
     */
    @Nonnull
    @VisibleForTesting
    public TimeSpan getRequiredCacheSizeForStreamingPlayback(final boolean isLiveWithDynamicAds, final boolean isLive) {
        final TimeSpan minimumAmountOfCacheRequiredForStreaming;

        // isLiveWithDynamicAds is checked before isLive. When both are true, the ad-inserted value
        // wins and isLive is ignored. When both are false, the general key is used. All three
        // default to 6 seconds, so the order only matters once the values differ.
        if (isLiveWithDynamicAds) {
            minimumAmountOfCacheRequiredForStreaming = mCacheRequiredForStreamingPlaybackForLiveWithDynamicAds.getValue();
        } else if (isLive) {
            minimumAmountOfCacheRequiredForStreaming = mCacheRequiredForStreamingPlaybackForLive.getValue();
        } else {
            minimumAmountOfCacheRequiredForStreaming = mCacheRequiredForStreamingPlayback.getValue();
        }

        return minimumAmountOfCacheRequiredForStreaming;
    }

    /**
     * This is the cache size required to start streaming for LiveStream
     *
     * @return
     * The cache size required to start streaming when consuming live stream
     */
    @Nonnull
    @VisibleForTesting
    public TimeSpan getRequiredCacheSizeForStreamingPlaybackForLive() {
        // Reads only the live key, without heuristics or the dynamic-ad key.
        return mCacheRequiredForStreamingPlaybackForLive.getValue();
    }

    /**
     * This is the cache size required to start streaming for LiveStream with Dynamic Ad Insertion
     *
     * @return
     * The cache size required to start streaming when consuming live stream with Dynamic Ad Insertion
     */
    @Nonnull
    public TimeSpan getRequiredCacheSizeForStreamingPlaybackForLiveWithDynamicAd() {
        // Reads only the dynamic-ad live key, without heuristics.
        return mCacheRequiredForStreamingPlaybackForLiveWithDynamicAds.getValue();
    }

    /**
     * The minimum required buffer for playback to resume.
     *
     * @param heuristics The current heuristic. The required buffer may be sent by heuristics
     *                          configuration on an as-necessary basis.
     * @return
     * The number of seconds required before resume
     */
    @Nonnull
    public TimeSpan getRequiredCacheSizeForResume(@Nullable final Heuristics heuristics) {
        // Heuristics take precedence here as well. The configured fallback defaults to 8 seconds,
        // which is 2 seconds more than the 6-second start thresholds.
        if (heuristics != null && heuristics.getHeuristicsPlaybackConfig() != null) {
            return TimeSpan.fromSeconds(heuristics.getHeuristicsPlaybackConfig()
                    .getBufferFullnessForPlaybackResumeSeconds());
        }

        return mCacheRequiredForResume.getValue();
    }

    /**
     * The required cache size to start playback for progressive style playback, in seconds.
     */
    public TimeSpan getRequiredCacheSizeForProgressivePlayback() {
        // The value is stored as whole seconds and converted here; the default 10 becomes a
        // 10-second TimeSpan.
        return TimeSpan.fromSeconds(mRequiredCacheSizeForProgressivePlayback.getValue());
    }

    /**
     * Overhead buffer for the content store.
     *
     * @return Disk space in MB.
     */
    public int getDiskSpaceOverheadMegs() {
        // Defaults to 50 MB.
        return mDiskSpaceOverheadMegs.getValue();
    }

    /**
     * @return the number of simultaneous download requests across all downloading content sessions.
     */
    public int getConcurrentDownloadTaskNumberOfRequests() {
        // Defaults to 2.
        return mConcurrentDownloadTaskNumberOfRequests.getValue();
    }

    /**
     * @return the number of retries of failed fragment downloads that initiates a fatal error on
     * progressive download content session types.
     */
    public int getNumberOfRetriesBeforeEndingProgressiveDownload() {
        // Defaults to 30.
        return mNumberOfRetriesBeforeEndingProgressiveDownload.getValue();
    }

    /**
     * @return the maximum video bitrate to use while the buffer is empty.
     */
    public int getMaxVideoBitrateWhenBufferEmpty() {
        // Defaults to 700000.
        return mMaxVideoBitrateWhenBufferEmpty.getValue();
    }

    /**
     * This method provides an overall initial estimate for bandwidth.
     */
    public int getInitalBandwidthEstimateKbps() {
        // Defaults to 500 Kbps.
        return mInitialBandwidthEstimateKbps.getValue();
    }

    /**
     * If fragment exceeds this time, log the fragment information.
     */
    public TimeSpan getLogFragmentInfoAfterTime() {
        // Defaults to 60 seconds.
        return mLogFragmentInfoAfterTime.getValue();
    }

    /**
     * @param isLive true for LiveStream playback, else false.
     * @return number of download attempts that may be made for manifest downloads during playback
     */
    public int getNumberOfManifestDownloadTries(final boolean isLive) {
        // Live defaults to 30 tries and VOD to 6. The live count is larger because a live manifest
        // is fetched repeatedly while the stream runs.
        return isLive ? mLiveManifestDownloadTries.getValue() : mManifestDownloadTries.getValue();
    }

    /**
     * Whether the in memory drive is enabled.
     */
    public boolean isInMemoryDriveEnabled() {
        return mIsInMemoryDriveEnabled.getValue();
    }

    /**
     * Whether the DASH fragment parser is used for Smooth Streaming fragments.
     */
    public boolean getUseDashFragmentParserForSmoothStream() {
        return mUseDashFragmentParserForSmoothStreams.getValue();
    }

    /**
     * This method returns the maximum amount to memory that we should use in megabytes for fragment pooling.
     */
    public int getNativeMemoryAllocationMaxInMegabytes() {
        // The per-profile default is 400 MB for HD_HEVC, HD, HDR and UHD_HDR.
        return mNativeMemoryAllocationMaxInMegabytes.getValue();
    }

    /**
     * This method returns the minimum amount to memory that we should use in megabytes for fragment pooling.
     */
    public int getNativeMemoryAllocationMinInMegabytes() {
        // The per-profile default is 360 MB for the same four profiles, 40 MB below the maximum.
        return mNativeMemoryAllocationMinInMegabytes.getValue();
    }

    /**
     * This method returns the attempted amount of memory the device should use to
     * store fragments, in case the initial memory allocation for fragment store fails.
     */
    public int getNativeMemoryAllocationRetryFallbackInMegabytes() {
        // Defaults to 10 MB, far below the 360 to 400 MB of the primary allocation.
        return mNativeMemoryAllocationRetryFallbackInMegabytes.getValue();
    }

    /**
     * This method returns a boolean value on whether to reopen vram library
     * while attempting memory allocation.
     */
    public boolean getNativeMemoryAllocationReopenVramLibrary() {
        return mNativeMemoryAllocationReopenVramLibrary.getValue();
    }

    /** Returns the configured heap allocator flags for VRAM */
    public int getHeapAllocatorFlags() {
        // Defaults to 1.
        return mHeapAllocatorFlags.getValue();
    }

    /** Returns the configured spill ratio in percentage for VRAM */
    public int getHeapSpillRatioInPercents() {
        // Defaults to 20 percent.
        return mHeapSpillRatioInPercents.getValue();
    }

    /** Returns the configured fragmentation headroom for VRAM */
    public int getHeapFragmentationHeadroomInPercents() {
        // Defaults to 6 percent.
        return mHeapFragmentationHeadroomInPercents.getValue();
    }

    /**
     * This method returns a config value which controls whether native memory
     * allocation failures should cause fatal errors.
     */
    public boolean shouldFatalOnNativeMemAllocFailures() {
        return mShouldFatalOnNativeMemAllocFailures.getValue();
    }

    /**
     * This method returns the time allotted for downloading the manifest.
     *
     * @return manifest download timeout for manifest download
     */
    public TimeSpan getManifestDownloadTimeout() {
        // Defaults to 10 seconds, the same as the live timeout.
        return mManifestDownloadTimeout.getValue();
    }

    /**
     * This method returns the time allotted for downloading the manifest for Live contents.
     *
     * @return Manifest download timeout for live content.
     */
    public TimeSpan getLiveManifestDownloadTimeout() {
        // Defaults to 10 seconds.
        return mLiveManifestDownloadTimeout.getValue();
    }

    /**
     * Returns {@code true} if compression is enabled in manifest download request.
     */
    public boolean isManifestDownloadCompressionEnabled() {
        return mManifestDownloadAllowCompression.getValue();
    }

    /**
     * Returns {@code true} if retry with exponential backoff is enabled in case of failure
     * to download manifest
     */
    public boolean isManifestRetryWithExponentialBackoffAllowed() {
        // Defaults to true.
        return mIsManifestRetryWithExponentialBackoffAllowed.getValue();
    }

    /**
     * Returns minimum backoff duration for manifest download in case of failure
     */
    @Nonnull
    public TimeSpan getManifestDownloadRetryMinBackoffMillis() {
        // Read together with the maximum backoff and the growth factor. Starting at the 100 ms
        // minimum and multiplying by 2.0 gives 100, 200, 400, 800 and 1600 ms. The next step, 3200
        // ms, is above the 3000 ms maximum.
        return mManifestDownloadRetryMinBackoffMillis.getValue();
    }

    /**
     * Returns maximum backoff duration for manifest download in case of failure
     */
    @Nonnull
    public TimeSpan getManifestDownloadRetryMaxBackoffMillis() {
        // Defaults to 3000 ms.
        return mManifestDownloadRetryMaxBackoffMillis.getValue();
    }

    /**
     * Returns backoff growth factor for manifest download in case of failure
     */
    @Nonnull
    public float getManifestDownloadRetryBackoffGrowthFactor() {
        // The growth factor defaults to 2.0, so each backoff is twice the previous one; see the
        // worked sequence at the minimum backoff getter.
        return mManifestDownloadRetryBackoffGrowthFactor.getValue();
    }

    /**
     * Returns {@code true} if restart of playback is allowed once all manifest retries have
     * failed.
     */
    public boolean isPlayerRestartForManifestDownloadFailureAllowed() {
        // Defaults to true.
        return mIsPlayerRestartForManifestDownloadFailureAllowed.getValue();
    }

    /**
     * This returns the number of tries to download the Pssh Fragment.
     */
    public int getNumberOfPsshFragmentDownloadTries() {
        // Defaults to 6 tries.
        return mPsshFragmentDownloadTries.getValue();
    }

    /**
     * Defaults to TimeSpan.MAX_VALUE, so the Pssh fragment download has no time limit unless one
     * is configured.
     */
    public TimeSpan getPsshFragmentDownloadTimeout() {
        return mPsshFragmentDownloadTimeout.getValue();
    }

    /**
     * Returns dash parser flags to be used by DASH parser.
     */
    public int getDashParserFlags() {
        // Defaults to 0.
        return mDashParserFlags.getValue();
    }

    /**
     * Returns true if client should support Signed Composition Time Offset in live dash manifest.
     */
    public boolean shouldSupportSignedCompositionTimeOffset() {
        // Defaults to false.
        return mShouldSupportSignedCompositionTimeOffset.getValue();
    }

    /**
     * Returns true if fragment repair should be enabled on the WAN.
     */
    public boolean fragmentRepairEnabledOnWAN() {
        return mFragmentRepairEnabledOnWAN.getValue();
    }

    /**
     * Returns {@code true} if HTTPS fallback is allowed.
     */
    public boolean isHttpsFallbackAllowed() {
        return mIsHttpsFallbackAllowed.getValue();
    }

    /**
     * Returns true if player should request for encoded dash manifest.
     */
    public boolean requestEncodedDashManifest() {
        // Defaults to false.
        return mEncodedDashManifest.getValue();
    }

    /**
     * If device should report a metric when it switches to invalid resolution.
     */
    public boolean shouldReportInvalidResolutionSwitch() {
        return mReportInvalidResolutionSwitch.getValue();
    }

    /**
     * @return The used validation mode for fragment consuming. See how it is used
     * in {@link FragmentValidationMode}
     */
    public FragmentValidationMode getDownloadValidationMode() {
        // Defaults to ITERATE_SAMPLES.
        return mDownloadValidationMode.getValue();
    }

    /**
     * This configures the interval for retrying the download request, based on the content
     * session type.
     *
     * @param type The content session type using the backoff. Throws IllegalStateException if not applicable.
     * @return The retry delay backoff.
     */
    public TimeSpan getRetryDelayBackoff(final ContentSessionType type) {
        // Stays null only until one of the cases assigns it. Every enum constant not listed
        // reaches the default and throws, so adding a ContentSessionType needs a case here. A null
        // type fails in the switch itself with a NullPointerException.
        TimeSpan retVal = null;

        //Determine the backoff to use based on the Content Session Type.
        switch (type) {
            // LIVE_CACHE shares the streaming backoff (default 100 ms). The three download-style
            // types share the 1000 ms download backoff.
            case LIVE_CACHE:
            case STREAMING:
                // Goes through the public getter, so this path and direct callers read the same
                // value.
                retVal = getStreamingRetryDelayBackoff();
                break;
            case PROGRESSIVE_PLAYBACK:
            case DOWNLOAD:
            case CONTENT_CACHE:
                retVal = mDownloadRetryDelayBackoff.getValue();
                break;
            default:
                throw new IllegalStateException("Missing option for " + type + " in delay backoff switch statement.");
        }

        return retVal;
    }

    /**
     * This configures the interval for retrying the download request; applies
     * on the Streaming threads.
     */
    public TimeSpan getStreamingRetryDelayBackoff() {
        // Defaults to 100 ms. The same value is returned by getRetryDelayBackoff for streaming and
        // live cache sessions.
        return mStreamingRetryDelayBackoff.getValue();
    }

    /**
     * This configures the maximum value of the progressive backoff of retry.
     *
     * @return The maximum retry delay.
     */
    public TimeSpan getMaximumRetryDelay() {
        // Defaults to 30 seconds.
        return mMaximumRetryDelay.getValue();
    }

    /**
     * This configures the threshold at which seeks should occur once correction occurs.
     *
     * @return Returns a TimeSpan that should be used in correction checks.
     */
    public TimeSpan getPlayheadCorrectionThreshold() {
        // Defaults to 100 ms.
        return mPlayheadCorrectionThreshold.getValue();
    }

    /**
     * @return The time that is allotted for fixed bitrate downloads.
     */
    public TimeSpan getDashFixedBitrateDownloadTimeout() {
        // Defaults to 120 seconds.
        return mDashFixedBitrateDownloadTimeout.getValue();
    }

    /**
     * Defaults to 10 seconds of allowed offset between audio and video downloads.
     */
    public TimeSpan getDashAudioVideoDownloadSynchronizationThreshold() {
        return mDashAudioVideoDownloadSynchronizationThreshold.getValue();
    }

    /**
     * How long until the DashDownloader thread is going to be terminated.
     *
     * @return The timeout for the downloader to clean up.
     */
    public TimeSpan getStopDashDownloaderTimeout() {
        // Defaults to 300 ms.
        return mStopDashDownloaderTimeout.getValue();
    }

    /**
     * Returns true if lower audio bitrates should be selected.
     */
    public boolean shouldSelectLowerAudioBitrates() {
        return mShouldSelectLowerAudioBitrates.getValue();
    }

    /**
     * Defaults to AUDIO_FORMAT_BASED.
     */
    public StartAudioBitrateSelectionMode getStartAudioBitrateSelectionMode() {
        return mStartAudioBitrateSelectionMode.getValue();
    }

    /**
     * Defaults to 0. It is read next to the start audio bitrate selection mode.
     */
    public int getFixedStaticAudioBitrate() {
        return mFixedStaticAudioBitrate.getValue();
    }

    /**
     * @return How long subtitle fragments need to be available before consumption.
     */
    public TimeSpan getSubtitleLeadTime() {
        // Defaults to 500 ms.
        return mSubtitleLeadTime.getValue();
    }

    /**
     * Defaults to 10 MB.
     */
    public int getMemstoreReservedMemoryInMegaBytes() {
        return mMemstoreReservedMemoryInMegaBytes.getValue();
    }

    public boolean isAudioAdaptationSetSwitchingEnabled() {
        return mAudioAdaptationSetSwitchingEnabled.getValue();
    }

    /**
     * Returns flag on whether to use download controls as specified by heuristics.
     */
    public boolean getHeuristicsDownloadControlsEnabled() {
        // Defaults to true.
        return mHeuristicsDownloadControlsEnabled.getValue();
    }

    /**
     * At most one auxiliary request runs at a time by default.
     */
    public int getMaxAuxiliaryConcurrentRequests() {
        return mMaxAuxiliaryConcurrentRequests.getValue();
    }

    /**
     * Up to 3 auxiliary requests are cancelled per round of adjustment by default.
     */
    public int getMaxAuxiliaryRequestsCancellation() {
        return mMaxAuxiliaryRequestsCancellation.getValue();
    }

    /**
     * Starting auxiliary downloads needs at least 800 Kbps by default, while continuing them needs
     * only 0 Kbps. With these defaults, bandwidth alone never stops a running auxiliary download.
     */
    public int getMinBandwidthToStartAuxiliaryDownloadKbps() {
        return mMinBandwidthToStartAuxiliaryDownloadKbps.getValue();
    }

    public int getMinBandwidthToMaintainAuxiliaryDownloadKbps() {
        return mMinBandwidthToMaintainAuxiliaryDownloadKbps.getValue();
    }

    /**
     * The start threshold of 40 seconds of buffer is twice the 20-second threshold for continuing.
     * A running auxiliary download therefore keeps going until the buffer drops below 20 seconds.
     */
    public int getMinBufferFullnessToStartAuxiliaryDownloadSeconds() {
        return mMinBufferFullnessToStartAuxiliaryDownloadSeconds.getValue();
    }

    public int getMinBufferFullnessToMaintainAuxiliaryDownloadSeconds() {
        return mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds.getValue();
    }

    /**
     * Returns audio adaptation set selection mode as a String.
     */
    public String getAudioAdaptationSetSelectionMode() {
        // The string is returned as configured, defaulting to "LEGACY". It is not checked here
        // against any set of known modes.
        return mAudioAdaptationSetSelectionMode.getValue();
    }

    /**
     * Return heuristic algorithm for live as String.
     *
     * @return String representation of the algorithm.
     */
    @Nonnull
    public String getHeuristicAlgorithmLive() {
        // Returns the enum constant's name rather than the enum, defaulting to "SHORT_BUFFER".
        // Callers compare against that exact spelling.
        return mHeuristicAlgorithmLive.getValue().name();
    }

    /**
     * Return heuristic algorithm for VOD as String.
     *
     * @return String representation of the algorithm.
     */
    @Nonnull
    public String getHeuristicAlgorithmVOD() {
        // Returns the enum constant's name, defaulting to "MAGNITUDE".
        return mHeuristicAlgorithmVOD.getValue().name();
    }

    /**
     * Returns the flag indicating whether to use dynamic front buffer for live streams.
     */
    public boolean useDynamicFrontBufferForLiveStreaming() {
        return mUseDynamicFrontBufferForLiveStreaming.getValue();
    }

    /**
     * Returns the flag indicating whether to use LiveRetentionPolicy config values other than
     * defaults.
     */
    public boolean isLiveRetentionPolicyConfigEnabled() {
        // Defaults to false. getLiveRetentionPolicy does not consult it.
        return mIsLiveRetentionPolicyConfigEnabled.getValue();
    }

    /**
     * Returns the name of the configured LiveRetentionPolicy.
     */
    @Nonnull
    public String getLiveRetentionPolicy() {
        // Returns the policy's name whatever isLiveRetentionPolicyConfigEnabled says, defaulting
        // to "ASCENDING_LIVE_EDGE_SLIDING_WINDOW".
        return mLiveRetentionPolicy.getValue().name();
    }

    /**
     * Return the flag indicating whether debug logging should be enabled or not for Live Retention
     * Policy.
     */
    public boolean isLiveRetentionPolicyDebugLogEnabled() {
        return mIsLiveRetentionPolicyDebugLogEnabled.getValue();
    }

    /**
     * Provides check for whether to delete baseline fragment after downloading upgrade or defer
     * deletion to content store.
     */
    public boolean deleteBaselineAfterDownloadingUpgradeInLiveStreaming() {
        // Defaults to true.
        return mDeleteBaselineAfterDownloadingUpgradeInLiveStreaming.getValue();
    }

    /**
     * Provides value for head padding for single fragment content store consumption.
     */
    public int getSingleFragmentContentStoreConsumptionHeadPadding() {
        // Defaults to 1.
        return mSingleFragmentContentStoreConsumptionHeadPadding.getValue();
    }

    /**
     * Controls whether or not to enable info only debug logging for download tasks
     */
    public boolean isContentDebugInfoEnabled() {
        return mContentDebugInfoEnabled.getValue();
    }

    /**
     * Controls whether or not to enable detailed debug logging for download tasks.
     */
    public boolean isDetailedContentDebugInfoEnabled() {
        return mDetailedContentDebugInfoEnabled.getValue();
    }

    /**
     * Flag to enable fragment based audio stream selection for progressive playback.
     */
    public boolean enableFragmentBasedAudioStreamSelectionForProgressivePlayback() {
        // Defaults to true.
        return mEnableFragmentBasedAudioStreamSelectionForProgressivePlayback.getValue();
    }

    public boolean isManifestValidationEnabled() {
        return mManifestValidationEnabled.getValue();
    }

    public boolean shouldConsumeExactAudioFragment(final boolean isLive) {
        // Always false for live content, whatever the flag says. For non-live content the flag
        // decides, with a default of true.
        return !isLive && mConsumeExactAudioFragment.getValue();
    }

    public boolean useMultiPeriodForSegmentTemplateBasedManifest() {
        return mUseMultiPeriodForSegmentTemplateBasedManifest.getValue();
    }

    public boolean getMultiPeriodManifestSupportForLegacyLiveStreamsEnabled() {
        return mMultiPeriodManifestSupportForLegacyLiveStreamsEnabled.getValue();
    }

    /**
     * Only whether playbackExperience is null matters; its contents are never examined. Null reads
     * the "_2" flag (default false). Any non-null value reads the TNF flag (default true), so the
     * same device can switch CDNs in one case and not the other.
     */
    public boolean isFailoverManagerBasedCDNSwitchingEnabled(@Nullable final String playbackExperience) {
        if (playbackExperience == null) {
            return mIsFailoverManagerBasedCDNSwitchingEnabled.getValue();
        } else {
            return mIsFailoverManagerBasedCDNSwitchingEnabledTNF.getValue();
        }
    }

    /**
     * Defaults to 20000 ms, which is 20 seconds.
     */
    public int getMinUpdatePeriodToEnableManifestRefreshThresholdMillis() {
        return mMinUpdatePeriodToEnableManifestRefreshThresholdMillis.getValue();
    }

    public boolean isOffsetForFragmentGapOrOverlapEnabled() {
        return mIsOffsetForFragmentGapOrOverlapEnabled.getValue();
    }

    /**
     * Defaults to 1 ms. It is used when offsetting fragment end times for gaps or overlaps.
     */
    @Nonnull
    public TimeSpan getFragmentGapOrOverlapThreshold() {
        return mFragmentGapOrOverlapThresholdMillis.getValue();
    }

    /**
     * Defaults to 500 ms, so gaps or overlaps up to that size fall under the reporting threshold.
     */
    @Nonnull
    public TimeSpan getFragmentGapOrOverlapReportingThreshold() {
        return mFragmentGapOrOverlapReportingThresholdMillis.getValue();
    }

    public boolean isAdAudioFragmentRoundingFixEnabled() {
        return mIsAdAudioFragmentRoundingFixEnabled.getValue();
    }

    public boolean forceSnipOverlappedFragments() {
        return mForceSnipOverlappedFragments.getValue();
    }

    public boolean addFragmentUrlToSampleHolder() {
        return mAddFragmentUrlToSampleHolder.getValue();
    }

    /**
     * Returns the boxed Boolean. Unboxing it into a boolean throws if the value is ever null.
     */
    public Boolean shouldSkipAudioQualityChangeUpdates() {
        return mSkipAudioQualityChangeUpdates.getValue();
    }

    /**
     * Number of threads to use for manifest refresh.
     */
    public int getManifestRefreshThreads() {
        // Defaults to 2 threads.
        return mManifestRefreshThreads.getValue();
    }

    /**
     * Defaults to true.
     */
    public boolean getIsFilebackedContentStoreMapNeeded() {
        return mIsFilebackedContentStoreMapNeeded.getValue();
    }

    /**
     * Returns true if Protection Header needs to be validated before using it for playback.
     */
    public boolean shouldValidateProtectionHeaderBeforeUsing() {
        return mValidateProtectionHeaderBeforeUsing.getValue();
    }

    /**
     * Returns true if pssh should be fetched from init fragment for VOD playback.
     */
    public boolean shouldFetchVodPsshFromInitFragment() {
        return mShouldFetchVodPsshFromInitFragment.getValue();
    }

    /**
     * Returns whether to use legacy implementation of Performance Monitor for calculation of
     * current network bandwidth.
     *
     * @param isLive denotes if given content is live or not.
     * @return true/false depending on whether or not to use legacy API.
     */
    public boolean shouldUseLegacyPerformanceMonitor(final boolean isLive) {
        // Exactly one flag is consulted, chosen by isLive. By default VOD uses the legacy monitor
        // (true) and live does not (false).
        return (isLive && mShouldUseLegacyPerformanceMonitorLive.getValue()) ||
                (!isLive && mShouldUseLegacyPerformanceMonitorVOD.getValue());
    }

    public boolean shouldUseManifestContentStore() {
        return mShouldUseManifestContentStore.getValue();
    }

    /**
     * Gets the default audio language for multiperiod VOD.
     *
     * @return the default language configured in the config.
     */
    public String getDefaultAudioLanguageForMultiPeriod() {
        // Defaults to "eng".
        return mDefaultAudioLanguageMultiPeriod.getValue();
    }

    /**
     * Returns true if Minimal Stream Count Per Period should be validated.
     */
    public boolean shouldValidateMinimalStreamCountPerPeriod() {
        return mShouldValidateMinimalStreamCountPerPeriod.getValue();
    }

    /**
     * Returns true if audio stream boundaries should be corrected
     */
    public boolean shouldCorrectAudioStreamBoundaries() {
        return mCorrectAudioStreamBoundaries.getValue();
    }

    /**
     * This method returns a config value which controls whether native memory
     * usage for manifest storage should be enabled.
     */
    public boolean shouldUseNativeMemoryForManifest() {
        return mShouldUseNativeMemoryForManifest.getValue();
    }

    /**
     * Returns true if device should prefer to use client requested Audio bit rate.
     */
    public boolean shouldHonorClientStreamPreference() {
        return mShouldHonorClientStreamPreference.getValue();
    }

    /**
     * Live cache buffer look-ahead.
     *
     * @return the time span
     */
    @Nonnull
    public TimeSpan getLiveCacheBufferLookAhead() {
        // Defaults to 10 seconds, the same as the look-behind.
        return mLiveCacheBufferLookAhead.getValue();
    }

    /**
     * Live cache buffer look-behind.
     *
     * @return the time span
     */
    @Nonnull
    public TimeSpan getLiveCacheBufferLookBehind() {
        return mLiveCacheBufferLookBehind.getValue();
    }

    /**
     * The ticker interval for the cache refresh cycle. This config can be useful to control how frequently
     * Live Cache prefetches data.
     *
     * @return the time span
     */
    @Nonnull
    public TimeSpan getLiveCacheTickerInterval() {
        // Defaults to 100 ms between live cache refresh cycles.
        return mLiveCacheTickerInterval.getValue();
    }

    /**
     * The priority tier for LiveCache requests.
     *
     * @return the priority tier
     */
    @Nonnull
    public PriorityTier getLiveCacheRequestPriorityTier() {
        // Defaults to SECONDARY.
        return mLiveCacheRequestPriorityTier.getValue();
    }

    /**
     * Returns whether or not to use the optimized way to clean up out of window fragments.
     *
     * @return true to use optimized way, false otherwise.
     */
    public boolean useOptimizedCleaningOutOfWindowFragments() {
        return mUseOptimizedCleaningOutOfWindowFragments.getValue();
    }

    /**
     * Returns whether or not to clean out of window fragments before download.
     *
     * @return true to do the cleaning, false otherwise.
     */
    public boolean shouldCleanOutOfWindowFragmentsBeforeDownload() {
        return mShouldCleanOutOfWindowFragmentsBeforeDownload.getValue();
    }

    /**
     * Returns the parsed FailoverMap held by the JSON config value.
     */
    @Nonnull
    public FailoverMap getFailoverMap() {
        return mFailoverMap.getValue();
    }

    /**
     * Defaults to 0.
     */
    public int getSingleFileReadyToWatchDeltaPercentage() {
        return mSingleFileReadyToWatchDeltaPercentage.getValue();
    }

    /**
     * Defaults to 5 tries.
     */
    public int getStreamingAudioMaxTriesBeforeRemovingTimeout() {
        return mStreamingAudioMaxTriesBeforeRemovingTimeout.getValue();
    }

    /**
     * The maximum wait on a fragment before the yield state defaults to 30 seconds. It is also
     * configured in milliseconds.
     */
    public TimeSpan getStreamingMaxFragmentTimeout() {
        return mStreamingMaxFragmentTimeout.getValue();
    }

    /**
     * The minimum wait on a fragment before the yield state defaults to 4 seconds. Its configured
     * unit is milliseconds, so overrides are given in milliseconds.
     */
    public TimeSpan getStreamingMinFragmentTimeout() {
        return mStreamingMinFragmentTimeout.getValue();
    }

    /**
     * A fraction of the fragment duration, defaulting to 0.15. For a 2-second fragment that is 0.3
     * seconds, far below the 4-second minimum wait configured alongside it.
     */
    public float getStreamingTimeoutScalingFactor() {
        return mStreamingTimeoutScalingFactor.getValue();
    }

    /**
     * Defaults to TimeSpan.MAX_VALUE, so download fragments have no fixed timeout unless one is
     * configured.
     */
    public TimeSpan getDownloadFixedFragmentTimeout() {
        return mDownloadFixedFragmentTimeout.getValue();
    }
}
