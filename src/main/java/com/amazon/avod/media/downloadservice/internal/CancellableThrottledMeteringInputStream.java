package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.playback.threading.Tickers;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Wraps an InputStream to provide a cancellable/metering solution while throttling the reporting of statistics such that onDownloadProgress
 * is only called based on the configured time threshold.
 */
@NotThreadSafe
public class CancellableThrottledMeteringInputStream extends CancellableMeteringInputStream {

    /** Internal saved reference to the input stream. */
    private final InputStream mInputStream;
    /** Keeps track of bytes processed since the last download progress update. */
    private long mTemporaryBytesProcessed = 0;
    /** Measures the time since the last download progress update. */
    private final Stopwatch mStopwatch;
    /** The minimum wait time between successive statistics call for a given stream. */
    private final long mTimeThresholdMillis;

    /**
     * Constructs an input stream with statistics wrapped around {@code inputStream}.
     */
    public CancellableThrottledMeteringInputStream(@Nonnull final DownloadListener downloadListener,
                                         @Nonnull final DownloadRequest origDownloadRequest,
                                         @Nonnull final DownloadStatistics.DownloadStatisticsBuilder DownloadStatisticsBuilder,
                                         @Nonnull final InputStream inputStream,
                                         final long inputStreamLength,
                                         final long timeThresholdMillis
    ) {
        this(downloadListener, origDownloadRequest, DownloadStatisticsBuilder, inputStream, inputStreamLength, timeThresholdMillis,
                Tickers.androidTicker());
    }

    /**
     * Constructs an input stream with statistics wrapped around {@code inputStream}.
     */
    @VisibleForTesting
    CancellableThrottledMeteringInputStream(@Nonnull final DownloadListener downloadListener,
                                                      @Nonnull final DownloadRequest origDownloadRequest,
                                                      @Nonnull final DownloadStatistics.DownloadStatisticsBuilder DownloadStatisticsBuilder,
                                                      @Nonnull final InputStream inputStream,
                                                      final long inputStreamLength,
                                                      final long timeThresholdMillis,
                                                      final Ticker stopwatchTicker
    ) {
        super(downloadListener, origDownloadRequest, DownloadStatisticsBuilder, inputStream, inputStreamLength);

        // Kept so that read can go straight to the wrapped stream. Calling super.read would report
        // to the listener on every call and defeat the throttling.
        mInputStream = Preconditions.checkNotNull(inputStream, "inputStream");

        // A positive length is required because a running count equal to the length forces a final
        // report. Callers must only use this class when the length is known.
        Preconditions.checkArgument(inputStreamLength > 0, "inputStreamLength");
        Preconditions.checkArgument(timeThresholdMillis > 0, "timeThresholdMillis");
        mTimeThresholdMillis = timeThresholdMillis;
        // Starts unstarted; the first read reports at once and then starts it.
        mStopwatch = Stopwatch.createUnstarted(stopwatchTicker);
    }

    /**
     * Only the array read is throttled. The inherited single-byte read() still reports on every
     * byte.
     */
    @Override
    public int read(final byte[] bytes,
                    final int offset,
                    final int length)
    throws IOException {
        if (mIsCancelled) {
            throw new IOException("Calling read operation after the stream has been cancelled.");
        }

        // mBytesProcessed is kept exact on every call. mTemporaryBytesProcessed holds only the
        // bytes not yet passed to the statistics builder.
        final int bytesRead = mInputStream.read(bytes, offset, length);
        if (bytesRead != -1) {
            mBytesProcessed += bytesRead;
            mTemporaryBytesProcessed += bytesRead;
        }

        // On the first call, report at once so the listener sees progress without waiting a full
        // threshold.
        if (!mStopwatch.isRunning()) {
            //Perform initial update to the metering 1st call of read
            mDownloadStatisticsBuilder.onBytesProcessed(mTemporaryBytesProcessed);
            mDownloadListener.onDownloadProgress(mDownloadRequest, mDownloadStatisticsBuilder.build(), mInputStreamLength);

            //Reset the temp byte count now that metering was done
            mTemporaryBytesProcessed = 0;
            //Start timing until the next update.
            mStopwatch.start();
        } else if (mStopwatch.elapsed(TimeUnit.MILLISECONDS) > mTimeThresholdMillis || bytesRead == -1 || mInputStreamLength == mBytesProcessed) {
            //when stopwatch has run for longer than timeThresholdMillis, do an update on the metering or
            //when the end of the stream is reached we still need to do a final update to the metering
            //with the last amount of bytes read OR we still need to emit that this Download is complete
            //the resource is fetched completely, so no bytes will be read anymore and hence we just emit 100% metering.

            //Perform the metering
            mDownloadStatisticsBuilder.onBytesProcessed(mTemporaryBytesProcessed);
            // Flush when the threshold has passed, at end of stream, or when the count reaches the
            // length. For example, with a 500 ms threshold and one read every 100 ms, a report
            // goes out on about every sixth read, since elapsed must exceed the threshold.
            mDownloadListener.onDownloadProgress(mDownloadRequest, mDownloadStatisticsBuilder.build(), mInputStreamLength);

            //Reset the temp byte count now that metering was done
            mTemporaryBytesProcessed = 0;
            //Restart timing until the next update.
            mStopwatch.reset().start();
        }
        // Between reports the listener sees nothing, so its view can lag by up to one threshold of
        // data.
        return bytesRead;
    }
}
