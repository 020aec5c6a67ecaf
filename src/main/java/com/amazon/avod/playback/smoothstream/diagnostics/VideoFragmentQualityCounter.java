package com.amazon.avod.playback.smoothstream.diagnostics;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A map that counts how many times a video fragment with a certain video bitrate is chosen.  Also
 * keeps track of the current total sample count.
 */
class VideoFragmentQualityCounter {

    private final Map<Integer, Integer> mBitrateCountMap = Maps.newHashMap();
    private int mTotalSampleCount = 0;

    /**
     * Adds a sample of the given bitrate to the counter.
     * @param bitrate the bitrate of the sample to add
     */
    void addSample(final int bitrate) {
        // The first sample of a bitrate stores 1, so three 800000 samples give 3.
        if (mBitrateCountMap.containsKey(bitrate)) {
            mBitrateCountMap.put(bitrate, mBitrateCountMap.get(bitrate) + 1);
        } else {
            mBitrateCountMap.put(bitrate, 1);
        }
        mTotalSampleCount++;
    }

    /**
     * Bitrates never sampled report 0, not null.
     */
    int getSampleCountForBitrate(final int bitrate) {
        if (mBitrateCountMap.containsKey(bitrate)) {
            return mBitrateCountMap.get(bitrate);
        } else {
            return 0;
        }
    }

    /**
     * This always equals the sum of all per-bitrate counts.
     */
    int getTotalSampleCount() {
        return mTotalSampleCount;
    }
}
