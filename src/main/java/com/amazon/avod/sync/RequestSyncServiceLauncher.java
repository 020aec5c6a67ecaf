package com.amazon.avod.sync;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JobServiceHelper;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Used to launch the Android service for sync operations.
 */
public class RequestSyncServiceLauncher {

    private static final long NO_DELAY = 0L;
    /**
     * Read once when the class loads, so later config changes do not alter the delay used by
     * delayed launches.
     */
    private static final long SYNC_DELAY_IN_SEC = SyncServiceConfig.getInstance().getDownloadSyncDelayAfterPlaybackSecs();
    private final Context mContext;
    /**
     * Builder methods write their flags into this intent; on API 26 and above only its extras
     * reach the job.
     */
    protected final Intent mIntent;
    private final long mDelayInSecs;

    protected RequestSyncServiceLauncher(@Nonnull final Context context) {
        // A zero delay makes launch() start the service synchronously on the calling thread.
        this(context, NO_DELAY);
    }

    protected RequestSyncServiceLauncher(@Nonnull final Context context, @Nonnegative final long delayInSecs) {
        mContext = Preconditions.checkNotNull(context, "context");
        mIntent = new Intent(context, RequestSyncService.class);
        mDelayInSecs = Preconditions2.checkNonNegative(delayInSecs, "delayInSecs");
    }

    /**
     * Convenience method for launching a delayed sync, for the specified <code>trigger</code>.
     */
    public static void launchDelayedForTrigger(@Nonnull final Context context,
                                               @Nonnull final SyncTrigger trigger) {
        Preconditions.checkNotNull(trigger, "trigger");
        newLauncher(context, SYNC_DELAY_IN_SEC)
                .withTrigger(trigger)
                .launch();
    }

    /**
     * Convenience method for launching an expedited sync, for the specified <code>trigger</code>.
     */
    public static void launchExpeditedForTrigger(@Nonnull final Context context,
                                                 @Nonnull final SyncTrigger trigger) {
        Preconditions.checkNotNull(trigger, "trigger");
        newLauncher(context)
                .withExpeditedFlag()
                .withTrigger(trigger)
                .launch();
    }

    /**
     * Convenience method for launching a sync, for the specified <code>trigger</code>.
     */
    public static void launchForTrigger(@Nonnull final Context context,
                                        @Nonnull final SyncTrigger trigger) {
        Preconditions.checkNotNull(trigger, "trigger");
        newLauncher(context)
                .withTrigger(trigger)
                .launch();
    }

    /**
     * A factory method to create a {@link RequestSyncServiceLauncher}
     */
    @Nonnull
    public static RequestSyncServiceLauncher newLauncher(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        return new RequestSyncServiceLauncher(context);
    }

    /**
     * A factory method used to create a {@link RequestSyncServiceLauncher} which adds a custom
     * time delay in seconds.
     */
    @Nonnull
    public static RequestSyncServiceLauncher newLauncher(@Nonnull final Context context,
                                                         @Nonnegative final long delayInSecs) {
        Preconditions.checkNotNull(context, "context");
        Preconditions2.checkNonNegative(delayInSecs, "delayInSecs");
        return new RequestSyncServiceLauncher(context, delayInSecs);
    }

    /**
     * Update the last known user activity on the device in the sync service configuration.
     * Will additionally kick-off a sync if the user was not active before this call.
     */
    public static void recordUserActivity(@Nonnull final Context context) {
        final SyncServiceConfig syncServiceConfig = SyncServiceConfig.getInstance();
        final boolean wasUserActive = syncServiceConfig.isActiveUser();
        // isActiveUser must be read before this update, because the update would mark the user
        // active and the catch-up sync below would never run.
        syncServiceConfig.updateLastUserActivityTimeMillis();

        if (!wasUserActive) {
           // Sync ASAP after user becomes active again.
            RequestSyncServiceLauncher.launchForTrigger(context, SyncTrigger.DELAYED_PERIODIC_SYNC);
        }
    }

    /**
     * Starts the service by passing the intent with necessary extras.
    */
    private void startService() {
        // API 26 and above schedule RequestSyncJobService through JobScheduler; older versions
        // start RequestSyncService directly with the same intent.
        if (Build.VERSION.SDK_INT >= 26) {
            final JobScheduler jobScheduler =
                    (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(
                    JobServiceHelper.createJobInfo(
                            RequestSyncJobService.class,
                            mContext,
                            mIntent.getExtras()));
            DLog.logf("RequestSyncJobService has been scheduled with extras: %s", mIntent.getExtras());
        } else{
            mContext.startService(mIntent);
        }
    }

    public void launch() {
        if (mDelayInSecs > 0) {
            // Handler() binds to the calling thread's Looper, so a delayed launch must be made
            // from a thread that has one, such as the main thread. The post lives only in memory;
            // if the process dies first, no sync starts.
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    startService();
                }
            };
            // For example, a delay of 30 seconds posts the start after 30000 ms.
            handler.postDelayed(runnable, TimeUnit.SECONDS.toMillis(mDelayInSecs));
        } else {
            startService();
        }
    }

    @Nonnull
    public RequestSyncServiceLauncher withExpeditedFlag() {
        // Each flag method mutates the one intent and returns this for chaining; a launcher reused
        // after launch() keeps every flag set so far.
        mIntent.putExtra("expedited", true);
        return this;
    }

    @Nonnull
    public RequestSyncServiceLauncher withManualFlag() {
        mIntent.putExtra("force", true);
        return this;
    }

    @Nonnull
    public RequestSyncServiceLauncher withTrigger(@Nonnull final SyncTrigger syncTrigger) {
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        // The trigger travels as its value, so the receiving side has to map that value back to a
        // trigger.
        mIntent.putExtra("sync_trigger", syncTrigger.getValue());
        return this;
    }
}
