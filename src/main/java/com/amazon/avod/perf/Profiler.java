package com.amazon.avod.perf;

import android.content.Context;
import android.os.SystemClock;

import com.amazon.avod.metrics.DcmCleanServiceMetricsCollector;
import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.internal.DCMReporter;
import com.amazon.avod.perf.internal.FileReporter;
import com.amazon.avod.perf.internal.LogcatReporter;
import com.amazon.avod.perf.internal.ProfilerListener;
import com.amazon.avod.perf.internal.QASettings;
import com.amazon.avod.perf.internal.SystraceReporter;
import com.amazon.avod.perf.internal.Trace;
import com.amazon.avod.perf.internal.VisibleProfilerListener;
import com.amazon.avod.util.QALog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Process-wide, static performance profiler. It keeps open traces, dispatches trace, marker and
 * metric events to listeners, and reports only while recording is on.
 */
public final class Profiler {

    private static final QASettings QA_SETTINGS = QASettings.getInstance();

    /**
     * Read once from QA settings at class load. Later changes to the settings have no effect until
     * the process restarts.
     */
    private static final int TRACE_LEVEL = QA_SETTINGS.getTraceLevel();
    private static final boolean FILE_LOGGING = QA_SETTINGS.isPerfLoggingEnabled();
    private static final boolean LAZY_FORMATTING = QA_SETTINGS.isLazyFormattingEnabled();

    private static volatile boolean mIsRecording = false;
    private static volatile long mRecordingStartTime;
    
    /**
     * Integer.MIN_VALUE means no trace has begun yet. It is replaced once by the elapsedRealtime
     * of the first trace.
     */
    private static volatile long mFirstTraceTime = Integer.MIN_VALUE;

    /**
     * Open traces keyed by TraceKey. The map is concurrent because begin, end and cancel run on
     * any thread without the class lock.
     */
    private static final Map<TraceKey, Trace> mTraces = Maps.newConcurrentMap();
    /**
     * Registered marker metrics. They are added and iterated under the class lock so trigger never
     * sees the list change mid-loop.
     */
    private static List<MarkerMetric> mMetrics = Lists.newLinkedList();

    /**
     * Copy-on-write set. Every change assigns a new immutable set, so a loop over the old set is
     * unaffected by concurrent add or remove.
     */
    private static volatile Set<ProfilerListener> mProfilerListeners;

    // synchronized by this class lock
    @GuardedBy("Profiler.class") static Marker mCurrentMarker;
    @GuardedBy("Profiler.class") static Extra mCurrentExtra;
    
    static {
        // Static initializers run in text order, so QA_SETTINGS and FILE_LOGGING are already set
        // here.
        mProfilerListeners = Collections.emptySet();
        final ImmutableSet.Builder<ProfilerListener> profilerListeners = 
                ImmutableSet.builder();
        // Logcat always listens. The file reporter is added only when perf logging is enabled, and
        // systrace only where supported.
        profilerListeners.add(new LogcatReporter());
        if (FILE_LOGGING) {
            profilerListeners.add(new FileReporter());
        }
        if (SystraceReporter.isSupported()) {
            profilerListeners.add(new SystraceReporter());
        }
        mProfilerListeners = profilerListeners.build();
    }

    /** Whether initialize has been called. */
    private static final AtomicBoolean mInitializedCalled = new AtomicBoolean(false);
    private static final AtomicBoolean mInitializedDcmCalled = new AtomicBoolean(false);
    private static final AtomicBoolean mReadyToEmitMetrics = new AtomicBoolean(false);

    /** Trace levels */
    public enum TraceLevel { 
        /**
         * Lower numbers are more important. A level is active when its number is at most the
         * configured trace level. For example, level 2 enables CRITICAL and INFO, and TMI needs a
         * configured level of 100 or more.
         */
        CRITICAL(1), INFO(2), DEBUG(3), VERBOSE(4), TMI(100);
        
        @VisibleForTesting final int mTraceLvl;
        
        private TraceLevel(int traceLvl) {
            mTraceLvl = traceLvl;
        }
    }
    
    public static void addListener(@Nonnull ProfilerListener profilerListener) {
        Preconditions.checkNotNull(profilerListener, "profilerListener");
        addListeners(Sets.newHashSet(profilerListener));
    }

    public static void addListeners(@Nonnull Set<ProfilerListener> profilerListeners) {
        Preconditions.checkNotNull(profilerListeners, "profilerListeners");
        
        // ImmutableSet keeps the first occurrence, so adding a listener already present changes
        // nothing.
        synchronized (Profiler.class) {
            mProfilerListeners =
                    ImmutableSet.<ProfilerListener>builder()
                    .addAll(mProfilerListeners)
                    .addAll(profilerListeners)
                    .build();
        }
    }
    
    /**
     * Begins a performance trace.
     * @param traceLevel trace level
     * @param name tag for trace
     * @return Key to refer to trace when {@see endTrace()} is called
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull TraceLevel traceLevel, @Nullable String name) {
        // Returns null when the level is filtered out or the name is null. endTrace and
        // cancelTrace accept null, so callers can always pass the key through.
        return (traceLevel.mTraceLvl <= TRACE_LEVEL) && (name != null) ? beginTraceInternal(name) : null;
    }

    /**
     * Begins a performance trace.
     * @param traceLevel trace level
     * @param format with %s for Objects
     * @param arg1 
     * @return Key to refer to trace when {@see endTrace()} is called
     */
    @Nullable
    public static TraceKey beginTrace(
            @Nonnull TraceLevel traceLevel, 
            @Nullable String format, 
            @Nullable Object arg1) {
        return (traceLevel.mTraceLvl <= TRACE_LEVEL) && (format != null) ? beginTraceInternal(format, arg1) : null;
    }

    /**
     * Begins a performance trace.
     * @param traceLevel trace level
     * @param format with %s for Objects
     * @param arg1 
     * @param arg2 
     * @return Key to refer to trace when {@see endTrace()} is called
     */
    @Nullable
    public static TraceKey beginTrace(
            @Nonnull TraceLevel traceLevel, 
            @Nullable String format, 
            @Nullable Object arg1, 
            @Nullable Object arg2) {
        return (traceLevel.mTraceLvl <= TRACE_LEVEL) && (format != null) ? beginTraceInternal(format, arg1, arg2) : null;
    }

    /**
     * Begins a performance trace.
     * @param traceLevel trace level
     * @param format with %s for Objects
     * @param arg1 
     * @return Key to refer to trace when {@see endTrace()} is called
     */
    @Nullable
    public static TraceKey beginTrace(
            @Nonnull TraceLevel traceLevel, 
            @Nullable String format, 
            @Nullable Object arg1, 
            @Nullable Object arg2, 
            @Nullable Object arg3) {
        return (traceLevel.mTraceLvl <= TRACE_LEVEL) && (format != null) ? beginTraceInternal(format, arg1, arg2, arg3) : null;
    }
    
    /**
     * Begins a performance trace.
     * @param traceLevel trace level
     * @param format with %s for Objects
     * @param arg1 
     * @return Key to refer to trace when {@see endTrace()} is called
     */
    @Nullable
    public static TraceKey beginTrace(
            @Nonnull TraceLevel traceLevel, 
            @Nullable String format, 
            @Nullable Object arg1, 
            @Nullable Object arg2, 
            @Nullable Object arg3, 
            @Nullable Object arg4) {
        return (traceLevel.mTraceLvl <= TRACE_LEVEL) && (format != null) ? beginTraceInternal(format, arg1, arg2, arg3, arg4) : null;
    }

    /**
     * Begins a performance trace.
     * @param traceLevel trace level
     * @param thread to attribute trace to / thread which isn't at risk of ending this trace from
     * @param format with %s for Objects
     * @param args objects to fill in format
     * @return Key to refer to trace when {@see endTrace()} is called
     */
    public static TraceKey beginTrace(@Nonnull TraceLevel traceLevel, @Nonnull Thread thread, String format, @Nullable Object... args) {
        // The trace is attributed to the given thread instead of the calling thread.
        return (traceLevel.mTraceLvl <= TRACE_LEVEL) && (format != null) ? beginTraceInternal(thread, format, args) : null;
    }
    
    private static TraceKey beginTraceInternal(@Nonnull String format, @Nullable Object... args) {
        return beginTraceInternal(Thread.currentThread(), format, args);
    }

    private static TraceKey beginTraceInternal(@Nonnull Thread thread, @Nonnull String format, @Nullable Object... args) {
        String traceName;
        Object[] traceArgs;
        // Without lazy formatting the name is formatted now and no args are kept. Otherwise the
        // raw format and args go into the key.
        if (!LAZY_FORMATTING && (args != null) && (args.length != 0)) {
            traceName = String.format(format, args);
            traceArgs = null;
        } else {
            traceName = format;
            traceArgs = args;
        }
        TraceKey key = new TraceKey(thread, traceName, traceArgs);
        final Trace trace = new Trace(key);
        trace.begin();
        // Traces are stored even when not recording, so stop can end them and endTrace can remove
        // them. Listeners see onTraceBegin only while recording.
        mTraces.put(key, trace);

        // Only the first trace sets this. initialize uses it as the end of the virtual pre-trace
        // interval.
        if (mFirstTraceTime == Integer.MIN_VALUE) {
            mFirstTraceTime = SystemClock.elapsedRealtime();
        }

        if (mIsRecording) {
            for (final ProfilerListener profilerListener : mProfilerListeners) {
                profilerListener.onTraceBegin(trace);
            }
        }
        
        return key;
    }

    /**
     * Cancels a trace which was initiated but we now see no value in seeing.
     * If we are already recording, this trace will not be reported to 
     * listeners
     * @param traceKey Previously started trace to be cancelled. May be null, in which case, no harm.
     */
    public static void cancelTrace(@Nullable TraceKey traceKey) {
        // A level of 0 or below enables no TraceLevel, so no key can exist.
        if ((TRACE_LEVEL <= 0) || (traceKey == null)) {
            return;
        }
        // The trace is dropped without any listener callback.
        mTraces.remove(traceKey);
    }
    
    static void clearMetrics() {
        synchronized (Profiler.class) {
            mMetrics = Lists.newLinkedList();
        }
    }

    @VisibleForTesting
    static final void clearProfilerListeners() {
        // Also removes the default listeners added at class load.
        mProfilerListeners = Collections.emptySet();
    }

    /**
     * Concludes a performance trace. Will emit report.
     * Does nothing if trace is null.
     * @param traceKey Previously started trace. May be null, in which case, no harm.
     */
    public static void endTrace(@Nullable TraceKey traceKey) {
        endTrace(traceKey, null /* extra */);
    }

    /**
     * Concludes a performance trace. Will emit report.
     * Does nothing if trace is null.
     * @param traceKey Previously started trace. May be null, in which case, no harm.
     * @param extra additional explanation.
     */
    public static void endTrace(@Nullable TraceKey traceKey, @Nullable String extra) {
        if (traceKey == null) {
            return;
        }
        // The trace is removed before the recording check so traces ended while not recording do
        // not pile up in the map.
        final Trace trace = mTraces.remove(traceKey);
        if ((trace == null) || !mIsRecording) {
            return;
        }
        trace.end(extra, mRecordingStartTime);
        
        for (final ProfilerListener profilerListener : mProfilerListeners) {
            profilerListener.onTraceEnd(trace);
        }
    }

    /**
     * Same as endTrace, but uses the given end time instead of the current one.
     */
    private static void endTraceAtTime(@Nullable TraceKey traceKey, @Nullable String extra, long now) {
        if (traceKey == null) {
            return;
        }
        final Trace trace = mTraces.remove(traceKey);
        if ((trace == null) || !mIsRecording) {
            return;
        }
        trace.endRetroactively(extra, mRecordingStartTime, now);

        for (final ProfilerListener profilerListener : mProfilerListeners) {
            profilerListener.onTraceEnd(trace);
        }
    }

    public static Set<ProfilerListener> getListeners() {
        return mProfilerListeners;
    }

    /**
     * Increments a given counter.
     *
     * @param counterName the counter to be incremented
     * @deprecated Use non-deprecated methods which allows user to send seperate values and dynamic parameters
     */
    @Deprecated
    public static void incrementCounter(final String counterName) {
        // Counters sent while not recording are dropped. While recording, this throws unless DCM
        // or test initialization has run.
        synchronized (Profiler.class) {
            if (mIsRecording) {
                verifyInitialized();
                // One increment of 1 with type list ["Counter"].
                reportCounterMetric(new SimpleCounterMetric(counterName));
            }
        }
    }

    /**
     * Records a virtual trace covering the time before the first trace was begun. Must be called at most once.
     */
    public static final void initialize() {
        // getAndSet makes a second call throw even when two threads race.
        if (mInitializedCalled.getAndSet(true)) {
            throw new IllegalStateException("Profiler.initialize() already called, must never call it more then once!");
        }
        if (TRACE_LEVEL >= TraceLevel.CRITICAL.mTraceLvl) {
            // Built directly instead of through beginTrace, so it does not set mFirstTraceTime and
            // listeners get no onTraceBegin.
            final TraceKey key = new TraceKey(Thread.currentThread(), "VirtualTrace:TimeBeforeFirstTrace");
            mTraces.put(key, new Trace(key));
            // Ends at the first trace's time. It reaches listeners only if recording is already
            // on.
            endTraceAtTime(key, null, mFirstTraceTime);
        }
    }
    
    /**
     * Initialize dependencies for soft-metrics
     * @param applicationContext
     */
    public static final void initializeDCM(final Context applicationContext, final boolean dcmKillSwitch) {
        if (mInitializedDcmCalled.getAndSet(true)) {
            throw new IllegalStateException("Profiler.initializeDCM() already called, must never call it more then once!");
        }
        // The reporter is added before the ready flag is set, so the first metric that passes
        // verifyInitialized also reaches DCM.
        addListener(new DCMReporter(new DcmCleanServiceMetricsCollector(applicationContext, dcmKillSwitch)));
        mReadyToEmitMetrics.set(true);
    }

    /**
     * Begins a performance profiling session with custom profiler listeners. Only to be used in testing.
     */
    @VisibleForTesting
    public static final void initializeForTesting(final VisibleProfilerListener... listeners) {
        // start runs before the listeners are replaced, so onProfilerStart goes to the previously
        // registered listeners, not to these.
        Profiler.start();
        mReadyToEmitMetrics.set(true);
        mProfilerListeners = ImmutableSet.copyOf(listeners);
    }

    public static boolean isFileLogging() {
        // True only when file logging is configured and recording is on.
        return FILE_LOGGING && mIsRecording;
    }

    /** 
     * Is tracing enabled at the given trace level? 
     * @return true if tracing is enabled for this level; false else.
     */
    public static boolean isTraceLevelEnabled(TraceLevel traceLevel) {
        return (TRACE_LEVEL >= traceLevel.mTraceLvl);
    }
    
    /**
     * Registers a list of {@link MarkerMetric} with the Profiler instance. Metrics registered are observed by Profiler and are notified when markers are delivered using the trigger method. If the criteria
     * appears, the metric is reported to Profiler listeners. In addition, the profiler calls the reset method to allow the metric to be reused.
     *
     * @param metrics The Non-null, possibly empty list of Metrics to be registered.
     */
    public static void registerMetrics(@Nonnull final List<MarkerMetric> metrics) {
        synchronized (Profiler.class) {
            Preconditions.checkNotNull(metrics, "metrics");
            // Appends. A metric registered twice is evaluated twice per marker.
            mMetrics.addAll(metrics);
        }
    }
    
    public static void removeListener(@Nonnull ProfilerListener profilerListener) {
        Preconditions.checkNotNull(profilerListener, "profilerListener");
        removeListeners(Sets.newHashSet(profilerListener));
    }

    /**
     * Listeners not currently registered are ignored.
     */
    public static void removeListeners(@Nonnull Set<ProfilerListener> profilerListeners) {
        Preconditions.checkNotNull(profilerListeners, "profilerListeners");
        synchronized (Profiler.class) {
            final ImmutableSet.Builder<ProfilerListener> newProfilerListeners = 
                    ImmutableSet.builder();
            for (ProfilerListener profilerListener : mProfilerListeners) {
                if (!profilerListeners.contains(profilerListener)) {
                    newProfilerListeners.add(profilerListener);
                }
            }
            mProfilerListeners = newProfilerListeners.build();
        }
    }
    
    /**
     * The class lock is reentrant, so the synchronized public callers can nest into this safely.
     */
    private static void reportCounter(@Nonnull final CounterMetric counterMetric) {
        synchronized (Profiler.class) {
            Preconditions.checkNotNull(counterMetric, "metric");
            if (mIsRecording) {
                verifyInitialized();
                for (final ProfilerListener profilerListener : mProfilerListeners) {
                    profilerListener.onCounterMetric(counterMetric);
                }
            }
        }
    }

    /**
     * Sends a {@link ValidatedCounterMetric} to all {@link ProfilerListener}s
     * registered with the Profiler instance.
     *
     * @param counterMetric The Non-null metric to be sent to registered {@link ProfilerListener}s.
     */
    public static void reportCounterFromValidatedCounterMetric(@Nonnull final ValidatedCounterMetric counterMetric) {
        synchronized (Profiler.class) {
            Preconditions.checkNotNull(counterMetric, "metric");
            reportCounter(counterMetric);
        }
    }

    /**
     * Sends a {@link CounterMetric} to all {@link ProfilerListener}s
     * registered with the Profiler instance.
     * @param counterMetric The Non-null metric to be sent to registered {@link ProfilerListener}s.
     * @deprecated Use the non-deprecated format for enumerated counter metrics or methods prefixed with reportCounter in case you dont have any enumerations.
     */
    @Deprecated
    public static void reportCounterMetric(final CounterMetric counterMetric) {
        synchronized (Profiler.class) {
            if (mIsRecording) {
                verifyInitialized();
                for (final ProfilerListener profilerListener : mProfilerListeners) {
                    profilerListener.onCounterMetric(counterMetric);
                }
            }
        }
    }

    /**
     * Sends a {@link ValidatedCounterMetric}, constructed with an {@link EnumeratedCounterMetricTemplate},
     * to all {@link ProfilerListener}s registered with the Profiler instance.
     *
     * @param metric    The Non-null metric to be sent to registered {@link ProfilerListener}s.
     * @param nameParameters    The ordered ImmutableList of {@link MetricParameter} values that form the
     *                          counter metric's name.
     * @param valueParameters   The ImmutableList of ImmutableLists of {@link MetricParameter}s used to determine
     *                          which values the counter metric is supposed to increase.
     */
    public static void reportCounterWithParameters(@Nonnull final EnumeratedCounterMetricTemplate metric,
                                                   @Nonnull final ImmutableList<MetricParameter> nameParameters,
                                                   @Nonnull final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        synchronized (Profiler.class) {
            Preconditions.checkNotNull(metric, "metric");
            Preconditions.checkNotNull(nameParameters, "nameParameters");
            Preconditions.checkNotNull(valueParameters, "valueParameters");
            // The template formats the parameters into the counter that is delivered.
            reportCounter(metric.format(nameParameters, valueParameters));
        }
    }

    /**
     * Sends a {@link ValidatedCounterMetric}, constructed with an {@link EnumeratedCounterMetricTemplate},
     * to all {@link ProfilerListener}s registered with the Profiler instance.
     *
     * @param metric    The Non-null metric to be sent to registered {@link ProfilerListener}s.
     * @param nameParameters    The ordered ImmutableList of {@link MetricParameter} values that form the
     *                          counter metric's name.
     */
    public static void reportCounterWithNameParameters(@Nonnull final EnumeratedCounterMetricTemplate metric,
                                                   @Nonnull final ImmutableList<MetricParameter> nameParameters) {
        synchronized (Profiler.class) {
            // Empty value parameters.
            reportCounterWithParameters(metric, nameParameters, ImmutableList.<ImmutableList<MetricParameter>>of());
        }
    }

    /**
     * Sends a {@link ValidatedCounterMetric}, constructed with an {@link EnumeratedCounterMetricTemplate},
     * to all {@link ProfilerListener}s registered with the Profiler instance.
     *
     * @param metric    The Non-null metric to be sent to registered {@link ProfilerListener}s.
     * @param valueParameters   The ImmutableList of ImmutableLists of {@link MetricParameter}s used to determine
     *                          which values the counter metric is supposed to increase.
     */
    public static void reportCounterWithValueParameters(@Nonnull final EnumeratedCounterMetricTemplate metric,
                                                       @Nonnull final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        synchronized (Profiler.class) {
            // Empty name parameters.
            reportCounterWithParameters(metric, ImmutableList.<MetricParameter>of(), valueParameters);
        }
    }

    /**
     * Sends a {@link ValidatedCounterMetric}, constructed with an {@link EnumeratedCounterMetricTemplate},
     * to all {@link ProfilerListener}s registered with the Profiler instance.
     *
     * @param metric    The Non-null metric to be sent to registered {@link ProfilerListener}s.
     */
    public static void reportCounterWithoutParameters(@Nonnull final EnumeratedCounterMetricTemplate metric) {
        synchronized (Profiler.class) {
            reportCounterWithParameters(metric, ImmutableList.<MetricParameter>of(), ImmutableList.<ImmutableList<MetricParameter>>of());
        }
    }

    /**
     * Sends a {@link MarkerMetric} of unknown origin out to all {@link ProfilerListener}s registered with the Profiler instance.
     *
     * @param metric The Non-null metric to be sent to registered {@link ProfilerListener}s.
     */
    private static void reportMetric(final MarkerMetric metric) {
        synchronized (Profiler.class) {
            // TimerMetric is checked first, so a metric that is both timer and counter is reported
            // as a timer. Any other type throws.
            if (metric instanceof TimerMetric) {
                reportTimerMetric((TimerMetric) metric);
            } else if (metric instanceof CounterMetric) {
                reportCounterMetric((CounterMetric) metric);
            } else {
                throw new IllegalArgumentException("Metric type is invalid.");
            }
        }
    }
    
    /**
     * Sends a TimerMetric {@link TimerMetric} to all {@link ProfilerListener}s
     * registered with the Profiler instance.
     */
    public static void reportTimerMetric(final TimerMetric timerMetric) {
        synchronized (Profiler.class) {
            if (mIsRecording) {
                verifyInitialized();
                for (final ProfilerListener profilerListener : mProfilerListeners) {
                    profilerListener.onTimerMetric(timerMetric);
                }
            }
        }
    }

    /**
     * Convenience method to reset entirety of static Profiler state for
     * testing purposes.
     */
    public static final void resetForTesting() {
        // Listeners are cleared before stop, so the stop callbacks reach no one.
        clearMetrics();
        clearProfilerListeners();
        stop(null);
    }

    /**
     * Starts the profiler recording performance profiles and calls onProfilerStart on all registered listeners.
     */
    public static void start() {
        synchronized (Profiler.class) {
            start(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Sets the start time of the profiling session and starts the profiler recording performance profiles and calls onProfilerStart on all registered listeners. Should only be used in testing where the
     * start time of the session is not auto-generated based on SystemClock time.
     */
    public static void start(final long startTime) {
        synchronized (Profiler.class) {
            // The start time is written before the flag, so a thread that sees recording on also
            // sees this start time.
            mRecordingStartTime = startTime;
            mIsRecording = true;
            for (final ProfilerListener profilerListener : mProfilerListeners) {
                profilerListener.onProfilerStart();
            }
            QALog.newQALog(QALog.QAEvent.PROFILER_STARTED).send();
        }
    }

    /**
     * Stops the profiler from recording performance profiles and calls onProfilerStop on all registered listeners. This should be called with caution as the actual stopping is extremely dependent on what
     * the registered profiler listeners do with the calls to onProfilerStop.
     */
    @Deprecated
    public static void stop() {
        synchronized (Profiler.class) {
            stop(null);
        }
    }

    /**
     * Stops the profiler from recording performance profiles and calls onProfilerStop on all registered listeners. This should be called with caution as the actual stopping is extremely dependent on what
     * the registered profiler listeners do with the calls to onProfilerStop.
     */
    public static void stop(@Nullable final Context context) {
        synchronized (Profiler.class) {
            // The flag is cleared first so concurrent endTrace calls stop reporting while open
            // traces are flushed.
            mIsRecording = false;
            for (final Map.Entry<TraceKey, Trace> entry : mTraces.entrySet()) {
                final Trace trace = entry.getValue();
                if (mTraces.remove(entry.getKey()) == null) {
                    continue;
                }
                // Every still-open trace is reported as ended prematurely before onProfilerStop.
                trace.endPrematurely(null /* extra */, mRecordingStartTime);

                for (final ProfilerListener profilerListener : mProfilerListeners) {
                    profilerListener.onTraceEnd(trace);
                }
            }

            for (final ProfilerListener profilerListener : mProfilerListeners) {
                // How far recording actually stops depends on what each listener does here.
                profilerListener.onProfilerStop(context);
            }
            QALog.newQALog(QALog.QAEvent.PROFILER_STOPPED).send();
        }
    }

    /**
     * Toggles Profiler's file logging functionality. Turning this feature off implies that any current profiling will be immediately stopped.
     * 
     * @param applicationContext
     * @return true if file logging was started.
     */
    public static boolean toggleFileLogging(@Nonnull final Context applicationContext) {
        Preconditions.checkNotNull(applicationContext,  "context");

        boolean loggingStarted = false;
        // When file logging is not configured this does nothing and returns false.
        if (FILE_LOGGING) {
            if (mIsRecording) {
                // Stopping returns false.
                stop(applicationContext);
            } else {
                start();
                loggingStarted = true;
            }
        }
        return loggingStarted;
    }

    /**
     * Triggers a marker identifier. Passes the marker to all metrics registered with the Profiler instance. If the metric's criteria
     * appears, the metric is reported to Profiler listeners. In addition, the profiler calls the reset method to allow the metric
     * to be reused.
     *
     * @param marker The marker object which is passed to each metric registered.
     */

    public static void trigger(final Marker marker) {
        synchronized (Profiler.class) {
            trigger(marker, null /* extra */);
        }
    }

    /**
     * Triggers a marker identifier. Passes the marker to all metrics registered with the Profiler instance. If the metric's criteria
     * appears, the metric is reported to Profiler listeners. In addition, the profiler calls the reset method to allow the metric
     * to be reused.
     *
     * @param marker The marker object which is passed to each metric registered.
     * @param extra  Additional supporting information related to the marker triggered
     */
    public static void trigger(final Marker marker, final Extra extra) {
        synchronized (Profiler.class) {
            // The latest marker and extra are kept under the class lock.
            mCurrentMarker = marker;
            mCurrentExtra = extra;

            if (mIsRecording) {
                for (final ProfilerListener ProfilerListener : mProfilerListeners) {
                    ProfilerListener.onMarker(mCurrentMarker, mCurrentExtra);
                }
            }

            // Metrics are evaluated even when not recording, so their state advances regardless. A
            // satisfied metric is reset whether or not it was reported.
            for (final MarkerMetric metric : mMetrics) {
                if (metric.onMarker()) {
                    if (mIsRecording) {
                        // Throws only when a metric completes while recording before
                        // initialization.
                        verifyInitialized();
                        reportMetric(metric);
                    }
                    metric.reset();
                }
            }
        }
    }

    /**
     * Throws unless {@link #initializeDCM(Context, boolean)} or {@link #initializeForTesting(VisibleProfilerListener...)} has been called.
     */
    private static void verifyInitialized() {
        // Set only by initializeDCM or initializeForTesting.
        if (!mReadyToEmitMetrics.get()) {
            throw new RuntimeException("Profiler not initialized");
        }
    }
}
