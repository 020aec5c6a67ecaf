/*
 * Serves live-streaming playback settings as typed getters over configuration values. Each value
 * has a key and a default, and each is read on every call. Most getters return one value directly.
 * getLiveStreamingFutureBufferSizeSeconds chooses between a config value, a heuristics-derived
 * delay, or the larger of the two, depending on whether heuristics settings exist and whether
 * BandwidthStats is supported. One shared instance is built lazily in a holder class. Its static
 * initializer waits for ExperimentManager to finish initializing before passing the looked-up
 * experiment to the base constructor.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.config.WeblabEnabledMediaConfigBase;
import com.amazon.avod.throughput.BandwidthStats;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * A wrapper for AIVPlayers' live streaming configs.
 */
public class LiveStreamingPlaybackConfig extends WeblabEnabledMediaConfigBase {
    /**
     * These two keys are not held as ConfigurationValue fields; they are read through getInteger
     * on each call, with the defaults below as fallbacks.
     */
    private static final String LIVE_STREAMING_LOOK_AHEAD_BUFFER_SIZE_KEY =
            "playback_liveStreamingLookAheadBufferSizeInSeconds";
    private static final String LIVE_STREAMING_MIN_TIME_WINDOW_DURATION_KEY =
            "playback_liveStreamingMinTimeWindowDurationInSeconds";
    private static final String ENABLE_LIVE_STREAMING_DUAL_REQUEST =
            "playback_liveStreamingEnableDualRequest";
    /**
     * Fallback for the look-ahead buffer key, used only when no heuristics settings are available.
     */
    private static final Integer DEFAULT_LIVE_STREAMING_LOOK_AHEAD_BUFFER_IN_SECONDS = 60;
    private static final Integer DEFAULT_LIVE_STREAMING_MIN_TIME_WINDOW_DURATION_IN_SECONDS = 30;

    /**
     * The default of 1000000 is returned as an int by getLiveStreamingBaselineBitrateCap.
     */
    private final ConfigurationValue<Integer> mBaselineBitrateCap =
            newIntConfigValue("playback_liveStreamingBaselineBitrateCap", 1000000);
    private final ConfigurationValue<Boolean> mEnableDualRequest =
            newBooleanConfigValue(ENABLE_LIVE_STREAMING_DUAL_REQUEST, Boolean.TRUE);
    /**
     * A floor for the future buffer size, applied only when BandwidthStats is unsupported.
     */
    private final ConfigurationValue<Integer> mDualRequestsHeuristicsMinFutureBufferSizeSeconds =
            newIntConfigValue("playback_liveStreamingDualRequestsHeuristicsMinFutureBufferSizeSeconds", 11);
    /**
     * Both front-margin values default in milliseconds, 2000 ms and 25 ms, so 80 steps of the
     * default size reach the default maximum.
     */
    private final TimeConfigurationValue mMaxDynamicFrontMargin =
            newTimeConfigurationValue("playback_liveMaxDynamicFrontMargin", TimeSpan.fromMilliseconds(2000), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mDynamicFrontMarginStep =
            newTimeConfigurationValue("playback_liveDynamicFrontMarginStep", TimeSpan.fromMilliseconds(25), TimeUnit.MILLISECONDS);
    /**
     * Kept as a plain int of milliseconds (default 20 000), not as a TimeSpan like the margins
     * above.
     */
    private final ConfigurationValue<Integer> mLiveFrontGuardForRefresh =
            newIntConfigValue("playback_liveFrontMarginForManifestRefreshMillis", 20_000);
    private final ConfigurationValue<Boolean> mIsUtcTranslationEnabled =
            newBooleanConfigValue("playback_liveUtcTranslationEnabled", true);

    public int getDualRequestsHeuristicsMinFutureBufferSizeSeconds() {
        return mDualRequestsHeuristicsMinFutureBufferSizeSeconds.getValue();
    }

    public TimeSpan getDynamicFrontMarginStep() {
        return mDynamicFrontMarginStep.getValue();
    }

    public Boolean getEnableLiveStreamingDualRequest() {
        return mEnableDualRequest.getValue();
    }

    public int getLiveFrontMarginForRefreshDurationMillis() {
        return mLiveFrontGuardForRefresh.getValue();
    }

    public int getLiveStreamingBaselineBitrateCap() {
        return mBaselineBitrateCap.getValue();
    }

    /**
     * Worked cases: with heuristics null, the look-ahead key is read with a fallback of 60. With
     * BandwidthStats unsupported, a heuristic delay of 8 and a floor of 11 give 11, while a delay
     * of 15 gives 15. With BandwidthStats supported, the heuristic delay is returned even if it is
     * below 11.
     */
    public int getLiveStreamingFutureBufferSizeSeconds(@Nullable final Heuristics heuristics) {
        if (heuristics == null || heuristics.getHeuristicsPlaybackConfig() == null) {
            // heuristics not available, use config value directly
            return getInteger(LIVE_STREAMING_LOOK_AHEAD_BUFFER_SIZE_KEY,
                    DEFAULT_LIVE_STREAMING_LOOK_AHEAD_BUFFER_IN_SECONDS);
        } else if (!BandwidthStats.isSupported()) {
            // when bandwidth stats is not supported, use the larger of the heuristics value and config value
            return Math.max(mDualRequestsHeuristicsMinFutureBufferSizeSeconds.getValue(),
                    heuristics.getHeuristicsPlaybackConfig().getDelayBehindLiveHeadSeconds());
        } else {
            // when bandwidth stats is supported, always use the value calculated by heuristics
            return heuristics.getHeuristicsPlaybackConfig().getDelayBehindLiveHeadSeconds();
        }
    }

    public int getLiveStreamingMinTimeWindowDurationSeconds() {
        return getInteger(LIVE_STREAMING_MIN_TIME_WINDOW_DURATION_KEY,
                DEFAULT_LIVE_STREAMING_MIN_TIME_WINDOW_DURATION_IN_SECONDS);
    }

    public TimeSpan getMaxDynamicFrontMargin() {
        return mMaxDynamicFrontMargin.getValue();
    }

    /**
     * Determines whether a UTC timestamp to current time translation should be applied to playable assets.
     * @return True if translation should be applied, false otherwise.
     */
    public boolean isUtcTranslationEnabled() {
        return mIsUtcTranslationEnabled.getValue();
    }

    /**
     * The holder class is initialized on the first getInstance call, and the JVM runs its static
     * block once even when callers are concurrent.
     */
    private static final class SingletonHolder {
        private static final LiveStreamingPlaybackConfig INSTANCE;

        static {
            // The first getInstance call can block here, without interruption, until the
            // experiment manager is ready. This happens before the experiment is looked up in the
            // constructor.
            ExperimentManager.getInstance().waitOnInitializationUninterruptibly();
            INSTANCE = new LiveStreamingPlaybackConfig();
        }
    }

    private LiveStreamingPlaybackConfig() {
        // The experiment id is passed through unchanged, and the lookup result goes to
        // WeblabEnabledMediaConfigBase.
        this(ExperimentManager.getInstance().get("AIVPLAYERS_8_67923"));
    }

    /**
     * Lets tests build an instance with any experiment, or with null, bypassing the shared
     * instance and the initialization wait.
     */
    @VisibleForTesting
    LiveStreamingPlaybackConfig(@Nullable final Experiment experiment) {
        super(experiment);
    }

    public static LiveStreamingPlaybackConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
