/*
 * Resolves a configured name to one of two BOLA algorithm options, logging the result either way.
 */
package com.amazon.avod.dash.config.bola

import com.amazon.avod.util.DLog

/**
 * This enum class contains the different bola algorithm options.
 */
enum class BolaAlgorithm {
    STATIC_TRADE_OFF_FACTOR,
    DYNAMIC_TRADE_OFF_FACTOR;

    companion object {
        /**
         * The match is exact and case-sensitive, so a lowercase "static_trade_off_factor" or any
         * unmatched name falls through to DYNAMIC_TRADE_OFF_FACTOR.
         */
        fun validateNameWithDefault(enumName: String): BolaAlgorithm {
            for (bolaAlgo in values()) {
                if (bolaAlgo.name == enumName) {
                    DLog.logf("BolaAlgorithm lookup returning " + bolaAlgo.name)
                    return bolaAlgo
                }
            }
            DLog.logf("BolaAlgorithm lookup returning default")
            return DYNAMIC_TRADE_OFF_FACTOR
        }
    }
}
