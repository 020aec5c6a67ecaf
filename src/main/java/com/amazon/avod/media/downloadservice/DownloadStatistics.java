package com.amazon.avod.media.downloadservice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public class DownloadStatistics {

    private final long mLatencyInNanoseconds;
    private final long mProcessedTimeInNanoseconds; // measures time between start of stream and connection close
    private final long mTotalTimeInNanoseconds;
    private final long mBytesProcessed;
    private final long mBandwidthBps;
    private final long mThroughputBps;

    @Nullable
    private final Map<String, List<String>> mUnformattedHeaders; // used for piggy-backing headers

    @Nullable
    private final String mURL; // used for piggy-backing request URL

    private DownloadStatistics(final DownloadStatisticsBuilder builder) {
        mLatencyInNanoseconds = builder.mLatencyInNanoseconds;
        mProcessedTimeInNanoseconds = builder.mProcessedTimeInNanoseconds;
        // Total time is derived, not recorded: 200 ms to headers plus 800 ms of streaming gives
        // 1,000 ms.
        mTotalTimeInNanoseconds = builder.mLatencyInNanoseconds + builder.mProcessedTimeInNanoseconds;
        mBytesProcessed = builder.mBytesProcessed;

        // Bandwidth uses only the streaming time. Throughput also counts latency, so for the same
        // bytes it drops once latency adds whole milliseconds.
        mBandwidthBps = getBitRateSeconds(mBytesProcessed, mProcessedTimeInNanoseconds);
        mThroughputBps = getBitRateSeconds(mBytesProcessed, mTotalTimeInNanoseconds);

        mUnformattedHeaders = builder.mUnformattedHeaders;
        mURL = builder.mURL;
    }

    public static DownloadStatisticsBuilder newBuilder() {
        return new DownloadStatisticsBuilder();
    }

    /**
     * Return bandwidth in bits per second.
     */
    public static int getBitRateSeconds(final long bytes, final long elapsedNanos) {
        // Time is truncated to whole milliseconds and floored at 1 ms, which avoids dividing by
        // zero for sub-millisecond transfers. For example, 1,000,000 bytes in 2,000,000,000 ns
        // gives 8,000,000,000 / 2,000 = 4,000,000 bits per second.
        return (int) ((bytes * 8 * 1000) / Math.max(TimeUnit.NANOSECONDS.toMillis(elapsedNanos), 1L));
    }

    /**
     * Calculate the bandwidth of the request.
     * @return Bandwidth in bits per second.
     */
    public long getBandwidth() {
        return mBandwidthBps;
    }

    public long getBytesProcessed() {
        return mBytesProcessed;
    }

    public long getLatencyInNanos() {
        return mLatencyInNanoseconds;
    }

    public long getProcessedTimeInNanos() {
        return mProcessedTimeInNanoseconds;
    }

    /**
     * Calculate the throughput of the request including the connection time
     *
     * @return Throughput in bits per second.
     */
    public long getThroughput() {
        return mThroughputBps;
    }
    
    public long getTotalTimeInNanos() {
        return mTotalTimeInNanoseconds;
    }

    @Nullable
    public String getURL() {
        return mURL;
    }

    /**
     * Gets the *UNFORMATTED* response headers for a download request.
     *
     * @return A Map containing the header-value pair(s). Each Map key identifies a header (or Status Line if key is
     * null). Each Map value is a List of corresponding values for the same header. (Some headers have more than one
     * value but most commonly, they will only have 1 value.)
     */
    @Nullable
    public Map<String, List<String>> getUnformattedHeaders() {
        return mUnformattedHeaders;
    }


    public static class DownloadStatisticsBuilder {
        private long mLatencyInNanoseconds;
        private long mProcessedTimeInNanoseconds;

        private long mBytesProcessed;

        @Nullable
        private Map<String, List<String>> mUnformattedHeaders;

        @Nullable
        private String mURL;

        /**
         * Fields never set stay 0 or null. With no bytes both rates are 0.
         */
        public DownloadStatistics build() {
            return new DownloadStatistics(this);
        }

        public DownloadStatisticsBuilder onBytesProcessed(final long numBytesProcessed) {
            // Adds to the running count, so it can be called once per chunk.
            mBytesProcessed += numBytesProcessed;
            return this;
        }

        public DownloadStatisticsBuilder onConnectionClosed(final long timeToProcessInNanoseconds) {
            // Overwrites rather than adds, so the last call wins.
            mProcessedTimeInNanoseconds = timeToProcessInNanoseconds;
            return this;
        }

        public DownloadStatisticsBuilder onHeadersReceived(final long totalLatencyInNanoseconds,
                                @Nullable final Map<String, List<String>> unformattedHeaders, @Nullable final String URL) {
            // Replaces latency, headers and URL together, so a second call discards the first.
            mLatencyInNanoseconds = totalLatencyInNanoseconds;
            mUnformattedHeaders = unformattedHeaders;
            mURL = URL;
            return this;
        }
    }
}
