package com.amazon.avod.identity;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JobServiceHelper;

/**
 * A lightweight BroadcastReceiver whose purpose is to redirect MAP broadcast intents to a service
 * for processing. The service used is not run on the main thread and allows the processing
 * to take longer to execute.
 */
public class AVODMAPBroadcastReceiver extends BroadcastReceiver {
    /* A flag that represents which MAP broadcast action has been triggered */
    static final String EXTRA_MAP_BROADCAST_ACTION = "mapBroadcastAction";

    public AVODMAPBroadcastReceiver() {}

    /**
     * Called when a MAP broadcast intent is received.
     *
     * @param context
     *            The Context in which the receiver is running.
     * @param intent
     *            The Intent being received.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The action may be null and is passed along unchanged.
        final String intentAction = intent.getAction();
        DLog.logf("Received MAP broadcast intent (%s)", intentAction);

        // On O and later, this intent only carries the extras. Its target component is used only
        // by startService below O.
        Intent serviceIntent = new Intent(context, AVODMAPBroadcastProcessingIntentService.class);

        /*
         * Append the intent action so the service knows what to do with it.
         */
        serviceIntent.putExtra(EXTRA_MAP_BROADCAST_ACTION, intentAction);

        // API 26 and later restrict starting background services, so the work goes through
        // JobScheduler with just the extras bundle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                    .schedule(JobServiceHelper.createJobInfo(AVODMAPBroadcastProcessingJobService.class, context, serviceIntent.getExtras()));

            DLog.logf("AVODMAPBroadcastProcessingJobService has been scheduled with extras: %s", serviceIntent.getExtras());
        } else {
            context.startService(serviceIntent);
        }
    }
}
