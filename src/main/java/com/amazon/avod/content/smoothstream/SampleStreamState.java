package com.amazon.avod.content.smoothstream;

/**
 * What the sample streams of one session share: the offset applied to sample times to keep audio
 * and video in sync. It starts at zero.
 */
public class SampleStreamState {
    private long mAvSyncOffsetInNanoseconds = 0;

    public synchronized long getAvSyncOffsetInNanoseconds() {
        return mAvSyncOffsetInNanoseconds;
    }

    /**
     * Adds the given difference (which may be negative) to the offset.
     */
    public synchronized void adjustAvSyncOffsetByNanoseconds(final long timeDifferenceInNanoseconds) {
        mAvSyncOffsetInNanoseconds += timeDifferenceInNanoseconds;
    }

    public synchronized void resetAvSyncOffset() {
        mAvSyncOffsetInNanoseconds = 0;
    }
}
