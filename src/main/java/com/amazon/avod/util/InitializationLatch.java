package com.amazon.avod.util;

import android.os.SystemClock;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleTimerMetric;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.threading.Watchdog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Introduces an API for synchronizing application components during initialization. Enforces
 * boiler-plate that makes state concurrency bugs far less likely.
 */
public class InitializationLatch {
    /**
     * Lower bound for the watchdog timeout. start raises any requested timeout of 30 seconds or
     * less to exactly 30 seconds.
     */
    private static final long MINIMUM_TIMEOUT = 30;
    private static final TimeUnit MINIMUM_TIMEOUT_UNITS = TimeUnit.SECONDS;

    /**
     * States only move forward, from NotInitialized to Initializing to Initialized. Nothing moves
     * them back, so each latch can be started and completed once.
     */
    private static enum State {
        NotInitialized,
        Initializing,
        Initialized
    }

    /**
     * compareAndSet on this reference in start and complete lets exactly one caller win each
     * transition. A repeated or concurrent call fails its checkState.
     */
    private final AtomicReference<State> mInitializationState = new AtomicReference<State>(State.NotInitialized);
    /**
     * Count of one: complete counts it down once and releases every waiter. It is never reset, so
     * later waits return at once.
     */
    private final CountDownLatch mInitializationLatch = new CountDownLatch(1);
    private final String mComponentName;

    private final Watchdog mWatchdog;
    /**
     * Assigned in start and read by updateProgress and complete. Both of those first pass the
     * thread check, which start must have set up.
     */
    private InitializationLatchPromise mInitializationPromise;

    /**
     * Initialization progress must be tracked on the set thread. We assume that no component will actually need a different thread in
     * order to initialize and that it's often convenient from a programming perspective to build the initializer on one thread and
     * then hand it off to another to perform initialization.
     *
     * Note this field is marked volatile, but that's about all the guarantee we get. We can't even be certain that thread -id- equality
     * checking is guaranteed but it is at least reliable across all threads and not modified again after initialization so it will never
     * induce memory tearing. Thread.getId() is the best we can do.
     */
    private volatile long mInitializationThreadId;

    /**
     * Volatile because toString may run on any thread, for example from a watchdog report. The
     * Optional is swapped whole and never mutated.
     */
    private volatile Optional<String> mProgress = Optional.absent();
    private TraceKey mInitializeKey = null;
    private TraceKey mProgressKey = null;

    /**
     * Creates an uninitialized latch. You must call initialize, pass in progress (optional), and then call complete for this object.
     */
    public InitializationLatch(@Nonnull final Object component) {
        this(component.getClass().getSimpleName(), Watchdog.getInstance());
    }

    /**
     * Creates an uninitialized latch. You must call initialize, pass in progress (optional), and then call complete for this object.
     */
    public InitializationLatch(@Nonnull final String componentName) {
        this(componentName, Watchdog.getInstance());
    }

    @VisibleForTesting
    InitializationLatch(@Nonnull final String componentName, @Nonnull final Watchdog watchdog) {
        mComponentName = Preconditions.checkNotNull(componentName, "componentName");
        mWatchdog = Preconditions.checkNotNull(watchdog, "watchdog");
    }

    /**
     * Before start the stored id is 0, and Java thread ids are positive. So any guarded call made
     * before start fails here too.
     */
    private void checkInitializationThread(@Nonnull final String methodName) {
        Preconditions.checkNotNull(methodName, "methodName");
        Preconditions.checkState(mInitializationThreadId == Thread.currentThread().getId(),
                "%s: %s must be invoked on thread %s must be invoked the same thread as start (%s)",
                mComponentName, methodName, Thread.currentThread().getId(), mInitializationThreadId);
    }

    /**
     * Ensures that initialization of this object has been completed.
     * @throws IllegalStateException if initialization has not been completed.
     * @see #checkNotStarted()
     */
    public void checkInitialized() {
        Preconditions.checkState(isInitialized(), "%s must be initialized prior to use", mComponentName);
    }

    /**
     * Ensures that methods are not called if component as started to initialize.
     *
     * @throws IllegalStateException if initialization has started
     * @see #checkInitialized()
     */
    public void checkNotStarted() {
        Preconditions.checkState(mInitializationState.get() == State.NotInitialized, "%s cannot be called after initialization has started", mComponentName);
    }

    /**
     * Ensures that methods that require initialization is started.
     *
     * @throws IllegalStateException if initialization has not been started
     * @see #checkInitialized()
     */
    public void checkStarted() {
        Preconditions.checkState(mInitializationState.get() != State.NotInitialized, "%s cannot be called before initialization has started", mComponentName);
    }

    /**
     * Ordering: the state becomes Initialized before countDown, so released waiters already see
     * isInitialized() true. The metric check runs last, after waiters are released. The progress
     * trace ends before the enclosing initialization trace.
     */
    public void complete() {
        checkInitializationThread("complete");
        // Only a latch in Initializing can complete. A second complete, or one made before start,
        // throws with the state seen after the failed swap.
        Preconditions.checkState(mInitializationState.compareAndSet(State.Initializing, State.Initialized),
                String.format("Initialization of %s cannot be completed from %s state", mComponentName, mInitializationState.get()));
        DLog.logf("Completed initialize for %s", mComponentName);
        Profiler.endTrace(mProgressKey);
        Profiler.endTrace(mInitializeKey);
        mProgress = Optional.absent();
        mInitializationLatch.countDown();
        mInitializationPromise.logMetricsIfPromiseIsBroken();
    }

    @Nonnull
    public String getComponentName() {
        return mComponentName;
    }

    public boolean isInitialized() {
        return mInitializationState.get() == State.Initialized;
    }

    /**
     * Starts initialization.
     * @param initializationTimeout Init will expire if it has taken longer than this amount of time.
     * @param initializationTimeoutUnits The units of timeout.
     */
    public void start(@Nonnegative final long initializationTimeout, @Nonnull final TimeUnit initializationTimeoutUnits) {
        start(initializationTimeout, initializationTimeoutUnits, Profiler.TraceLevel.INFO);
    }

    public void start(@Nonnegative final long initializationTimeout,
                         @Nonnull final TimeUnit initializationTimeoutUnits,
                         @Nonnull final Profiler.TraceLevel traceLevel) {
        Preconditions2.checkNonNegative(initializationTimeout, "timeout");
        Preconditions.checkNotNull(initializationTimeoutUnits, "timeoutUnits");
        Preconditions.checkNotNull(traceLevel, "traceLevel");
        // Single use: a second start throws, even after complete, because the swap only succeeds
        // from NotInitialized.
        Preconditions.checkState(mInitializationState.compareAndSet(State.NotInitialized, State.Initializing),
                String.format("Initialization of %s cannot be started from %s state", mComponentName, mInitializationState.get()));
        // The calling thread becomes the only thread allowed to call updateProgress and complete.
        mInitializationThreadId = Thread.currentThread().getId();
        DLog.logf("Entered initialize for %s", mComponentName);
        this.mInitializeKey = Profiler.beginTrace(traceLevel, "%s:Initialization", mComponentName);

        // toSeconds truncates, so any value under 31 seconds counts as at most 30. For example,
        // 500 ms gives 0 and 30999 ms gives 30, and both become 30 s.
        final long timeoutInSeconds = initializationTimeoutUnits.toSeconds(initializationTimeout);
        final long minimumTimeoutInSeconds = MINIMUM_TIMEOUT_UNITS.toSeconds(MINIMUM_TIMEOUT);
        // Worked example: 10 SECONDS becomes 30 SECONDS, 30 SECONDS stays 30 SECONDS, and 2
        // MINUTES stays 2 MINUTES. Above the floor, the caller's own value and unit are kept.
        final long finalTimeout = timeoutInSeconds <= minimumTimeoutInSeconds ? MINIMUM_TIMEOUT : initializationTimeout;
        final TimeUnit finalTimeoutUnits = timeoutInSeconds <= minimumTimeoutInSeconds ? MINIMUM_TIMEOUT_UNITS : initializationTimeoutUnits;

        // Must come after the state swap, because the promise's constructor rejects a latch still
        // in NotInitialized.
        mInitializationPromise = new InitializationLatchPromise(this, finalTimeout, finalTimeoutUnits);
        mWatchdog.watch(mInitializationPromise);
    }

    @Override
    public String toString() {
        // Reads the volatile field once, so the check and the get use the same value.
        final Optional<String> progress = mProgress;
        return progress.isPresent() ? String.format("%s:%s", mComponentName, progress.get()) : mComponentName;
    }

    /**
     * Updates initialization progress. This method must be called on the same thread as the initializer when construction
     * was called and all calls must be made between comenced and completed.
     * @param currentProgress A string indicating the current position in the progress. The subsystem will persist all progress
     * for debugging purposes and current progress will also be visible if a deadlock occurs.
     * @throws IllegalStateException if progress is being updated before initialization begins (between start() and complete()) or if
     * progress is updated on a different thread that initialization begins on.
     */
    public void updateProgress(@Nonnull final String currentProgress) {
        Preconditions.checkNotNull(currentProgress, "currentProgress");
        checkInitializationThread("updateProgress");
        Preconditions.checkState(mInitializationState.get() == State.Initializing, "Can only update progress while "
                + "in initialization is running (between start and complete");
        // Ends the previous step's trace, so each progress trace covers only its own step. On the
        // first update there is no previous key.
        Profiler.endTrace(mProgressKey);
        mProgressKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:Initialization:%s", mComponentName, currentProgress);
        DLog.devf("%s:Initialization:%s", mComponentName, currentProgress);
        mProgress = Optional.of(currentProgress);

        // Tells the watchdog that initialization is still advancing, and with which step.
        mWatchdog.update(mInitializationPromise);
    }

    /**
     * Waits indefinitely for initialization to complete. Note that deadlocks can occur. Use with caution.
     * @throws java.lang.InterruptedException
     */
    public void waitOnInitialization() throws InterruptedException {
        // Fast path: an already initialized latch returns without logging or tracing. Otherwise
        // this blocks until complete runs, forever if it never does.
        final State state = mInitializationState.get();
        if (state != State.Initialized) {
            DLog.logf("Waiting for %s to initialize, current state %s", mComponentName, state);
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:WaitOnInitialization", mComponentName);
            try {
                mInitializationLatch.await();
            } finally {
                Profiler.endTrace(traceKey);
            }
        }
    }

    /**
     * Waits for initialization to complete for the given time. Note that deadlocks can occur. Use with caution.
     *
     * @return true if initialization completed before timeout.
     */
    public boolean waitOnInitialization(final long timeout, final TimeUnit timeUnit) throws InterruptedException {
        final State state = mInitializationState.get();
        if (state == State.Initialized) {
            return true;
        } else {
            DLog.logf("Waiting for %s to initialize, current state %s, timeOut = %s, timeUnit = %s", mComponentName, state, timeout, timeUnit);
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:WaitOnInitialization", mComponentName);
            try {
                // Returns false if the wait times out. The caller must then not assume the
                // component is usable.
                return mInitializationLatch.await(timeout, timeUnit);
            } finally {
                Profiler.endTrace(traceKey);
            }
        }
    }

    /**
     * Waits uninterruptibly for initialization to complete. Note that deadlocks can occur. Use with caution.
     * Use this convenience method to avoid the necessity of dealing with InterruptedExceptions when making this call.
     */
    public void waitOnInitializationUninterruptibly() {
        final State state = mInitializationState.get();
        if (state != State.Initialized) {
            DLog.logf("Waiting for %s to initialize, current state %s", mComponentName, state);
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.VERBOSE, "%s:WaitOnInitializationUninterruptibly", mComponentName);
            try {
                // Guava keeps waiting through interrupts and re-sets the thread's interrupt flag
                // before returning.
                Uninterruptibles.awaitUninterruptibly(mInitializationLatch);
            } finally {
                Profiler.endTrace(traceKey);
            }
        }
    }

    /**
     * Custom watchdog for {@link InitializationLatch}. We use this to emit metrics rather than fault, as we don't necessarily want deadlocks
     * in production.
     */
    private static class InitializationLatchPromise extends Watchdog.Promise<InitializationLatch> {
        private final long mStartTimeMillis;

        InitializationLatchPromise(@Nonnull final InitializationLatch promisor, @Nonnegative final long timeout, @Nonnull final TimeUnit timeoutUnits) {
            super(promisor, timeout, timeoutUnits);
            Preconditions.checkState(promisor.mInitializationState.get() != State.NotInitialized,
                    "You must start initialization of the latch before you watch it or watch may throw false positives");
            // elapsedRealtime is monotonic, so wall-clock changes cannot shift the measured
            // duration.
            mStartTimeMillis = SystemClock.elapsedRealtime();
        }

        @Override
        public boolean isFulfilled(@Nonnull final InitializationLatch promisor) {
            return promisor.isInitialized();
        }

        /**
         * Reports only when initialization took longer than the timeout. Example: timeout 30 s,
         * start at 1000 ms, check at 41000 ms. Then 41000 - 30000 = 11000 > 1000, so a 40000 ms
         * duration is reported.
         */
        public void logMetricsIfPromiseIsBroken() {
            final long timeoutInMillis = mTimeoutUnits.toMillis(mTimeout);
            final long currentTimeInMillis = SystemClock.elapsedRealtime();
            if ((currentTimeInMillis - timeoutInMillis) > mStartTimeMillis) {
                final long expirationTimeInMillis = currentTimeInMillis - mStartTimeMillis;
                final InitializationLatch initializationLatch = mPromisor.get();
                final String metricName;
                // Without the latch, the metric falls back to the generic name with no component
                // suffix.
                if (initializationLatch != null) {
                    metricName = String.format("InitializationLatchPromiseBroken:%s", initializationLatch.getComponentName());
                } else {
                    metricName = "InitializationLatchPromiseBroken";
                }

                Profiler.reportTimerMetric(new SimpleTimerMetric(metricName, mStartTimeMillis, expirationTimeInMillis));
            }
        }
    }
}
