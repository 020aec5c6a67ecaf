/*
 * Takes a fixed snapshot of heuristics playback settings. The constructor looks up each setting
 * under a "playback_" key and falls back to the matching smooth-streaming or live playback config
 * value, or to a constant; the getters return the stored values. Only the smooth-streaming config
 * is kept. It serves the flag-dependent start threshold, which returns the configured value when
 * the key is set and otherwise asks that config for the given live and dynamic-ads flags.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Snapshot of the playback settings the heuristics give. The constructor reads each value from its
 * config key, falling back to the matching setting of the playback configs where they have one.
 * Nothing changes after construction, except the start threshold for given flags, which falls
 * back to the playback config's value for those flags.
 */
@Immutable
/* package */ class FixedHeuristicsPlaybackConfig extends HeuristicsConfigBase implements HeuristicsPlaybackConfig {
    /**
     * One pair: the whole mean throughput less one standard deviation, at half its share.
     */
    private static final double[][] DEFAULT_AUDIO_TRANSFER_SPEED_VARIATION_TO_SHARE = {{1.0, 0.5}};

    /**
     * Kept only for the two-flag start threshold getter, which asks it again at call time when no
     * start threshold is configured.
     */
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    /**
     * Defaults to false when the key is not configured.
     */
    private final boolean mIsNetworkHistoryBasedAudioAdaptationSetSelectionEnabled;
    private final int mMaxAuxiliaryConcurrentRequests;
    private final int mMinBufferFullnessToStartAuxiliaryDownloadSeconds;
    private final int mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds;
    private final int mMinBandwidthToStartAuxiliaryDownloadKbps;
    private final int mMinBandwidthToMaintainAuxiliaryDownloadKbps;
    private final int mMinBitrateKbps;
    private final int mMaxBitrateKbps;
    private final int mDelayBehindLiveHeadSeconds;
    private final int mForwardBufferLengthSeconds;
    private final int mBackwardBufferLengthSeconds;
    private final int mMaxAuxiliaryRequestsCancellation;
    private final int mBufferFullnessForPlaybackStartSeconds;
    private final int mBufferFullnessForPlaybackResumeSeconds;
    private final String mHeuristicAlgorithmLive;
    private final String mHeuristicAlgorithmVOD;
    private final double[][] mAudioTransferSpeedVariationFactorToTransferSpeedSharePair;
    /**
     * Whether the start threshold was given by the config; if not, the playback config decides it
     * for each pair of flags.
     */
    private final boolean mIsBufferFullnessForPlaybackStartConfigured;

    /* package */ FixedHeuristicsPlaybackConfig(
            final Map<String, String> defaultConfig,
            @Nonnull final Map<String, String> heuristicsConfigOverrides,
            @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
            @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
            @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig) {
        // Passes both maps up before any lookup runs.
        super(defaultConfig, heuristicsConfigOverrides);
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        Preconditions.checkNotNull(heuristicConfig, "heuristicConfig");

        mIsNetworkHistoryBasedAudioAdaptationSetSelectionEnabled =
                getBooleanConfigValue("playback_networkHistoryBasedAudioAdaptationSetSelectionEnabled", false);
        // Each auxiliary download setting below defaults to the playback config's setting of the
        // same name.
        mMaxAuxiliaryConcurrentRequests = getIntegerConfigValue("playback_maxAuxiliaryConcurrentRequests",
                playbackConfig.getMaxAuxiliaryConcurrentRequests());
        mMinBufferFullnessToStartAuxiliaryDownloadSeconds = getIntegerConfigValue(
                "playback_minBufferFullnessToStartAuxiliaryDownloadSeconds",
                playbackConfig.getMinBufferFullnessToStartAuxiliaryDownloadSeconds());
        mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds = getIntegerConfigValue(
                "playback_minBufferFullnessToMaintainAuxiliaryDownloadSeconds",
                playbackConfig.getMinBufferFullnessToMaintainAuxiliaryDownloadSeconds());
        mMinBandwidthToStartAuxiliaryDownloadKbps = getIntegerConfigValue("playback_minBandwidthToStartAuxiliaryDownloadKbps",
                playbackConfig.getMinBandwidthToStartAuxiliaryDownloadKbps());
        mMinBandwidthToMaintainAuxiliaryDownloadKbps = getIntegerConfigValue(
                "playback_minBandwidthToMaintainAuxiliaryDownloadKbps",
                playbackConfig.getMinBandwidthToMaintainAuxiliaryDownloadKbps());
        // Defaults of 0 and Integer.MAX_VALUE leave the bitrate unbounded unless the keys are set.
        mMinBitrateKbps = getIntegerConfigValue("playback_minBitrateKbps", 0);
        mMaxBitrateKbps = getIntegerConfigValue("playback_maxBitrateKbps", Integer.MAX_VALUE);
        // The live delay falls back to the live config's future buffer size, not the
        // smooth-streaming one.
        mDelayBehindLiveHeadSeconds = getIntegerConfigValue("playback_delayBehindLiveHeadSeconds",
                liveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(null));
        mForwardBufferLengthSeconds = getIntegerConfigValue("playback_forwardBufferLengthSeconds",
                playbackConfig.getStreamingFutureBufferSizeSeconds(null));
        mBackwardBufferLengthSeconds = getIntegerConfigValue("playback_backwardBufferLengthSeconds",
                playbackConfig.getStreamingPastBufferSizeSeconds(null));
        mMaxAuxiliaryRequestsCancellation = getIntegerConfigValue("playback_maxAuxiliaryRequestsCancellation",
                playbackConfig.getMaxAuxiliaryRequestsCancellation());
        // Computed once and used as the fallback for both start threshold lookups below.
        final int defaultStartSeconds = playbackConfig.getRequiredCacheSizeForStreamingPlayback(null).getTotalSeconds();
        mBufferFullnessForPlaybackStartSeconds = getIntegerConfigValue("playback_bufferFullnessForPlaybackStartSeconds",
                defaultStartSeconds);
        // Detects whether the key is set by reading it again with a fallback one higher. With
        // fallback 3 and no key, the reads give 3 and 4, so the result is false; with the key set
        // to 5, both reads give 5, so it is true. defaultStartSeconds + 1 wraps only at
        // Integer.MAX_VALUE, where it still differs.
        mIsBufferFullnessForPlaybackStartConfigured = mBufferFullnessForPlaybackStartSeconds
                == getIntegerConfigValue("playback_bufferFullnessForPlaybackStartSeconds", defaultStartSeconds + 1);
        // The resume threshold has no flag-dependent form; it is fixed here from the playback
        // config's resume cache size.
        mBufferFullnessForPlaybackResumeSeconds = getIntegerConfigValue("playback_bufferFullnessForPlaybackResumeSeconds",
                playbackConfig.getRequiredCacheSizeForResume(null).getTotalSeconds());
        // Live and on-demand algorithm names are looked up separately, and each falls back to the
        // playback config's own name.
        mHeuristicAlgorithmLive = getStringConfigValue("playback_heuristicAlgorithmLive",
                playbackConfig.getHeuristicAlgorithmLive());
        mHeuristicAlgorithmVOD = getStringConfigValue("playback_heuristicAlgorithmVOD",
                playbackConfig.getHeuristicAlgorithmVOD());
        // Falls back to the shared one-pair default when the key is not configured.
        mAudioTransferSpeedVariationFactorToTransferSpeedSharePair = getHeuristicsPairConfigValue(
                "playback_audioTransferSpeedVariationFactorToTransferSpeedSharePair",
                DEFAULT_AUDIO_TRANSFER_SPEED_VARIATION_TO_SHARE);
    }

    @Override
    public boolean isNetworkHistoryBasedAudioAdaptationSetSelectionEnabled() {
        // False unless the config key turns it on.
        return mIsNetworkHistoryBasedAudioAdaptationSetSelectionEnabled;
    }

    @Override
    public int getMaxAuxiliaryConcurrentRequests() {
        return mMaxAuxiliaryConcurrentRequests;
    }

    @Override
    public int getMinBufferFullnessToStartAuxiliaryDownloadSeconds() {
        return mMinBufferFullnessToStartAuxiliaryDownloadSeconds;
    }

    @Override
    public int getMinBufferFullnessToMaintainAuxiliaryDownloadSeconds() {
        return mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds;
    }

    @Override
    public int getMinBandwidthToStartAuxiliaryDownloadKbps() {
        return mMinBandwidthToStartAuxiliaryDownloadKbps;
    }

    @Override
    public int getMinBandwidthToMaintainAuxiliaryDownloadKbps() {
        return mMinBandwidthToMaintainAuxiliaryDownloadKbps;
    }

    @Override
    public int getMinBitrateKbps() {
        // 0 unless configured, which puts no lower bound on the bitrate.
        return mMinBitrateKbps;
    }

    @Override
    public int getMaxBitrateKbps() {
        // Integer.MAX_VALUE unless configured, which puts no upper bound on the bitrate.
        return mMaxBitrateKbps;
    }

    @Override
    public int getDelayBehindLiveHeadSeconds() {
        // Defaults to the live config's future buffer size.
        return mDelayBehindLiveHeadSeconds;
    }

    @Override
    public int getForwardBufferLengthSeconds() {
        // Defaults to the playback config's future buffer size.
        return mForwardBufferLengthSeconds;
    }

    @Override
    public int getBackwardBufferLengthSeconds() {
        // Defaults to the playback config's past buffer size.
        return mBackwardBufferLengthSeconds;
    }

    @Override
    public int getMaxAuxiliaryRequestsCancellation() {
        return mMaxAuxiliaryRequestsCancellation;
    }

    @Override
    public int getBufferFullnessForPlaybackStartSeconds() {
        // The flag-free form: the configured value, or the default computed at construction.
        return mBufferFullnessForPlaybackStartSeconds;
    }

    /**
     * The configured start threshold if there is one; otherwise the playback config's threshold
     * for live content with dynamic ads, live content or neither.
     */
    @Override
    public int getBufferFullnessForPlaybackStartSeconds(final boolean isLiveWithDynamicAds, final boolean isLive) {
        // When no key is set, the answer depends on the flags at call time, for example live true
        // with dynamic ads false asks the playback config for its live threshold; when the key is
        // set, the flags are ignored.
        return mIsBufferFullnessForPlaybackStartConfigured
                ? mBufferFullnessForPlaybackStartSeconds
                : mPlaybackConfig.getRequiredCacheSizeForStreamingPlayback(isLiveWithDynamicAds, isLive).getTotalSeconds();
    }

    @Override
    public int getBufferFullnessForPlaybackResumeSeconds() {
        // Fixed at construction, whatever the flags.
        return mBufferFullnessForPlaybackResumeSeconds;
    }

    /**
     * @param isLive whether the content is live; callers pass the live flag.
     */
    @Nonnull
    @Override
    public String getHeuristicAlgorithm(final boolean isLive) {
        // True picks the live name and false picks the on-demand name; both were fixed at
        // construction.
        return isLive ? mHeuristicAlgorithmLive : mHeuristicAlgorithmVOD;
    }

    @Override
    public double[][] getAudioTransferSpeedVariationFactorToTransferSpeedSharePair() {
        // Either the configured pairs or the one-pair default {1.0, 0.5}.
        return mAudioTransferSpeedVariationFactorToTransferSpeedSharePair;
    }
}
