package amazon.android.di;

import android.os.SystemClock;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.identity.AppInitializationListener;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.Throwables2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * Gives other components insight into the application initialization state and the ability to register
 * listeners to asynchronously receive initialization errors.
 *
 * Components can query {@link #isInitialized()} for the application status. If
 * {@link #isInitialized()} is false, they can either register as a
 * listener via {@link #addForegroundInitErrorCallback(AppInitializationListener)} to be
 * notified of an initialization error, or wait on one of the latches until it is released.
 */
public class AppInitializationTracker {
    // Released when the application injection has completed.
    private final CountDownLatch mAppInjectionLatch = new CountDownLatch(1);
    // Released when the application initialization has completed.
    private final CountDownLatch mAppInitializationLatch = new CountDownLatch(1);
    // Released after a delay once the activity or the application reports initialization.
    private final CountDownLatch mActivityInitializationLatch = new CountDownLatch(1);

    /**
     * Guards the two listener sets and the error code; listener callbacks run while it is held.
     */
    private final ProfiledLock mLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);

    /**
     * Listeners currently registered; a listener can appear at most once.
     */
    @GuardedBy("mLock")
    private final Set<AppInitializationListener> mRegisteredListeners = Sets.newHashSet();

    /**
     * Registered listeners that have already received the error, so each registration is notified
     * at most once.
     */
    @GuardedBy("mLock")
    private final Set<AppInitializationListener> mPreviouslyNotifiedListeners = Sets.newHashSet();

    /**
     * Absent until the first error is reported; after that it never changes.
     */
    @GuardedBy("mLock")
    private Optional<InitializationErrorCode> mInitializationErrorCode = Optional.absent();

    private final Watchdog mWatchdog;

    /**
     * Holder class, so the instance is only built when getInstance() first runs.
     */
    private static class SingletonHolder {
        /**
         * Volatile so that a test replacing the instance is seen by other threads.
         */
        private static volatile AppInitializationTracker sInstance = new AppInitializationTracker(Watchdog.getInstance());
    }

    /** @return the current singleton instance for {@link AppInitializationTracker} */
    public static AppInitializationTracker getInstance() {
        return SingletonHolder.sInstance;
    }

    /** Do not construct instances of this class directly.  Instead, call getInstance(). */
    @VisibleForTesting
    AppInitializationTracker(@Nonnull final Watchdog watchdog) {
        mWatchdog = Preconditions.checkNotNull(watchdog, "watchdog");
    }

    /**
     * Notifies every registered listener that has not been notified yet, if an
     * initialization error has occurred.
     */
    private void notifyIfNecessary() {
        // Callers must hold mLock. Listeners must not add or remove callbacks from inside
        // onInitializationError, because that would change mRegisteredListeners while it is being
        // iterated.
        mLock.checkLocked("notifyIfNecessary");

        if (mInitializationErrorCode.isPresent()) {
            // HashSet iteration, so listeners are notified in no defined order.
            for (final AppInitializationListener listener : mRegisteredListeners) {
                if (!mPreviouslyNotifiedListeners.contains(listener)) {
                    listener.onInitializationError(mInitializationErrorCode.get());
                    mPreviouslyNotifiedListeners.add(listener);
                }
            }
        }
    }

    /** DO NOT USE IN PRODUCTION CODE -- this is only for tests, to avoid static state carrying over. */
    @OnlyForTesting
    public static void resetInstance() {
        // Note: this will wipe out the internal state of the ProfiledLock as well, so
        // this is only safe to call when no other threads are calling across this class.
        SingletonHolder.sInstance = new AppInitializationTracker(Watchdog.getInstance());
    }

    /** DO NOT USE IN PRODUCTION CODE -- this is only for tests. */
    @OnlyForTesting
    public static void setInstance(@Nonnull final AppInitializationTracker appInitializationTracker) {
        Preconditions.checkNotNull(appInitializationTracker, "appInitializationTracker");
        SingletonHolder.sInstance = appInitializationTracker;
    }

    /** Waits uninterruptibly until the given latch is released. */
    private void waitOnLatchUninterruptibly(@Nonnull final CountDownLatch latch, @Nonnull final String initializationType,
                                             @Nonnull final String waitingComponent) {
        // Produces trace names such as "WaitForAppInjectionUninterruptibly:PlayerActivity".
        final TraceKey t = Profiler.beginTrace(Profiler.TraceLevel.VERBOSE, "WaitFor%sUninterruptibly:%s", initializationType, waitingComponent);

        // Returns at once if the latch is already released. An interrupt does not end the wait;
        // the thread's interrupt status is restored afterwards.
        Uninterruptibles.awaitUninterruptibly(latch);

        Profiler.endTrace(t);
    }

    /**
     * <p>Adds the given callback. If an initialization error has already occurred, the listener will be notified.</p>
     * <p>Note: listeners should remove the callback via
     * {@link #removeForegroundInitErrorCallback(AppInitializationListener)} upon handling the error.</p>
     *
     * @param listener the non-null listener to add. If the listener is already registered,
     * an IllegalStateException will be thrown.
     */
    public void addForegroundInitErrorCallback(@Nonnull final AppInitializationListener listener) {
        Preconditions.checkNotNull(listener, "listener");

        final ProfiledLock.Key key = mLock.lock("addForegroundInitErrorCallback");
        try {
            // Set.add returns false for a duplicate, which turns into an IllegalStateException and
            // leaves the set unchanged.
            Preconditions.checkState(mRegisteredListeners.add(listener), "Tried to set new listener that is already set");
            // A listener registered after an error has been recorded is notified immediately,
            // inside this call.
            notifyIfNecessary();
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * @return true if the application has completed injections and initialization, false otherwise.
     * When this is false, callers can register a listener via {@link #addForegroundInitErrorCallback}
     * to be notified of any initialization error, or wait on latch until init is complete.
     */
    public boolean isInitialized() {
        // Requires both latches. The activity latch plays no part here.
        return mAppInitializationLatch.getCount() == 0 && mAppInjectionLatch.getCount() == 0;
    }

    /**
     * Records an initialization error. Any registered listeners will be notified of this error,
     * and any listener that is registered in the future will also be notified of it. Only the
     * first reported error code is kept.
     *
     * @param initializationException the non-null initialization error
     */
    public void notifyInitializationError(@Nonnull final InitializationException initializationException) {
        Throwables2.propagateIfWeakMode("InitializationError", initializationException);
        // Called outside mLock and on every report, including reports whose code is later
        // discarded.
        mWatchdog.onTerminalInitializationError();

        final ProfiledLock.Key key = mLock.lock("notifyInitializationError");

        try {
            // Counts every reported error, not just the one that is kept.
            Profiler.incrementCounter("InitializationErrorCode:" + initializationException.getErrorCode());
            // or() keeps an existing code. If error A is reported and then error B, the stored
            // code stays A and B is only counted.
            mInitializationErrorCode =
                    Optional.of(mInitializationErrorCode.or(initializationException.getErrorCode()));
            // Listeners that already received A are not called again for later errors.
            notifyIfNecessary();
        } finally {
            mLock.unlock(key);
        }
    }

    public void releaseActivityInitializationLatch() {
        // Skips starting a thread once the latch is released. Calls made before that each start a
        // thread, which does no harm because countDown on a released latch does nothing.
        if(mActivityInitializationLatch.getCount() > 0) {
            // Releases the activity latch after a 3 second delay.
            new ProfiledThread(() -> {
                SystemClock.sleep(3000);
                mActivityInitializationLatch.countDown();
            }, "ReleaseActivityLatchFromActivityOnDelay").start();
        }
    }

    public void releaseApplicationInitializationLatch() {
        // The application latch opens immediately. The activity latch opens here only if the app
        // is in the background after the delay; otherwise it waits for
        // releaseActivityInitializationLatch.
        mAppInitializationLatch.countDown();
        // After a 2 second delay, releases the activity latch if the app is not in the foreground.
        new ProfiledThread(() -> {
            SystemClock.sleep(2000);
            // Visibility is read after the 2000 ms sleep, not when this method is called.
            if (!ApplicationVisibilityTracker.getInstance().getApplicationVisibility().isAppInForeground()) {
                mActivityInitializationLatch.countDown();
            }
        }, "ReleaseActivityLatchFromAppOnDelay").start();
    }

    public void releaseApplicationInjectionLatch() {
        // Repeated calls have no effect after the first.
        mAppInjectionLatch.countDown();
    }

    /**
     * Remove the given listener from receiving initialization error notifications.
     *
     * @param listener the non-null listener to remove. If the given listener isnt registered,
     * an IllegalStateException will be thrown.
     */
    public void removeForegroundInitErrorCallback(@Nonnull final AppInitializationListener listener) {
        Preconditions.checkNotNull(listener, "listener");

        final ProfiledLock.Key key = mLock.lock("removeForegroundInitErrorCallback");
        try {
            // Set.remove returns false for an unknown listener, which turns into an
            // IllegalStateException.
            Preconditions.checkState(mRegisteredListeners.remove(listener), "Tried to unset a listener which has not been set yet");
            // Clearing the notified mark means a listener that registers again receives the
            // recorded error again.
            mPreviouslyNotifiedListeners.remove(listener);
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Waits uninterruptibly until the activity initialization latch is released.
     *
     * @param waitingComponent The component waiting on this latch.
     */
    public void waitUntilAfterActivityInitializationUninterruptibly(@Nonnull final String waitingComponent) {
        // A null or empty name throws IllegalArgumentException. The name only ends up in the trace
        // label.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(waitingComponent), "waitingComponent must not be empty/null");
        waitOnLatchUninterruptibly(mActivityInitializationLatch, "ActivityInitialization", waitingComponent);
    }

    /**
     * Waits uninterruptibly until the application initialization latch is released.
     *
     * @param waitingComponent The component waiting on this latch.
     */
    public void waitUntilAfterApplicationInitializationUninterruptibly(@Nonnull final String waitingComponent) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(waitingComponent), "waitingComponent must not be empty/null");
        waitOnLatchUninterruptibly(mAppInitializationLatch, "AppInitialization", waitingComponent);
    }

    /**
     * Waits uninterruptibly until the application injection latch is released.
     *
     * @param waitingComponent The component waiting on this latch.
     */
    public void waitUntilAfterApplicationInjectionUninterruptibly(@Nonnull final String waitingComponent) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(waitingComponent), "waitingComponent must not be empty/null");
        waitOnLatchUninterruptibly(mAppInjectionLatch, "AppInjection", waitingComponent);
    }
}
