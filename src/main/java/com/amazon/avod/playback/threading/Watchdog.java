package com.amazon.avod.playback.threading;

import android.os.Debug;
import android.os.SystemClock;

import com.amazon.avod.playback.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.playback.util.Throwables2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Watches promises and, once each one's timeout has passed, checks it once on mExecutor. Every
 * broken promise is logged, but at most one is reported until the first onActivityCreation call,
 * and none after a terminal initialization error.
 */
public class Watchdog {
    /**
     * Passed as-is for log lines that show the exact elapsed seconds. Negated for the error
     * message, which only says BELOW or ABOVE the timeout.
     */
    private static final boolean INCLUDE_ELAPSED_TIME = true;

    private final AtomicBoolean mIsInitialized = new AtomicBoolean(false);
    private final ScheduledExecutorService mExecutor;

    /**
     * Set once a terminal initialization error has occurred; broken promises are no longer
     * reported after that.
     */
    private volatile boolean mHasTerminalInitializationErrorOccurred = false;

    private volatile boolean mHasActivityLaunched = false;

    /**
     * Ensures that at most one broken promise is reported until the flag is reset by
     * the first call to onActivityCreation.
     */
    private volatile boolean mHasReportedBark = false;

    // Mutable members ---------------------------------------------------------------------

    private final Object mLock = new Object();
    /**
     * Both maps are keyed by the same Promise and guarded by mLock. watchInner adds a promise to
     * both, and the scheduled check removes it from both.
     */
    private final BiMap<Promise, CommittedPromise> mWatchedPromises = HashBiMap.create();
    /**
     * Holds the pending check for each watched promise, so updateInner can cancel it and schedule
     * a new one.
     */
    private final BiMap<Promise, ScheduledFuture<?>> mWatchedPromiseTimeouts = HashBiMap.create();

    // Construction ------------------------------------------------------------------------

    @VisibleForTesting Watchdog() {
        // A single worker thread, so scheduled checks run one at a time.
        this(ScheduledExecutorBuilder.newBuilderFor(Watchdog.class)
                .withFixedThreadPoolSize(1)
                .build());
    }

    @VisibleForTesting Watchdog(@Nonnull final ScheduledExecutorService executor) {
        mExecutor = Preconditions.checkNotNull(executor, "executor");
    }

    // Public static methods ---------------------------------------------------------------

    @Nonnull
    public static Watchdog getInstance() {
        // The holder class is initialized on first use, so the instance is built on the first call
        // and JVM class initialization makes that thread-safe.
        return SingletonHolder.INSTANCE;
    }

    // Private instance methods ------------------------------------------------------------

    /**
     * Schedules the check that the {@link Promise} is fulfilled once its timeout has elapsed.
     */
    @Nonnull
    private ScheduledFuture<?> assertPromiseFulfilled(
            @Nonnull final Promise promise, @Nonnull final CommittedPromise committedPromise) {
        // Callers must hold mLock, because this writes mWatchedPromiseTimeouts. The put replaces
        // any earlier future for this promise.
        final AssertPromiseFulfilled task = new AssertPromiseFulfilled(committedPromise);
        ScheduledFuture<?> ret = mExecutor.schedule(task,
                promise.mTimeout, promise.mTimeoutUnits);
        task.mFuture = ret;
        mWatchedPromiseTimeouts.put(promise, ret);
        return ret;
    }

    @Nonnull
    private String getBrokenPromiseErrorMessage(
            @Nonnull final CommittedPromise brokenPromise,
            @Nonnull final ImmutableSet<CommittedPromise> otherUnfulfilledPromises) {
        // Produces, for example, "Promise Foo:bar (BELOW 5.0 second timeout) was not fulfilled
        // within allowed time window."
        String errorMessage = String.format(Locale.US, "Promise %s was not fulfilled within allowed time window.", brokenPromise.toString(!INCLUDE_ELAPSED_TIME));
        if (!otherUnfulfilledPromises.isEmpty()) {
            List<String> promises = Lists.newArrayList();
            for (final CommittedPromise otherPromise : otherUnfulfilledPromises) {
                promises.add(otherPromise.toString(!INCLUDE_ELAPSED_TIME));
            }
            // Sorted so the list does not depend on set iteration order.
            Collections.sort(promises, String.CASE_INSENSITIVE_ORDER);
            String joinedList = Joiner.on(", ").join(promises);
            errorMessage = String.format(Locale.US, "%s%nThe following promises pending on this watchdog have also not been fulfilled: %s",
                    errorMessage, joinedList);
        }
        return errorMessage;
    }

    @Nonnull
    private ImmutableSet<CommittedPromise> getUnfulfilledPromises() {
        final ImmutableSet<CommittedPromise> watchedPromises;
        // Copied under the lock. isFulfilledOrObsolete then runs outside it, so promisor code
        // never executes while mLock is held.
        synchronized (mLock) {
            // Make a defensive copy of the watched promises
            watchedPromises = ImmutableSet.copyOf(mWatchedPromises.values());
        }

        final ImmutableSet.Builder<CommittedPromise> ret = ImmutableSet.builder();
        for (final CommittedPromise promise : watchedPromises) {
            // Checked outside the lock, on the copy taken above
            if (!promise.mPromise.isFulfilledOrObsolete()) {
                ret.add(promise);
            }
        }

        return ret.build();
    }

    private void logDetailedPromiseInformation(@Nullable final CommittedPromise brokenPromise,
            @Nonnull final ImmutableSet<CommittedPromise> otherUnfulfilledPromises) {
        if (brokenPromise != null) {
            DLog.warnf("Broken Promise: %s", brokenPromise.toString(INCLUDE_ELAPSED_TIME));
        }

        for (CommittedPromise otherPromise : otherUnfulfilledPromises) {
            DLog.warnf("Pending Promise: %s", otherPromise.toString(INCLUDE_ELAPSED_TIME));
        }
    }

    // Public instance methods -------------------------------------------------------------

    /**
     * Call to allow the watchdog to operate.
     */
    public final void initialize() {
        // Once true, it stays true; there is no way to turn the watchdog off again. Promises
        // passed to watch before this call are ignored, not queued.
        mIsInitialized.compareAndSet(false, true);
    }

    /**
     * Logs unfulfilled promise information at warning level for debugging.
     * Should only be called when unfulfilled promises are suspected.
     */
    public void logUnfulfilledPromises() {
        // A null broken promise means only the "Pending Promise" lines are written.
        logDetailedPromiseInformation(null, getUnfulfilledPromises());
    }

    /**
     * Called when an activity is created.
     */
    public void onActivityCreation() {
        // Only the first call clears mHasReportedBark; later calls leave it set.
        if (!mHasActivityLaunched) {
            // First activity launch: allow a broken promise to be reported again
            mHasReportedBark = false;
        }
        mHasActivityLaunched = true;
    }

    /**
     * Called when a {@link Promise} was not fulfilled within the allowed time. Context
     * information about unfulfilled promises is included to assist in diagnosing
     * threading/synchronization issues.
     */
    protected void onPromiseBroken(@Nonnull final CommittedPromise brokenPromise,
            @Nonnull final ImmutableSet<CommittedPromise> otherUnfulfilledPromises) {
        Preconditions.checkNotNull(brokenPromise, "brokenPromise");
        Preconditions.checkNotNull(otherUnfulfilledPromises, "otherUnfulfilledPromises");

        // While a debugger is attached, nothing is logged or reported.
        if (Debug.isDebuggerConnected()) {
            return;
        }

        // Logged before the suppression check below, so every broken promise reaches the log even
        // when it is not reported.
        logDetailedPromiseInformation(brokenPromise, otherUnfulfilledPromises);

        final String errorMessage = getBrokenPromiseErrorMessage(brokenPromise, otherUnfulfilledPromises);

        // Once we hit a terminal initialization failure or report a watchdog exception, no need
        // to report more
        if (mHasTerminalInitializationErrorOccurred || mHasReportedBark) {
            return;
        }
        // Set before propagating, so the report still counts if propagateIfWeakMode throws.
        mHasReportedBark = true;

        // The tag depends on whether any activity has been created yet. The allocation site
        // carries the stack trace of the watch call.
        Throwables2.propagateIfWeakMode(
                false,
                mHasActivityLaunched ? "Watchdog:Foreground" : "Watchdog:Background",
                errorMessage,
                brokenPromise.mAllocationSite);
    }

    /**
     * Called when a terminal initialization error has occurred.
     */
    public void onTerminalInitializationError() {
        mHasTerminalInitializationErrorOccurred = true;
    }

    public void update(@Nonnull final Promise promise) {
        updateInner(promise);
    }

    @Nullable
    ScheduledFuture<?> updateInner(@Nonnull final Promise promise) {
        Preconditions.checkNotNull(promise, "promise");

        // Before initialization, or while a debugger is attached, no check is rescheduled and null
        // is returned.
        if (!mIsInitialized.get() || Debug.isDebuggerConnected()) {
            return null;
        }

        synchronized (mLock) {
            final ScheduledFuture<?> oldFuture = mWatchedPromiseTimeouts.get(promise);
            // Only promises currently being watched are rescheduled. A promise whose check has
            // already run is no longer present here.
            if (oldFuture == null) {
                // Trying to update a promise that currently isn't being watched
                return null;
            }

            // Cancelled before rescheduling so that only one check per promise is pending. The
            // timeout restarts from now.
            oldFuture.cancel(true);

            // The existing CommittedPromise is reused, so the elapsed time and allocation site
            // still date from the original watch call.
            return assertPromiseFulfilled(promise, mWatchedPromises.get(promise));
        }
    }

    /**
     * Places the given {@link Promise} under the watchdog. At the end of the
     * {@link Promise} timeout {@link Promise#isFulfilledOrObsolete()} will be invoked upon
     * it to determine if the {@link Promise} was fulfilled or is obsolete.
     */
    public void watch(@Nonnull final Promise promise) {
        watchInner(promise);
    }

    @Nullable
    ScheduledFuture<?> watchInner(@Nonnull final Promise promise) {
        Preconditions.checkNotNull(promise, "promise");

        if (!mIsInitialized.get() || Debug.isDebuggerConnected()) {
            // Don't watch promises before the watchdog is initialized or while in the debugger
            return null;
        }

        synchronized (mLock) {
            final ScheduledFuture<?> oldFuture = mWatchedPromiseTimeouts.get(promise);
            if (oldFuture != null) {
                oldFuture.cancel(true);
            }
            // Captures the start time and the calling stack at the moment the promise is watched.
            final CommittedPromise committed = new CommittedPromise(promise);
            mWatchedPromises.put(promise, committed);
            return assertPromiseFulfilled(promise, committed);
        }
    }

    // Private inner classes ---------------------------------------------------------------

    /**
     * Represents an assertion that a promise was fulfilled at a given point in time.
     */
    private class AssertPromiseFulfilled implements Runnable {

        private final CommittedPromise mCommittedPromise;

        /** The future of this check; set and read while holding mLock. */
        private ScheduledFuture<?> mFuture;

        AssertPromiseFulfilled(CommittedPromise promise) {
            mCommittedPromise = Preconditions.checkNotNull(promise, "promise");
        }

        @Override
        public void run() {
            // Removed before checking, so this promise is not listed among the "other" unfulfilled
            // promises, and a later update call finds nothing to reschedule.
            synchronized (mLock) {
                // A newer check was scheduled for this promise by watch or update; leave it alone.
                if (mWatchedPromiseTimeouts.get(mCommittedPromise.mPromise) != mFuture) {
                    return;
                }
                mWatchedPromises.remove(mCommittedPromise.mPromise);
                mWatchedPromiseTimeouts.remove(mCommittedPromise.mPromise);
            }

            // Assert our own Promise's state
            if (!mCommittedPromise.mPromise.isFulfilledOrObsolete()) {
                final ImmutableSet<CommittedPromise> otherUnfulfilledPromises = getUnfulfilledPromises();
                onPromiseBroken(mCommittedPromise, otherUnfulfilledPromises);
            }
        }
    }

    /**
     * Records one watch call: the promise, when it was watched, and from where.
     */
    private static class CommittedPromise {

        private final Promise mPromise;
        private final Throwable mAllocationSite;
        private final long mStartTimeMillis;

        CommittedPromise(@Nonnull final Promise promise) {
            mPromise = Preconditions.checkNotNull(promise);
            mStartTimeMillis = SystemClock.elapsedRealtime();
            // Created but never thrown here; it exists only to carry the stack trace of the
            // watching thread.
            mAllocationSite = new WatchdogTimeout(
                    String.format("Initialization call stack for %s", mPromise.mPromisorClazz.getSimpleName()));
        }

        /**
         * TimeUnit constants are ordered from NANOSECONDS up to DAYS. Finer units keep fractions,
         * e.g. 1500 ms gives 1.5. Coarser units convert exactly, e.g. 2 MINUTES gives 120.
         */
        private float toFractionalSeconds(long time, TimeUnit timeUnit) {
            if (TimeUnit.SECONDS.compareTo(timeUnit) > 0) {
                // Units finer than seconds keep their fractional part
                return (float) ((double) time / timeUnit.convert(1, TimeUnit.SECONDS));
            }
            return timeUnit.toSeconds(time);
        }

        @Override
        public String toString() {
            return toString(INCLUDE_ELAPSED_TIME);
        }

        @Nonnull
        public String toString(final boolean includeElapsed) {
            // elapsedRealtime is in milliseconds, e.g. 2500 ms elapsed gives 2.5 seconds.
            final float elapsed = (float) ((SystemClock.elapsedRealtime() - mStartTimeMillis) / (double) 1000);

            final float timeout = toFractionalSeconds(mPromise.mTimeout, mPromise.mTimeoutUnits);

            if (includeElapsed) {
                return String.format(Locale.US, "%s (at %.1f of %.1f second timeout)",
                        mPromise,
                        elapsed,
                        timeout);
            }

            // For example, "Foo:bar (ABOVE 5.0 second timeout)" once 5.0 or more seconds have
            // elapsed.
            return String.format(Locale.US, "%s (%s %.1f second timeout)",
                    mPromise,
                    (elapsed < timeout ? "BELOW" : "ABOVE"),
                    timeout);
        }
    }

    /**
     * The promisor is held weakly, so watching does not keep it alive. A collected promisor counts
     * as obsolete.
     */
    public static abstract class Promise<T> {

        private final Class<?> mPromisorClazz;
        protected final WeakReference<T> mPromisor;
        protected final long mTimeout;
        protected final TimeUnit mTimeoutUnits;

        /**
         * Constructor.
         *
         * @param objectToWatch The promisor itself
         * @param timeout The maximum time to allow the Promise to resolve before the watchdog fails
         * @param timeoutUnits The time units for timeout
         */
        protected Promise(@Nonnull final T objectToWatch,
                @Nonnegative final long timeout,
                @Nonnull final TimeUnit timeoutUnits) {
            // A timeout of zero is allowed, and the check is then scheduled to run immediately.
            Preconditions.checkArgument(timeout >= 0, "timeout < 0 (%s)", timeout);
            mPromisor = new WeakReference<T>(Preconditions.checkNotNull(objectToWatch, "objectToWatch"));
            // The class is captured now so that toString can still name it after the promisor is
            // collected.
            mPromisorClazz = objectToWatch.getClass();
            mTimeoutUnits = Preconditions.checkNotNull(timeoutUnits, "timeoutUnits");
            mTimeout = Preconditions2.checkNonNegative(timeout, "timeout");
        }

        // Public abstract methods -------------------------------------------------------------

        /**
         * @return <code>true</code> if the promisor is in its expected state needing no further monitoring.
         */
        public abstract boolean isFulfilled(@Nonnull final T promisor);

        // Package-private final methods -------------------------------------------------------

        final boolean isFulfilledOrObsolete() {
            final T promisor = mPromisor.get();
            // isFulfilled is only ever called with a live, non-null promisor.
            return (promisor == null) || isFulfilled(promisor);
        }

        // Public methods ----------------------------------------------------------------------

        @Override
        public String toString() {
            final T promisor = mPromisor.get();
            // A collected promisor prints as, for example, "Foo:Obsolete".
            final String promisorString = (promisor == null) ? "Obsolete" : promisor.toString();
            return String.format(Locale.US, "%s:%s", mPromisorClazz.getSimpleName(), promisorString);
        }
    }

    private static class SingletonHolder {

        private static final Watchdog INSTANCE = new Watchdog();
    }

    /**
     * Type reference for a watchdog timeout error.
     */
    private static class WatchdogTimeout extends RuntimeException {
        WatchdogTimeout(String message) {
            super(message);
        }
    }
}
