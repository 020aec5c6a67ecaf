/*
 * Holds one fragment download that has started but not yet finished: fragment index, handle, start
 * time and allowed time are fixed at creation, while expected size and bytes downloaded can change
 * afterwards. Instances are kept in HeuristicsDownloadInfoList, which finds them by fragment index
 * or by download handle.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.google.common.base.MoreObjects;

/**
 * Represents a fragment that has been submitted for download, but
 * we haven't been informed of its success or failure yet.
 */
class HeuristicsDownloadInfo {
    private final int mFragmentIndex;
    private final long mDownloadHandle;
    /**
     * Not final because setSizeInBytes can replace the size estimated when the download started.
     */
    private int mSizeInBytes;
    private final long mStartedTimeMillis;
    private final int mTimeAllowedMillis;
    /**
     * Not set by the constructor, so it reads 0 until setBytesDownloaded is first called.
     */
    private int mBytesDownloaded;

    HeuristicsDownloadInfo(final int fragmentIndex,
                           final long downloadHandle,
                           final int sizeInBytes,
                           final long startedOnAt,
                           final int timeAllowedToDownloadInMs) {
        mFragmentIndex = fragmentIndex;
        mDownloadHandle = downloadHandle;
        mSizeInBytes = sizeInBytes;
        // Wall-clock milliseconds; DummyDownloadController passes System.currentTimeMillis() here.
        mStartedTimeMillis = startedOnAt;
        mTimeAllowedMillis = timeAllowedToDownloadInMs;
    }

    int getBytesDownloaded() {
        return mBytesDownloaded;
    }

    long getDownloadHandle() {
        return mDownloadHandle;
    }

    int getFragmentIndex() {
        return mFragmentIndex;
    }

    int getSizeInBytes() {
        return mSizeInBytes;
    }

    long getStartedTimeMillis() {
        return mStartedTimeMillis;
    }

    int getTimeAllowedMillis() {
        return mTimeAllowedMillis;
    }

    void setBytesDownloaded(final int bytes) {
        mBytesDownloaded = bytes;
    }

    void setSizeInBytes(final int sizeInBytes) {
        mSizeInBytes = sizeInBytes;
    }

    @Override
    public String toString() {
        // Lists all six fields, including the mutable ones as they are at call time.
        return MoreObjects.toStringHelper(this)
                .add("mFragmentIndex", mFragmentIndex)
                .add("mDownloadHandle", mDownloadHandle)
                .add("mSizeInBytes", mSizeInBytes)
                .add("mStartedTimeMillis", mStartedTimeMillis)
                .add("mTimeAllowedMillis", mTimeAllowedMillis)
                .add("mBytesDownloaded", mBytesDownloaded)
                .toString();
    }
}
