/*
 * Buffers finished traces, timer records and counter records in a bounded in-memory queue, and
 * writes them as CSV lines when the profiler stops. The on* callbacks add entries. onProfilerStop
 * calls flush, which tries the external-storage path first and then, if a context is given, the
 * app files directory. flushToFile turns each entry into a line through getCsvForPerfEntry and
 * clears the shared queue only after a full successful write. A flag makes the size-limit warning
 * fire once until the next stop.
 */
package com.amazon.avod.perf.internal;

import android.content.Context;
import android.os.Environment;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.TimerMetric;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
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
 * Stores trace information in memory and saves it to a local CSV file upon request.  This listener can be used
 * to locally analyze the collected trace information on external tools.
 */
public final class FileReporter implements ProfilerListener {
    private static final QASettings QA_SETTINGS = QASettings.getInstance();

    private static final String FILE_NAME = "aivProfiler.csv";

    private static final int INITIAL_PERF_ENTRY_SIZE = 256;

    private static final boolean APPEND_TO_FILE = false;

    /**
     * This path is resolved once at class load, as the external storage root joined with
     * FILE_NAME.
     */
    private static String SAVE_LOCATION =
            Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + FILE_NAME;

    /**
     * The capacity is read once at class load and is shared by every instance.
     */
    private static final int MEMORY_STORAGE_MAX_SIZE = QA_SETTINGS.getMemoryBufferMaxSize();

    /**
     * EvictingQueue drops its oldest entry when one is added at capacity, so a long session keeps
     * only the latest entries. The synchronized wrapper guards single calls, but iteration must
     * hold its lock, as flushToFile does.
     */
    private final Collection<Object> mMemoryStorage = Collections.synchronizedCollection(
            EvictingQueue.create(MEMORY_STORAGE_MAX_SIZE));

    /**
     * Set by the first onTraceEnd that sees a full queue and cleared in onProfilerStop, so the QA
     * event and warning are sent once per stop cycle.
     */
    private AtomicBoolean mHasHitMemoryStorageSizeLimit = new AtomicBoolean(false);

    private static String counterToCsv(final CounterRecord counter, final StringBuilder buffer) {
        // For example, name "a", type "b" and increment 3 give "counter,a:b,3\n".
        return buffer
                .append("counter").append(",")
                .append(counter.name).append(":").append(counter.type).append(",")
                .append(counter.incrementValue).append("\n")
                .toString();
    }

    private void flush(@Nullable final Context context) {
        final File fileDestination = new File(SAVE_LOCATION);

        // The fallback is tried only when the default write fails and a context is given; if it
        // fails too, the entries stay in memory.
        if (!flushToFile(fileDestination)) {
            if (null != context) {
                DLog.warnf("Could not save trace information to default location, trying fallback location in application data directory");
                flushToFile(new File(context.getFilesDir(), FILE_NAME));
            }
        }
    }

    private boolean flushToFile(@Nonnull final File file) {
        boolean saveSuccess = false;
        DLog.logf("Saving metrics to: %s", file.getAbsoluteFile());
        try {
            // APPEND_TO_FILE is false, so each flush overwrites the file. If the file cannot be
            // opened, the exception lands in the catch and the method returns false.
            final Writer writer = new OutputStreamWriter(new FileOutputStream(file, APPEND_TO_FILE), "UTF-8");
            try {

            final StringBuilder buffer = new StringBuilder(INITIAL_PERF_ENTRY_SIZE);
            // Holding the collection's lock keeps callbacks from adding during iteration and makes
            // iterate-then-clear one step.
            synchronized (mMemoryStorage) {
                for (final Object perfEntry : mMemoryStorage) {
                    // The builder is reused for every entry, so it is reset here to keep the
                    // previous entry's text out of the next line.
                    buffer.setLength(0);
                    final String csvMetric = getCsvForPerfEntry(perfEntry, buffer);
                    if (csvMetric.length() > 0) {
                        writer.write(csvMetric);
                    }
                }
                // This is reached only if every write succeeded; an IOException skips it, so the
                // fallback file gets the same entries.
                mMemoryStorage.clear();
            }

            writer.flush();
            } finally {
                writer.close();
            }

            saveSuccess = true;
        } catch (IOException e) {
            DLog.exceptionf(e, "Failed to save metrics");
        }
        return saveSuccess;
    }

    private static String getCsvForPerfEntry(final Object perfEntry, final StringBuilder buffer) {
        String perfEntryCsv;
        if (perfEntry instanceof MetricRecord) {
            perfEntryCsv = metricToCsv(MetricRecord.class.cast(perfEntry), buffer);
        } else if (perfEntry instanceof CounterRecord) {
            perfEntryCsv = counterToCsv(CounterRecord.class.cast(perfEntry), buffer);
        } else if (perfEntry instanceof Trace) {
            perfEntryCsv = traceToCsv(Trace.class.cast(perfEntry), buffer);
        } else {
            throw new IllegalStateException("Unexpected perf entry object found in the memory storage; " +
                                            "cannot create a csv representation of it.");
        }

        return perfEntryCsv;
    }

    private static String metricToCsv(final MetricRecord metric, final StringBuilder buffer) {
        // For example, name "play", type "start", start 1000 and duration 250 give
        // "metric,play:start,1000,250\n".
        return buffer
                .append("metric").append(",")
                .append(metric.name).append(":").append(metric.type).append(",")
                .append(metric.startTimeMillis).append(",")
                .append(metric.durationMillis).append("\n")
                .toString();
    }

    private static String traceToCsv(final Trace trace, final StringBuilder buffer) {
        return buffer
                .append("trace").append(",")
                .append("\"").append(trace.getName()).append("\"").append(",")
                .append(trace.getKey().getThreadName()).append(",")
                .append(trace.getKey().getThreadId()).append(",")
                .append(trace.getStartTime()).append(",")
                .append(trace.getDuration()).append("\n")
                .toString();
    }

    @Override
    public void onCounterMetric(final CounterMetric metric) {
        // Records with no types are dropped, because the record constructors read the last type
        // and would index -1 on an empty list.
        if (!metric.getTypeList().isEmpty()) {
            mMemoryStorage.add(new CounterRecord(metric));
        }
    }

    @Override
    public void onMarker(final Marker marker, final Extra extra) {
        // markers are not saved to the file and are thus ignored
    }

    @Override
    public void onProfilerStart() {
        DLog.logf("Starting file logging...");
    }

    @Override
    public void onProfilerStop(@Nullable final Context context) {
        flush(context);
        // since we flushed the memory storage, it is no longer full
        mHasHitMemoryStorageSizeLimit.set(false);
        DLog.logf("Stopping file logging...");
    }

    @Override
    public void onTimerMetric(final TimerMetric metric) {
        // This uses the same empty-type guard as counters. MetricRecord calls getDurationMillis(),
        // which for a StopwatchTimerMetric throws unless stop() has run.
        if (!metric.getTypeList().isEmpty()) {
            mMemoryStorage.add(new MetricRecord(metric));
        }
    }

    @Override
    public void onTraceBegin(final Trace trace) {
        // traces are stored once they end
    }

    @Override
    public void onTraceEnd(final Trace trace) {
        // Only trace ends check the limit, though counters and timers fill the same queue; the add
        // below still happens and evicts the oldest entry.
        if (mMemoryStorage.size() >= MEMORY_STORAGE_MAX_SIZE
                && mHasHitMemoryStorageSizeLimit.compareAndSet(false, true)) {
            QALog.newQALog(QALog.QAEvent.PROFILER_FILE_REPORTER_OOM).send();
            DLog.warnf("Memory storage maximum size reached while profiling enabled");
        }
        mMemoryStorage.add(trace);
    }

    private static class MetricRecord {
        private final String name;
        private final String type;
        private final long startTimeMillis;
        private final long durationMillis;

        private MetricRecord(@Nonnull final TimerMetric metric) {
            name = metric.getName();
            startTimeMillis = metric.getStartTimeMillis();
            durationMillis = metric.getDurationMillis();
            // We care about the last type in the list, which is the most specific timer metric type.
            final ImmutableList<String> typeList = metric.getTypeList();
            type = typeList.get(typeList.size() - 1);
        }
    }

    private static class CounterRecord {
        private final String name;
        private final String type;
        private final long incrementValue;

        private CounterRecord(@Nonnull final CounterMetric metric) {
            name = metric.getName();
            incrementValue = metric.getIncrementValue();
            // We care about the last type in the list, which is the most specific counter metric type.
            final ImmutableList<String> typeList = metric.getTypeList();
            type = typeList.get(typeList.size() - 1);
        }
    }
}
