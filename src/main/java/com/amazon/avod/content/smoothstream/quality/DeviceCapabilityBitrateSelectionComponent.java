/*
 * Narrows each video quality picked earlier in the chain to what a clamper built from the
 * session's manifest allows, and passes every other stream's quality through untouched. initialize
 * must run first, because it creates the clamper that selectQuality uses. The clamper also gets
 * the heuristics playback config, but only when the context has heuristics and that config is
 * non-null. Otherwise it is built from the manifest alone.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Keeps video qualities within the bitrate and resolution ranges configured for the device (and,
 * where the heuristics give them, the ranges of their playback config). Other streams pass
 * unchanged.
 */
public class DeviceCapabilityBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final QualityLevelClamperFactory mClamperFactory;
    /**
     * Null until initialize runs, and replaced on each later initialize call.
     */
    private QualityLevelClamper mClamper;

    public DeviceCapabilityBitrateSelectionComponent(@Nonnull final QualityLevelClamperFactory clamperFactory) {
        mClamperFactory = Preconditions.checkNotNull(clamperFactory, "clamperFactory");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext sessionContext) {
        Preconditions.checkNotNull(sessionContext, "sessionContext");
        // Both checks are needed: the config getter is called only after the heuristics are known
        // to be non-null.
        mClamper = (sessionContext.getHeuristics() != null && sessionContext.getHeuristics().getHeuristicsPlaybackConfig() != null)
                ? mClamperFactory.newServerConfigurableQualityLevelClamper(sessionContext.getManifest(),
                        sessionContext.getHeuristics().getHeuristicsPlaybackConfig())
                : mClamperFactory.newServerConfigurableQualityLevelClamper(sessionContext.getManifest());
    }

    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState state,
            @Nonnull final QualityLevel selectedQualityLevel) {
        if (!state.getStream().isVideo()) {
            return selectedQualityLevel;
        }
        // The cast assumes every level of a video stream is a VideoQualityLevel. Any other subtype
        // throws ClassCastException here.
        return mClamper.clampQualityLevel((VideoQualityLevel) selectedQualityLevel);
    }
}
