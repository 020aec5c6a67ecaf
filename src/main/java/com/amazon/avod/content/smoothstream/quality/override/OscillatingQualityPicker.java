package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

/**
 * <p>
 * An {@link OverrideQualityPicker} which attempts to cycle through all available bitrates in order
 * (e.g. 150 -> 200 -> 400 -> 600 -> 1000000 -> 150 -> 200 -> 400 -> 600 -> 1000000, etc.).
 * </p>
 */
public class OscillatingQualityPicker extends OverrideQualityPickerBase {
    
    /** Number of fragments to download at a given bitrate before switching. */
    private final int mBitrateSwitchInterval;
    
    /**
     * Initializes a new instance of the {@link OscillatingQualityPicker} class.
     * 
     * @param clamperFactory
     *            Factory which determines how the bitrate is clamped.
     * @param bitrateSwitchInterval
     *            Number of fragments to download at a given bitrate before switching. Must be
     *            positive.
     */
    public OscillatingQualityPicker(final QualityLevelClamperFactory clamperFactory,
            final int bitrateSwitchInterval) {
        super(clamperFactory);
        // Zero and negative intervals are raised to 1. This keeps the division in selectQuality
        // from dividing by zero.
        mBitrateSwitchInterval = Math.max(1, bitrateSwitchInterval);
    }
    
    @Override
    public QualityLevel selectQuality(StreamingBitrateSelectionState context, QualityLevel defaultQuality) {
        // This gives us an index which we INCREMENT in integer steps each *bitrateSwitchInterval*
        // chunks. We use this index, modulo the number of available quality levels, to control the
        // bitrate selection.
        final int switchIndex = Math.max(context.getChunkIndex(), 0) / mBitrateSwitchInterval;
        // With an interval of 2 and 4 levels, chunk 5 gives switchIndex 2 and level 2. Chunk 8
        // gives switchIndex 4, which wraps back to level 0. An empty level array makes this modulo
        // throw ArithmeticException.
        final int qualityIndex = switchIndex % mFilteredSortedVideoQualityLevels.length;
        return mFilteredSortedVideoQualityLevels[qualityIndex];
    }
}
