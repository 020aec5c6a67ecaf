/*
 * Queues error and page-load reports for Insights on a background executor, so callers return at
 * once. The constructor first submits a task that waits on the initialization latch and then
 * registers the event factory with the event manager. With the default single-thread executor,
 * report tasks submitted later run behind that task, so none reaches the factory before initialize
 * has run and registration is done. Each report builds an immutable map of fields on the caller's
 * thread. A task then checks the config when it runs and either queues an event built by the
 * factory or logs why the report was dropped.
 */
package com.amazon.avod.insights;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.amazon.avod.core.BorgFailureDetails;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports error and page load events to Insights on a background executor.
 */
public class InsightsEventReporter {

    /**
     * Started and completed by initialize and awaited by the registration task; it is the only
     * link between the caller's thread and the executor thread.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Runs the registration task and every report task; with one thread they run in the order they
     * were submitted.
     */
    private final ExecutorService mReportEventExecutor;
    private final EventManager mEventManager;
    private final InsightsEventFactory mEventFactory;
    private final InsightsConfig mConfig;

    /**
     * Used only by SingletonHolder, and wires the default collaborators into the test constructor.
     */
    private InsightsEventReporter() {
        this(Executors.newSingleThreadExecutor(),
                EventManager.getInstance(),
                new InsightsEventFactory(),
                InsightsConfig.getInstance());
    }

    /**
     * Each argument is checked with checkNotNull, so a null throws NullPointerException before any
     * task is submitted.
     */
    @VisibleForTesting
    InsightsEventReporter(@Nonnull final ExecutorService executor,
                          @Nonnull final EventManager eventManager,
                          @Nonnull final InsightsEventFactory factory,
                          @Nonnull final InsightsConfig config) {
        mReportEventExecutor = Preconditions.checkNotNull(executor, "reportEventExecutor");
        mEventManager = Preconditions.checkNotNull(eventManager, "eventManager");
        mEventFactory = Preconditions.checkNotNull(factory, "eventFactory");
        mConfig = Preconditions.checkNotNull(config, "config");

        // Submitted here, before the instance is returned, so it is always the first task in the
        // executor's queue.
        mReportEventExecutor.execute(new RegisterFactoryAfterInitialization());
    }

    /**
     * The holder class is loaded on the first call, so the instance and its executor are created
     * lazily, with thread safety from JVM class initialization.
     */
    public static InsightsEventReporter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The factory is initialized on the caller's thread between start and complete, so
     * registration cannot happen until the factory has its context; a 5-second bound is passed to
     * the latch.
     */
    public void initialize(final @Nonnull Context context) {
        mInitializationLatch.start(5, TimeUnit.SECONDS);
        mEventFactory.initialize(context);
        mInitializationLatch.complete();
    }

    /**
     * The event tag is "actionGroup:errorCode", for example actionGroup "Home" and errorCode "E42"
     * give "Home:E42".
     */
    public void reportError(@Nonnull final String errorCode,
                            @Nonnull final String actionGroup,
                            @Nonnull final String logTag,
                            @Nullable final String titleId,
                            @Nullable final BorgFailureDetails failureDetails) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        Preconditions.checkNotNull(actionGroup, "actionGroup");
        Preconditions.checkNotNull(logTag, "logTag");

        // Guava's builder throws on null values, which is why the optional fields below are added
        // only when present.
        ImmutableMap.Builder<String, Object> additionalData = ImmutableMap.builder();
        additionalData.put("errorCode", errorCode);
        additionalData.put("actionGroup", actionGroup);
        additionalData.put("logTag", logTag);

        // A null titleId leaves the key out rather than storing null.
        if (titleId != null) {
            additionalData.put("titleId", titleId);
        }

        if (failureDetails != null) {
            InsightsEventFactory.putIfPresent(additionalData, "requestId", failureDetails.getRequestId());
            InsightsEventFactory.putIfPresent(additionalData, "errorId", failureDetails.getErrorId());
            InsightsEventFactory.putIfPresent(additionalData, "exception", failureDetails.getExceptionClassName());
            InsightsEventFactory.putIfPresent(additionalData, "errorMessage", failureDetails.getErrorMessage());
            InsightsEventFactory.putIfPresent(additionalData, "atomSourceFailures", failureDetails.getAtomSourceFailureMap());
        }

        // The map is built before submission, so the task gets an immutable snapshot of the
        // report.
        mReportEventExecutor.execute(
                new CreateAndQueueEvent(InsightsEventType.ERROR, String.format("%s:%s", actionGroup, errorCode), additionalData.build()));
    }

    /**
     * No explicit null checks here; a null required string fails with NullPointerException at the
     * builder's put. The tag is the activity name, and loadTimeMs is boxed into the map as a Long.
     */
    public void reportPageLoad(@Nonnull final String appStartType,
                               @Nonnull final String activity,
                               @Nonnull final String loadEventType,
                               @Nonnull final String appState,
                               @Nonnull final String activityState,
                               @Nonnull final String edgeCacheState,
                               @Nullable final String cacheHitStatus,
                               @Nonnegative final long loadTimeMs) {

        ImmutableMap.Builder<String, Object> additionalData = ImmutableMap.builder();
        additionalData.put("appStartType", appStartType);
        additionalData.put("activity", activity);
        additionalData.put("loadEventType", loadEventType);
        additionalData.put("appState", appState);
        additionalData.put("activityState", activityState);
        additionalData.put("edgeCacheState", edgeCacheState);
        additionalData.put("loadTimeMillis", loadTimeMs);

        if (cacheHitStatus != null) {
            additionalData.put("cacheHitStatus", cacheHitStatus);
        }

        mReportEventExecutor.execute(new CreateAndQueueEvent(InsightsEventType.PAGE_LOAD, activity, additionalData.build()));
    }

    /**
     * Lazy-holder singleton.
     */
    private static class SingletonHolder {
        private static final InsightsEventReporter INSTANCE = new InsightsEventReporter();
    }

    // Registers the insights event factory once initialization has completed.
    private class RegisterFactoryAfterInitialization implements Runnable {
        @Override
        public void run() {
            // Blocks the executor thread, and every task queued behind it, until initialize
            // completes the latch.
            mInitializationLatch.waitOnInitializationUninterruptibly();

            // The same factory serves both single and batched Insights event types.
            mEventManager.registerEventType(EventType.INSIGHTS, mEventFactory);
            mEventManager.registerEventType(EventType.INSIGHTS_BATCH, mEventFactory);
        }
    }

    private class CreateAndQueueEvent implements Runnable {

        private final @Nonnull InsightsEventType mLogType;
        private final @Nonnull String mTag;
        private final Map<String, Object> mAdditionalData;
        /**
         * Taken when the report is made, not when the task runs, so a delay behind registration
         * does not shift the event's time.
         */
        private final long mCreationTime;

        CreateAndQueueEvent(@Nonnull final InsightsEventType type,
                            @Nonnull final String tag,
                            final Map<String, Object> additionalData) {
            mLogType = Preconditions.checkNotNull(type, "logType");
            mTag = Preconditions.checkNotNull(tag, "tag");
            mAdditionalData = Preconditions.checkNotNull(additionalData, "additionalData");
            mCreationTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            // The config is read at run time, so a change between the report and the run decides
            // whether the event is sent.
            if (mConfig.isReportingEnabled() && mConfig.isLogTypeEnabled(mLogType)) {
                mEventManager.queueEventAsync(mEventFactory.createLogEventData(mLogType, mTag, mAdditionalData, mCreationTime));
            } else {
                // When reporting is enabled, the only failing condition left is the per-type
                // check, and the message names that cause.
                DLog.logf("Insights: Ignoring reporting %s event to Insights for %s because %s",
                        mLogType.getName(), mTag, mConfig.isReportingEnabled() ? "the event is blacklisted" : "reporting is disabled.");
            }
        }

    }
}
