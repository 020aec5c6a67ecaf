package com.amazon.avod.identity;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.support.annotation.UiThread;

import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JobServiceHelper;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * A JobService replacement of {@link AVODMAPBroadcastProcessingIntentService} for oreo background restrictions
 */
@TargetApi(26)
public class AVODMAPBroadcastProcessingJobService extends JobService {
    /**
     * Each service instance gets its own executor, built when the instance is constructed.
     */
    private final ExecutorService mExecutorService = ExecutorBuilder.newBuilderFor(this).build();

    public AVODMAPBroadcastProcessingJobService() {}

    private class AVODMAPBroadcastProcessingRunnable implements Runnable {
        private final JobParameters mParams;
        private final Identity mIdentity;

        AVODMAPBroadcastProcessingRunnable(@Nonnull final JobParameters jobParameters) {
            mParams = Preconditions.checkNotNull(jobParameters, "jobParameters");
            // Identity is looked up when the runnable is created, which is on the main thread in
            // onStartJob.
            mIdentity = Identity.getInstance();
        }

        @Override
        public void run() {
            AVODMAPBroadcastProcessingDelegate.processBroadcast(JobServiceHelper.createBundle(mParams), mIdentity);
            DLog.logf("AVODMAPBroadcastProcessingJobService has been completed");
            // !SHOULD_RESCHEDULE is false, so the job is reported finished and is not rescheduled.
            jobFinished(mParams, !SHOULD_RESCHEDULE);
        }
    }

    /**
     * Also returned from onStopJob, so a job stopped early is retried, while one that completes is
     * not.
     */
    private static final boolean SHOULD_RESCHEDULE = true;

    @UiThread
    @Override
    public boolean onStartJob(@Nonnull final JobParameters params) {
        // put work on to background thread given this method is triggered on main thread
        mExecutorService.execute(new AVODMAPBroadcastProcessingRunnable(params));

        // Return true because of the asynchronous work
        return true;
    }

    @UiThread
    @Override
    public boolean onStopJob(@Nonnull final JobParameters params) {
        // ask for the job to be rescheduled when it is stopped early
        return SHOULD_RESCHEDULE;
    }
}
