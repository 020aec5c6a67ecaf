package com.amazon.avod.threading;

import static com.amazon.avod.playback.util.Preconditions2.checkNonNegative;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import android.os.Debug;
import android.os.SystemClock;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.Collections;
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
 * <p>
 * Ensures that "promised" work has been completed within the promised time period. This is used to
 * make it easier to catch when things have gone awry. Timeouts are scheduled on a
 * {@link ScheduledExecutorService}, by default with a fixed thread pool size of one but
 * configurable in the ctor (see {@link #Watchdog(ScheduledExecutorService)}). Since the check
 * runs on that executor, it may run later than the promised timeout.
 * </p>
 *
 * <p>Interacting with the watchdog:
 * <ul>
 * <li>Call {@link #initialize()} first. Before that point, all calls are ignored.</li>
 * <li>Create a {@link Promise} for the object being watched, with a timeout and its units.</li>
 * <li>Register it with {@link #watch(Promise)}. Once the timeout elapses, the {@link Watchdog}
 * checks {@link Promise#isFulfilled(Object)} and reports the promise if it isn't fulfilled.</li>
 * <li>Calling {@link #update(Promise)} before the timeout elapses restarts the timeout of a
 * watched promise.</li>
 * </ul>
 * </p>
 *
 * <p>
 * The promised object is only held through a {@link WeakReference}; once it is collected the
 * promise is considered obsolete. Watching and updating take a lock, so avoid calling them from
 * tight loops.
 * </p>
 */
public class Watchdog {

    /** Whether to include the elapsed time when printing a promise */
    private static final boolean INCLUDE_ELAPSED_TIME = true;

    /**
     * Creates an exception that marks the broken promise. Even though we are by definition not
     * throwing this, it's good to have one to get the stack trace.
     */
    private static class WatchdogTimeout extends RuntimeException {

        /**
         * This is never thrown. It only captures the stack at the point of commit, which is later
         * passed along with the report.
         */
        WatchdogTimeout(final String reason) {
            super(reason);
        }
    }

    /**
     * Tracks the state of a watched {@link Promise}.
     */
    private static class CommittedPromise {

        /** Underlying {@link Promise} we are referencing. */
        private final Promise mPromise;

        /**
         * StartTime of when we received the promise from the user. We will use this to estimate
         * how long it took to get around to seeing it unfulfilled.
         */
        private final long mStartTimeMillis;

        /**
         * Hold onto a reference to our allocation site. Keep in mind, this will include the overhead
         * for getting into the {@link Watchdog}, too.
         */
        private final Throwable mAllocationSite;

        CommittedPromise(@Nonnull final Promise promise) {
            mPromise = checkNotNull(promise);
            mStartTimeMillis = SystemClock.elapsedRealtime();
            // This is captured on the thread calling watch. update reuses this CommittedPromise,
            // so the stack and mStartTimeMillis both stay from watch.
            mAllocationSite = new WatchdogTimeout(String.format("Initialization call stack for %s",
                    mPromise.mPromisorClazz.getSimpleName()));
        }

        private float toFractionalSeconds(@Nonnegative final long duration, @Nonnull final TimeUnit timeUnit) {
            // Units finer than a second are divided by units per second, so 1500 ms gives 1500 /
            // 1000 = 1.5. Seconds or coarser use toSeconds, so 2 MINUTES gives 120.
            return TimeUnit.SECONDS.compareTo(timeUnit) > 0
                    ? (float) (((double) duration) / ((double) timeUnit.convert(1, TimeUnit.SECONDS)))
                    : timeUnit.toSeconds(duration);
        }

        @Override
        public String toString() {
            return toString(INCLUDE_ELAPSED_TIME);
        }

        @Nonnull
        public String toString(final boolean includeElapsedTime) {
            // Measured from the watch call, not from the last update.
            final float elapsedTimeInSeconds = (float) ((SystemClock.elapsedRealtime() - mStartTimeMillis) / 1000.0);
            final float timeoutWindowInSeconds = toFractionalSeconds(mPromise.mTimeout, mPromise.mTimeoutUnits);
            if (includeElapsedTime) {
                return String.format(Locale.US, "%s (at %.1f of %.1f second timeout)",
                        mPromise,  elapsedTimeInSeconds, timeoutWindowInSeconds);
            }
            // Without elapsed time the text doesn't depend on how late the check ran. Only BELOW
            // or ABOVE the timeout is shown.
            final String details = elapsedTimeInSeconds < timeoutWindowInSeconds
                    ? "BELOW"
                    : "ABOVE";
            return String.format(Locale.US, "%s (%s %.1f second timeout)",
                    mPromise, details, timeoutWindowInSeconds);
        }
    }

    /**
     * Subclasses express what they are waiting for and their timeout. That tells us how long we
     * should be waiting and what we should be checking against. Once created, this can be
     * registered with {@link #watch(Promise)}.
     *
     * @param <T>
     *            The object type being watched.
     */
    public static abstract class Promise<T> {
        /**
         * Weak reference so that we don't prevent the watched object from becoming unreachable.
         */
        protected final WeakReference<T> mPromisor;

        /** Cache the type so we can print it out later without having to null check */
        private final Class<?> mPromisorClazz;

        /** Units in which the timeout is measured */
        protected final TimeUnit mTimeoutUnits;

        /** How many units after the call to watch or update we consider the promise broken */
        protected final long mTimeout;

        /**
         * @param objectToWatch
         *            The object being watched.
         * @param timeoutInTimeUnits
         *            Time before we consider this to have broken a promise.
         * @param timeoutUnits
         *            Units in which time is measured
         */
        protected Promise(@Nonnull final T objectToWatch, @Nonnegative final long timeoutInTimeUnits,
                          @Nonnull final TimeUnit timeoutUnits) {
            // Both this check and checkNonNegative reject a negative timeout. A timeout of 0 is
            // allowed and schedules the check right away.
            checkArgument(timeoutInTimeUnits >= 0, "timeout < 0 (%s)", timeoutInTimeUnits);
            // Null is rejected here with a named message, before getClass is called below.
            mPromisor = new WeakReference<T>(checkNotNull(objectToWatch, "objectToWatch"));
            mPromisorClazz = objectToWatch.getClass();
            mTimeoutUnits = checkNotNull(timeoutUnits, "timeoutUnits");
            mTimeout = checkNonNegative(timeoutInTimeUnits, "timeout");
        }

        /**
         * @param obj
         *            The watched object.
         * @return True if this {@link Promise} has been fulfilled, false otherwise.
         *
         * @see #update(Promise)
         */
        public abstract boolean isFulfilled(@Nonnull T obj);

        /** A promise whose object has been collected is considered obsolete. */
        final boolean isFulfilledOrObsolete() {
            // The reference is read once, because a second get() could return null after the
            // check.
            T object = mPromisor.get();
            return null == object
                    ? true
                    : isFulfilled(object);
        }

        @Override
        public String toString() {
            final T obj = mPromisor.get();
            final String detailed = null == obj
                    ? "Obsolete"
                    : obj.toString();
            return String.format(Locale.US, "%s:%s", mPromisorClazz.getSimpleName(), detailed);
        }
    }

    private static class SingletonHolder {
        private static final Watchdog INSTANCE = new Watchdog();
    }

    @Nonnull
    public static Watchdog getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Until this is set, all calls to watch or update are ignored.
     *
     * @see #initialize()
     */
    private final AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    /**
     * Whether a terminal initialization error occurred. Once it has, broken promises are no
     * longer reported.
     *
     * @see #onTerminalInitializationError()
     */
    private volatile boolean mHasTerminalInitializationErrorOccurred = false;

    /** Whether an activity has been created, i.e. whether we are in the foreground. */
    private volatile boolean mHasActivityLaunched = false;

    /**
     * Only the first broken promise is reported.
     *
     * For a comprehensive list of unfulfilled promises, call {@link #logUnfulfilledPromises()}.
     */
    private volatile boolean mHasReportedBark = false;

    /** Guards the maps of watched promises */
    private final Object mLock = new Object();

    /**
     * All of the promises being watched due to {@link #watch(Promise)}, used to refresh the
     * timeout in {@link #updateInner(Promise)}.
     */
    private final BiMap<Promise, CommittedPromise> mWatchedPromises
            = HashBiMap.create();

    /**
     * Map of a {@link Promise} to its scheduled timeout check, so that it can be cancelled when
     * the promise is updated.
     *
     * @see #updateInner(Promise)
     */
    private final BiMap<Promise, ScheduledFuture<?>> mWatchedPromiseTimeouts =
            HashBiMap.create();

    /** Tasks are dispatched by this */
    private final ScheduledExecutorService mExecutor;

    /**
     * Uses a {@link ScheduledExecutorService} with a fixed thread pool size of one.
     */
    @VisibleForTesting
    Watchdog() {
        // One thread runs all checks, so onPromiseBroken is never entered for two promises at
        // once.
        this(ScheduledExecutorBuilder.newBuilderFor(Watchdog.class)
            .withFixedThreadPoolSize(1)
            .build());
    }

    /**
     * For Tests
     */
    @VisibleForTesting
    Watchdog(@Nonnull final ScheduledExecutorService executor) {
        mExecutor = checkNotNull(executor, "executor");
    }

    /**
     * Schedules the check of the promise once its timeout elapses.
     *
     * @param promise
     *            {@link Promise} to be checked.
     * @param committedPromise
     *            The tracked state of that promise.
     * @return Task that will be executed
     */
    @Nonnull
    private ScheduledFuture<?> assertPromiseFulfilled(@Nonnull final Promise promise, @Nonnull final CommittedPromise committedPromise) {
        // Callers hold mLock. put replaces any earlier future for this promise, so update can only
        // cancel the latest check.
        final AssertPromiseFulfilled task = new AssertPromiseFulfilled(committedPromise);
        final ScheduledFuture<?> promiseFuture = mExecutor.schedule(task,
                promise.mTimeout, promise.mTimeoutUnits);
        task.mFuture = promiseFuture;
        mWatchedPromiseTimeouts.put(promise, promiseFuture);
        return promiseFuture;
    }

    /**
     * @param otherUnfulfilledPromises
     *            Other promises still pending, listed in the message.
     */
    @Nonnull
    private String getBrokenPromiseErrorMessage(@Nonnull final CommittedPromise brokenPromise,
                                                @Nonnull final ImmutableSet<CommittedPromise> otherUnfulfilledPromises) {
        String description = String.format(Locale.US, "Promise %s was not fulfilled within allowed time window.",
                brokenPromise.toString(!INCLUDE_ELAPSED_TIME));

        // The caller removes the broken promise before building this set, so it isn't listed
        // twice.
        if (!otherUnfulfilledPromises.isEmpty()) {
            // Pass forward all pending promises, since one of them may be the actual cause.
            final List<String> pendingPromises = Lists.newArrayList();
            for (final CommittedPromise promise : otherUnfulfilledPromises) {
                pendingPromises.add(promise.toString(!INCLUDE_ELAPSED_TIME));
            }
            // Sort the order of the pending promises for better readability
            Collections.sort(pendingPromises, String.CASE_INSENSITIVE_ORDER);
            final String joined = Joiner.on(", ").join(pendingPromises);
            description = String.format(Locale.US, "%s%nThe following promises pending on this"
                    + " watchdog have also not been fulfilled: %s", description, joined);
        }

        return description;
    }

    @Nonnull
    private ImmutableSet<CommittedPromise> getUnfulfilledPromises() {
        // Copy under the lock so that isFulfilled is called outside of it
        final ImmutableSet<CommittedPromise> copy;
        synchronized (mLock) {
            // The result is a snapshot; promises may be fulfilled or removed by the time
            // isFulfilled is asked.
            copy = ImmutableSet.copyOf(mWatchedPromises.values());
        }
        final ImmutableSet.Builder<CommittedPromise> unfulfilledPromises = ImmutableSet.builder();
        for (final CommittedPromise promiseToCheck : copy) {
            // A collected object counts as fulfilled and is left out.
            if (!promiseToCheck.mPromise.isFulfilledOrObsolete()) {
                unfulfilledPromises.add(promiseToCheck);
            }
        }
        return unfulfilledPromises.build();
    }

    /**
     * Log what we know about the broken promise (if any) and all unfulfilled promises.
     */
    private void logDetailedPromiseInformation(@Nullable final CommittedPromise brokenPromise,
                                               @Nonnull final ImmutableSet<CommittedPromise> unfulfilledPromises) {
        if (null != brokenPromise) {
            DLog.warnf("Broken Promise: %s", brokenPromise.toString(INCLUDE_ELAPSED_TIME));
        }

        if (!unfulfilledPromises.isEmpty()) {
            // Log out all pending promises; together they may show a pattern.
            for (final CommittedPromise pendingPromise : unfulfilledPromises) {
                DLog.warnf("Pending Promise: %s", pendingPromise.toString(INCLUDE_ELAPSED_TIME));
            }
        }
    }

    /** Enables the watchdog; until then all calls are ignored. */
    public final void initialize() {
        // Repeated calls do nothing, and there is no way to turn the watchdog off again.
        mIsInitialized.compareAndSet(false, true);
    }

    /** Dump the current state into the logs. */
    public void logUnfulfilledPromises() {
        logDetailedPromiseInformation(null, getUnfulfilledPromises());
    }

    public void onActivityCreation() {
        // The flag is cleared only on the first activity creation, so at most one report is made
        // before it and one after.
        if (!mHasActivityLaunched) {
            // First activity creation: allow one more report.
            mHasReportedBark = false;
        }
        mHasActivityLaunched = true;
    }

    /**
     * Logs the broken promise and reports it through {@link Throwables2}.
     *
     * @param brokenPromise
     *            The {@link Promise} that was timed out
     * @param otherUnfulfilledPromises
     *            Other promises still pending.
     */
    protected void onPromiseBroken(@Nonnull final CommittedPromise brokenPromise,
                                   @Nonnull final ImmutableSet<CommittedPromise> otherUnfulfilledPromises) {
        checkNotNull(brokenPromise, "brokenPromise");
        checkNotNull(otherUnfulfilledPromises, "otherUnfulfilledPromises");
        // Timeouts are meaningless while someone is debugging.
        if (!Debug.isDebuggerConnected()) {
            // With a debugger connected nothing is logged or reported. The promise is already
            // dropped, so it won't be checked again.
            logDetailedPromiseInformation(brokenPromise, otherUnfulfilledPromises);
            final String errorMessage = getBrokenPromiseErrorMessage(brokenPromise,
                    otherUnfulfilledPromises);
            // If there was a terminal error, don't report. Also, only report once.
            if (!mHasTerminalInitializationErrorOccurred && !mHasReportedBark) {
                // The flag is set before reporting and never cleared here, so later broken
                // promises are only logged.
                mHasReportedBark = true;
                // The tag reflects whether onActivityCreation had been called. The allocation site
                // carries the stack of the watch call.
                Throwables2.propagateIfWeakMode(false,
                        mHasActivityLaunched ? "Watchdog:Foreground" : "Watchdog:Background",
                        errorMessage, brokenPromise.mAllocationSite);
            }
        }
    }

    /**
     * Stops the reporting of broken promises.
     */
    public void onTerminalInitializationError() {
        // Broken promises are still logged after this; only the report stops.
        mHasTerminalInitializationErrorOccurred = true;
    }

    /**
     * Restarts the timeout of a promise that is being watched. Does nothing if it isn't watched.
     *
     * @return The newly scheduled check, or null if none was scheduled
     */
    @Nullable
    ScheduledFuture<?> updateInner(@Nonnull final Promise promise) {
        checkNotNull(promise, "promise");
        if (mIsInitialized.get()) {
            // Go on without watchdog semantics while a debugger is connected.
            if (Debug.isDebuggerConnected()) {
                // The earlier scheduled check is left as it is and still runs at its old time.
                return null;
            }
            synchronized (mLock) {
                // Pull the one previously submitted (if it exists) from the queue
                final ScheduledFuture<?> scheduledFuture = mWatchedPromiseTimeouts.get(promise);
                // The promise was never watched, was already checked, or was watched before
                // initialize. In each case update does not start watching.
                if (null == scheduledFuture) {
                    return null;
                }
                // The old check is cancelled before the new one is scheduled, so update leaves at
                // most one pending check.
                scheduledFuture.cancel(true);
                // The CommittedPromise from watch is reused, so the timeout restarts but the start
                // time does not.
                return assertPromiseFulfilled(promise, mWatchedPromises.get(promise));
            }
        }
        return null;
    }

    /**
     * Restarts the timeout of the given watched promise.
     */
    public void update(@Nonnull final Promise promise) {
        updateInner(promise);
    }

    /**
     * Starts watching the promise and schedules its check.
     *
     * @return The scheduled check, or null if none was scheduled
     */
    @Nullable
    ScheduledFuture<?> watchInner(@Nonnull final Promise promise) {
        checkNotNull(promise, "promise");
        // Before initialize or while debugging nothing is recorded, so a later update for this
        // promise does nothing.
        if (mIsInitialized.get() && !Debug.isDebuggerConnected()) {
            synchronized (mLock) {
                final CommittedPromise committedPromise = new CommittedPromise(promise);
                // Watching the same promise again replaces its CommittedPromise, which restarts
                // its start time.
                mWatchedPromises.put(promise, committedPromise);
                return assertPromiseFulfilled(promise, committedPromise);
            }
        }
        return null;
    }

    /**
     * Registers the promise. Once its timeout has been reached without it being fulfilled,
     * {@link #onPromiseBroken(CommittedPromise, ImmutableSet)} is called.
     * Call {@link #update(Promise)} to restart the timeout.
     *
     * @param promise
     *            {@link Promise} to honor
     */
    public void watch(@Nonnull final Promise promise) {
        watchInner(promise);
    }

    /**
     * Checks a promise once its timeout has elapsed.
     *
     * @see #assertPromiseFulfilled(Promise, CommittedPromise)
     */
    private class AssertPromiseFulfilled implements Runnable {
        private final CommittedPromise mCommittedPromise;

        /** The future of this check; set and read while holding mLock. */
        private ScheduledFuture<?> mFuture;

        AssertPromiseFulfilled(CommittedPromise committedPromise) {
            mCommittedPromise = checkNotNull(committedPromise, "promise");
        }

        /**
         * Runs only if the promise wasn't updated within its timeout. Stops watching the promise
         * and reports it if it isn't fulfilled.
         */
        @Override
        public void run() {
            // The promise is removed before the check, so it is not among the others collected
            // below, and a later update of it does nothing.
            synchronized (mLock) {
                // A newer check was scheduled for this promise by watch or update; leave it alone.
                if (mWatchedPromiseTimeouts.get(mCommittedPromise.mPromise) != mFuture) {
                    return;
                }
                mWatchedPromises.remove(mCommittedPromise.mPromise);
                mWatchedPromiseTimeouts.remove(mCommittedPromise.mPromise);
            }
            // isFulfilled runs outside mLock, so watch and update aren't blocked while it runs.
            if (!mCommittedPromise.mPromise.isFulfilledOrObsolete()) {
                onPromiseBroken(mCommittedPromise, getUnfulfilledPromises());
            }
        }
    }
}
