package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionComponent;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base of the pickers that override the bitrate heuristics for video with a fixed pattern (for
 * testing). They pick among the video quality levels of the manifest that the server configured
 * ranges allow, sorted from the lowest bitrate up.
 */
public abstract class OverrideQualityPickerBase implements StreamingBitrateSelectionComponent {
    private final QualityLevelClamperFactory mClamperFactory;

    /**
     * The video quality levels within the configured ranges, lowest bitrate first. Set by
     * initialize; if no level is within the ranges, all levels.
     */
    protected QualityLevel[] mFilteredSortedVideoQualityLevels;

    protected OverrideQualityPickerBase(@Nonnull final QualityLevelClamperFactory clamperFactory) {
        mClamperFactory = Preconditions.checkNotNull(clamperFactory, "clamperFactory");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext sessionContext) {
        Preconditions.checkNotNull(sessionContext, "sessionContext");
        final QualityLevelClamper clamper =
                mClamperFactory.newServerConfigurableQualityLevelClamper(sessionContext.getManifest());
        final QualityLevel[] sortedQualityLevels =
                sessionContext.getManifest().getVideoStream().getSortedQualityLevels(0);
        final List<QualityLevel> filtered = new ArrayList<>(sortedQualityLevels.length);
        for (final QualityLevel qualityLevel : sortedQualityLevels) {
            if (clamper.isValidQualityLevel((VideoQualityLevel) qualityLevel)) {
                filtered.add(qualityLevel);
            }
        }
        mFilteredSortedVideoQualityLevels = filtered.isEmpty()
                ? sortedQualityLevels
                : filtered.toArray(new QualityLevel[filtered.size()]);
    }
}
