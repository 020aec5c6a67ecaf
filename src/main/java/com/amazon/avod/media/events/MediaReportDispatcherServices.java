package com.amazon.avod.media.events;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.connectivity.ConnectionChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.events.clientapi.BatchConfig;
import com.amazon.avod.media.events.clientapi.InvalidRequestException;
import com.amazon.avod.media.events.clientapi.MediaReport;
import com.amazon.avod.media.events.clientapi.MediaReportClient;
import com.amazon.avod.media.events.clientapi.RetryConfig;
import com.amazon.avod.media.events.clientapi.ServerResponseException;
import com.amazon.avod.media.events.clientapi.UpdateConfig;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.json.JSONException;

/**
 * Class that executes Aloysius tasks; retry handling, scheduling of consecutive tasks, calculating delay before
 * next task, interacting with network manager and logic for when the app transition from online mode to offline mode
 * (and the other way around).
 */
public class MediaReportDispatcherServices {
    private final MediaReportClient mMediaReportClient;
    private final ScheduledExecutorService mExecutorService;
    private final Configs mConfigs;
    private final NetworkConnectionManager mNetworkManager;
    /**
     * Tasks that could not run for lack of network, oldest first. The network listener is
     * registered only while this queue has entries.
     */
    private final ConcurrentLinkedQueue<Runnable> mPendingTasks;
    private final AloysiusConfig mAloysiusConfig;
    private final NetworkListener mNetworkListener;
    /**
     * Null until a response or setRetryConfig supplies one. While null, every retry waits the
     * fixed default delay. It is shared by all tasks, so the latest response changes the backoff
     * of every later retry.
     */
    @Nullable
    private RetryConfig mRetryConfig;

    @Inject
    public MediaReportDispatcherServices(@Nonnull final MediaReportClient mediaReportClient,
                                         @Nonnull final Configs configs,
                                         @Nonnull final NetworkConnectionManager networkManager) {
        // The pool size comes from config and defaults to a single thread.
        this(mediaReportClient,
             ScheduledExecutorBuilder.newBuilderFor(MediaReportDispatcherServices.class)
                    .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                    .withFixedThreadPoolSize(configs.getNumberOfThreads())
                    .build(),
             configs,
             networkManager,
             AloysiusConfig.getInstance());
     }

     public MediaReportDispatcherServices(@Nonnull final MediaReportClient mediaReportClient,
                                          @Nonnull final ScheduledExecutorService scheduledExecutorService,
                                          @Nonnull final Configs configs,
                                          @Nonnull final NetworkConnectionManager networkManager,
                                          @Nonnull final AloysiusConfig aloysiusConfig) {
        mMediaReportClient = Preconditions.checkNotNull(mediaReportClient, "mediaReportClient");
        mExecutorService = Preconditions.checkNotNull(scheduledExecutorService, "scheduledExecutorService");
        mConfigs = Preconditions.checkNotNull(configs, "configs");
        mNetworkManager = Preconditions.checkNotNull(networkManager, "networkManager");
        mPendingTasks = new ConcurrentLinkedQueue<>();
        mAloysiusConfig = aloysiusConfig;
        mNetworkListener = new NetworkListener();
    }

    /**
     * Add a task (to be executed on network back) that was not able to be executed/scheduled due to no network
     * connection
     *
     * @param task the task to be added
     */
    private void addPendingTask(@Nonnull final Runnable task) {
        // The listener is registered on the empty-to-non-empty transition. NetworkListener
        // unregisters it once a drain leaves the queue empty.
        if (mPendingTasks.isEmpty()) {
            mNetworkManager.registerListener(mNetworkListener);
        }

        mPendingTasks.add(task);
        // Connectivity may have returned before the listener was registered, so check again.
        if (mNetworkManager.hasDataConnection() && mPendingTasks.remove(task)) {
            mExecutorService.schedule(task, 0, TimeUnit.SECONDS);
        }
        final int maxReportsInMemory = mConfigs.getMaxReportsInMemory();
        DLog.logf("aloysius: removing in-queue reports");
        // Evicts from the head, so the oldest pending tasks are discarded first. With the default
        // cap of 30, a 31st task drops the earliest one. A discarded task never runs and fires
        // neither callback. A cap of 0 or less discards every task, including the one just added.
        while (mPendingTasks.size() > maxReportsInMemory) {
            mPendingTasks.poll();
        }
        DLog.logf("aloysius: total of in memory reports: %d", mPendingTasks.size());
    }

    /**
     * Calculates the delay for the next task which is to occur after the lastDelay value regarding the rules
     * defined by the {@link RetryConfig} defined in {@link UpdateConfig} payload.
     *
     * @param lastDelay The previous delay value
     * @return the delay before the next task is to be executed
     */
    private int calculateDelay(final int lastDelay) {
        // Without a retry config the delay is always the default (120 s by default), whatever
        // lastDelay was. With jitter 5, modifier 2 and max 300, starting from 0, the delays run
        // 10, 30, 70, 150, and then 310 is capped to 300.
        if (mRetryConfig == null) {
            return mConfigs.getDefaultRetryDelayTimeInSeconds();
        } else {
            return Math.min((lastDelay + mRetryConfig.getJitter()) * mRetryConfig.getModifier(),
                            mRetryConfig.getMax());
        }
    }

    /**
     * Creates a task that, when Aloysius is disabled, reschedules itself with a retry delay. Otherwise it
     * checks for network connection and when that is present the task is executed, else the task is
     * registered as pending task which will be executed when the network is back.
     * <p>
     * After a submission to Aloysius, if the result is a server error then the task proceeds to be
     * scheduled with a retry delay. If call to Aloysius is successful then the success callback is triggered
     * with the backfilling configuration.
     *
     * @param appInstanceId appInstanceId previously generated and to be used in this report
     * @param recordInflator record inflator which will be used to inflate the JSON objects to
     *                       be submitted to Aloysius
     * @param successCallback Callback method to be executed after successful submission to Aloysius
     * @param permanentRecordFailureCallback A callback which is triggered when the record cannot be
     *                                       submitted and must not be retried
     * @param lastDelay the previous used delay, used to calculate the next delay according with the
     *                  specific business rules on such in the {@link RetryConfig} case
     * @return Runnable for this task which supports all the features mentioned above
     */
    private Runnable createTask(final String appInstanceId,
                                @Nonnull final MediaEventDispatcher.IRecordInflator recordInflator,
                                @Nullable final ExecutionCallback successCallback,
                                @Nullable final ExecutionCallback permanentRecordFailureCallback,
                                final int lastDelay) {
        return new Runnable() {
            @Override
            public void run() {
                // While disabled, nothing is submitted and the task is not queued as pending. It
                // keeps rescheduling itself with a growing backoff until it is enabled.
                if(!mAloysiusConfig.isAloysiusEnabled()) {
                    scheduleTask(appInstanceId, recordInflator, successCallback,
                            permanentRecordFailureCallback, calculateDelay(lastDelay));
                } else if (mNetworkManager.hasDataConnection()) {
                    try {
                        // A null inflation is treated as a permanent failure and is not retried.
                        final List<String> jsonRecord = recordInflator.inflate();
                        if (jsonRecord == null) {
                            // Nothing to submit: report a permanent failure and stop.
                            if (permanentRecordFailureCallback != null) {
                                permanentRecordFailureCallback.onComplete(null);
                            }

                            return;
                        }

                        // The report timestamp is the submission time, taken on each attempt.
                        final MediaReport mediaReport = new MediaReport(appInstanceId,
                                System.currentTimeMillis(),
                                jsonRecord);
                        // A server error is retried. An invalid request or bad JSON is permanent.
                        // Any other exception ends the task: the scheduled future holds it, and
                        // the task is neither retried nor reported to a callback.
                        final UpdateConfig updateConfig = mMediaReportClient.submitReport(mediaReport);

                        // The batching config is handed to the callback before the retry config is
                        // updated.
                        if (successCallback != null) {
                            successCallback.onComplete(updateConfig.getBatching());
                        }

                        // A response without retry settings keeps the previous retry config.
                        if (updateConfig.getRetry() != null) {
                            mRetryConfig = updateConfig.getRetry();
                        }

                    } catch (final ServerResponseException e) {
                        DLog.warnf("aloysius server response error, message: %s", e.getMessage());
                        // Each server error reschedules with the next backoff step. No retry limit
                        // is applied here.
                        scheduleTask(appInstanceId, recordInflator, successCallback,
                                permanentRecordFailureCallback, calculateDelay(lastDelay));
                    } catch (final InvalidRequestException e) {
                        DLog.errorf("aloysius invalid request error, message: %s - root cause: %s", e.getMessage(), e.getCause());
                        // The batching config is taken from the error only when its response
                        // object is an UpdateConfig. Otherwise the callback receives null.
                        final Object respObject = e.getResponseObject();
                        final UpdateConfig updateConfig = respObject instanceof UpdateConfig ? ((UpdateConfig) respObject) : null;
                        final BatchConfig batchConfig = updateConfig != null ? updateConfig.getBatching() : null;
                        if (permanentRecordFailureCallback != null) {
                            permanentRecordFailureCallback.onComplete(batchConfig);
                        }
                        if (updateConfig != null && updateConfig.getRetry() != null) {
                            mRetryConfig = updateConfig.getRetry();
                        }
                    } catch (final JSONException e) {
                        DLog.errorf("Invalid JSON in Aloysius record, dropping record: %s - root cause: %s", e.getMessage(), e.getCause());
                        // The record is dropped without retry.
                        if (permanentRecordFailureCallback != null) {
                            permanentRecordFailureCallback.onComplete(null);
                        }
                    }
                } else {
                    // No network connectivity, so add this Runnable to the pending queue
                    // Eventually Runnable will be executed once the network is back
                    addPendingTask(this);
                }
            }
        };
    }

    /**
     * Schedule a task to be executed in a later time.
     *
     * @param appInstanceId AppInstanceId previously generated
     * @param recordInflator Record this task will insert in Aloysius data
     * @param successCallback Success completion handling
     * @param permanentRecordFailureCallback Callback to be executed when Aloysius responds with a permanent failure to the submission
     * @param delay The delay before initiating this task
     */
    private void scheduleTask(final String appInstanceId,
                              @Nonnull final MediaEventDispatcher.IRecordInflator recordInflator,
                              @Nullable final ExecutionCallback successCallback,
                              @Nullable final ExecutionCallback permanentRecordFailureCallback,
                              final int delay) {
        // The new task's lastDelay is this delay, so the next backoff is computed from it.
        DLog.logf("scheduling aloysius dispatch task in %d seconds, record id: %s", delay, recordInflator.getRecordId());
        mExecutorService.schedule(
                createTask(appInstanceId, recordInflator, successCallback, permanentRecordFailureCallback, delay),
                delay,
                TimeUnit.SECONDS);
    }

    /**
     * Starts execution of a task requested by the {@link MediaEventDispatcher}. It has special task handling
     * for when there's no network connection.
     *
     * @param appInstanceId AppInstanceId previously generated
     * @param recordInflator Record this task will insert in Aloysius data
     * @param successCallback Success completion handling
     * @param permanentRecordFailureCallback Callback to be executed when Aloysius responds with record permanent failure response
     */
    public void dispatch(@Nonnull final String appInstanceId,
                         @Nonnull final MediaEventDispatcher.IRecordInflator recordInflator,
                         @Nullable final ExecutionCallback successCallback,
                         @Nullable final ExecutionCallback permanentRecordFailureCallback) {
        Preconditions.checkNotNull(appInstanceId, "appInstanceId");
        Preconditions.checkNotNull(recordInflator, "recordInflator");
        // The first attempt runs immediately with lastDelay 0. With a retry config, the first
        // retry therefore waits jitter × modifier, capped at max.
        mExecutorService.schedule(
                createTask(appInstanceId, recordInflator, successCallback, permanentRecordFailureCallback, 0),
                0,
                TimeUnit.SECONDS);
    }

    /**
     * Used to properly set retry configs  found on backfilling responses
     *
     * @param retryConfig the configuration to be used for retry logic
     */
    public void setRetryConfig(final RetryConfig retryConfig) {
        // Passing null reverts retries to the default delay.
        mRetryConfig = retryConfig;
    }

    /**
     * Configurations used by the Aloysius dispatching service
     */
    public static class Configs extends MediaConfigBase {

        /**
         * Also sizes the executor's thread pool, so it is read only once, at construction.
         */
        private final ConfigurationValue<Integer> mNumberOfThreads = newIntConfigValue(
                "playback.aloysius.dispatcherservices.numberOfThreads",
                1);

        private final ConfigurationValue<Integer> mDefaultRetryDelayTimeInSeconds = newIntConfigValue(
                "playback.aloysius.dispatcherservices.defaultRetryDelayTimeInSeconds",
                120);

        /**
         * Upper bound on pending tasks held while offline. Any excess is evicted oldest first.
         */
        private final ConfigurationValue<Integer> mMaxReportsInMemory = newIntConfigValue(
                "playback.aloysius.dispatcherservices.maxReportsInMemory",
                30);

        public Integer getDefaultRetryDelayTimeInSeconds() {
            return mDefaultRetryDelayTimeInSeconds.getValue();
        }

        public Integer getMaxReportsInMemory() {
            return mMaxReportsInMemory.getValue();
        }

        public Integer getNumberOfThreads() {
            return mNumberOfThreads.getValue();
        }
    }

    /**
     * Invoked both on success and on permanent failure. The batch config may be null in either
     * case.
     */
    public interface ExecutionCallback {
        /**
         * Method called when a submission has completed, giving option
         * to handle the batching request in response to the record submission
         * in order to update the duration
         *
         * @param batchConfig value on which backfiller duration should be changed, may be null
         */
        void onComplete(@Nullable final BatchConfig batchConfig);
    }

    // Listens for network events and decides to execute queued tasks after a network change.
    private class NetworkListener extends ConnectionChangeListener {
        @Override
        public void onConnectionChange(final DetailedNetworkInfo previousNetworkInfo,
                                       final DetailedNetworkInfo currentNetworkInfo) {
            // Connection changes that leave the app without network access are ignored. The
            // pending tasks stay queued.
            if (!currentNetworkInfo.hasNoNetworkAccess()) {
                // If app has not been provided access to network do nothing
                // Otherwise try to execute all pending tasks
                mExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        DLog.logf("network is back, number of pending tasks: %d", mPendingTasks.size());
                        // The ConcurrentLinkedQueue iterator is weakly consistent, so tasks added
                        // during this loop may also be drained. A task that finds the network gone
                        // again re-queues itself.
                        final Iterator<Runnable> pendingTasksIterator = mPendingTasks.iterator();
                        while (pendingTasksIterator.hasNext()) {
                            mExecutorService.schedule(pendingTasksIterator.next(), 0, TimeUnit.SECONDS);
                            pendingTasksIterator.remove();
                        }
                        // If tasks were re-queued during the drain, the listener stays registered
                        // for the next change.
                        if (mPendingTasks.isEmpty()) {
                            mNetworkManager.unregisterListener(mNetworkListener);
                        }
                    }
                });
            }

        }
    }
}
