package com.amazon.avod.content.dash.quality.heuristic

import com.amazon.avod.util.DLog

/**
 * The algorithms the heuristics engine can pick qualities with. The engine receives the ordinal,
 * so the order of the constants must not change.
 */
enum class HeuristicAlgorithm {
    MAGNITUDE,
    SHORT_BUFFER,
    BOLA_V1,
    LEGACY_SBH;

    companion object {
        /**
         * Matching is exact and case-sensitive. A missing or unrecognized name falls back to
         * MAGNITUDE, the algorithm that serves every stream, live or not.
         */
        fun lookupHeuristicAlgorithm(algorithmName: String?, isLive: Boolean): HeuristicAlgorithm {
            for (algorithm in values()) {
                if (algorithm.name == algorithmName) {
                    DLog.logf("HeuristicAlgorithm lookup returning %s (live: %s)", algorithm.name, isLive)
                    return algorithm
                }
            }
            DLog.logf("HeuristicAlgorithm lookup returning default for %s (live: %s)", algorithmName, isLive)
            return MAGNITUDE
        }
    }
}
