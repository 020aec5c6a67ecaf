/*
 * Builds native DASH heuristics from the shared store's default heuristics config. It passes that
 * config unchanged, with the native libraries loader, to a new DashHeuristicsJni on every get
 * call.
 */
package com.amazon.avod.dash;

import com.amazon.avod.content.HeuristicsProvider;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfigStore;
import com.amazon.avod.dash.config.miyagi.SharedPreferencesHeuristicsConfigStore;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.playback.ContentType;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Makes the native DASH heuristics with the default heuristics config: the experiment settings and
 * the local fallbacks, without per-playback overrides.
 */
public class DashHeuristicsProvider implements HeuristicsProvider {
    private final PlaybackNativeLibrariesLoader mPlaybackNativeLibrariesLoader;
    private final HeuristicsConfigStore mHeuristicsConfigStore;

    public DashHeuristicsProvider(@Nonnull final PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader) {
        mPlaybackNativeLibrariesLoader = Preconditions.checkNotNull(playbackNativeLibrariesLoader,
                "playbackNativeLibrariesLoader");
        // The store is a shared singleton, looked up once here and reused by every get call.
        mHeuristicsConfigStore = SharedPreferencesHeuristicsConfigStore.getInstance();
    }

    @Override
    public Heuristics get(@Nonnull final ContentType contentType, @Nonnull final Map<String, String> playbackSettingOverrides) {
        // Only the content type is null-checked here.
        Preconditions.checkNotNull(contentType, "contentType");
        // The config is fetched from the store at call time, so each call uses what the store
        // holds then.
        return new DashHeuristicsJni(mPlaybackNativeLibrariesLoader, mHeuristicsConfigStore.getDefaultHeuristicsConfig());
    }
}
