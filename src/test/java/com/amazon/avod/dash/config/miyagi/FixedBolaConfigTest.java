/*
 * Builds FixedBolaConfig from an overrides map, an app-load map and a base configuration, then
 * reads settings back. It checks which source wins for each setting and how strategy and algorithm
 * names are validated into enum ordinals. The base is a dynamic proxy whose getters answer by
 * return type. The maps hold only the keys a test sets, so any value that differs from the proxy's
 * answer must have come from a map.
 */
package com.amazon.avod.dash.config.miyagi;

import static org.junit.Assert.assertEquals;

import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.dash.config.bola.BolaAlgorithm;
import com.amazon.avod.dash.config.bola.BolaConfigInterface;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * The BOLA configuration the heuristics run with: per-playback overrides win over the settings
 * handed out at app load, which win over the base configuration, and strategy names are validated
 * into the ordinals the engine takes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FixedBolaConfigTest {
    /**
     * A base configuration whose float settings are all 10, its strategies and algorithm named
     * by the given strings.
     */
    private static BolaConfigInterface newBaseConfig(final String bolaAlgorithm, final String timeoutStrategy) {
        // The handler checks the return type first, so float, int, long and boolean getters get
        // fixed values whatever their name; only the remaining getters are told apart by name.
        return (BolaConfigInterface) Proxy.newProxyInstance(BolaConfigInterface.class.getClassLoader(),
                new Class<?>[] {BolaConfigInterface.class}, (proxy, method, args) -> {
                    final Class<?> type = method.getReturnType();
                    if (type == float.class) {
                        return 10f;
                    } else if (type == int.class) {
                        return 1;
                    } else if (type == long.class) {
                        return 1000L;
                    } else if (type == boolean.class) {
                        return false;
                    } else if (method.getName().equals("getBolaAlgorithm")) {
                        return bolaAlgorithm;
                    } else if (method.getName().equals("getTimeoutCalculationStrategy")) {
                        return timeoutStrategy;
                    }
                    // Any other getter, such as the review download progress strategy, gets the
                    // name of the no-review strategy.
                    return ReviewDownloadProgressStrategy.NO_REVIEW_DOWNLOAD_PROGRESS.name();
                });
    }

    @Test
    public void overridesWinOverAppLoadValuesWhichWinOverTheBase() {
        // Each key is the setting's name with a bola_ prefix.
        final Map<String, String> overrides = new HashMap<>(ImmutableMap.of("bola_tradeOffFactor", "2.5"));
        final Map<String, String> appLoad = ImmutableMap.of("bola_tradeOffFactor", "7.0", "bola_bufferScaler", "1.5");

        final FixedBolaConfig config = new FixedBolaConfig(overrides, appLoad,
                newBaseConfig("STATIC_TRADE_OFF_FACTOR", "FRAGMENT_DURATION"));

        // The 2.5 from the overrides beats the 7.0 from the app-load map.
        assertEquals(2.5f, config.getTradeOffFactor(), 0f);
        // With no override for this key, the app-load 1.5 beats the base's 10.
        assertEquals(1.5f, config.getBufferScaler(), 0f);
        // Neither map has this key, so the base's 10 stands.
        assertEquals(10f, config.getBufferLowWatermarkSeconds(), 0f);
        assertEquals(BolaAlgorithm.STATIC_TRADE_OFF_FACTOR.ordinal(), config.getBolaAlgorithmIndex());
        assertEquals(TimeoutStrategy.FRAGMENT_DURATION.ordinal(), config.getValidatedTimeoutCalculationStrategy());
    }

    @Test
    public void unknownNamesFallBackToTheDefaultAlgorithmAndStrategies() {
        final Map<String, String> overrides = new HashMap<>(ImmutableMap.of(
                "bola_algorithm", "static_trade_off_factor",
                "bola_reviewDownloadProgressStrategy", "LATE_REVIEW"));

        final FixedBolaConfig config = new FixedBolaConfig(overrides, ImmutableMap.<String, String>of(),
                newBaseConfig("STATIC_TRADE_OFF_FACTOR", "buffered_duration"));

        // The lower-case override fails validation and falls back to the dynamic algorithm, not to
        // the base's STATIC_TRADE_OFF_FACTOR.
        assertEquals(BolaAlgorithm.DYNAMIC_TRADE_OFF_FACTOR.ordinal(), config.getBolaAlgorithmIndex());
        // Unlike the algorithm name, the lower-case timeout strategy from the base still
        // validates.
        assertEquals(TimeoutStrategy.BUFFERED_DURATION.ordinal(), config.getValidatedTimeoutCalculationStrategy());
        // LATE_REVIEW is unknown, so the early-review default is used rather than the base's
        // no-review name.
        assertEquals(ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS.ordinal(),
                config.getValidatedReviewDownloadProgressStrategy());
        // The raw getter returns the base's string as given, without validation.
        assertEquals("buffered_duration", config.getTimeoutCalculationStrategy());
    }
}
