package com.amazon.avod.threading;

import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.internal.NamedThreadFactory;
import com.amazon.avod.util.ReflectionUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Monitors the system by hooking into things that are (a) not easily accessible but (b) provide
 * some insight into extra latency we may be seeing. The monitors only run when the matching
 * trace levels are enabled: TraceLevel.INFO for possible GCs and TraceLevel.VERBOSE for system
 * thread states.
 */
public class SystemMonitor {
    /**
     * Polls the states of the system threads and traces while they are blocked or runnable, as
     * stand-in indicators for when the system is under some sort of load.
     */
    private static class PollActiveSystemThreadStates implements Runnable {
        /** The name of the system thread group field differs on ICS and lower. */
        private static final boolean ICS_OR_LOWER = Build.VERSION.SDK_INT <= 15;
        /**
         * Reads a static field of ThreadGroup by reflection, so the target instance is null.
         * getActiveThreads treats a null group as no threads at all, and run() then drops every
         * tracked thread.
         */
        private static final ReflectionUtils.FieldWrapper<ThreadGroup> SYSTEM_THREAD_GROUP =
                new ReflectionUtils.FieldWrapper<ThreadGroup>(ThreadGroup.class, null,
                        ICS_OR_LOWER ? "mSystem" : "systemThreadGroup", true);
        /**
         * Entries are removed at the end of run() once their thread is no longer enumerated.
         */
        private final Map<Thread, Thread.State> mThreadState = Maps.newHashMap();
        private final Map<Thread, TraceKey> mThreadTraceKey = Maps.newHashMap();
        /**
         * The main thread is skipped in run() and is never traced here.
         */
        private final Thread mMainThread = Looper.getMainLooper().getThread();

        /* -- Thread states whose transitions we profile -- */
        private final Thread.State[] PROFILED_STATES =
            new Thread.State[] {Thread.State.BLOCKED, Thread.State.RUNNABLE};

        /**
         * {@link ThreadGroup#enumerate} expects a {@code Thread[]}. Rather than allocating a new
         * one on each poll, we keep a reusable array that we copy into. It grows as needed.
         */
        private Thread[] mDummyBackingArray = new Thread[100];

        /**
         * System threads aren't tracked by {@link NamedThreadFactory}, so they are read from the
         * system thread group via {@link ThreadGroup#enumerate}.
         */
        private Set<Thread> getActiveThreads() {
            final Set<Thread> activeThreads;

            final ThreadGroup systemThreadGroup = SYSTEM_THREAD_GROUP.get();
            if (systemThreadGroup == null) {
                activeThreads = new HashSet<Thread>();
            } else {
                // More threads may be added while fetching activeCount, so estimate a bit bigger.
                final int currentActiveCount = systemThreadGroup.activeCount();
                // Half again as many: 40 active threads give an estimate of 60.
                final long estimatedLength = currentActiveCount + (currentActiveCount / 2);
                // enumerate silently drops threads that don't fit, so the array grows to at least
                // double its size. A length of 100 with an estimate of 150 becomes 200. The array
                // never shrinks.
                if (mDummyBackingArray.length < estimatedLength) {
                    mDummyBackingArray =
                            new Thread[(int) Math.max(estimatedLength, 2 * mDummyBackingArray.length)];
                }

                // This overload recurses, so threads in subgroups of the system group are counted
                // too.
                final int enumeratedCount = systemThreadGroup.enumerate(mDummyBackingArray);

                // Only the first enumeratedCount entries were filled in by this call.
                activeThreads = FluentIterable.from(Arrays.asList(mDummyBackingArray))
                        .limit(enumeratedCount)
                        .toSet();

                // Also, clear out the old entries
                for (int i = 0; i < enumeratedCount; ++i) {
                    // The array outlives this call, so leftover slots would keep finished threads
                    // reachable.
                    mDummyBackingArray[i] = null;
                }
            }

            return activeThreads;
        }

        // Check for a transition from the thread's previous state to its current state
        private void handleStateTransition(@Nonnull final Thread currentThread) {
            final Thread.State currentState = currentThread.getState();
            // This may return null if this thread isn't seen before
            final Thread.State previousState = mThreadState.put(currentThread, currentState);
            // Traces are ended before any new trace is begun, so a key is never overwritten.
            for (final Thread.State profiledState : PROFILED_STATES) {
                if (previousState == profiledState && currentState != profiledState) {
                    Profiler.endTrace(mThreadTraceKey.remove(currentThread));
                }
            }
            for (final Thread.State profiledState : PROFILED_STATES) {
                // A thread seen for the first time has a null previous state, so it starts a trace
                // at once if it is already blocked or runnable.
                final boolean wasInState = previousState == profiledState;
                final boolean isInState = currentState == profiledState;
                if (!wasInState && isInState) {
                    mThreadTraceKey.put(currentThread, Profiler.beginTrace(
                            Profiler.TraceLevel.VERBOSE, currentThread, "Thread:%s",
                            profiledState.name()));
                }
            }
        }

        @Override
        public void run() {
            final Set<Thread> activeThreads = getActiveThreads();
            final Set<Thread> namedThreads = NamedThreadFactory.getAllNamedThreads();

            // Skipped threads never enter mThreadState, so the cleanup below never sees them.
            for (final Thread currentThread : activeThreads) {
                if (currentThread == mMainThread || currentThread instanceof ProfiledThread
                        || currentThread instanceof ProfiledHandlerThread) {
                    // These threads are not traced here.
                } else if (!namedThreads.contains(currentThread)){
                    // Threads from the NamedThreadFactory are ours, so only the remaining ones
                    // are traced here.
                    handleStateTransition(currentThread);
                }
            }

            // Clean up threads that went away so they don't leak in the maps.
            // (Copy the Set since mThreadState is modified while iterating)
            for (final Thread leftoverThread : ImmutableSet.copyOf(Sets.difference(mThreadState.keySet(), activeThreads))) {
                // A thread that went away also ends any trace it still had open.
                mThreadState.remove(leftoverThread);
                Profiler.endTrace(mThreadTraceKey.remove(leftoverThread));
            }
        }
    }

    /**
     * Detects possible stop-the-world GCs by measuring how long it actually took between two
     * executions and comparing that against the expected polling interval (plus some acceptable
     * window). A trace is begun in each run and only kept if the next run came too late.
     */
    private static class PollForStopTheWorldGCs implements Runnable {
        /** Alloc-free indicator that this is the first time */
        private static final long UNSET = -1;
        /** Some amount of milliseconds that is acceptable skew */
        private static final long ALLOWED_DELTA = 15;

        /** Time when we last executed this {@link Runnable} */
        private long mLastExecutionTime = UNSET;

        /** We begin this in one loop and end it in the next. */
        private TraceKey mPendingKey;

        @Override
        public void run() {
            // This is the gap since the end of the previous run. At the 10 ms rate, a gap of 16 ms
            // keeps the trace and 12 ms discards it. On the first run mPendingKey is still null.
            final long thisTime = SystemClock.elapsedRealtime();
            if (mLastExecutionTime != UNSET && (thisTime - mLastExecutionTime) > ALLOWED_DELTA) {
                Profiler.endTrace(mPendingKey);
            } else {
                // Ran on time, so discard the pending trace.
                Profiler.cancelTrace(mPendingKey);
            }
            // The clock is read again after ending or cancelling, so time spent in the profiler
            // isn't counted in the next gap.
            mLastExecutionTime = SystemClock.elapsedRealtime();
            // This trace stays open until the next run decides whether to keep it or discard it.
            mPendingKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:PossibleGC", SystemMonitor.class.getSimpleName());
        }
    }

    /* -- Singleton support -- */

    private SystemMonitor() { }

    /**
     * The holder creates the instance on first use of getInstance, and class initialization makes
     * that thread-safe.
     */
    @VisibleForTesting
    static class SingletonHolder {
        static final SystemMonitor INSTANCE = new SystemMonitor();
    }

    @Nonnull
    public static SystemMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static final long SLOP = 5;
    /**
     * Polling period in milliseconds, shared by both pollers.
     */
    private static final long CHECK_FREQUENCY = 10;

    private ScheduledExecutorService mPollForStopTheWorldGCsExecutor;
    private ScheduledExecutorService mPollThreadStateExecutor;
    private final AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    private void startPollingActiveSystemThreadStates() {
        // Locking on this means a restart replaces the executor rather than leaving two.
        // shutdownNow interrupts the old poller.
        synchronized (this) {
            if (null != mPollThreadStateExecutor) {
                mPollThreadStateExecutor.shutdownNow();
                mPollThreadStateExecutor = null;
            }
            mPollThreadStateExecutor = ScheduledExecutorBuilder.newBuilderFor(this, "PollThreadState")
                    .withFixedThreadPoolSize(1)
                    .withProfilerTraceLevel(Profiler.TraceLevel.TMI)
                    .build();
            // A fixed-rate task never overlaps itself, so the runnable's maps need no locking. If
            // a run throws, all later runs are suppressed.
            mPollThreadStateExecutor.scheduleAtFixedRate(new PollActiveSystemThreadStates(), 0, CHECK_FREQUENCY, TimeUnit.MILLISECONDS);
        }
    }

    private void startPollingForStopTheWorldGCs() {
        synchronized (this) {
            if (null != mPollForStopTheWorldGCsExecutor) {
                mPollForStopTheWorldGCsExecutor.shutdownNow();
                mPollForStopTheWorldGCsExecutor = null;
            }
            mPollForStopTheWorldGCsExecutor = ScheduledExecutorBuilder.newBuilderFor(this, "PollForGCs")
                    .withFixedThreadPoolSize(1)
                    .withProfilerTraceLevel(Profiler.TraceLevel.TMI)
                    .build();
            // As above, runs never overlap, so the runnable's fields need no locking. An exception
            // ends polling for good.
            mPollForStopTheWorldGCsExecutor.scheduleAtFixedRate(new PollForStopTheWorldGCs(), 0, CHECK_FREQUENCY, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Starts the monitors for the enabled trace levels (INFO/VERBOSE). Only the first call has
     * any effect.
     */
    public void initialize() {
        // Trace levels are read only on this first call. Enabling INFO or VERBOSE later won't
        // start a monitor.
        if (mIsInitialized.compareAndSet(false, true)) {
            if (Profiler.isTraceLevelEnabled(Profiler.TraceLevel.INFO)) {
                startPollingForStopTheWorldGCs();
            }
            if (Profiler.isTraceLevelEnabled(Profiler.TraceLevel.VERBOSE)) {
                startPollingActiveSystemThreadStates();
            }
        }
    }
}
