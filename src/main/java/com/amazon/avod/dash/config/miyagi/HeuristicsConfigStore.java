package com.amazon.avod.dash.config.miyagi;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Keeps the heuristics settings that experiments hand out, and merges them with the defaults into
 * a {@link HeuristicsConfig}.
 */
public interface HeuristicsConfigStore {
    @Nonnull
    HeuristicsConfig createMergedHeuristicsConfig(@Nonnull Map<String, String> partialConfig);

    @Nonnull
    HeuristicsConfig getDefaultHeuristicsConfig();

    long getTimeToLiveMillis();

    void reload(Map<String, String> experimentSettings);
}
