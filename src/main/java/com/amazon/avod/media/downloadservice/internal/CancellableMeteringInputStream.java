package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Wraps an InputStream to provide specifics for Download Service functionality.
 *
 * @see DownloadListener#onDownloadProgress(DownloadRequest, DownloadStatistics, long)
 */
@NotThreadSafe
public class CancellableMeteringInputStream extends FilterInputStream {
    /** Download listener to be notified of download progress. */
    protected final DownloadListener mDownloadListener;
    /** The download request. */
    protected final DownloadRequest mDownloadRequest;
    /** The builder for the download statistics. */
    protected final DownloadStatistics.DownloadStatisticsBuilder mDownloadStatisticsBuilder;
    /** The length of the stream. */
    protected final long mInputStreamLength;
    /** The number of bytes processed by this metering stream so far */
    protected long mBytesProcessed = 0;
    /** Keeps track of whether this stream has been cancelled. */
    protected volatile boolean mIsCancelled = false;

    /**
     * Constructs an input stream with statistics wrapped around {@code wrappedInputStream}.
     */
    public CancellableMeteringInputStream(@Nonnull final DownloadListener downloadListener,
            @Nonnull final DownloadRequest origDownloadRequest,
            @Nonnull final DownloadStatistics.DownloadStatisticsBuilder downloadStatisticsBuilder,
            @Nonnull final InputStream wrappedInputStream,
            final long inputStreamLength) {
        // A null wrapped stream is rejected here, before any other field is set.
        super(Preconditions.checkNotNull(wrappedInputStream, "inputStream"));
        mDownloadListener = Preconditions.checkNotNull(downloadListener, "downloadListener");
        mDownloadRequest = Preconditions.checkNotNull(origDownloadRequest, "downloadRequest");
        mDownloadStatisticsBuilder = Preconditions.checkNotNull(downloadStatisticsBuilder, "downloadStatisticsBuilder");
        // The length is not checked and is passed to the listener as the total. It may be -1 when
        // the size is unknown.
        mInputStreamLength = inputStreamLength;
    }

    /**
     * Cancel current stream.
     */
    public void cancel() {
        // Only sets the flag. A read that is already blocked in the wrapped stream is not
        // interrupted; the next read throws instead. The flag is volatile, so a call from another
        // thread is seen by the reading thread.
        mIsCancelled = true;
    }

    /**
     * @return Returns the number of bytes processed so far by {@link #read()} or {@link #read(byte[], int, int)}.
     */
    public long getBytesProcessed() {
        return mBytesProcessed;
    }

    /**
     * @return true if the stream has been cancelled, otherwise false.
     */
    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public int read() throws IOException {
        if (mIsCancelled) {
            throw new IOException("Calling read operation after the stream has been cancelled.");
        }
        final int readByte = super.read();
        if (readByte == -1) {
            return readByte;
        }
        mBytesProcessed++;
        mDownloadStatisticsBuilder.onBytesProcessed(1);
        // Reports on every single-byte call, so byte-at-a-time reading calls the listener once per
        // byte.
        mDownloadListener.onDownloadProgress(mDownloadRequest, mDownloadStatisticsBuilder.build(), mInputStreamLength);
        return readByte;
    }

    @Override
    public int read(final byte[] bytes,
                    final int offset,
                    final int length
    ) throws IOException {
        if (mIsCancelled) {
            throw new IOException("Calling read operation after the stream has been cancelled.");
        }

        final int bytesRead = super.read(bytes, offset, length);
        // -1 marks end of stream. Skipping it keeps the byte count from dropping by one and sends
        // no extra progress event.
        if (bytesRead != -1) {
            mBytesProcessed += bytesRead;
            mDownloadStatisticsBuilder.onBytesProcessed(bytesRead);
            mDownloadListener.onDownloadProgress(mDownloadRequest, mDownloadStatisticsBuilder.build(), mInputStreamLength);
        }
        return bytesRead;
    }
}
