/*
 * Collects per-fragment streaming statistics into six parallel lists, one entry per fragment at
 * the same index. When the fragment count reaches the configured batch size, uploadBatch may send
 * the lists as one SmoothStreaming metric, comma-joined and with a JSON note of signal strengths.
 * The lists are cleared whether or not the batch was sent. Buffer fullness and maximum buffer
 * fullness arrive through their own setters, and each reportFragment call samples their current
 * values. reportSessionEnd flushes any partial batch and reports the lowest requested bitrate
 * seen.
 */
package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.SmoothStreamingReporter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Smooth Streaming reporter that batches fragment data and reports each batch, with the configured probability,
 * as a single SmoothStreaming QoS metric.
 */
public class SmoothStreamingEventReporter extends EventReporterBase implements SmoothStreamingReporter {

    /**
     * Marks that no fragment has been seen yet; the first Math.min with a real bitrate replaces
     * it.
     */
    private static final int DEFAULT_MIN_BITRATE_KBPS = Integer.MAX_VALUE;

    /**
     * All six lists grow together in reportFragment and are cleared together in uploadBatch, so
     * their indices stay aligned.
     */
    private final List<Integer> mBitrates = new LinkedList<>();
    private final List<Long> mDownloadTimes = new LinkedList<>();
    private final List<Long> mBufferFullnesses = new LinkedList<>();
    private final List<Long> mMaxBufferSizes = new LinkedList<>();
    private final List<Integer> mFragments = new LinkedList<>();
    private final List<Integer> mBandwidths = new LinkedList<>();

    private final int mBatchSize;
    private final Random mRandom;
    private final Joiner mJoiner = Joiner.on(',');
    /**
     * Percent chance that a full batch is sent: 25 sends on 25 of the 100 values nextInt(100) can
     * return.
     */
    private final int mReportingProbability;

    private int mMinBitrateKbps = DEFAULT_MIN_BITRATE_KBPS;
    private int mFragmentCount = 0;
    private long mBufferFullnessMillis = 0;
    /**
     * Stays 0 until setMaxBufferFullnessMillis is called; reportFragment records it as it stands.
     */
    private long mMaxBufferFullnessMillis;

    private final MediaSystemSharedContext mContext;

    public SmoothStreamingEventReporter(@Nonnull final QoSConfig qosConfig,
                                        @Nonnull final QoSMetricEventSender sender,
                                        @Nonnull final MediaSystemSharedContext context) {

        super(sender);

        mBatchSize = qosConfig.getFragmentBatchSize();
        mReportingProbability = qosConfig.getFragmentBatchUploadProbability();
        mRandom = new Random();
        mContext = Preconditions.checkNotNull(context, "appContext");
    }

    @Nullable
    private String buildJsonHeuristicsNote(@Nullable final String note)
    {
        // WiFi signal strength (RSSI), or -1 when no connection manager is available
        final NetworkConnectionManager ncm = NetworkConnectionManager.getInstance();
        // -1 is sent when no connection manager instance exists.
        final int wifiSignalStrengthRssi = ncm == null ? -1 : ncm.getSignalStrengthRssi();

        // Cellular signal strength in dB
        final int cellularSignalStrengthDb = mContext.getCellSignalStrength();

        String jsonString;
        try {

            // A non-null note must be JSON object text; otherwise JSONException leads to a null
            // result, which uploadBatch sends as an empty note.
            final JSONObject heuristicsJson = (note == null) ? new JSONObject() : new JSONObject(note);
            heuristicsJson.put("wifiRssi", wifiSignalStrengthRssi);
            heuristicsJson.put("cellSignalStrengthDb", cellularSignalStrengthDb);
            jsonString = heuristicsJson.toString();

        } catch (JSONException e) {
            jsonString = null;
            DLog.warnf(e.getMessage());
        }

        return jsonString;
    }

    private void uploadBatch(final TimeSpan appUptimeSnapshot, @Nullable final String note) {
        // A probability of 100 always sends, since nextInt(100) is at most 99, and 0 never sends.
        final int randomInt = mRandom.nextInt(100);
        if (mReportingProbability > randomInt) {
            final MetricsBuilder metricsBuilder = getMetricsBuilder();
            metricsBuilder.bitrateConsumption(mJoiner.join(mBitrates))
                .bufferFullnesses(mJoiner.join(mBufferFullnesses))
                .downloadTimes(mJoiner.join(mDownloadTimes))
                .fragments(mJoiner.join(mFragments))
                .fragmentBandwidths(mJoiner.join(mBandwidths))
                .maxBufferSizes(mJoiner.join(mMaxBufferSizes))
                .millisecondsStreamed(getReporterContext().getPlayedDuration(appUptimeSnapshot))
                .note(Strings.isNullOrEmpty(note) ? "" : note);

            reportMetric(QoSMetric.SmoothStreaming, metricsBuilder);
        }

        // Runs whether or not the batch was sent, so a batch that is not sent is dropped rather
        // than carried into the next one.
        mFragmentCount = 0;
        mBitrates.clear();
        mDownloadTimes.clear();
        mBufferFullnesses.clear();
        mMaxBufferSizes.clear();
        mFragments.clear();
        mBandwidths.clear();
    }

    @Override
    public void reportBufferFullnessInNanos(final long bufferFullnessInNanos) {
        // Truncates to whole milliseconds, for example 1,500,999,999 ns becomes 1500 ms.
        mBufferFullnessMillis = TimeUnit.NANOSECONDS.toMillis(bufferFullnessInNanos);
    }

    @Override
    public void reportFragment(final int fragmentNumberInStream, final int avgBVBitrate, final int requestedBitRate,
            final long fragmentSizeBytes, final long arrivedInMillis, final TimeSpan appUptimeSnapshot,
            @Nullable final String note) {
        // Context statistics are updated for every fragment, independent of batching or sampling.
        getReporterContext().updateStreamingStatistics(avgBVBitrate, requestedBitRate, mBufferFullnessMillis,
                arrivedInMillis, mMaxBufferFullnessMillis, fragmentSizeBytes);
        mBitrates.add(requestedBitRate);
        mDownloadTimes.add(arrivedInMillis);
        mBufferFullnesses.add(mBufferFullnessMillis);
        mMaxBufferSizes.add(mMaxBufferFullnessMillis);
        mBandwidths.add(avgBVBitrate);
        mFragments.add(fragmentNumberInStream);
        // A session-wide minimum over requested bitrates; uploadBatch does not reset it.
        mMinBitrateKbps = Math.min(mMinBitrateKbps, requestedBitRate);
        ++mFragmentCount;

        // An equality test, so a batch size below 1 is never reached and fragments are sent only
        // at session end.
        if (mFragmentCount == mBatchSize) {
            // Only the note of the fragment that completes the batch is kept; notes passed with
            // earlier fragments are discarded.
            uploadBatch(appUptimeSnapshot, buildJsonHeuristicsNote(note));
        }
    }

    @Override
    public void reportSessionEnd(final TimeSpan appUptimeSnapshot) {
        // A partial batch is flushed with a null note, so it carries no signal-strength data and
        // its note is empty.
        if (mFragmentCount != 0) {
            uploadBatch(appUptimeSnapshot, null);
        }

        // Sent only if at least one fragment was reported, as an Information event whose note
        // holds the minimum bitrate as text.
        if (mMinBitrateKbps != DEFAULT_MIN_BITRATE_KBPS) {
            reportMetric(QoSMetric.Information, getMetricsBuilder()
                    .eventSubtype("LowestVideoBitrateDelivered")
                    .note(String.valueOf(mMinBitrateKbps)));
        }
    }

    @Override
    public void setMaxBufferFullnessMillis(final long maxFullnessMillis) {
        // Applies to fragments reported after this call, not to ones already recorded in the
        // lists.
        mMaxBufferFullnessMillis = maxFullnessMillis;
    }
}
