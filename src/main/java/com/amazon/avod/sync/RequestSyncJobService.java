/*
 * Runs a requested sync as a scheduled job. onStartJob reads the sync authority from resources and
 * hands a runnable to this service's executor. The runnable turns the job parameters into extras,
 * asks RequestSyncDelegate to sync, and then reports the job finished without a reschedule.
 */
package com.amazon.avod.sync;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.UiThread;

import com.amazon.avod.framework.R;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JobServiceHelper;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Job-based counterpart of {@link RequestSyncService}, scheduled on API 26 and above.
 * Shared sync logic lives in {@link RequestSyncDelegate}.
 */
@TargetApi (Build.VERSION_CODES.O)
public class RequestSyncJobService extends JobService {

    // Passed negated to jobFinished, so a job that completes is reported as not needing a
    // reschedule.
    private static final boolean SHOULD_RESCHEDULE = true;
    private final ExecutorService mExecutorService =
            ExecutorBuilder.newBuilderFor(this).build();

    private class RequestSyncJobServiceRunnable implements Runnable {
        private final JobParameters mParams;
        private final String mSyncAuthority;

        RequestSyncJobServiceRunnable(@Nonnull final JobParameters params, final String syncAuthority) {
            this.mParams = Preconditions.checkNotNull(params, "params");
            this.mSyncAuthority = Preconditions.checkNotNull(syncAuthority, "syncAuthority");
        }

        @Override
        public void run() {
            // A null bundle skips the sync request, but the job is still logged and finished
            // below.
            final Bundle extras = JobServiceHelper.createBundle(mParams);
            if (extras != null) {
                RequestSyncDelegate.requestSync(getApplicationContext(), mSyncAuthority, extras);
            }
            DLog.logf("RequestSyncJobService has been completed with extras: %s", extras);
            // Runs on every path through run, so the system releases the job; false marks it done
            // and not to be retried.
            jobFinished(mParams, !SHOULD_RESCHEDULE);
        }
    }

    @UiThread
    @Override
    public boolean onStartJob(@Nonnull final JobParameters params) {
        mExecutorService.execute(new RequestSyncJobServiceRunnable(
                params, getString(R.string.sync_authority)));
        // Returning true tells the system the work goes on in the executor thread after this
        // returns, so the job stays active until jobFinished is called.
        return true;
    }

    @UiThread
    @Override
    public boolean onStopJob(@Nonnull final JobParameters params) {
        // Returning true asks the system to reschedule the job if it is stopped before jobFinished
        // is called.
        return true;
    }
}
