package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

import java.util.Random;

/**
 * An override picker that picks a random allowed video bitrate, a new one each
 * bitrateSwitchInterval fragments.
 */
public class RandomQualityPicker extends OverrideQualityPickerBase {
    /** Number of fragments to download at a given bitrate before switching. */
    private final int mBitrateSwitchInterval;
    private final Random mRandom = new Random();
    private int mLastSwitchIndex = -1;
    private QualityLevel mCurrentQuality;

    /**
     * @param bitrateSwitchInterval Number of fragments to download at a given bitrate before
     *            switching; zero and negative values count as 1.
     */
    public RandomQualityPicker(final QualityLevelClamperFactory clamperFactory, final int bitrateSwitchInterval) {
        super(clamperFactory);
        mBitrateSwitchInterval = Math.max(1, bitrateSwitchInterval);
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState context, final QualityLevel defaultQuality) {
        final int switchIndex = Math.max(context.getChunkIndex(), 0) / mBitrateSwitchInterval;
        // A new level is drawn whenever the chunk index enters another interval.
        if (mCurrentQuality == null || switchIndex != mLastSwitchIndex) {
            mCurrentQuality = mFilteredSortedVideoQualityLevels[mRandom.nextInt(mFilteredSortedVideoQualityLevels.length)];
            mLastSwitchIndex = switchIndex;
        }
        return mCurrentQuality;
    }
}
