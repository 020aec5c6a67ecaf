package com.amazon.avod.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.amazon.avod.annotate.OnlyForTesting;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * This class tracks the visibility/responsiveness of the Application.
 */
public class ApplicationVisibilityTracker {
    private static final boolean APP_IN_FOREGROUND = true;

    /**
     * Listener to background-notification delay in milliseconds; concurrent maps let listeners be
     * added or removed while startNotifyCallbacks is iterating.
     */
    private final Map<ApplicationStateListener, Long> mListeners =
            Maps.newConcurrentMap();
    /**
     * Holds only delayed background notifications that have not run yet, so they can be cancelled
     * by a later transition or by removeListener.
     */
    private final Map<ApplicationStateListener, NotifyRunnable> mCurrentRunnables =
            Maps.newConcurrentMap();
    private final Object mStateTransitionLock = new Object();

    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Activities started but not yet stopped; a count above zero means the app is in the
     * foreground.
     */
    private final AtomicInteger mNumRunningActivities = new AtomicInteger(0);
    /**
     * Handler and PowerManager are set only in initializeOnAppCreate, which must run before
     * listeners are added or activity callbacks arrive.
     */
    private Handler mHandler;
    private PowerManager mPowerManager;

    @GuardedBy("mStateTransitionLock") private ApplicationVisibility mPreviousState;
    @GuardedBy("mStateTransitionLock") private ApplicationVisibility mCurrentState;

    /**
     * Represents a listener for when the meaningful state of the application has changed.
     * In practice, these events are used to evaluate whether the application has entered the
     * foreground or background states.
     */
    public interface ApplicationStateListener {

        /**
         * Callback when the application has changed state.
         * @param oldState The old visibility state.
         * @param newState The new visibility state.
         */
        void onApplicationStateChanged(ApplicationVisibility oldState, ApplicationVisibility newState);
    }

    /**
     * Singleton Holder class.
     */
    private static class Holder {
        /**
         * Volatile so that an instance swapped by resetInstance is seen by other threads.
         */
        private static volatile ApplicationVisibilityTracker sInstance = new ApplicationVisibilityTracker();
    }

    public static ApplicationVisibilityTracker getInstance() {
        return Holder.sInstance;
    }

    @VisibleForTesting
    ApplicationVisibilityTracker() {
        //Preventing direct instances.
    }

    private boolean isAppInForeground() {
        return (mNumRunningActivities.get() > 0);
    }

    /**
     * Resets the singleton instance, for unit testing purposes only.
     */
    @OnlyForTesting
    public static void resetInstance() {
        Holder.sInstance = new ApplicationVisibilityTracker();
    }

    /**
     * Transitions the visibility state when the screen is turned on or off.
     */
    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String actionName = intent.getAction();
            final boolean isPowerOff =
                    Intent.ACTION_SCREEN_OFF.equals(actionName);
            final boolean isPowerOn =
                    Intent.ACTION_SCREEN_ON.equals(actionName);

            // Other actions are ignored; the foreground flag comes from the activity count and
            // only the screen flag comes from the intent.
            if (isPowerOff || isPowerOn) {
                DLog.devf("Received intent: %s", intent.getAction());
                final ApplicationVisibility appVisibility =
                        ApplicationVisibility.fromValues(
                                isAppInForeground(), isPowerOn);
                transitionTo(appVisibility);
            }
        }
    }

    /**
     * Notifies the listeners that a transition happened.
     * This call commences the execution of notification Runnables, and
     * specially handles notifications ordering when going to background state.
     *
     * The runnable gets executed as follows:
     *  - if moving to background, the runnable is delayed by the time specified with listeners.
     *  - otherwise it runs immediately on the main thread, or is posted to it.
     * When moving to foreground or background before the pending notification Runnable has run,
     * that runnable gets canceled and a new one is set.
     */
    private void startNotifyCallbacks(@Nonnull final ApplicationVisibility fromState,
                                      @Nonnull final ApplicationVisibility toState) {
        DLog.logf("App is in %s and device is %s, notifying listeners",
                toState.isAppInForeground() ? "foreground" : "background",
                        toState.isDeviceActive() ? "active" : "inactive");

        final boolean isFromForeground = fromState.isAppInForeground();
        final boolean isToForeground = toState.isAppInForeground();
        // Both stay false when only the screen state changes, and then no pending notification is
        // cancelled.
        final boolean toBackground = isFromForeground && !isToForeground;
        final boolean toForeground = !isFromForeground && isToForeground;

        for (final Map.Entry<ApplicationStateListener, Long> listenerEntry : mListeners.entrySet()) {
            if (toBackground || toForeground) {
                final Runnable previousRunnable = mCurrentRunnables.remove(listenerEntry.getKey());
                // Cancels a delayed background notification still pending, for example with a 5000
                // ms delay and a return to foreground after 2000 ms the listener never sees that
                // background call.
                mHandler.removeCallbacks(previousRunnable);
            }
            final NotifyRunnable runnable = new NotifyRunnable(listenerEntry.getKey(), fromState, toState);
            // Only background transitions with a positive delay are postponed; a zero delay is
            // delivered like any other transition.
            if (toBackground && (listenerEntry.getValue() > 0)) {
                mHandler.postDelayed(runnable, listenerEntry.getValue());
                mCurrentRunnables.put(listenerEntry.getKey(), runnable);
            } else if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                // On the main thread the listener runs inline while mStateTransitionLock is still
                // held by transitionTo.
                runnable.run();
            } else {
                mHandler.post(runnable);
            }
        }
    }

    /**
     * Transitions to the a different ApplicationVisibility state.
     * Also notifies the transition to the registered listeners.
     */
    private void transitionTo(@Nonnull final ApplicationVisibility newState) {
        synchronized(mStateTransitionLock) {
            mPreviousState = mCurrentState;
            mCurrentState = newState;

            // Repeating the current state notifies nobody, yet mPreviousState is still overwritten
            // with it.
            if (mCurrentState != mPreviousState) {
                startNotifyCallbacks(mPreviousState, mCurrentState);
            }
        }
    }

    /**
     * Registers a Listener for UI Visibility transitions.
     */
    public void addListener(@Nonnull final ApplicationStateListener listener, final long notificationDelayMillis) {
        Preconditions.checkNotNull(listener, "listener");
        // A negative delay throws IllegalStateException and the listener is not registered.
        Preconditions.checkState(notificationDelayMillis >= 0, "Delay must be >= 0");
        mListeners.put(listener, notificationDelayMillis);
        //Notify initial state.
        mHandler.post(new NotifyRunnable(listener, mPreviousState, mCurrentState));
    }

    /**
     * Remove a registered {@code ApplicationStateListener}
     * @param listener The listener to be removed.
     */
    public void removeListener(@Nonnull final ApplicationStateListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        mListeners.remove(listener);
        final Runnable previousRunnable = mCurrentRunnables.remove(listener);
        mHandler.removeCallbacks(previousRunnable);
    }

    /**
     * Gets the current Application Visibility.
     * This might block until initializeOnAppCreate completes.
     */
    @Nonnull
    public ApplicationVisibility getApplicationVisibility() {
        // Blocks until initializeOnAppCreate completes or the latch's 120 second wait runs out.
        mInitializationLatch.checkInitialized();
        synchronized(mStateTransitionLock) {
            return mCurrentState;
        }
    }

    /**
     * Initializes the ApplicationVisibilityTracker on the lifecycle onAppCreate method.
     */
    public void initializeOnAppCreate(@Nonnull final Context applicationContext) {
        // Started first so that getApplicationVisibility calls made during initialization wait for
        // the state set below.
        mInitializationLatch.start(120, TimeUnit.SECONDS); //Wait Up to 120 seconds.
        Preconditions.checkNotNull(applicationContext);

        mHandler = new Handler(applicationContext.getMainLooper());

        mPowerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
        final IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        applicationContext.registerReceiver(new ScreenReceiver(), screenFilter);

        //Locking to avoid any conflict
        synchronized (mStateTransitionLock) {
            // Seeding the previous state as inactive background makes a listener's first
            // notification look like a move from background.
            mPreviousState = ApplicationVisibility.DEVICE_INACTIVE_IN_BACKGROUND;
            mCurrentState = ApplicationVisibility.fromValues(
                    isAppInForeground(), mPowerManager.isScreenOn());
        }

        mInitializationLatch.complete();
    }

    /**
     * Called when an {@code Activity} has called its onStart.
     */
    public void onActivityStart() {
        // Only the change from zero to one running activity triggers a transition; further
        // activities starting do not.
        if (mNumRunningActivities.incrementAndGet() == 1) {
            final ApplicationVisibility newState =
                    ApplicationVisibility.fromValues(APP_IN_FOREGROUND, mPowerManager.isScreenOn());
            transitionTo(newState);
        }
    }

    /**
     * Called when an {@code Activity} has called its onStop.
     */
    public void onActivityStop() {
        // Transitions whenever the count drops to zero or below.
        if (mNumRunningActivities.decrementAndGet() <= 0) {
            final ApplicationVisibility newState =
                    ApplicationVisibility.fromValues(!APP_IN_FOREGROUND, mPowerManager.isScreenOn());
            transitionTo(newState);
        }
    }

    /**
     * Runnable that notifies a single listener of a state transition.
     */
    private class NotifyRunnable implements Runnable {
        private final ApplicationStateListener mListener;
        private final ApplicationVisibility mOldState;
        private final ApplicationVisibility mNewState;

        /**
         * Constructor explicitly taking listener and state transition parameters.
         * @param listener listener for whom the Runnable should be executed.
         * @param oldState old state for the transition notification.
         * @param newState new state for the transition notification.
         */
        public NotifyRunnable(@Nonnull final ApplicationStateListener listener,
                              @Nonnull final ApplicationVisibility oldState,
                              final ApplicationVisibility newState) {
            mListener = Preconditions.checkNotNull(listener);
            mOldState = Preconditions.checkNotNull(oldState);
            mNewState = Preconditions.checkNotNull(newState);
        }

        @Override
        public void run() {
            mListener.onApplicationStateChanged(mOldState, mNewState);
            // Clears this runnable's stored entry once delivered, so later cancels in
            // startNotifyCallbacks or removeListener find nothing for it; another pending entry stays.
            synchronized (mStateTransitionLock) {
                if (mCurrentRunnables.get(mListener) == this) {
                    mCurrentRunnables.remove(mListener);
                }
            }
        }
    }
}
