/*
 * Builds the quality-selection Heuristics object for each playback from a config merged out of
 * stored defaults, experiment state and per-playback overrides. The constructor keeps the
 * native-library loader and grabs the process-wide config store and DeviceResources singletons.
 * Each get call waits for experiments, pushes the content type and live-head delay into
 * DeviceResources, then picks an implementation. The Java short-buffer heuristics are chosen only
 * when BandwidthStats is supported and the configured algorithm resolves to LEGACY_SBH; every
 * other case falls through to the JNI-backed heuristics. Because DeviceResources is a shared
 * singleton, each get call writes into state that other callers also read.
 */
package com.amazon.avod.dash;

import com.amazon.avod.content.HeuristicsProvider;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.shortbuffer.ShortBufferHeuristics;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfig;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfigStore;
import com.amazon.avod.dash.config.miyagi.SharedPreferencesHeuristicsConfigStore;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.throughput.BandwidthStats;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Single Point of Creation of {@link Heuristics} based on the merged configuration of miyagi heuristics config defaults and heuristics experiments.
 */
public class DashMiyagiHeuristicsProvider implements HeuristicsProvider {

    /**
     * Used only when get falls through to the JNI-backed heuristics; the Java short-buffer branch
     * never touches it.
     */
    private final PlaybackNativeLibrariesLoader mPlaybackNativeLibrariesLoader;

    private final HeuristicsConfigStore mHeuristicsConfigStore;
    private final DeviceResources mDeviceResources;

    /**
     * Constructs a DashMiyagiHeuristicsProvider.
     *
     * @param playbackNativeLibrariesLoader the PlaybackNativeLibrariesLoader
     */
    public DashMiyagiHeuristicsProvider(@Nonnull final PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader) {
        mPlaybackNativeLibrariesLoader = Preconditions.checkNotNull(playbackNativeLibrariesLoader,
                "playbackNativeLibrariesLoader");

        // Both are fetched once here as singletons, so every provider instance shares the same
        // config store and the same DeviceResources that get writes into.
        mHeuristicsConfigStore = SharedPreferencesHeuristicsConfigStore.getInstance();
        mDeviceResources = DeviceResources.getInstance();
    }

    /**
     * Gets a {@link com.amazon.avod.content.dash.quality.heuristic.Heuristics},
     * different implementations based on HeuristicAlgorithm for live vs VOD.
     */
    @Override
    public Heuristics get(@Nonnull final ContentType contentType, @Nonnull final Map<String, String> playbackSettingOverrides) {
        // Blocks until experiment initialization has completed.
        ExperimentManager.getInstance().waitOnInitializationUninterruptibly();

        // Inform DeviceResources of the content type
        mDeviceResources.setContentType(contentType);

        // Get the config including the overrides specific to the playback kicked off.
        HeuristicsConfig heuristicsConfig = mHeuristicsConfigStore.createMergedHeuristicsConfig(
                Preconditions.checkNotNull(playbackSettingOverrides, "playbackSettingOverrides"));
        // May be null, and both reads below guard against that, giving a delay of 0 seconds and a
        // null algorithm name.
        @Nullable final HeuristicsPlaybackConfig heuristicsPlaybackConfig = heuristicsConfig.getHeuristicsPlaybackConfig();

        // populates the delay behind live head value.
        int delayBehindLiveInSeconds = (heuristicsPlaybackConfig != null) ? heuristicsPlaybackConfig.getDelayBehindLiveHeadSeconds() : 0;
        // This is set before the algorithm is chosen, so it happens for both the Java and the JNI
        // branch.
        mDeviceResources.setDelayBehindLiveHeadInSeconds(delayBehindLiveInSeconds);
        // The live flag picks which configured algorithm name applies, so live and VOD playbacks
        // can resolve to different algorithms from the same config.
        @Nullable String heuristicAlgorithmName = (heuristicsPlaybackConfig != null) ? heuristicsPlaybackConfig.getHeuristicAlgorithm(ContentType.isLive(contentType)) : null;

        Heuristics heuristics;
        // BandwidthStats.isSupported is tested first, so when it is false the lookup is skipped
        // and JNI heuristics are used even if the config names LEGACY_SBH.
        if (BandwidthStats.isSupported() && HeuristicAlgorithm.Companion.lookupHeuristicAlgorithm(heuristicAlgorithmName, ContentType.isLive(contentType)) == HeuristicAlgorithm.LEGACY_SBH) {
            DLog.logf("HeuristicAlgorithm - selecting Java SBH");
            final HeuristicAlgorithm algorithm = HeuristicAlgorithm.LEGACY_SBH;
            // The algorithm, timeout and review-progress strategies are pushed into
            // DeviceResources only in this branch; the JNI branch leaves whatever values were set
            // earlier.
            mDeviceResources.setHeuristicAlgorithm(algorithm);
            mDeviceResources.setTimeoutStrategy(heuristicsConfig.getShortBufferHeuristicsConfig().getTimeoutCalculationStrategy());
            mDeviceResources.setReviewProgressStrategy(heuristicsConfig.getShortBufferHeuristicsConfig().getReviewDownloadProgressStrategy());
            // The playback config is fetched again here rather than reusing the local, so it may
            // be null when passed on.
            heuristics = new ShortBufferHeuristics(heuristicsConfig.getDownloadConfig(), heuristicsConfig.getHeuristicsPlaybackConfig(),
                    heuristicsConfig.getQoeConfig(), heuristicsConfig.getHeuristicsSettingsId());
        } else {
            // Otherwise default to JNI
            heuristics = new DashHeuristicsJni(mPlaybackNativeLibrariesLoader, heuristicsConfig);
        }

        // Both branches assign a freshly constructed object, so the result is never null and never
        // shared between playbacks.
        return heuristics;
    }
}
