// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

/**
 * Settings of the stream recorder.
 */
public class KinesisRecorderConfig {
    public static final long DEFAULT_MAX_STORAGE_SIZE = 5L * 1024L * 1024L;

    private long mMaxStorageSize = DEFAULT_MAX_STORAGE_SIZE;

    /**
     * @param maxStorageSize bytes that the records kept on the device may take at most
     */
    public KinesisRecorderConfig withMaxStorageSize(final long maxStorageSize) {
        if (maxStorageSize <= 0L) {
            throw new IllegalArgumentException("maxStorageSize <= 0");
        }
        mMaxStorageSize = maxStorageSize;
        return this;
    }

    public long getMaxStorageSize() {
        return mMaxStorageSize;
    }
}
