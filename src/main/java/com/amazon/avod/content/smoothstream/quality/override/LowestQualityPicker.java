/*
 * Ignores both the selection state and the incoming quality. It returns the first entry of the
 * base class's ascending, clamper-filtered video levels.
 */
package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

/**
 * An override picker that always picks the lowest allowed video bitrate.
 */
public class LowestQualityPicker extends OverrideQualityPickerBase {
    public LowestQualityPicker(final QualityLevelClamperFactory clamperFactory) {
        super(clamperFactory);
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState context, final QualityLevel defaultQuality) {
        // Index 0 is the lowest bitrate, because the filtering in the base keeps the sorted order.
        return mFilteredSortedVideoQualityLevels[0];
    }
}
