package com.amazon.avod.playback.sye.statistics;

/**
 * Receives the Sye player's statistics each time {@link StatisticsNotifier} reads them.
 */
public interface StatisticsListener {
    /**
     * @param statistics the player's statistics as the JSON text the player returns
     */
    void onStatisticsAvailable(String statistics);
}
