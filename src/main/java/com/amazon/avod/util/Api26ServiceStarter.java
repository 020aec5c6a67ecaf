package com.amazon.avod.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * <p>
 * ServiceStarter for API 26+. Services launched in the background are now restricted in 26+. This
 * class gives us finer control over how we handle starting services, possibly skipping the start
 * when the app is background restricted and not in the foreground.
 * </p>
 */
@TargetApi(Build.VERSION_CODES.O)
public class Api26ServiceStarter extends ServiceStarter {
    private final ApplicationVisibilityTracker mApplicationVisibilityTracker = ApplicationVisibilityTracker.getInstance();

    /**
     * Construct with a given context.
     *
     * @param ctx
     */
    public Api26ServiceStarter(@Nonnull final Context ctx) {
        super(ctx);
    }

    /**
     * Checks if app is in foreground.
     * @return true if app is in foreground, false otherwise
     */
    private boolean isAppInForeground() {
        final ApplicationVisibility applicationVisibility = mApplicationVisibilityTracker.getApplicationVisibility();
        // Counts as foreground only when the device is active and the app is visible.
        return applicationVisibility.isDeviceActive() && applicationVisibility.isAppInForeground();
    }

    /**
     * Note: It is the responsibility of the caller to call {@link android.app.Service#startForeground(int, Notification)} after
     * starting this service.
     *
     * @param intent the name of the service to be started.
     */
    @Override
    @SuppressLint("NewApi")
    public void startForegroundService(@Nonnull final Intent intent) {
        Preconditions.checkNotNull(intent, "intent");
        // The foreground state is read again below, so it can differ from this check.
        Preconditions2.checkStateWeakly(isAppInForeground(), "App was in the background while attempting to start this service");

        ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // isBackgroundRestricted exists only from API 28. On 26 and 27 the service is always
        // started as a foreground service. When restricted, a background app starts nothing, and a
        // foreground app uses a plain startService.
        if (Build.VERSION.SDK_INT >= 28 && activityManager.isBackgroundRestricted()) {
            if (isAppInForeground()) {
                mContext.startService(intent);
            }
        } else {
            mContext.startForegroundService(intent);
        }
    }
}
