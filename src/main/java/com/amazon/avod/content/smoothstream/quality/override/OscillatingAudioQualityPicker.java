/*
 * Picks an audio quality for each fragment by stepping through the sorted audio levels in order
 * and wrapping back to the first.
 */
package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

/**
 * Controls audio quality by oscillating between different bitrates every fragment.
 */
public class OscillatingAudioQualityPicker extends OverrideAudioQualityPickerBase {
    
    @Override
    public QualityLevel selectQuality(StreamingBitrateSelectionState context, QualityLevel defaultQualityLevel) {
        final int chunkIndex = Math.max(context.getChunkIndex(), 0);
        // With three levels, chunks 0, 1, 2 and 3 map to indices 0, 1, 2 and 0; negative chunk
        // indices count as zero.
        final int index = chunkIndex % mSortedAudioQualityLevels.length;
        return mSortedAudioQualityLevels[index];
    }
}
