/*
 * Ignores both the selection state and the incoming quality. It returns the last entry of the base
 * class's ascending, clamper-filtered video levels, which the base fills in initialize.
 */
package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

/**
 * An override picker that always picks the highest allowed video bitrate.
 */
public class HighestQualityPicker extends OverrideQualityPickerBase {
    public HighestQualityPicker(final QualityLevelClamperFactory clamperFactory) {
        super(clamperFactory);
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState context, final QualityLevel defaultQuality) {
        // The base falls back to all levels when none pass the clamper, so the array is non-empty
        // whenever the video stream has levels.
        return mFilteredSortedVideoQualityLevels[mFilteredSortedVideoQualityLevels.length - 1];
    }
}
