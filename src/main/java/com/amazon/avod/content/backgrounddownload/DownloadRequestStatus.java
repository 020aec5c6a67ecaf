package com.amazon.avod.content.backgrounddownload;

import com.amazon.avod.content.smoothstream.storage.singlefile.ByteRange;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The progress of one ranged download request of a single file download: its byte range, the tries
 * made, the bytes downloaded so far and how many of them were last checkpointed.
 */
class DownloadRequestStatus {
    private final ByteRange mByteRange;
    private int mTryCount = 0;
    private long mDownloadedBytes = 0;
    private long mDownloadedBytesCheckPoint = 0;

    DownloadRequestStatus(@Nonnull final ByteRange byteRange) {
        mByteRange = Preconditions.checkNotNull(byteRange, "byteRange");
    }

    @Nonnull
    ByteRange getByteRange() {
        return mByteRange;
    }

    synchronized int getTryCount() {
        return mTryCount;
    }

    synchronized void setTryCount(final int tryCount) {
        mTryCount = tryCount;
    }

    synchronized long getDownloadedBytes() {
        return mDownloadedBytes;
    }

    synchronized void setDownloadedBytes(final long downloadedBytes) {
        mDownloadedBytes = downloadedBytes;
    }

    synchronized long getDownloadedBytesCheckPoint() {
        return mDownloadedBytesCheckPoint;
    }

    synchronized void setDownloadedBytesCheckPoint(final long downloadedBytesCheckPoint) {
        mDownloadedBytesCheckPoint = downloadedBytesCheckPoint;
    }
}
