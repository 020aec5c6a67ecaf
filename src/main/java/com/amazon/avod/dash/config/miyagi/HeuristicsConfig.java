/*
 * Gathers the heuristics configuration sections that belong to one settings id and hands them back
 * through getters. The constructor rejects null for every section except the playback config.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.CVBRSupportConfig;
import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.content.dash.quality.heuristic.GraphConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.ThroughputBitrateSelectorConfig;
import com.amazon.avod.content.dash.quality.heuristic.shortbuffer.NativeShortBufferHeuristicsConfig;
import com.amazon.avod.content.urlvending.QoeConfigInterface;
import com.amazon.avod.dash.config.bola.BolaConfigInterface;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Groups the heuristics configuration sections together with the id of the settings they belong to.
 */
public class HeuristicsConfig {

    /**
     * References are stored as passed; this class neither copies the sections nor modifies them.
     */
    private final GraphConfig mGraphConfig;
    private final DownloadConfig mDownloadConfig;
    private final CVBRSupportConfig mCVBRSupportConfig;
    private final ThroughputBitrateSelectorConfig mThroughputBitrateSelectorConfig;
    private final HeuristicsPlaybackConfig mHeuristicsPlaybackConfig;
    private final NativeShortBufferHeuristicsConfig mShortBufferHeuristicsConfig;
    private final QoeConfigInterface mQoeConfig;
    private final BolaConfigInterface mBolaConfig;
    private final String mHeuristicsSettingsId;

    public HeuristicsConfig(@Nonnull final GraphConfig graphConfig,
                            @Nonnull final DownloadConfig downloadConfig,
                            @Nonnull final CVBRSupportConfig cvbrSupportConfig,
                            @Nonnull final ThroughputBitrateSelectorConfig throughputBitrateSelectorConfig,
                            @Nullable final HeuristicsPlaybackConfig heuristicPlaybackConfig,
                            @Nonnull final NativeShortBufferHeuristicsConfig nativeShortBufferHeuristicsConfig,
                            @Nonnull final QoeConfigInterface qoeConfig,
                            @Nonnull final BolaConfigInterface bolaConfig,
                            @Nonnull String heuristicsSettingsId) {
        // checkNotNull throws NullPointerException with the given name as its message. The checks
        // run in this order, so the first null argument stops construction and later arguments are
        // not examined.
        this.mGraphConfig = Preconditions.checkNotNull(graphConfig, "graphConfig");
        this.mDownloadConfig = Preconditions.checkNotNull(downloadConfig, "downloadConfig");
        this.mCVBRSupportConfig = Preconditions.checkNotNull(cvbrSupportConfig, "CVBRSupportConfig");
        this.mThroughputBitrateSelectorConfig = Preconditions.checkNotNull(throughputBitrateSelectorConfig, "throughputBitrateSelectorConfig");
        // The playback config is the only section allowed to be null, so
        // getHeuristicsPlaybackConfig may return null and callers must handle that.
        this.mHeuristicsPlaybackConfig = heuristicPlaybackConfig;
        this.mShortBufferHeuristicsConfig = Preconditions.checkNotNull(nativeShortBufferHeuristicsConfig, "nativeShortBufferHeuristicsConfig");
        this.mQoeConfig = Preconditions.checkNotNull(qoeConfig, "qoeConfig");
        this.mBolaConfig = Preconditions.checkNotNull(bolaConfig, "bolaConfig");
        // The settings id identifies which settings these sections came from; a null id fails
        // construction even though every section passed its check.
        this.mHeuristicsSettingsId = Preconditions.checkNotNull(heuristicsSettingsId, "heuristicsSettingsId");
    }

    @Nonnull
    public BolaConfigInterface getBolaConfig() {
        return mBolaConfig;
    }

    @Nonnull
    public CVBRSupportConfig getCVBRSupportConfig() {
        return mCVBRSupportConfig;
    }

    @Nonnull
    public DownloadConfig getDownloadConfig() {
        return mDownloadConfig;
    }

    @Nonnull
    public GraphConfig getGraphConfig() {
        return mGraphConfig;
    }

    /**
     * Returns null whenever the constructor received null for the playback config.
     */
    @Nullable
    public HeuristicsPlaybackConfig getHeuristicsPlaybackConfig() {
        return mHeuristicsPlaybackConfig;
    }

    @Nonnull
    public String getHeuristicsSettingsId() {
        return mHeuristicsSettingsId;
    }

    @Nonnull
    public QoeConfigInterface getQoeConfig() {
        return mQoeConfig;
    }

    @Nonnull
    public NativeShortBufferHeuristicsConfig getShortBufferHeuristicsConfig() {
        return mShortBufferHeuristicsConfig;
    }

    @Nonnull
    public ThroughputBitrateSelectorConfig getThroughputBitrateSelectorConfig() {
        return mThroughputBitrateSelectorConfig;
    }
}
