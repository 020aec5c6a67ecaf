package com.amazon.avod.media.framework.network;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 * Keeps what was learnt about each network the device has used, keyed by the current network.
 */
public interface NetworkHistoryManager {
    /**
     * @return the history of the network in use, or null if there is no active network or no
     *         history for it
     */
    @Nullable
    NetworkHistory getCurrentNetworkHistory();

    /**
     * @return a name that identifies the network in use, or null if there is none or it is not known
     */
    @Nullable
    String getCurrentNetworkName();

    /**
     * Records what was learnt about the network in use.
     *
     * @param averageBandwidth the average bandwidth seen, in bits per second
     * @param heuristicsState the saved state of the heuristics, if any
     * @param heuristicAverageBandwidth the heuristics' average bandwidth, in bits per second
     * @param heuristicStdevBandwidth the heuristics' standard deviation of the bandwidth
     */
    void setNetworkInfo(int averageBandwidth,
                        @Nullable ByteBuffer heuristicsState,
                        long heuristicAverageBandwidth,
                        long heuristicStdevBandwidth);
}
