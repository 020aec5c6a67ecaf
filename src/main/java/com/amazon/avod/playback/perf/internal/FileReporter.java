package com.amazon.avod.playback.perf.internal;

import android.content.Context;
import android.os.Environment;

import com.amazon.avod.playback.perf.CounterMetric;
import com.amazon.avod.playback.perf.Extra;
import com.amazon.avod.playback.perf.Marker;
import com.amazon.avod.playback.perf.TimerMetric;
import com.amazon.avod.playback.util.DLog;
import com.amazon.avod.playback.util.QALog;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This reporter logs all the logging points as CSV to the disk.
 * <p>
 * All perf-related data are saved in memory until the profiler is stopped. When the profiler is stopped all accumulated perf
 * data are saved to disk. Once the max memory buffer size is reached the oldest entries are evicted.
 */
public final class FileReporter implements ProfilerListener {

    /** Default location of the metrics file on the external storage */
    private static final String SAVE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + FileReporter.FILE_NAME;

    /**
     * @return a string containing the csv representation of the provided {@link CounterRecord}
     */
    private static String counterToCsv(@Nonnull final CounterRecord counter, @Nonnull final StringBuilder sb) {
        // This appends the row "counter,name:type,increment\n" and returns the whole buffer, so
        // the caller must clear sb first.
        return sb.append("counter").append(",")
            .append(counter.name).append(":").append(counter.type).append(",")
            .append(counter.incrementValue)
            .append("\n")
            .toString();
    }

    private static String getCsvForPerfEntry(@Nonnull final Object perfEntry, @Nonnull final StringBuilder sb) {
        final String csv;
        if (perfEntry instanceof MetricRecord) {
            // Only these three record types are ever added to the storage by the listener methods
            // below.
            csv = metricToCsv(MetricRecord.class.cast(perfEntry), sb);
        } else if (perfEntry instanceof CounterRecord) {
            csv = counterToCsv(CounterRecord.class.cast(perfEntry), sb);
        } else if (perfEntry instanceof Trace) {
            csv = traceToCsv(Trace.class.cast(perfEntry), sb);
        } else {
            throw new IllegalStateException("Unexpected perf entry object found in the memory "
                    + "storage; cannot create a csv representation of it.");
        }
        return csv;
    }

    /**
     * @return a string containing the csv representation of the provided {@link MetricRecord}
     */
    private static String metricToCsv(@Nonnull final MetricRecord metricRecord, @Nonnull final StringBuilder sb) {
        // The row is "metric,name:type,startMillis,durationMillis\n". Unset times appear as -1.
        return sb.append("metric").append(",")
                .append(metricRecord.name).append(":").append(metricRecord.type).append(",")
                .append(metricRecord.startTimeMillis).append(",")
                .append(metricRecord.durationMillis)
                .append("\n")
                .toString();
    }

    /**
     * @return a string containing the csv representation of the provided {@link Trace}
     */
    private static String traceToCsv(@Nonnull final Trace trace, @Nonnull final StringBuilder sb) {
        // The trace name is wrapped in double quotes, while thread name, id, start and duration
        // are written bare.
        return sb.append("trace").append(",")
            .append("\"").append(trace.getName()).append("\"").append(",")
            .append(trace.getKey().getThreadName()).append(",")
            .append(trace.getKey().getThreadId()).append(",")
            .append(trace.getStartTime()).append(",")
            .append(trace.getDuration())
            .append("\n")
            .toString();
    }

    /** The file name to use to store the metrics */
    private static final String FILE_NAME = "aavpProfiler.csv";

    /** Whether the file reporter should append to the requested trace file or not */
    private static final boolean APPEND_TO_FILE = false;

    /** Initial capacity of the buffer used to build the csv of a single perf entry */
    private static final int INITIAL_PERF_ENTRY_SIZE = 256;

    /** The QASettings instance */
    private static final QASettings QA_SETTINGS = QASettings.getInstance();

    /** The maximum number of entries the memory storage can hold */
    private static final int MEMORY_STORAGE_MAX_SIZE = QA_SETTINGS.getMemoryBufferMaxSize();

    /** To make sure the QALog with client metrics will be sent only once */
    private AtomicBoolean mHasHitMemoryStorageSizeLimit = new AtomicBoolean(false);

    /** The storage for all perf-related data until it will get stored to the file */
    private final Collection<Object> mMemoryStorage = Collections.synchronizedCollection(
            EvictingQueue.create(MEMORY_STORAGE_MAX_SIZE));

    /**
     * Save all the perf metrics to the disk
     */
    private void flush(@Nullable final Context context) {
        // The external storage path is tried first. The application files directory is used as a
        // fallback only when a context is available.
        final File outputDirectory = new File(SAVE_LOCATION);
        final boolean wasMemoryStorageSuccessfullySaved = flushToFile(outputDirectory);

        // A failed first attempt never reaches clear(), so the fallback still sees every buffered
        // entry.
        if (!wasMemoryStorageSuccessfullySaved && context != null) {
            DLog.warnf("Could not save trace information to default location, trying fallback location in application data directory");
            flushToFile(new File(context.getFilesDir(), FILE_NAME));
        }
    }

    private boolean flushToFile(@Nonnull final File file) {
        boolean success = false;

        DLog.logf("Saving metrics to: %s", file.getAbsoluteFile());
        Writer out = null;
        try {
            // APPEND_TO_FILE is false, so each flush overwrites the previous file instead of
            // extending it.
            out = new OutputStreamWriter(
                    new FileOutputStream(file, APPEND_TO_FILE), "UTF-8");
            // A single builder is reused for every row. Each csv helper returns the whole buffer,
            // so the setLength(0) below is what keeps rows from piling up.
            final StringBuilder sb = new StringBuilder(INITIAL_PERF_ENTRY_SIZE);

            // A synchronizedCollection must be locked by hand while iterating. Holding the lock
            // through clear() also stops entries added meanwhile from being cleared unwritten.
            synchronized (mMemoryStorage) {
                for (final Object anEntry : mMemoryStorage) {
                    sb.setLength(0);
                    final String toWrite = getCsvForPerfEntry(anEntry, sb);

                    if (toWrite.length() > 0) {
                        out.write(toWrite);
                    }
                }

                // Empty the memory storage after all items are written to the file
                mMemoryStorage.clear();
            }

            out.flush();
            out.close();
            // Success is reported only after the writer has been flushed and closed without an
            // IOException.
            success = true;
        } catch (final IOException ex) {
            DLog.exceptionf(ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException closeEx) {
                    DLog.exceptionf(closeEx);
                }
            }
        }

        return success;
    }

    @Override
    public void onCounterMetric(final CounterMetric metric) {
        // Records take the last element of the type list, so an empty list would throw. Such
        // metrics are skipped.
        if (metric.getTypeList().isEmpty()) {
            return;
        }

        mMemoryStorage.add(new CounterRecord(metric));
    }

    @Override
    public void onMarker(final Marker marker, final Extra extra) {
            // not interested ATM
    }

    @Override
    public void onProfilerStart() {
        DLog.logf("Starting file logging...");
    }

    @Override
    public void onProfilerStop(final @Nullable Context context) {
        // If both locations fail, the entries stay buffered and are written by the next stop.
        flush(context);

        // Reset the occurred oom to allow another client metrics upload
        mHasHitMemoryStorageSizeLimit.set(false);

        DLog.logf("Stopping file logging...");
    }

    @Override
    public void onTimerMetric(final TimerMetric metric) {
        if (metric.getTypeList().isEmpty()) {
            return;
        }

        mMemoryStorage.add(new MetricRecord(metric));
    }

    @Override
    public void onTraceBegin(final Trace trace) {
            // not interested ATM
    }

    @Override
    public void onTraceEnd(final Trace trace) {
        // the memory storage size limit was reached, report it once
        if (mMemoryStorage.size() >= MEMORY_STORAGE_MAX_SIZE) {

            // The size-limit QALog is sent at most once per profiling session. The flag is cleared
            // again in onProfilerStop.
            if (mHasHitMemoryStorageSizeLimit.compareAndSet(false, true)) {
                QALog.newQALog(QALog.QAEvent.PROFILER_FILE_REPORTER_OOM).send();
                DLog.warnf("Memory storage maximum size reached while profiling enabled");
            }
        }
        // Once the queue is full, each add evicts the oldest entry. Counter and timer adds evict
        // the same way but are never reported.
        mMemoryStorage.add(trace);
    }

    private static class MetricRecord {

        private MetricRecord(@Nonnull final TimerMetric metric) {
            name = metric.getName();
            startTimeMillis = metric.getStartTimeMillis();
            durationMillis = metric.getDurationMillis();

            final ImmutableList<String> types = metric.getTypeList();
            // The last entry of the type list is the most nested type.
            type = types.get(types.size() - 1);
        }

        /** Metric name */
        private final String name;
        /** Type of the most nested metric */
        private final String type;

        /** Metric duration */
        private final long durationMillis;
        /** Metric start time */
        private final long startTimeMillis;
    }

    private static class CounterRecord {

        private CounterRecord(@Nonnull final CounterMetric metric) {
            name = metric.getName();
            incrementValue = metric.getIncrementValue();

            final ImmutableList<String> types = metric.getTypeList();
            type = types.get(types.size() - 1);
        }

        /** Metric name */
        private final String name;
        /** Type of most nested metric */
        private final String type;

        /** Total counter incremented value */
        private final long incrementValue;
    }
}
