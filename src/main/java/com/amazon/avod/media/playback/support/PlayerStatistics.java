package com.amazon.avod.media.playback.support;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Holds snapshots of data on a video player.
 *
 */
public class PlayerStatistics {
    /** Empty PlayerStatistics used to initialize players in a valid and empty state. */
    public static final PlayerStatistics EMPTY_PLAYER_STATS =
            new PlayerStatistics(RendererPerformanceData.EMPTY_PERF_DATA, ImmutableList.<Buffer>of(), ImmutableList.<Buffer>of());

    private final RendererPerformanceData mRendererPerformanceData;
    private final List<Buffer> mFrontBuffers;
    private final List<Buffer> mBackBuffer;

    /**
     * Constructor
     *
     * @param rendererPerformanceData Statistics on the video renderer
     * @param frontBuffers Ordered list of buffers ahead of the playhead
     * @param backBuffers Ordered list of buffers behind the playhead
     */
    public PlayerStatistics(@Nonnull final RendererPerformanceData rendererPerformanceData,
                            @Nonnull final List<Buffer> frontBuffers,
                            @Nonnull final List<Buffer> backBuffers) {
        // A null argument fails here with a NullPointerException that names the argument. The
        // lists are kept as passed, not copied, so later changes made by the caller show through
        // the getters.
        mRendererPerformanceData = Preconditions.checkNotNull(rendererPerformanceData, "rendererPerformanceData");
        mFrontBuffers = Preconditions.checkNotNull(frontBuffers, "frontBuffers");
        mBackBuffer = Preconditions.checkNotNull(backBuffers, "backBuffers");
    }

    /**
     * Returns an ordered list of buffers behind the playhead.
     */
    @Nonnull
    public List<Buffer> getBackBuffer() { return mBackBuffer; }

    /**
     * Returns an ordered list of buffers ahead of the playhead.
     */
    @Nonnull
    public List<Buffer> getFrontBuffers() {
        // Returns the stored list itself. For EMPTY_PLAYER_STATS both lists are immutable and
        // empty, so adding to them throws UnsupportedOperationException.
        return mFrontBuffers;
    }

    /**
     * Returns data on the video renderer's performance.
     */
    @Nonnull
    public RendererPerformanceData getRendererPerformanceData() {
        return mRendererPerformanceData;
    }
}
