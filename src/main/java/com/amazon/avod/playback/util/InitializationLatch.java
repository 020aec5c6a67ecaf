package com.amazon.avod.playback.util;

import android.os.SystemClock;

import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.SimpleTimerMetric;
import com.amazon.avod.playback.perf.TraceKey;
import com.amazon.avod.playback.threading.Watchdog;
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
 * A latch for monitoring component initialization. Once initialization begins, only the
 * thread that started it may update progress or complete it, and failure to complete within a set
 * amount of time will cause a {@code Watchdog} failure. This latch should be used to guarantee that
 * no component can be used before it is properly initialized, and to detect potentially critical
 * hangs in initialization.
 */
public class InitializationLatch {

    private static final TimeUnit MINIMUM_TIMEOUT_UNITS = TimeUnit.SECONDS;
    /**
     * The minimum value for an initialization timeout. Any timeout that is not greater than this
     * value is replaced by this value when the latch is watched.
     */
    private static final long MINIMUM_TIMEOUT = 30L;

    private final String mComponentName;
    /**
     * State moves only forward, NotInitialized to Initializing to Initialized, through
     * compare-and-set, so start and complete each succeed at most once per latch and a latch
     * cannot be restarted.
     */
    private final AtomicReference<State> mInitializationState = new AtomicReference<State>(State.NotInitialized);
    private final Watchdog mWatchdog;
    /**
     * Counted down only in complete, after the state is already Initialized, so any thread
     * released from await sees isInitialized() return true.
     */
    private final CountDownLatch mInitializationLatch = new CountDownLatch(1);
    private volatile Optional<String> mProgress = Optional.absent();
    /**
     * Zero until start records the caller; read by checkInitializationThread from whichever thread
     * calls complete or updateProgress.
     */
    private volatile long mInitializationThreadId;
    /**
     * Written in start and read only by complete and updateProgress, which are confined to the
     * same initializing thread.
     */
    private InitializationLatchPromise mInitializationPromise;
    private TraceKey mInitializeKey = null;
    private TraceKey mProgressKey = null;

    /**
     * Creates a {@code InitializationLatch} using the name of the provided {@code componentToInstrument}
     * as the name for this latch for logging.
     *
     * @param componentToInstrument the component to monitor and for which to construct an initialization latch to monitor their initialization
     */
    public InitializationLatch(@Nonnull final Object componentToInstrument) {
        this(componentToInstrument.getClass().getSimpleName(), Watchdog.getInstance());
    }

    /**
     * Creates a {@code InitializationLatch} using the provided {@code componentName} as the name for
     * this latch for logging.
     *
     * @param componentName the name of the component on which to initialize a latch
     */
    public InitializationLatch(@Nonnull final String componentName) {
        this(componentName, Watchdog.getInstance());
    }

    /**
     * Lets tests supply their own Watchdog instead of the shared instance.
     */
    @VisibleForTesting
    InitializationLatch(@Nonnull final String componentName,
                        @Nonnull final Watchdog watchdog) {
        mComponentName = Preconditions.checkNotNull(componentName, "componentName");
        mWatchdog = Preconditions.checkNotNull(watchdog, "watchdog");
    }

    /**
     * Fails unless the current thread is the thread that started initialization.
     * @param methodName  name of the calling method, used in the failure message.
     */
    private void checkInitializationThread(@Nonnull final String methodName) {
        Preconditions.checkNotNull(methodName, "methodName");

        long currentThreadId = Thread.currentThread().getId();
        Preconditions.checkState(mInitializationThreadId == currentThreadId,
                "%s: %s must be invoked on thread %s must be invoked the same thread as start (%s)",
                mComponentName, methodName, currentThreadId, mInitializationThreadId);
    }

    /**
     * Elements must be initialized prior to invoking this predicate otherwise the caller will fail.
     */
    public void checkInitialized() {
        Preconditions.checkState(isInitialized(), "%s must be initialized prior to use", mComponentName);
    }

    /**
     * Predicate must still be in the uninitialized state otherwise the caller will fail.
     */
    public void checkNotStarted() {
        Preconditions.checkState(mInitializationState.get() == State.NotInitialized,
                "%s cannot be called after initialization has started", mComponentName);
    }

    /**
     * Predicate must not be in the uninitialized state otherwise the caller will fail.
     */
    public void checkStarted() {
        Preconditions.checkState(mInitializationState.get() != State.NotInitialized,
                "%s cannot be called before initialization has started", mComponentName);
    }

    /**
     * Completes the initialization of an element. The latch must first have been fully constructed such 
     * that it currently represents an element that said to have started its initialization process.
     */
    public void complete() {
        checkInitializationThread("complete");
        // The compare-and-set both checks and performs the transition, so a second complete, or a
        // complete without start, fails here.
        Preconditions.checkState(mInitializationState.compareAndSet(State.Initializing, State.Initialized),
                String.format("Initialization of %s cannot be completed from %s state", mComponentName, mInitializationState.get()));

        DLog.logf("Completed initialize for %s", mComponentName);
        Profiler.endTrace(mProgressKey);
        Profiler.endTrace(mInitializeKey);
        mProgress = Optional.absent();
        // Must follow the state change above so released waiters never observe Initializing.
        mInitializationLatch.countDown();
        // Runs after countDown, so waiters are not delayed by the metric check.
        mInitializationPromise.logMetricsIfPromiseIsBroken();
    }

    /**
     * @return this component's name
     */
    @Nonnull
    public String getComponentName() {
        return mComponentName;
    }

    /**
     * @return {@code true} if the this component has been initialized, {@code false} otherwise
     */
    public boolean isInitialized() {
        return mInitializationState.get() == State.Initialized;
    }

    /**
     * Begins the initialization of an element using the current thread to do so. This thread will need
     * to complete the initialization within {@code timeout}.
     *
     * @param timeout The timeout for Watchdog monitoring of this latch; values not greater than
     *                {@link #MINIMUM_TIMEOUT} seconds are replaced by that minimum.
     * @param timeoutUnits The units of the value given for {@code timeout}
     */
    public void start(@Nonnegative final long timeout,
                      @Nonnull final TimeUnit timeoutUnits) {
        start(timeout, timeoutUnits, Profiler.TraceLevel.INFO);
    }

    /**
     * Begins the initialization of an element using the current thread to do so. This thread will need
     * to complete the initialization within {@code timeout}.
     *
     * @param timeout The timeout for Watchdog monitoring of this latch; values not greater than
     *                {@link #MINIMUM_TIMEOUT} seconds are replaced by that minimum.
     * @param timeoutUnits The units of the value given for {@code timeout}
     * @param traceLevel The level at which trace statements should be logged
     */
    public void start(@Nonnegative final long timeout,
                      @Nonnull final TimeUnit timeoutUnits,
                      @Nonnull final Profiler.TraceLevel traceLevel) {
        Preconditions2.checkNonNegative(timeout, "timeout");
        Preconditions.checkNotNull(timeoutUnits, "timeoutUnits");
        Preconditions.checkNotNull(traceLevel, "traceLevel");
        // Must come before the promise is built, because the InitializationLatchPromise
        // constructor rejects a latch still in NotInitialized.
        Preconditions.checkState(mInitializationState.compareAndSet(State.NotInitialized, State.Initializing),
                String.format("Initialization of %s cannot be started from %s state", mComponentName, mInitializationState.get()));

        // Use the calling thread's ID as the initializing thread
        mInitializationThreadId = Thread.currentThread().getId();
        DLog.logf("Entered initialize for %s", mComponentName);
        // Ended in complete; left open if complete is never reached.
        mInitializeKey = Profiler.beginTrace(traceLevel, "%s:Initialization", mComponentName);

        // Set timeout depending on the value given, with a floor timeout value
        long timeoutInSeconds = timeoutUnits.toSeconds(timeout);
        long floorTimeoutInSeconds = MINIMUM_TIMEOUT_UNITS.toSeconds(MINIMUM_TIMEOUT);
        // Both the value and its unit are replaced together so the pair stays consistent. For
        // example, 10 SECONDS becomes 30 SECONDS; 500 MILLISECONDS truncates to 0 seconds and
        // becomes 30 SECONDS; 2 MINUTES is 120 seconds and is kept as 2 MINUTES.
        long actualTimeout = (timeoutInSeconds <= floorTimeoutInSeconds) ? MINIMUM_TIMEOUT : timeout;
        TimeUnit actualTimeoutUnits = (timeoutInSeconds <= floorTimeoutInSeconds) ? MINIMUM_TIMEOUT_UNITS : timeoutUnits;
        mInitializationPromise = new InitializationLatchPromise(this, actualTimeout, actualTimeoutUnits);
        mWatchdog.watch(mInitializationPromise);
    }

    /**
     * @return the implicit name of this latch.
     */
    @Override
    public String toString() {
        // Reads the volatile field once so isPresent and get see the same value while the
        // initializing thread may be replacing it.
        Optional<String> progress = mProgress;
        return progress.isPresent() ? String.format("%s:%s", mComponentName, progress.get()) : mComponentName;
    }

    /**
     * Updates the name of the stage of progress.
     *
     * @param currentProgress a descriptive string representing the current stage of progress
     */
    public void updateProgress(@Nonnull final String currentProgress) {
        Preconditions.checkNotNull(currentProgress, "currentProgress");
        checkInitializationThread("updateProgress");
        Preconditions.checkState(mInitializationState.get() == State.Initializing,
                "Can only update progress while in initialization is running (between start and complete");
        // Closes the previous stage's trace before opening the next one, so stage timings do not
        // overlap.
        Profiler.endTrace(mProgressKey);
        mProgressKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:Initialization:%s", mComponentName, currentProgress);
        DLog.logf("%s:Initialization:%s", mComponentName, currentProgress);
        mProgress = Optional.of(currentProgress);
        // Reports each new stage to the Watchdog with the same promise that start registered.
        mWatchdog.update(mInitializationPromise);
    }

    /**
     * Blocks the current thread until this element has been initialized or the current thread is
     * interrupted.
     *
     * @throws InterruptedException a thread {@code t} has interrupted the current thread.
     */
    public void waitOnInitialization() throws InterruptedException {
        final State initializationState = mInitializationState.get();
        // If initialization has already completed, this returns at once without tracing or
        // touching the latch. If it has not started, the wait still blocks until some thread
        // starts and completes it.
        if (initializationState != State.Initialized) {
            DLog.logf("Waiting for %s to initialize, current state %s", mComponentName, initializationState);
            TraceKey waitTrace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:WaitOnInitialization", mComponentName);
            try {
                mInitializationLatch.await();
            } finally {
                Profiler.endTrace(waitTrace);
            }
        }
    }

    /**
     * Blocks the current thread until this element has been initialized or the current thread is
     * interrupted.
     *
     * @param  timeOut the maximum time to wait. 
     * @param  timeUnit the time unit of the {@code timeOut} argument   
     * @throws InterruptedException a thread {@code t} has interrupted the current thread.
     * @return true if initialization succeeded before the specified time has elapsed, false otherwise.   
     */
    public boolean waitOnInitialization(final long timeOut, TimeUnit timeUnit) throws InterruptedException {
        boolean ret = true;
        final State initializationState = mInitializationState.get();
        if (initializationState != State.Initialized) {
            DLog.logf("Waiting for %s to initialize, current state %s, timeOut = %s, timeUnit = %s", mComponentName, initializationState, timeOut, timeUnit);
            TraceKey waitTrace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:WaitOnInitialization", mComponentName);
            try {
                // Returns false only if the wait runs out before complete counts the latch down.
                // If the latch is already initialized, this is skipped and true is returned.
                ret = mInitializationLatch.await(timeOut, timeUnit);
            } finally {
                Profiler.endTrace(waitTrace);
            }
        }    
        return ret;
    }
        
    /**
     * Blocks the current thread until this element has been initialized while ignoring any interrupts
     * that may be raised.
     */
    public void waitOnInitializationUninterruptibly() {
        final State initializationState = mInitializationState.get();
        if (initializationState != State.Initialized) {
            DLog.logf("Waiting for %s to initialize, current state %s", mComponentName, initializationState);
            TraceKey waitTrace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:WaitOnInitializationUninterruptibly", mComponentName);
            try {
                // Guava keeps waiting through interrupts and restores the thread's interrupt
                // status before returning.
                Uninterruptibles.awaitUninterruptibly(mInitializationLatch);
            } finally {
                Profiler.endTrace(waitTrace);
            }
        }
    }

    /**
     * Watchdog promise that counts as fulfilled once the latch is Initialized. It is also used by
     * complete to report initializations that finished late.
     */
    private static class InitializationLatchPromise extends Watchdog.Promise<InitializationLatch> {

        private final long mStartTimeMillis;

        /**
         * Instantiates a new InitializationLatchPromise with the given parameters. The value for {@link
         * #mStartTimeMillis} stored here is not necessarily going to be the exact time that
         * initialization was started, but it should be the value that keeps timeout at the right time.
         *
         * @param initializationLatch the {@code InitializationLatch} to monitor
         * @param timeout the timeout for monitoring of the given {@code initializationLatch}
         * @param timeoutUnits the units of the given {@code timeout}
         */
        InitializationLatchPromise(@Nonnull final InitializationLatch initializationLatch,
                                   @Nonnegative final long timeout,
                                   @Nonnull final TimeUnit timeoutUnits) {
            super(initializationLatch, timeout, timeoutUnits);
            Preconditions.checkState(initializationLatch.mInitializationState.get() != State.NotInitialized,
                    "You must start initialization of the latch before you watch it or watch may throw false positives");
            // Taken after start has already begun the trace, so the promise's deadline is measured
            // from this point rather than from the exact moment start was called.
            mStartTimeMillis = SystemClock.elapsedRealtime();
        }

        @Override
        public boolean isFulfilled(@Nonnull final InitializationLatch initializationLatch) {
            return initializationLatch.isInitialized();
        }

        /**
         * Logs metrics if this promise is "broken"; i.e. if the original promise to complete
         * initialization was broken.
         *
         * A timer metric named InitializationLatchPromiseBroken (suffixed with the component name when
         * the latch is still available) is reported if the current time is after the enforced timeout
         * period for this promise.
         */
        public void logMetricsIfPromiseIsBroken() {
            long timeoutInMillis = mTimeoutUnits.toMillis(mTimeout);
            long currentTimeInMillis = SystemClock.elapsedRealtime();
            // True when the elapsed time exceeds the timeout. With 30 seconds, 30000 ms, started
            // at 1000 and checked at 32000, 31000 is more than 30000, so the metric is reported.
            if (currentTimeInMillis - timeoutInMillis > mStartTimeMillis) {
                long timeStartedInMillis = mStartTimeMillis;
                InitializationLatch latch = mPromisor.get();
                String componentTimerName = "InitializationLatchPromiseBroken";
                // When mPromisor returns null, the metric is reported without the component-name
                // suffix.
                if (latch != null) {
                    componentTimerName = String.format("%s:%s", componentTimerName, latch.getComponentName());
                }
                long timeTakenFromStartInMillis = currentTimeInMillis - timeStartedInMillis;
                Profiler.reportTimerMetric(new SimpleTimerMetric(componentTimerName, mStartTimeMillis, timeTakenFromStartInMillis));
            }
        }
    }

    private static enum State {
        NotInitialized,
        Initializing,
        Initialized,
    }
}
