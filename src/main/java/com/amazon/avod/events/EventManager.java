package com.amazon.avod.events;

import android.content.Context;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.app.init.components.ReentrantInitializer;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.events.perf.EventManagerProfiler;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.compare.OrderBy;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Singleton;

/**
 * Class that manages processing of events into an event source. It works by having two threads: one that
 * enqueues events and another that processes events against the datasink.
 */
@Singleton
public class EventManager extends ReentrantInitializer {

    /**
     * The number of events to be queried from the DB as part of each request.
     */
    private static final int BATCH_SIZE = 200;

    @Nonnull
    public static EventManager getInstance() {
        // Holder is initialised on first access, so the singleton and its two executors are only
        // built when first requested.
        return Holder.sInstance;
    }

    /**
     * Resets the EventManager singleton between tests.
     */
    @OnlyForTesting
    public static void resetInstance() {
        // Callers that already hold the previous instance keep using it; only later getInstance
        // calls see the new one.
        Holder.sInstance = new EventManager();
    }

    /**
     * This executor is responsible for queueing events in the DB.
     */
    private final ExecutorService mQueueingExecutor;

    /**
     * This executor is responsible for processing events that have been queued in the DB.
     */
    private final ExecutorService mProcessingExecutor;

    /**
     * Handles mapping event data to their appropriate event models
     */
    private final CompositeEventModelFactory mCompositeFactory;

    /**
     * Set by setInitializationDependencies and read once by initialize, which passes it to the
     * persistence factory.
     */
    private Context mContext;

    /**
     * Null until initialize runs. Every use either checks or waits on the initialization latch
     * first.
     */
    private EventPersistance mEventPersistance;

    /**
     * Factory used to create event persistence layers.
     */
    private final PersistenceFactory mPersistenceFactory;

    /**
     * Keep track of Events which are currently being processed.
     */
    private final Set<Long> mCheckedOutEventIds = Sets.newHashSet();

    /**
     * Gates persistence access: the async paths wait on it, and the synchronous paths throw if it
     * has not completed.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Holds the singleton instance.
    */
    private static class Holder
    {
        /**
         * Volatile so that a replacement made by resetInstance is visible to other threads.
         */
        private static volatile EventManager sInstance = new EventManager();
    }

    /**
     * Default constructor
     */
    private EventManager() {
             // Each executor has one thread. Queued events keep submission order, and only one
             // processing round runs at a time. Idle threads may expire.
             this(new CompositeEventModelFactory(),
                     ExecutorBuilder
                     .newBuilderFor(EventManager.class, "QueueingThread")
                     .withFixedThreadPoolSize(1)
                     .allowCoreThreadExpiry()
                     .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                     .build(),
                     ExecutorBuilder
                     .newBuilderFor(EventManager.class, "ProcessingThread")
                     .withFixedThreadPoolSize(1)
                     .allowCoreThreadExpiry()
                     .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                     .build(),
                     new PersistenceFactory(),
                     EventManagerProfiler.getInstance());
    }

    /**
     * Constructor for testing
     *
     * @param compositeFactory the factory used to map data to its appropriate event model
     * @param queueingExecutor the executor that is responsible for queueing events
     * @param processingExecutor the executor that is responsible for processing enqueued events
     * @param persistenceFactory the factory used to create event persistence layers
     * @param profiler the profiler that records event metrics
     */
    @VisibleForTesting
    EventManager(final CompositeEventModelFactory compositeFactory,
                 final ExecutorService queueingExecutor,
                 final ExecutorService processingExecutor,
                 final PersistenceFactory persistenceFactory,
                 final EventManagerProfiler profiler) {
        mCompositeFactory = compositeFactory;
        mQueueingExecutor = queueingExecutor;
        mProcessingExecutor = processingExecutor;
        mPersistenceFactory = persistenceFactory;
        mProfiler = profiler;
    }

    /**
     * Helper method that processes an event and hands the response to the event's policy.
     */
    private void processEventInternal(final Event event) {
        // The event's policy, not the manager, decides whether the event is deleted, re-persisted
        // for retry or left alone.
        final EventResponse eventResponse = event.process(mEventPersistance);
        DLog.devf("EventManager: Processed %s event %s (id = %s); response = %s", event.getType(), event.getName(), event.getId(), eventResponse);
        event.getPolicy().onResponse(eventResponse, event, mEventPersistance);
    }

    /**
     * Adds the provided event to the queue for subsequent processing.
     */
    private void queueEventInternal(final Event event) {
        final boolean isQueued = event.queue(mEventPersistance);
        // Recorded whether or not the queue call succeeded, with the outcome passed along.
        mProfiler.onEventQueued(event.getType(), isQueued);
    }

    private EventManagerProfiler mProfiler;

    /**
     * Cleans up any event data that are stored on the device. This method performs processing
     * of events synchronously.
     */
    public void cleanUpEvents() {
        // Locks on the manager, which serialises this with run and flush submissions but not with
        // a round already running on the processing thread.
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            mEventPersistance.cleanUpEvents();
        }
    }

    /**
     * Forces processing of events with this configuration for one processing round.
     * Forced processing is disabled again afterwards and the callback, if any, is run.
     */
    public void flush(@Nonnull final BatchedEventConfig config, @Nullable final Runnable callback) {
        synchronized (this) {
            // Both runnables execute on the processing thread, around one whole round. The force
            // flag is therefore only set while that round runs, after any rounds submitted
            // earlier.
            this.run(new Runnable() {
                @Override
                public void run() {
                    DLog.logf("%s force processing of %s events", "Enabling", config.getEventType());
                    config.setForceProcess(true);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    DLog.logf("%s force processing of %s events", "Disabling", config.getEventType());
                    config.setForceProcess(false);
                    // The callback runs on the processing thread after the round has finished.
                    if (null != callback ) { callback.run(); }
                }
            });
        }
    }

    @Override
    @VisibleForTesting
    public void initialize() {
        // The persistence is assigned before the latch completes, so anything released by the
        // latch sees a non-null mEventPersistance.
        mInitializationLatch.start(120, TimeUnit.SECONDS);
        // Reads the context from setInitializationDependencies; the factory receives null if that
        // has not been called.
        this.mEventPersistance = this.mPersistenceFactory.newPersistence(mContext);
        mInitializationLatch.complete();
    }

    /**
     * Queues and processes the event data asynchronously, without waiting for
     * the next processing round.
     *
     * @param eventData the event data to process
     */
    @SafeBeforeInitialization
    public void processEventAsync(final EventData eventData) {
        Preconditions.checkNotNull(eventData);
        final Event event = mCompositeFactory.createEvent(eventData);
        // Validation happens on the caller's thread, so an unregistered type throws to the caller
        // instead of failing on the executor.
        Preconditions.checkState(event != null, "Event type %s is not recognized", eventData.getType());
        mQueueingExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // May be submitted before initialization. The queueing thread blocks here until
                // persistence exists.
                mInitializationLatch.waitOnInitializationUninterruptibly();
                // Queueing and check-out share the lock that checkOutEvents holds. A worker
                // querying at the same time either does not see the new row yet or finds its id
                // already checked out, so the event is not processed twice.
                synchronized (mCheckedOutEventIds) {
                    queueEventInternal(event);
                    mCheckedOutEventIds.add(event.getId());
                }
                // Processed outside the lock so that workers can keep checking out other events
                // meanwhile.
                processEventInternal(event);
                synchronized (mCheckedOutEventIds) {
                    // Released after the policy has acted, so a later round can pick the event up
                    // again if it was re-persisted for retry.
                    mCheckedOutEventIds.remove(event.getId());
                    DLog.devf("EventManager: Done with id %d. Checked-out: %s", event.getId(), mCheckedOutEventIds);
                }
            }
        });
    }

    /**
     * Queues the event data request on the calling thread. Requires the manager to be initialized.
     *
     * @param eventData the event data to queue
     */
    public void queueEvent(@Nonnull final EventData eventData) {
        Preconditions.checkNotNull(eventData);
        // Unlike the async variants, this throws when called before initialization instead of
        // waiting.
        mInitializationLatch.checkInitialized();
        final Event event = mCompositeFactory.createEvent(eventData);
        Preconditions.checkState(event != null, "Event type %s is not recognized", eventData.getType());
        queueEventInternal(event);
    }

    /**
     * Queues the event data request asynchronously without processing it.
     *
     * @param eventData the event data to queue
     */
    @SafeBeforeInitialization
    public void queueEventAsync(@Nonnull final EventData eventData) {
        Preconditions.checkNotNull(eventData);
        final Event event = mCompositeFactory.createEvent(eventData);
        Preconditions.checkState(event != null, "Event type %s is not recognized", eventData.getType());
        // Only queued. A later processing round fetches and processes the event.
        mQueueingExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mInitializationLatch.waitOnInitializationUninterruptibly();
                queueEventInternal(event);
            }
        });
    }

    /**
     * Registers a data sink for events.
     *
     * @param type the type of event for which this data sink handles.
     * @param factory the factory used to create the event
     */
    @SafeBeforeInitialization
    public void registerEventType(@Nonnull final EventType type,
                                  @Nonnull final EventModelFactory factory) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(factory);

        // Safe before initialization. Until a type is registered, createEvent returns null for it
        // and the queue methods fail their state check.
        mCompositeFactory.registerEventType(type, factory);
    }

    /**
     * Runs the current event queue with no pre- or post-processing tasks.
     */
    @SafeBeforeInitialization
    public void run() {
        synchronized(this) {
            run(/* pre */NOOP_RUNNABLE,/* post */NOOP_RUNNABLE);
        }
    }

    private static final Runnable NOOP_RUNNABLE = new Runnable() {
        @Override public void run() { }
    };

    /**
     * Runs the current event queue, executing pre-process and post-process
     * Runnables before and after each execution round. Multiple executions
     * of this, if they occur, might not execute on the same threads. Therefore,
     * it is expected that tasks would sequence themselves such that thread
     * contention issues were avoided.
     */
    @SafeBeforeInitialization
    public void run(@Nonnull final Runnable pre, @Nonnull final Runnable post) {
        synchronized(this) {
            DLog.logf("EventManager: processing events...");
            // Each call submits a separate round. Rounds run one after another, in submission
            // order, on the single processing thread.
            mProcessingExecutor.execute(new EventManagerWorker(pre, post));
        }
    }

    /**
     * Sets initialization dependencies.
     *
     * @param context the android context
     */
    public void setInitializationDependencies(@Nonnull final Context context) {
        mDependenciesLatch.start(30, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        // Completes the dependency step that initialize relies on for a non-null context.
        mDependenciesLatch.complete();
    }

    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * Factory used to create event persistence layers.
     */
    @VisibleForTesting
    static class PersistenceFactory {

        /**
         * Constructs a new EventPersistence.
         *
         * @return the new EventPersistence
         */
        public EventPersistance newPersistence(final Context context) {
            // Each call creates a new persistence backed by the given context.
            return new DBEventPersistance(context);
        }
    }

    /**
     * EventManagerWorker runs all the processing for the EventManager class.
     */
    private class EventManagerWorker implements Runnable {
        private final Runnable mPreProcessTask;
        private final Runnable mPostProcessTask;

        public EventManagerWorker(@Nonnull final Runnable pre, final Runnable post) {
            // Null tasks are rejected here, on the submitting thread, rather than when the round
            // runs.
            mPreProcessTask = Preconditions.checkNotNull(pre, "preProcessTask");
            mPostProcessTask = Preconditions.checkNotNull(post, "postProcessTask");
        }

        /**
         * Gets the events to be processed and checks them out, skipping any that are
         * already checked out.
         *
         * @param request the request that identifies the events to checkout
         * @return the list of events checked out, or <code>null</code> if the persistence returned none.
         */
        private List<EventData> checkOutEvents(final EventQueryRequest request) {
            // The query and the filtering run under one lock, so two threads cannot check out the
            // same id.
            synchronized (mCheckedOutEventIds) {
                final List<EventData> checkedOutEvents =
                        mEventPersistance.getEvents(request);
                if (checkedOutEvents == null) {
                    return null;
                }
                final Iterator<EventData> eventItr = checkedOutEvents.iterator();
                while (eventItr.hasNext()) {
                    final long id = eventItr.next().getId();

                    if (mCheckedOutEventIds.contains(id)) {
                        // An id already checked out elsewhere is dropped from this batch and left
                        // for its holder to release. If every row is dropped, the list comes back
                        // empty and processPriority ends this priority for the round.
                        eventItr.remove();
                    }
                    // Adding an id that is already present changes nothing, so only newly
                    // checked-out ids grow the set.
                    mCheckedOutEventIds.add(id);
                }
                DLog.devf("EventManager: Checked-out: %s", mCheckedOutEventIds);
                return checkedOutEvents;
            }
        }

        /**
         * Build and return the Event Query Request
         *
         * @return the resultant EventQueryRequest
         */
        private EventQueryRequest getRequest(final EventPriority priority, final long lastProcessedId) {
            // Pages by id rather than offset. Rows deleted or re-persisted during the round do not
            // shift the window, and rows whose id stays the same are not fetched twice in one
            // round.
            return EventQueryRequestBuilder.start()
                    .addPriorityMatch(priority)
                    .addIsProcessedMatch(false)
                    .addMatch(EventQueryRequest.Fields.ID, EventQueryRequest.MatchType.GREATER, String.valueOf(lastProcessedId))
                    .addOrderBy(new OrderBy(EventQueryRequest.Fields.ID, OrderBy.Direction.ASC))
                    .setLimit(0, BATCH_SIZE)
                    .build();
        }

        /** Process an individual data event, returning whether we successfully
         * processed anything or not.
         * @return true if we processed anything, false otherwise */
        private boolean processEventData(final EventData eventData) {
            final Event event = mCompositeFactory.createEvent(eventData);
            if (event != null) {
                processEventInternal(event);
                return true;
            }
            return false;
        }

        /** Process all {@link EventData}s at the given priority level. */
        private void processPriority(final EventPriority priority) {
            // Starting at -1 makes the first query include every id from 0 upward.
            long lastProcessedId = -1;
            List<EventData> checkedOutEvents = checkOutEvents(getRequest(priority, lastProcessedId));
            while(checkedOutEvents != null && checkedOutEvents.size() > 0) {
                // We have some events, so keep it going
                DLog.devf("EventManager: Processing [%s] events, batch starting with id = %d containing %d events.", priority, checkedOutEvents.get(0).getId(), checkedOutEvents.size());
                // The batch is sorted by ascending id, so the maximum is its last id. For a batch
                // with ids 5, 9 and 12, the next query asks for ids above 12.
                lastProcessedId = -1;
                for(final EventData eventData : checkedOutEvents) {
                    // The result is ignored. Rows of unregistered types are skipped but still
                    // advance lastProcessedId, so they cannot stall the loop.
                    processEventData(eventData);
                    lastProcessedId = Math.max(lastProcessedId, eventData.getId());
                }
                // Ids are released only after the whole batch is done, not one event at a time.
                releaseProcessedEvents(checkedOutEvents);
                checkedOutEvents = checkOutEvents(getRequest(priority, lastProcessedId));
            }
            DLog.devf("EventManager: Processing [%s] events - done.", priority);
        }

        private void releaseProcessedEvents(final List<EventData> toRemove) {
            synchronized (mCheckedOutEventIds) {
                for (final EventData processedEvent : toRemove) {
                    mCheckedOutEventIds.remove(processedEvent.getId());
                }
                DLog.devf("EventManager: Checked-out: %s", mCheckedOutEventIds);
            }
        }

        @Override
        public void run() {
            EventManager.this.mInitializationLatch.waitOnInitializationUninterruptibly();
            mPreProcessTask.run();
            // Priorities are handled in enum declaration order, and each is drained completely
            // before the next begins.
            for (final EventPriority priority : EventPriority.values()) {
                processPriority(priority);
            }
            mPostProcessTask.run();
            // Profiler data is submitted once per round, after the post task.
            mProfiler.submit();
            DLog.logf("EventManager: processing complete");
        }
    }
}
