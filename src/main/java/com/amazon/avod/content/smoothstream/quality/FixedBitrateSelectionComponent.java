/*
 * Replaces the incoming quality with the default that the DefaultQualityConfiguration gives for
 * this session and stream. It ignores the bandwidth and whatever the earlier components chose. The
 * context saved in initialize is passed to each lookup, so initialize must come before
 * selectQuality.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Selects the configured default quality of the stream for every fragment, whatever the bandwidth.
 * A stream without a default quality keeps the quality it is given.
 */
public class FixedBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final DefaultQualityConfiguration mQualityConfig;
    /**
     * Null until initialize runs.
     */
    private ContentSessionContext mContext;

    public FixedBitrateSelectionComponent(@Nonnull final DefaultQualityConfiguration qualityConfig) {
        mQualityConfig = Preconditions.checkNotNull(qualityConfig, "qualityConfig");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext sessionContext) {
        mContext = Preconditions.checkNotNull(sessionContext, "sessionContext");
    }

    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState state,
            @Nonnull final QualityLevel selectedQualityLevel) {
        final QualityLevel defaultQualityLevel = mQualityConfig.getDefaultQualityLevel(mContext, state.getStream());
        // The configuration returns null for streams that are neither audio nor video. For those
        // streams the level handed in by the chain is kept.
        return defaultQualityLevel != null ? defaultQualityLevel : selectedQualityLevel;
    }
}
