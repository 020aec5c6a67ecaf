package com.amazon.avod.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.google.common.base.Preconditions;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

/**
 * Singleton that starts services asynchronously on a single background thread.
 */
public class ServiceLauncher {
    /**
     * A single thread runs service starts one at a time, in the order they were submitted.
     */
    private final Executor mExecutor;

    private ServiceLauncher() {
        mExecutor = Executors.newSingleThreadExecutor();
    }

    private static class SingletonHolder {
        /**
         * Created the first time getInstance is called. volatile makes a replacement from
         * resetInstance visible to other threads.
         */
        private static volatile ServiceLauncher sInstance = new ServiceLauncher();
    }

    private void checkAppInForeground() {
        Preconditions.checkState(ApplicationVisibilityTracker.getInstance().getApplicationVisibility().isAppInForeground(),
            "Background services can only be started while the application is in the foreground.");
    }

    @Nonnull
    private ServiceStarter newServiceStarter(@Nonnull final Context context) {
        // API 26 and above get Api26ServiceStarter. Older releases use ServiceStarter, which calls
        // startService.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Api26ServiceStarter(context) : new ServiceStarter(context);
    }

    /**
     * Obtain the singleton instance.
     * @return The singleton instance of this class.
     */
    public static ServiceLauncher getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Reset the singleton and create a new instance.  This operation exists for testing to put the singleton instance
     * in a known state prior to test execution,
     */
    @OnlyForTesting
    public static void resetInstance() {
        // Tasks already queued on the previous instance's executor still run there.
        SingletonHolder.sInstance = new ServiceLauncher();
    }

    /**
     * Asynchronously starts a background service while the application is in the foreground.
     * <P> Will throw an IllegalStateException if the app is backgrounded when calling this function:
     * This must be called when the app is in the foreground;
     * </p>
     * @param context The context from which to start the service
     * @param intent Intent object containing the class name and relevant extras
     */
    @SafeBeforeInitialization
    public void startBackgroundServiceFromForeground(@Nonnull final Context context, @Nonnull final Intent intent) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(intent, "intent");
        // Foreground state is checked on the calling thread when the start is submitted, not when
        // the runnable runs. On failure IllegalStateException is thrown and nothing is queued.
        checkAppInForeground();
        mExecutor.execute(new StartBackgroundServiceFromForegroundRunnable(context, intent));
    }

    /**
     * Asynchronously starts a foreground service.
     * This call does not wait for the service to be started.
     * If the service needs to run on background- see {@code StartBackgroundServiceFromForegroundRunnable}
     *
     * @param context The context from which to start the service
     * @param intent Intent object containing the class name and relevant extras of the service.
     */
    @SafeBeforeInitialization
    public void startForegroundService(@Nonnull final Context context, @Nonnull final Intent intent) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(intent, "intent");
        // Unlike the background path, there is no foreground check before queueing.
        mExecutor.execute(new StartForegroundServiceRunnable(context, intent));
    }

    private class StartBackgroundServiceFromForegroundRunnable implements Runnable {
        private final Context mContext;
        private final Intent mIntent;

        StartBackgroundServiceFromForegroundRunnable(@Nonnull final Context context, final Intent intent) {
            this.mContext = Preconditions.checkNotNull(context, "context");
            this.mIntent = Preconditions.checkNotNull(intent, "intent");
        }

        @Override
        public void run() {
            // A new starter is built for each start, using this runnable's context.
            final ServiceStarter api26ServiceStarter = ServiceLauncher.this.newServiceStarter(mContext);
            api26ServiceStarter.startBackgroundServiceFromForeground(mIntent);
        }
    }

    private class StartForegroundServiceRunnable implements Runnable {
        private final Context mContext;
        private final Intent mIntent;

        StartForegroundServiceRunnable(@Nonnull final Context context, final Intent intent) {
            this.mContext = Preconditions.checkNotNull(context, "context");
            this.mIntent = Preconditions.checkNotNull(intent, "intent");
        }

        @Override
        public void run() {
            final ServiceStarter api26ServiceStarter = ServiceLauncher.this.newServiceStarter(mContext);
            api26ServiceStarter.startForegroundService(mIntent);
        }
    }
}
