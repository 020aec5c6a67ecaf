package com.amazon.avod.playback.perf;

import android.content.Context;
import android.os.SystemClock;

import com.amazon.avod.playback.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.playback.metrics.pmet.MetricParameter;
import com.amazon.avod.playback.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.playback.perf.internal.FileReporter;
import com.amazon.avod.playback.perf.internal.LogcatReporter;
import com.amazon.avod.playback.perf.internal.ProfilerListener;
import com.amazon.avod.playback.perf.internal.QASettings;
import com.amazon.avod.playback.perf.internal.SystraceReporter;
import com.amazon.avod.playback.perf.internal.Trace;
import com.amazon.avod.playback.perf.internal.VisibleProfilerListener;
import com.amazon.avod.playback.util.QALog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Entry common to all clients of Profiler. Accepts/validates/forwards reports/markers to
 * {@link ProfilerListener}s.
 */
public final class Profiler {

    /**
     * Lower numbers are more important. A level is traced only when its number is at most
     * TRACE_LEVEL. For example, with TRACE_LEVEL 2, CRITICAL and INFO are traced but DEBUG is
     * skipped.
     */
    public enum TraceLevel {
        CRITICAL(1),
        INFO(2),
        DEBUG(3),
        VERBOSE(4),
        TMI(100);

        @VisibleForTesting final int mTraceLvl;

        private TraceLevel(final int traceLvl) {
            mTraceLvl = traceLvl;
        }
    }

    private static final QASettings QA_SETTINGS = QASettings.getInstance();

    /**
     * Read once when the class loads. Later changes to the QA settings do not affect these fields.
     */
    private static final int TRACE_LEVEL = QA_SETTINGS.getTraceLevel();
    private static final boolean FILE_LOGGING = QA_SETTINGS.isPerfLoggingEnabled();
    private static final boolean LAZY_FORMATTING = QA_SETTINGS.isLazyFormattingEnabled();

    /**
     * Tracks the current {@link Marker} used by the profiler.
     */
    @GuardedBy("Profiler.class")
    static Marker mCurrentMarker;

    /**
     * Used for tracking extra details for a given {@link Marker}.
     */
    @GuardedBy("Profiler.class")
    static Extra mCurrentExtra;

    /**
     * Origin handed to Trace.end and Trace.endPrematurely; written by start before recording turns
     * on.
     */
    private static volatile long mRecordingStartTime;

    /**
     * Indicates if the profiler is recording.
     */
    private static volatile boolean mIsRecording = false;

    /**
     * List of metrics registered with the Profiler.
     */
    private static final List<MarkerMetric> mMetrics = Lists.newLinkedList();

    /**
     * Running traces, keyed by their trace key.
     */
    private static final Map<TraceKey, Trace> mTraces = Maps.newConcurrentMap();

    /**
     * List of listeners that are registered to the {@code Profiler}. Read from multiple
     * threads, so it is always replaced with an immutable list.
     */
    private static volatile List<ProfilerListener> mProfilerListeners = Collections.emptyList();

    /**
     * {@code true} if {@link #initialize()} has been called.
     */
    private static final AtomicBoolean mInitializedCalled = new AtomicBoolean(false);

    private static final AtomicBoolean mInitializedDcmCalled = new AtomicBoolean(false);

    /**
     * {@code true} if the {@code Profiler} is in a state where it's ready to emit metrics.
     */
    private static final AtomicBoolean mReadyToEmitMetrics = new AtomicBoolean(false);

    /**
     * Begins a trace of an execution.
     *
     * @param level Trace level to minimize performance penalty of tracing.
     *
     * @return Trace key that can be used to finish tracing, {@code null} if tracing is skipped.
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel level, @Nullable final String msg) {
        // A null message skips tracing just like a disabled level. The resulting null key is
        // ignored by endTrace and cancelTrace.
        if (level.mTraceLvl > TRACE_LEVEL || null == msg) {
            return null;
        }

        return beginTraceInternal(msg);
    }

    /**
     * {@link #beginTrace(TraceLevel, String, Object...)}
     * @param level {@link #beginTrace(TraceLevel, String, Object...)}
     * @param formatStr {@link #beginTrace(TraceLevel, String, Object...)}
     * @param arg1 {@link #beginTrace(TraceLevel, String, Object...)}
     * @return {@link #beginTrace(TraceLevel, String, Object...)}
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel level, 
                                       @Nullable final String formatStr, 
                                       @Nullable final Object arg1) {

    	// Fixed-arity overloads avoid allocating a varargs array at the call site when the level
    	// is disabled.
    	if (level.mTraceLvl > TRACE_LEVEL || null == formatStr) {
            return null;
        }

        return beginTraceInternal(formatStr, arg1);
    }
    
    
    /**
     * {@link #beginTrace(TraceLevel, String, Object...)}
     * @param level {@link #beginTrace(TraceLevel, String, Object...)}
     * @param formatStr {@link #beginTrace(TraceLevel, String, Object...)}
     * @param arg1 {@link #beginTrace(TraceLevel, String, Object...)}
     * @param arg2 {@link #beginTrace(TraceLevel, String, Object...)}
     * @return {@link #beginTrace(TraceLevel, String, Object...)}
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel level, 
                                       @Nullable final String formatStr, 
                                       @Nullable final Object arg1,
                                       @Nullable final Object arg2) {

    	if (level.mTraceLvl > TRACE_LEVEL || null == formatStr) {
            return null;
        }

        return beginTraceInternal(formatStr, arg1, arg2);
    }
    
    
    /**
     * {@link #beginTrace(TraceLevel, String, Object...)}
     * @param level {@link #beginTrace(TraceLevel, String, Object...)}
     * @param formatStr {@link #beginTrace(TraceLevel, String, Object...)}
     * @param arg1 {@link #beginTrace(TraceLevel, String, Object...)}
     * @param arg2 {@link #beginTrace(TraceLevel, String, Object...)}
     * @param arg3 {@link #beginTrace(TraceLevel, String, Object...)}
     * @return {@link #beginTrace(TraceLevel, String, Object...)}
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel level, 
                                       @Nullable final String formatStr, 
                                       @Nullable final Object arg1,
                                       @Nullable final Object arg2,
                                       @Nullable final Object arg3) {

    	if (level.mTraceLvl > TRACE_LEVEL || null == formatStr) {
            return null;
        }

        return beginTraceInternal(formatStr, arg1, arg2, arg3);
    }
    
    
    /**
     * {@link #beginTrace(TraceLevel, String, Object...)}
     * @param level {@link #beginTrace(TraceLevel, String, Object...)}
     * @param formatStr {@link #beginTrace(TraceLevel, String, Object...)}
     * @param arg1 {@link #beginTrace(TraceLevel, String, Object...)}
     * @param arg2 {@link #beginTrace(TraceLevel, String, Object...)}
     * @param arg3 {@link #beginTrace(TraceLevel, String, Object...)}
     * @param arg4 {@link #beginTrace(TraceLevel, String, Object...)}
     * @return {@link #beginTrace(TraceLevel, String, Object...)}
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel level, 
                                       @Nullable final String formatStr, 
                                       @Nullable final Object arg1,
                                       @Nullable final Object arg2,
                                       @Nullable final Object arg3,
                                       @Nullable final Object arg4) {

    	if (level.mTraceLvl > TRACE_LEVEL || null == formatStr) {
            return null;
        }

        return beginTraceInternal(formatStr, arg1, arg2, arg3, arg4);
    }
    
    /**
     * @param level {@link #beginTrace(TraceLevel, String)}
     * @param formatStr Format string in the style of {@link String#format(String, Object...)}.
     *            Formatted eagerly unless lazy formatting is enabled.
     * @param args Format arguments.
     * @return {@link #beginTrace(TraceLevel, String)}
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel level, 
                                      @Nullable final String formatStr, 
                                      @Nullable final Object... args) {
    	
    	if (level.mTraceLvl > TRACE_LEVEL || null == formatStr) {
            return null;
        }

        return beginTraceInternal(formatStr, args);
    }

    /**
     * Trace on a given thread.
     *
     * @param level Trace level to minimize performance penalty of tracing.
     * @param targetThread Thread tracing targets.
     * @param msg Description of tracing being done.
     * @param args Object parameters that should be interpolated into msg.
     *
     * @return Trace key, {@code null} if tracing is skipped.
     */
    public static TraceKey beginTrace(@Nonnull final TraceLevel level, @Nonnull final Thread targetThread,
            @Nonnull final String msg, @Nullable final Object... args) {
        // Unlike the other overloads, the key records targetThread rather than the calling thread.
        if (level.mTraceLvl > TRACE_LEVEL || null == msg) {
            return null;
        }

        return beginTraceInternal(targetThread, msg, args);
    }

    private static TraceKey beginTraceInternal(@Nonnull final String msg, @Nullable final Object... args) {
        return beginTraceInternal(Thread.currentThread(), msg, args);
    }

    private static TraceKey beginTraceInternal(@Nonnull final Thread targetThread,
            @Nonnull String msg, @Nullable Object... args) {
        // Eager formatting drops args so the key holds only the final text, e.g. "load %s" with
        // "x" becomes "load x". Lazy formatting keeps the raw format and arguments in the key.
        if (!LAZY_FORMATTING && args != null && args.length != 0) {
            msg = String.format(msg, args);
            args = null;
        }
        
        final TraceKey traceKey = new TraceKey(targetThread, msg, args);
        Trace trace = new Trace(traceKey);
        trace.begin();

        // Stored even when not recording. This lets a trace begun before start be ended later, and
        // endTrace removes it either way.
        mTraces.put(traceKey, trace);

        // Listeners hear of the begin only while recording.
        if (mIsRecording) {
            for (ProfilerListener listener : mProfilerListeners) {
                listener.onTraceBegin(trace);
            }
        }

        return traceKey;
    }

    /**
     * Cancel a currently running trace.
     *
     * @param traceKey Trace identifier to be stopped.
     */
    public static void cancelTrace(@Nullable final TraceKey traceKey) {
        // With TRACE_LEVEL at most 0 every level fails the beginTrace check, so no key can exist
        // to cancel.
        if (TRACE_LEVEL <= 0 || null == traceKey) {
            return;
        }

        // Removed silently; listeners receive no end event.
        mTraces.remove(traceKey);
    }

    /**
     * Clears metrics that have been added to the profiler.
     */
    static void clearMetrics() {
        synchronized (Profiler.class) {
            mMetrics.clear();
        }
    }

    /**
     * Clears profiler listeners from the profiler.
     * <p/>
     * THIS IS MEANT TO BE CALLED FOR TESTING ONLY!
     */
    @VisibleForTesting
    static final void clearProfilerListeners() {
        mProfilerListeners = Collections.emptyList();
    }

    /**
     * Stop tracing and commit trace data.
     *
     * @see #beginTrace(TraceLevel, String, Object...)
     *
     * @param traceKey Trace identifier to be stopped.
     */
    public static void endTrace(@Nullable final TraceKey traceKey) {
        endTrace(traceKey, null);
    }

    /**
     * Stop tracing with an end message. {@link #endTrace(TraceKey)}
     */
    public static void endTrace(@Nullable final TraceKey traceKey, @Nullable final String endMessage) {
        if (null == traceKey) {
            return;
        }

        // Removed before the recording check, so traces ended while recording is off do not stay
        // in the map.
        Trace trace = mTraces.remove(traceKey);

        if (null == trace || !mIsRecording) {
            return;
        }

        trace.end(endMessage, mRecordingStartTime);

        for (ProfilerListener listener : mProfilerListeners) {
            listener.onTraceEnd(trace);
        }
    }

    /**
     * Increments the counter named {@code counterName} by 1.
     *
     * @param counterName name of the counter to increment.
     */
    @Deprecated
    public static void incrementCounter(final String counterName) {
        synchronized (Profiler.class) {
            if (mIsRecording) {
                verifyInitialized();
                reportCounterMetric(new SimpleCounterMetric(counterName));
            }
        }
    }

    /**
     * Throws if the profiler is not ready to emit metrics.
     */
    private static void verifyInitialized() {
        // Reached only while recording. start does not set this flag, so recording without
        // initialize makes every report throw.
        if (!mReadyToEmitMetrics.get()) {
            throw new RuntimeException("Profiler not initialized");
        }
    }

    /**
     * Registers the default listeners. May only be called once.
     */
    public static final void initialize() {
        // getAndSet makes the once-only check atomic, so two concurrent callers cannot both
        // register listeners.
        if (mInitializedCalled.getAndSet(true)) {
            throw new IllegalStateException("Profiler.initialize() already called, " +
                    "must never call it more then once!");
        }

        final ImmutableList.Builder<ProfilerListener> listenerListBuilder =
                ImmutableList.builder();
        // Logcat is always registered. The file and Systrace reporters depend on settings and
        // platform support.
        listenerListBuilder.add(new LogcatReporter());
        if (FILE_LOGGING) {
            listenerListBuilder.add(new FileReporter());
        }
        if (SystraceReporter.isSupported()) {
            listenerListBuilder.add(new SystraceReporter());
        }
        // Published as one immutable list through the volatile field, so iterating threads never
        // see a partly built list.
        mProfilerListeners = listenerListBuilder.build();

        // Set after the listeners are in place, so no report passes verifyInitialized with the
        // empty default list.
        mReadyToEmitMetrics.set(true);
    }

    /**
     * Starts recording with the given listeners, for tests.
     */
    @VisibleForTesting
    public static final void initializeForTesting(
            @Nonnull final VisibleProfilerListener... listeners) {
        // start runs before the listeners are replaced, so onProfilerStart goes to whatever
        // listeners were registered before.
        start();
        mReadyToEmitMetrics.set(true);
        mProfilerListeners = ImmutableList.copyOf(listeners);
    }

    public static boolean isFileLogging() {
        // True only while the setting is on and recording is active.
        return FILE_LOGGING && mIsRecording;
    }

    public static boolean isTraceLevelEnabled(final TraceLevel level) {
        return TRACE_LEVEL >= level.mTraceLvl;
    }

    /**
     * No duplicate check is made. A metric registered twice is evaluated twice per marker.
     */
    public static void registerMetrics(final List<MarkerMetric> metrics) {
        synchronized (Profiler.class) {
            mMetrics.addAll(metrics);
        }
    }

    /**
     * Java monitors are reentrant, so the public wrappers that already hold the class lock can
     * call in.
     */
    private static void reportCounter(@Nonnull final CounterMetric counterMetric) {
        synchronized (Profiler.class) {
            Preconditions.checkNotNull(counterMetric, "metric");
            if (mIsRecording) {
                verifyInitialized();
                for (ProfilerListener listener : mProfilerListeners) {
                    listener.onCounterMetric(counterMetric);
                }
            }
        }
    }

    public static void reportCounterFromValidatedCounterMetric(
            @Nonnull final ValidatedCounterMetric validatedCounterMetric) {
        synchronized (Profiler.class) {
            Preconditions.checkNotNull(validatedCounterMetric, "metric");
            reportCounter(validatedCounterMetric);
        }
    }

    @Deprecated
    public static void reportCounterMetric(final CounterMetric counterMetric) {
        synchronized (Profiler.class) {
            if (mIsRecording) {
                verifyInitialized();
                for (ProfilerListener listener : mProfilerListeners) {
                    listener.onCounterMetric(counterMetric);
                }
            }
        }
    }

    public static void reportCounterWithParameters(
            @Nonnull final EnumeratedCounterMetricTemplate metric,
            @Nonnull final ImmutableList<MetricParameter> nameParameters,
            @Nonnull final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        synchronized (Profiler.class) {
            Preconditions.checkNotNull(metric, "metric");
            Preconditions.checkNotNull(nameParameters, "nameParameters");
            Preconditions.checkNotNull(valueParameters, "valueParameters");
            // Nulls are rejected here, before the template formats the parameters.
            reportCounter(metric.format(nameParameters, valueParameters));
        }
    }

    /**
     * Empty lists stand for the parameters not given. The same holds for the two overloads below.
     */
    public static void reportCounterWithNameParameters(
            @Nonnull final EnumeratedCounterMetricTemplate metric,
            @Nonnull final ImmutableList<MetricParameter> nameParameters) {
        synchronized (Profiler.class) {
            reportCounterWithParameters(metric, nameParameters, ImmutableList.<ImmutableList<MetricParameter>>of());
        }
    }

    public static void reportCounterWithValueParameters(
            @Nonnull final EnumeratedCounterMetricTemplate metric,
            @Nonnull final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        synchronized (Profiler.class) {
            reportCounterWithParameters(metric, ImmutableList.<MetricParameter>of(), valueParameters);
        }
    }

    public static void reportCounterWithoutParameters(
            @Nonnull final EnumeratedCounterMetricTemplate metric) {
        synchronized (Profiler.class) {
            reportCounterWithParameters(metric, ImmutableList.<MetricParameter>of(), ImmutableList.<ImmutableList<MetricParameter>>of());
        }
    }

    private static void reportMetric(final MarkerMetric markerMetric) {
        synchronized (Profiler.class) {
            // TimerMetric is tested first, so a metric implementing both interfaces is reported as
            // a timer.
            if (markerMetric instanceof TimerMetric) {
                reportTimerMetric((TimerMetric) markerMetric);
            } else if (markerMetric instanceof CounterMetric) {
                reportCounterMetric((CounterMetric) markerMetric);
            } else {
                // Thrown from inside trigger's loop. It ends that loop, so this metric is not
                // reset and later metrics do not see the marker.
                throw new IllegalArgumentException("Metric type is invalid.");
            }
        }
    }

    public static void reportTimerMetric(final TimerMetric timerMetric) {
        synchronized (Profiler.class) {
            if (mIsRecording) {
                verifyInitialized();
                for (ProfilerListener listener : mProfilerListeners) {
                    listener.onTimerMetric(timerMetric);
                }
            }
        }
    }

    /**
     * Clears metrics and listeners and stops recording.
     * <p/>
     * THIS IS MEANT TO BE CALLED FOR TESTING ONLY!
     */
    public static final void resetForTesting() {
        // Listeners are cleared before stop, so no listener receives onTraceEnd or onProfilerStop.
        clearMetrics();
        clearProfilerListeners();

        stop(null);
    }

    /**
     * Start Profiler recording with the default event origin timestamp of "now", in the milliseconds
     * elapsed since boot clock.
     */
    public static void start() {
        synchronized (Profiler.class) {
            // elapsedRealtime is milliseconds since boot, including deep sleep, matching the
            // origin start(long) expects.
            start(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Start Profiler recording with the explicit elapsed time origin timestamp.
     * @param recordingStartTime Time in milliseconds since boot.
     */
    public static void start(final long recordingStartTime) {
        synchronized (Profiler.class) {
            // Both fields are volatile and the origin is written first. A thread that sees
            // recording on also sees the new origin.
            mRecordingStartTime = recordingStartTime;
            mIsRecording = true;

            // Listeners are notified on every call, even if already recording.
            for (ProfilerListener listener : mProfilerListeners) {
                listener.onProfilerStart();
            }
            QALog.newQALog(QALog.QAEvent.PROFILER_STARTED).send();
        }
    }

    /**
     * @see #stop(Context)
     */
    @Deprecated
    public static void stop() {
        synchronized (Profiler.class) {
            stop(null);
        }
    }

    /**
     * Stops the Profiler recording, ending all running traces.
     */
    public static void stop(@Nullable final Context context) {
        synchronized (Profiler.class) {

            // Turned off first, so an endTrace that reads it afterwards returns without notifying
            // listeners.
            mIsRecording = false;

            // The concurrent map's view tolerates traces being added or removed by other threads
            // while iterating.
            for (Map.Entry<TraceKey, Trace> traceEntry : mTraces.entrySet()) {
                final Trace trace = traceEntry.getValue();
                if (mTraces.remove(traceEntry.getKey()) == null) {
                    continue;
                }
                trace.endPrematurely(null, mRecordingStartTime);

                for (ProfilerListener listener : mProfilerListeners) {
                    listener.onTraceEnd(trace);
                }
            }

            for (ProfilerListener listener : mProfilerListeners) {
                listener.onProfilerStop(context);
            }
            QALog.newQALog(QALog.QAEvent.PROFILER_STOPPED).send();
        }
    }

    /**
     * Toggle file logging for a live build. If {@code FILE_LOGGING} is turned off this method is
     * a no-op.
     * @param context Application context
     * @return true if, based on this call, file logging is started; false otherwise
     */
    public static boolean toggleFileLogging(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        // With file logging off, the context is still null-checked, but nothing else happens.
        if (FILE_LOGGING) {
            if (mIsRecording) {
                stop(context);
                return false;
            } else {
                start();
                return true;
            }
        }
        return false;
    }

    /**
     * Update the Profiler with the current marker without extra details.
     */
    public static void trigger(final Marker marker) {
        synchronized (Profiler.class) {
            // A null extra is stored, after which Conditional.is(marker, null) matches.
            trigger(marker, null);
        }
    }

    /**
     * Update the Profiler with the current marker, along with extra details associated with
     * the marker.
     */
    public static void trigger(final Marker marker, final Extra extra) {
        synchronized (Profiler.class) {
            // Conditional.is and isExcept read these fields, so they are set before any metric is
            // evaluated.
            mCurrentMarker = marker;
            mCurrentExtra = extra;

            if (mIsRecording) {
                for (ProfilerListener listener : mProfilerListeners) {
                    listener.onMarker(mCurrentMarker, mCurrentExtra);
                }
            }

            // Metrics receive the marker even when not recording; they are only reported while recording.
            for (MarkerMetric markerMetric : mMetrics) {
                // Metrics see every marker even while not recording. A metric that returns true is
                // reset whether or not it was reported, so it can fire again.
                if (markerMetric.onMarker()) {
                    if (mIsRecording) {
                        // Throws when recording started without initialize, leaving this metric
                        // unreset.
                        verifyInitialized();
                        // reportMetric re-enters the class lock already held here.
                        reportMetric(markerMetric);
                    }
                    markerMetric.reset();
                }
            }
        }
    }
}
