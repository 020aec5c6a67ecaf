package com.amazon.avod.identity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Singleton utility class that listens for a Broadcast Intent indicating that the user running the
 * application has been moved to the background. When this is detected, the instance shuts itself down
 * using a provided callback.
 */
public class ProfileChangeApplicationKiller {

    private final AtomicBoolean mIsInitialized;
    private Runnable mShutdownRunnable;

    /*
     * Singleton Pattern Implementation
     */
    private static class Holder {
        /**
         * Created on the first getInstance call. Class initialization makes this thread-safe
         * without locking.
         */
        private static final ProfileChangeApplicationKiller INSTANCE = new ProfileChangeApplicationKiller();
    }

    /**
     * @return ProfileChangeApplicationKiller instance.
     */
    public static ProfileChangeApplicationKiller getInstance() {
        return Holder.INSTANCE;
    }

    private ProfileChangeApplicationKiller() {
        mIsInitialized = new AtomicBoolean(false);
    }

    /**
     * Sets up a BroadcastReceiver to listen for when the user has been moved to the background.
     */
    private void setupReceiver(final Context context) {
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_BACKGROUND);
        // The receiver copies the runnable at this point, so mShutdownRunnable must be assigned
        // before this method runs.
        final UserBackgroundReceiver broadcastReceiver = new UserBackgroundReceiver(mShutdownRunnable);

        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Registers the Shutdown Runnable to be used then initializes the ProfileChangeApplicationKiller. Do not call more
     * than once.
     *
     * @throws IllegalStateException if this method is called more than once.
     */
    public void initialize(@Nonnull final Context context, @Nonnull final Runnable shutdownRunnable) {
        // The flag is set before the argument checks. A call that fails those checks still uses up
        // the single allowed call, and any later call throws.
        if (mIsInitialized.getAndSet(true)) {
            throw new IllegalStateException("ProfileChangeApplicationKiller may only be initialized once.");
        }

        Preconditions.checkNotNull(context, "Context cannot be null");
        mShutdownRunnable = Preconditions.checkNotNull(shutdownRunnable, "Shutdown runnable cannot be null");
        setupReceiver(context);
    }

    private static class UserBackgroundReceiver extends BroadcastReceiver {
        private final Runnable mShutdownRunnable;

        UserBackgroundReceiver(final Runnable shutdownRunnable) {
            mShutdownRunnable = shutdownRunnable;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, since the receiver is registered without a handler.
            DLog.logf("ACTION_USER_BACKGROUND received. Terminating the application instance for background user.");
            mShutdownRunnable.run();
        }
    }
}
