/*
 * Carries what was learnt about one network as fields fixed at construction. These are a name that
 * must not be null, an int average bandwidth, an optional saved heuristics state, and the
 * heuristics' own average and standard deviation of bandwidth as longs. Only the name is
 * validated. The state buffer is held and returned by reference, and toString leaves it out.
 */
package com.amazon.avod.media.framework.network;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What was learnt about one network: its bandwidth and the saved state of the heuristics.
 */
public class NetworkHistory {
    private final String mNetworkName;
    /**
     * Bits per second, as passed to NetworkHistoryManager.setNetworkInfo; an int holds up to
     * 2,147,483,647 bps, about 2.1 Gbps.
     */
    private final int mAverageBandwidthBps;
    /**
     * Null when no heuristics state was saved.
     */
    private final ByteBuffer mHeuristicsState;
    /**
     * Kept apart from mAverageBandwidthBps: this is the heuristics' own figure, and it is a long.
     */
    private final long mHeuristicAverageBandwidthBps;
    private final long mHeuristicStdevBandwidthBps;

    public NetworkHistory(@Nonnull final String networkName,
                          final int averageBandwidthBps,
                          @Nullable final ByteBuffer heuristicsState,
                          final long heuristicAverageBandwidthBps,
                          final long heuristicStdevBandwidthBps) {
        // A null name throws NullPointerException here, so every instance has a name; bandwidths
        // are taken as given, negative values included.
        mNetworkName = Preconditions.checkNotNull(networkName, "networkName");
        mAverageBandwidthBps = averageBandwidthBps;
        mHeuristicsState = heuristicsState;
        mHeuristicAverageBandwidthBps = heuristicAverageBandwidthBps;
        mHeuristicStdevBandwidthBps = heuristicStdevBandwidthBps;
    }

    @Nonnull
    public String getNetworkName() {
        return mNetworkName;
    }

    public int getAverageBandwidthBps() {
        return mAverageBandwidthBps;
    }

    @Nullable
    public ByteBuffer getHeuristicsState() {
        // The same buffer that was passed in, not a copy, so relative reads move its position for
        // every holder; calling duplicate() on it lets a reader keep its own position.
        return mHeuristicsState;
    }

    public long getHeuristicAverageBandwidthBps() {
        return mHeuristicAverageBandwidthBps;
    }

    public long getHeuristicStdevBandwidthBps() {
        return mHeuristicStdevBandwidthBps;
    }

    @Override
    public String toString() {
        // The state buffer is omitted, so logging a history never prints its bytes.
        return MoreObjects.toStringHelper(this)
                .add("networkName", mNetworkName)
                .add("averageBandwidthBps", mAverageBandwidthBps)
                .add("heuristicAverageBandwidthBps", mHeuristicAverageBandwidthBps)
                .add("heuristicStdevBandwidthBps", mHeuristicStdevBandwidthBps)
                .toString();
    }
}
