package com.amazon.avod.content;

import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.media.playback.ContentType;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Makes the {@link Heuristics} a content session selects qualities with.
 */
public interface HeuristicsProvider {
    /**
     * @param contentType the type of the content played (VOD, live...).
     * @param playbackSettingOverrides settings of this playback that override the configured ones.
     * @return new heuristics for one session.
     */
    Heuristics get(@Nonnull ContentType contentType, @Nonnull Map<String, String> playbackSettingOverrides);
}
