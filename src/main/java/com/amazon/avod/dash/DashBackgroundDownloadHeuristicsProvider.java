/*
 * Builds native DASH heuristics for background downloads. It copies each section of the shared
 * store's default heuristics config into a new HeuristicsConfig, puts the background download
 * config in the second position in place of the default one, and hands the result with the native
 * libraries loader to DashHeuristicsJni. A new heuristics object and a new config are made on
 * every get call. The default config is fetched from the store at call time, not at construction.
 */
package com.amazon.avod.dash;

import com.amazon.avod.content.HeuristicsProvider;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.dash.config.downloadtogo.BackgroundDownloadConfig;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfig;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfigStore;
import com.amazon.avod.dash.config.miyagi.SharedPreferencesHeuristicsConfigStore;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.playback.ContentType;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Makes the native DASH heuristics for background downloads: the default heuristics config, with
 * the download settings of background downloads in place of the streaming ones.
 */
public class DashBackgroundDownloadHeuristicsProvider implements HeuristicsProvider {
    private final PlaybackNativeLibrariesLoader mPlaybackNativeLibrariesLoader;
    private final HeuristicsConfigStore mHeuristicsConfigStore;

    public DashBackgroundDownloadHeuristicsProvider(@Nonnull final PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader) {
        mPlaybackNativeLibrariesLoader = Preconditions.checkNotNull(playbackNativeLibrariesLoader,
                "playbackNativeLibrariesLoader");
        // The store is a shared singleton, looked up once here and used by every get call.
        mHeuristicsConfigStore = SharedPreferencesHeuristicsConfigStore.getInstance();
    }

    @Override
    public Heuristics get(@Nonnull final ContentType contentType, @Nonnull final Map<String, String> playbackSettingOverrides) {
        Preconditions.checkNotNull(contentType, "contentType");
        // Fetched on each call, so the copy reflects whatever the store holds at that moment.
        final HeuristicsConfig defaultConfig = mHeuristicsConfigStore.getDefaultHeuristicsConfig();
        // Every argument except the second is the default config's own value. The second is the
        // background download config, so only the download settings differ from plain streaming
        // heuristics.
        final HeuristicsConfig downloadConfig = new HeuristicsConfig(defaultConfig.getGraphConfig(),
                BackgroundDownloadConfig.getInstanceForBackgroundDownload(),
                defaultConfig.getCVBRSupportConfig(),
                defaultConfig.getThroughputBitrateSelectorConfig(),
                defaultConfig.getHeuristicsPlaybackConfig(),
                defaultConfig.getShortBufferHeuristicsConfig(),
                defaultConfig.getQoeConfig(),
                defaultConfig.getBolaConfig(),
                defaultConfig.getHeuristicsSettingsId());
        // The loader is passed in with the config, as in the streaming provider.
        return new DashHeuristicsJni(mPlaybackNativeLibrariesLoader, downloadConfig);
    }
}
