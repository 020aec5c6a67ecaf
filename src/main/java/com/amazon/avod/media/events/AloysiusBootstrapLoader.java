/*
 * Runs the bootstrap call against the media report client on a scheduled executor and, once it
 * succeeds, hands the returned app instance id, batching and retry settings to the event
 * dispatcher and the dispatcher services. initialize queues the first attempt with no delay, and
 * each failed attempt reschedules the task itself with a growing delay. Retries continue until the
 * call succeeds, reporting is disabled, or the retry cap in the nested config is reached. The
 * scheduled future and the stored app instance id are shared between the calling thread and the
 * executor thread. scheduleTask checks both under a lock, so a new attempt is not queued while one
 * is pending, except when the running task reschedules itself.
 */
package com.amazon.avod.media.events;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.events.clientapi.BootstrapConfig;
import com.amazon.avod.media.events.clientapi.InvalidRequestException;
import com.amazon.avod.media.events.clientapi.MediaReportClient;
import com.amazon.avod.media.events.clientapi.ServerResponseException;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * This has responsibility to hit ALOYSIUS bootstrap.
 */
public class AloysiusBootstrapLoader implements MediaComponent {
    private final MediaReportClient mMediaReportClient;
    private final MediaEventQueue mMediaEventQueue;
    private final MediaEventDispatcher mMediaEventDispatcher;
    private final MediaReportDispatcherServices mMediaReportDispatcherServices;
    private final AloysiusConfig mAloysiusConfig;
    private final ScheduledExecutorService mExecutorService;
    private final AloysiusBootstrapLoaderConfig mConfig;
    /**
     * Null until a bootstrap call succeeds; once it is set, scheduleTask no longer queues
     * anything.
     */
    private String mAppInstanceId;
    /**
     * Future of the latest queued attempt. Its result is the app instance id on success and null
     * when an attempt fails or ends without calling the endpoint.
     */
    private ScheduledFuture<String> mScheduledTask;
    /**
     * Guards the check-then-replace of mScheduledTask in scheduleTask.
     */
    private Lock mTaskLock;
    /**
     * Count of failed attempts, raised only in getNextRetryDelayInSeconds; it sets both the next
     * delay and, through shouldScheduleAnotherRetry, when attempts stop.
     */
    private int mInitAttempts;

    @Inject
    public AloysiusBootstrapLoader(@Nonnull final MediaReportClient mediaReportClient,
                                   @Nonnull final MediaEventQueue mediaEventQueue,
                                   @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                                   @Nonnull final MediaReportDispatcherServices mediaReportDispatcherServices,
                                   @Nonnull final AloysiusConfig aloysiusConfig,
                                   @Nonnull final AloysiusBootstrapLoaderConfig aloysiusBootstrapLoaderConfig,
                                   @Nonnull final ScheduledExecutorService executorService) {
        mMediaReportClient = Preconditions.checkNotNull(mediaReportClient);
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue);
        mMediaEventDispatcher = Preconditions.checkNotNull(mediaEventDispatcher);
        mMediaReportDispatcherServices = Preconditions.checkNotNull(mediaReportDispatcherServices);
        mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        mExecutorService = Preconditions.checkNotNull(executorService);
        mConfig = Preconditions.checkNotNull(aloysiusBootstrapLoaderConfig, "bootstrapLoaderConfig");
        mTaskLock = new ReentrantLock();
    }

    @Override
    public void initialize() {
        // Zero delay and no override, so a repeated call does nothing while an attempt is pending
        // or after bootstrap has succeeded.
        scheduleTask(0, false);
    }

    private Callable<String> createBootstrapTask() {
        return new Callable<String>() {

            @Override
            public String call() {
                // Both checks are made at each run, so disabling reporting or reaching the cap
                // ends the chain at the next attempt without calling the endpoint.
                if (mAloysiusConfig.isAloysiusEnabled()) {
                    if (shouldScheduleAnotherRetry()) {
                        try {
                            DLog.logf("aloysius bootstrap: calling endpoint");
                            final BootstrapConfig bootstrapConfig = mMediaReportClient.bootstrap();
                            finishStartupProcess(bootstrapConfig);
                            DLog.logf("aloysius bootstrap: done!");
                            return bootstrapConfig.getAppInstanceId();
                        } catch (final ServerResponseException | InvalidRequestException | RuntimeException e) {
                            DLog.errorf("aloysius bootstrap: %s - %s", e.getMessage(), e.getCause());
                            // Override is needed because this task is still running: its own
                            // future is not done, so without it scheduleTask would refuse to queue
                            // the retry. Every caught failure type gets the same backoff.
                            scheduleTask(getNextRetryDelayInSeconds(), true);
                        }
                    } else {
                        DLog.logf("aloysius bootstrap: cancelling retry task, max attempts"
                                + " was achieved, attempts: %d", mInitAttempts);
                    }
                } else {
                    DLog.logf("aloysius bootstrap: cancelling retry task, aloysius is disabled");
                }
                // Reached when reporting is disabled, when the cap is hit, or after a failure;
                // only the failure path has queued another attempt.
                return null;
            }
        };
    }

    private void finishStartupProcess(@Nonnull final BootstrapConfig bootstrapConfig) {
        Preconditions.checkNotNull(bootstrapConfig, "bootstrapConfig");
        DLog.logf("aloysius bootstrap: updating QoS APIs, appInstanceId: %s",
                bootstrapConfig.getAppInstanceId());
        // Storing the id turns every later scheduleTask call into a no-op.
        mAppInstanceId = bootstrapConfig.getAppInstanceId();
        mMediaEventDispatcher.setBatchConfig(bootstrapConfig.getBatching());
        mMediaReportDispatcherServices.setRetryConfig(bootstrapConfig.getRetry());
        // Batching and retry settings are handed over before the dispatcher is bootstrapped with
        // the id.
        mMediaEventDispatcher.bootstrap(bootstrapConfig.getAppInstanceId());
        DLog.logf("aloysius bootstrap: QoS APIs are configured!");
    }

    private int getNextRetryDelayInSeconds() {
        // Pre-increments the count and then multiplies. With the defaults of 10 and 20, the first
        // failure waits 10s, the second 20s, and the twentieth waits 200s, after which the delay
        // stays capped at 200s.
        return mConfig.getRetryDelayInSeconds() * Math.min(++mInitAttempts, mConfig.getMaxRetries());
    }

    private void scheduleTask(final int delayInSeconds, final boolean overrideTaskIfPresent) {
        mTaskLock.lock();
        try {
            // Queues only while no id has been stored, and then only when overriding, when nothing
            // was ever queued, or when the previous future is done.
            if (mAppInstanceId == null && (overrideTaskIfPresent || mScheduledTask == null || mScheduledTask.isDone())) {
                DLog.logf("aloysius bootstrap: creating a new bootstrap task, "
                        + "delayInSeconds: %d", delayInSeconds);
                mScheduledTask = mExecutorService.schedule(createBootstrapTask(),
                        delayInSeconds, TimeUnit.SECONDS);
            }
        } finally {
            mTaskLock.unlock();
        }
    }

    private boolean shouldScheduleAnotherRetry() {
        // With the cap flag false, this is always true. With defaults (flag true, max 20), runs at
        // counts 0 through 19 call the endpoint; after the twentieth failure the count is 20, so
        // the queued run exits without a call.
        return !mConfig.isDisableRetriesAfterReachMax() || mInitAttempts < mConfig.getMaxRetries();
    }

    /**
     * Config used by {@link AloysiusBootstrapLoader}.
     */
    public static class AloysiusBootstrapLoaderConfig extends MediaConfigBase {
        /**
         * Base delay that getNextRetryDelayInSeconds multiplies by the attempt count.
         */
        public static final int DEFAULT_RETRY_DELAY_IN_SECONDS = 10;
        private final ConfigurationValue<Integer> mRetryDelayInSeconds = newIntConfigValue("playback.aloysius.bootstrap.retryDelayInSeconds", DEFAULT_RETRY_DELAY_IN_SECONDS);
        public static final int DEFAULT_MAX_RETRIES = 20;
        private final ConfigurationValue<Integer> mMaxRetries = newIntConfigValue("playback.aloysius.bootstrap.maxRetries", DEFAULT_MAX_RETRIES);
        /**
         * Defaults to true, so retries stop at the max unless configured otherwise.
         */
        private final ConfigurationValue<Boolean> mDisableRetriesAfterReachMax = newBooleanConfigValue("playback.aloysius.bootstrap.disableRetriesAfterReachMax", true);

        private AloysiusBootstrapLoaderConfig() {
        }

        /**
         * Holder class: the JVM creates the single instance on the first getInstance call and
         * makes that initialization thread-safe.
         */
        private static class InstanceHolder {
            private static final AloysiusBootstrapLoaderConfig mAloysiusConfig = new AloysiusBootstrapLoaderConfig();
        }

        public static AloysiusBootstrapLoaderConfig getInstance() {
            return AloysiusBootstrapLoaderConfig.InstanceHolder.mAloysiusConfig;
        }

        /**
         * The maximum retries if the bootstrap call fails
         * @return The maximum retries if the bootstrap call fails
         */
        public int getMaxRetries() {
            return mMaxRetries.getValue();
        }

        /**
         * The delay in seconds to make a new retry
         * @return The delay in seconds to make a new retry
         */
        public int getRetryDelayInSeconds() {
            return mRetryDelayInSeconds.getValue();
        }

        /**
         * If true stop making further retries after reach the max retry number
         * @return If true stop making further retries after reach the max retry number
         */
        public Boolean isDisableRetriesAfterReachMax() {
            // Boxed Boolean; it is unboxed in shouldScheduleAnotherRetry.
            return mDisableRetriesAfterReachMax.getValue();
        }
    }

}
