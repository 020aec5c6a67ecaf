package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

/**
 * <p>
 * An {@link OverrideQualityPicker} which oscillates between the lowest and highest available
 * bitrates (e.g. 150 -> 1000000 -> 150 -> 1000000, etc.).
 * </p>
 */
public class LowestHighestQualityPicker extends OverrideQualityPickerBase {
    
    /** Number of fragments to download at a given bitrate before switching. */
    private final int mBitrateSwitchInterval;
    
    /**
     * Initializes a new instance of the {@link LowestHighestQualityPicker} class.
     * 
     * @param clamperFactory
     *            Factory which determines how the bitrate is clamped.
     * @param bitrateSwitchInterval
     *            Number of fragments to download at a given bitrate before switching. Must be
     *            positive.
     */
    public LowestHighestQualityPicker(final QualityLevelClamperFactory clamperFactory,
            final int bitrateSwitchInterval) {
        super(clamperFactory);
        // Zero and negative intervals are raised to 1. This keeps the division in selectQuality
        // from dividing by zero.
        mBitrateSwitchInterval = Math.max(1, bitrateSwitchInterval);
    }
    
    @Override
    public QualityLevel selectQuality(StreamingBitrateSelectionState context, QualityLevel defaultQuality) {
        // This gives us an index which we INCREMENT in integer steps each *bitrateSwitchInterval*
        // chunks. We use this index, modulo 2, to alternate between the lowest and highest
        // quality levels.
        final int switchIndex = Math.max(context.getChunkIndex(), 0) / mBitrateSwitchInterval;
        // With an interval of 3, chunks 0 to 2 pick index 0, chunks 3 to 5 pick the last entry,
        // and chunks 6 to 8 return to index 0. A negative chunk index is treated as 0.
        if (switchIndex % 2 == 0) {
            return mFilteredSortedVideoQualityLevels[0];
        } else {
            return mFilteredSortedVideoQualityLevels[mFilteredSortedVideoQualityLevels.length - 1];
        }
    }
}
