package com.amazon.avod.media.events;

import android.database.sqlite.SQLiteBlobTooBigException;
import android.support.annotation.VisibleForTesting;

import com.amazon.avod.media.events.clientapi.BatchConfig;
import com.amazon.avod.media.events.dao.MediaReportDAO;
import com.amazon.avod.media.events.dao.MediaReportRecord;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Bridges the event queue and a {@link MediaReportDAO} by carefully moving events from the former one to the latter
 * according to configured schedules, or on demand via {@link #flush()}.
 */
public class MediaEventDispatcher implements MediaEventQueueListener {
    /**
     * Payload size, in bytes, from which a record is considered too large for an Android database row.
     */
    private static final long ANDROID_DB_RECORD_MAX_SIZE = 1992294L;

    /** The events pending dispatch */
    private final MediaEventQueue mMediaEventQueue;

    /** Access to record persistency */
    private final MediaReportDAO mMediaReportDAO;

    /** Access to network dispatching services */
    private final MediaReportDispatcherServices mMediaReportDispatcherServices;

    /** The pool of threads on which tasks shall be executed */
    private final ScheduledExecutorService mScheduledExecutorService;

    /** The lock used to control dispatching queue operations (to avoid e.g. removing a record that is in-flight) */
    private final Lock mQueueOperationsLock;

    /** Currently attached {@link BatchDispatcherListener}s */
    private Set<BatchDispatcherListener> mBatchListeners;

    /** The current batch settings, if any already received */
    private BatchConfig mBatchConfig;

    /** Ids of records being dispatched */
    private final NavigableSet<Long> mRecordsInFlight;

    /** The current periodic dispatching job, if any */
    private ScheduledFuture<?> mNextPeriodExecution;

    /** A reporter with which to log QOS data */
    private PlaybackEventReporter mPlaybackEventReporter;

    /** Aloysius configuration */
    private final AloysiusConfig mAloysiusConfig;

    /** Executor on which queue and database work runs */
    private final Executor mExecutor;

    /**
     * Listener for the {@link AloysiusCyclicEventMasterController} to restart the periodic timer when cyclic event
     * reporting becomes enabled.
     */
    private final AloysiusCyclicEventMasterController.AloysiusCyclicEventMasterListener mCyclicEventMasterListener =
            new AloysiusCyclicEventMasterController.AloysiusCyclicEventMasterListener() {
        // Only the transition to enabled reschedules; disabling leaves any pending trigger alone,
        // and setPeriodicDispatchTrigger itself refuses to schedule while reporting is disabled.
        @Override
        public void masterCyclicReporterStatusChanged(final boolean enabled) {
            if (enabled) {
                setPeriodicDispatchTrigger();
            }
        }
    };

    /**
     * DI-ready Constructor
     *
     * @param mediaEventQueue the queue containing the {@link com.amazon.avod.media.events.model.MediaEvent}
     * to persist in records
     * @param mediaReportDAO the DAO to persist records to
     * @param mediaReportDispatcherServices the network dispatcher
     * @param scheduledExecutorService the service that will run dispatching tasks
     * @param reporterFactory factory for reporters that publish the QOS metrics
     */
    @Inject
    public MediaEventDispatcher(
            @Nonnull final MediaEventQueue mediaEventQueue,
            @Nonnull final MediaReportDAO mediaReportDAO,
            @Nonnull final MediaReportDispatcherServices mediaReportDispatcherServices,
            @Nonnull final ScheduledExecutorService scheduledExecutorService,
            @Nonnull final QosEventReporterFactory reporterFactory) {
        // A pool size of one means queue and database tasks posted by bootstrap, flush and
        // newEvent run one at a time, in the order they were posted.
        this(mediaEventQueue, mediaReportDAO, mediaReportDispatcherServices, scheduledExecutorService, reporterFactory,
                AloysiusConfig.getInstance(), ScheduledExecutorBuilder.newBuilderFor(MediaEventDispatcher.class)
                    .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                    .withFixedThreadPoolSize(1)
                    .build());
    }

    /**
     * Injectability Constructor containing dependencies that should not be done as part of DI, namely
     * reading the live application configuration.
     *
     * @param mediaEventQueue the queue containing the {@link com.amazon.avod.media.events.model.MediaEvent}
     * to persist in records
     * @param mediaReportDAO the DAO to persist records to
     * @param mediaReportDispatcherServices the network dispatcher
     * @param scheduledExecutorService the service that will run dispatching tasks
     * @param reporterFactory factory for reporters that publish the QOS metrics
     * @param aloysiusConfig config read at class instantiation, set aside for testability
     * @param executor executor on which queue and database work runs
     */
    @VisibleForTesting
    MediaEventDispatcher(
            @Nonnull final MediaEventQueue mediaEventQueue,
            @Nonnull final MediaReportDAO mediaReportDAO,
            @Nonnull final MediaReportDispatcherServices mediaReportDispatcherServices,
            @Nonnull final ScheduledExecutorService scheduledExecutorService,
            @Nonnull final QosEventReporterFactory reporterFactory,
            @Nonnull final AloysiusConfig aloysiusConfig,
            @Nonnull final Executor executor) {
        this.mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        this.mMediaReportDAO = Preconditions.checkNotNull(mediaReportDAO, "mediaReportDAO");
        this.mMediaReportDispatcherServices = Preconditions.checkNotNull(mediaReportDispatcherServices,
                "mediaReportDispatcherServices");
        this.mScheduledExecutorService = Preconditions.checkNotNull(scheduledExecutorService,
                "scheduledExecutorService");
        // Must stay reentrant: serializeEventsAndDispatch holds this lock while calling
        // cancelPeriodicDispatchTrigger, sanitizeRecordsAndDispatchNOldest and dispatch, and each
        // of them locks it again.
        this.mQueueOperationsLock = new ReentrantLock();
        // Concurrent because listeners are added and removed without the lock while
        // notifyListeners iterates.
        this.mBatchListeners = Sets.newConcurrentHashSet();
        this.mPlaybackEventReporter = Preconditions.checkNotNull(reporterFactory, "reporterFactory")
                .newStandaloneEventReporter(null);
        // A plain TreeSet, so it is only read or changed while mQueueOperationsLock is held.
        mRecordsInFlight = Sets.newTreeSet();
        mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
    }

    /**
     * This cancels any attempt to dispatch a batch that is "pending", i.e. accepted and scheduled to be launched at
     * the end of the current time period. Calling this method is useless if there are no such pending instance.
     *
     * The cancellation does not interrupt an already started and running instance.
     */
    private void cancelPeriodicDispatchTrigger() {
        try {
            mQueueOperationsLock.lock();

            if (mNextPeriodExecution != null) {
                // false lets a flush that is already running finish.
                mNextPeriodExecution.cancel(false);
                mNextPeriodExecution = null;
            }
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    /**
     * Create a payload from one or more events.
     *
     * @param events the events to serialize
     * @return a Json array, i.e. a String of the form [ (serialized event),* ] ready for dispatch
     */
    private String createMediaReportPayload(final List<String> events) {
        // Payloads are joined as-is without escaping, so each must already be JSON. Example:
        // {"a":1} and {"b":2} give [{"a":1},{"b":2}]; an empty list gives [].
        return String.format("[%s]", Joiner.on(",").join(events));
    }

    /**
     * Create a record from one or more events.
     *
     * @param appInstanceId the application instance identifier that was used to create the events
     * @param events the events to serialize
     * @return a record to be stored in the database
     */
    private MediaReportRecord createMediaReportRecord(final String appInstanceId,
            final List<MediaEventQueue.PersistentMediaEvent> events) {
        final List<String> mediaEventPayloads = getEventPayloads(events);
        final String mediaReportPayload = createMediaReportPayload(mediaEventPayloads);

        return new MediaReportRecord(appInstanceId, mediaReportPayload);
    }

    /**
     * Marks a record as in flight and passes it down to be dispatched. The record's events are inflated lazily, and
     * the record is removed from the DB through a {@link RemoveFromDB} callback.
     *
     * @param appInstanceId the application instance ID associated with the record to send
     * @param recordId the id of the record to be dispatched.
     */
    private void dispatch(final String appInstanceId, final long recordId) {
        try {
            validateDBOperationsRunOnThreadPool();
            mQueueOperationsLock.lock();
            // The id is marked before the record is handed over, so sanitizing neither purges nor
            // re-dispatches it; only RemoveFromDB.onComplete clears the mark.
            mRecordsInFlight.add(recordId);

            // The same callback fills both callback parameters, so whichever one is invoked
            // deletes the record and clears its in-flight mark.
            final RemoveFromDB removeFromDB = new RemoveFromDB(recordId);
            // Only the id is passed; the payload is read when the services call inflate.
            mMediaReportDispatcherServices.dispatch(appInstanceId, new RecordInflator(recordId),
                    removeFromDB, removeFromDB);
        } finally {
            mQueueOperationsLock.unlock();
        }

    }

    /**
     * @return the ids of all the records in the DB
     */
    private NavigableSet<Long> getAllRecordIds() {
        // Sorted ascending, so callers treat the lowest ids as the oldest records.
        return Sets.newTreeSet(mMediaReportDAO.getAllIds());
    }

    /**
     * @return the Ids of all the records in the DB that are not being dispatched.
     */
    private NavigableSet<Long> getAllRecordIdsNotInFlight() {
        try {
            validateDBOperationsRunOnThreadPool();
            mQueueOperationsLock.lock();

            final NavigableSet<Long> records = getAllRecordIds();
            // In-flight records are excluded so they are neither purged nor dispatched twice.
            records.removeAll(mRecordsInFlight);
            return records;
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    /**
     * Extract a list of serialized events from a list of structured events.
     * @param events the events as a structured list
     * @return a list of serialized events, each being itself a Json entity
     */
    private List<String> getEventPayloads(final List<MediaEventQueue.PersistentMediaEvent> events) {
        final List<String> serializedEvents = Lists.newLinkedList();

        for (final MediaEventQueue.PersistentMediaEvent event : events) {
            serializedEvents.add(event.getPayload());
        }

        return serializedEvents;
    }

    /**
     * Deserialize the event contained in a serialized batch of {@link MediaEvent events}.
     * @param batchPayload a serialized batch of {@link MediaEvent events}
     * @return a list of serialized events
     * @throws JSONException if the batch is not properly formed as a Json list
     */
    private static List<String> getEventsFromPayload(final String batchPayload) throws JSONException {
        final JSONArray events = new JSONArray(batchPayload);
        final List<String> result = Lists.newLinkedList();

        for (int i = 0; i < events.length(); ++i) {
            // Objects are re-serialized; a string element comes back without its quotes. Example:
            // [{"a":1},2] gives {"a":1} and 2.
            result.add(events.get(i).toString());
        }

        return result;
    }

    /**
     * Deserialize the event payloads contained in a record.
     * @param recordId the id of the record to inflate
     * @return a list of serialized events, or null if the record is no longer in the database.
     * @throws JSONException if deserialization error occurs
     */
    @Nullable
    private List<String> getEventsFromRecord(final long recordId) throws JSONException {
        try {
            validateDBOperationsRunOnThreadPool();
            mQueueOperationsLock.lock();
            // Can be null when the DB was cleared after dispatch, for example after an oversized
            // row.
            final MediaReportRecord record = mMediaReportDAO.getById(recordId);
            if (record != null) {
                return getEventsFromPayload(record.getPayload());
            }
            DLog.errorf("Unexpected missing record %s in database.", Long.toString(recordId));
            return null;
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    /**
     * Retrieve record ids for a given set of record identifiers, which ordering is defined by its natural ordering.
     *
     * @param records a set of record identifiers to consider
     * @param limit the maximum number of ids to return
     * @return a collection of ids in the natural ordering
     */
    @VisibleForTesting
    static List<Long> getNOldestRecordsToDispatch(final NavigableSet<Long> records, final int limit) {
        // Example: {3, 5, 9, 12} with limit 2 gives [3, 5]. A limit above the size returns every
        // id, and a negative limit makes Iterables.limit throw.
        return Lists.newArrayList(Iterables.limit(records, limit));
    }

    /**
     * Deduce the list of records that need to be cleaned up in the database, given a maximum capacity for remaining
     * records.
     *
     * @param records a sorted set of known records ids
     * @param maxRemainingRecords the capacity of the DB (the newest records up to this count are kept)
     * @return a list of ordered record ids that do not fit in the given constraints
     */
    @VisibleForTesting
    static List<Long> getObsoleteRecordsToSanitizeDB(final NavigableSet<Long> records, final int maxRemainingRecords) {
        // Example: ids 1..10 with 4 allowed purge the six oldest, 1..6. If the allowance is at
        // least the size, nothing is purged. A negative allowance makes the limit exceed the size,
        // so every id is purged.
        final int maxRecords = Math.min(maxRemainingRecords, records.size());
        return Lists.newArrayList(Iterables.limit(records, records.size() - maxRecords));
    }

    /**
     * Extract the sequences identifiers for events.
     * @param mediaEventQueue the list of which the sequences identifiers shall be extracted
     * @return a list of sequence identifiers
     */
    private List<Long> getSequenceIds(final List<MediaEventQueue.PersistentMediaEvent> mediaEventQueue) {
        final List<Long> sequences = Lists.newArrayList();

        for (final MediaEventQueue.PersistentMediaEvent event : mediaEventQueue) {
            sequences.add(event.getSequence());
        }

        return sequences;
    }

    /**
     * Notifies all {@link BatchDispatcherListener}s that a new batch of events is ready for dispatch.
     */
    private void notifyListeners() {
        // The concurrent set's iterator tolerates listeners being added or removed during
        // notification.
        for (final BatchDispatcherListener listener : mBatchListeners) {
            listener.onNewBatchCreated();
        }
    }

    /**
     * Report informational metrics
     */
    private void reportInfo(final String note, final String subtype) {
        DLog.warnf(note);
        // Besides the log, the note is sent as an Information QOS metric tagged with the given
        // subtype.
        mPlaybackEventReporter.reportMetric(new MetricsBuilder()
                .eventType(QOSEventName.Information.toString())
                .eventSubtype(subtype)
                .note(note));
    }

    /**
     * Remove obsolete records and dispatch oldest ones to keep capacity in the DB and limit network calls to the
     * right amount.
     */
    private void sanitizeRecordsAndDispatchNOldest() {
        try {
            validateDBOperationsRunOnThreadPool();
            mQueueOperationsLock.lock();

            // Only records not in flight are counted against the DB capacity, so ids being sent
            // are never purged here.
            final NavigableSet<Long> allRecordIdsNotInFlight = getAllRecordIdsNotInFlight();

            // sanitize DB if needed
            final List<Long> recordIdsToPurge = getObsoleteRecordsToSanitizeDB(allRecordIdsNotInFlight,
                    AloysiusConfig.getInstance().getMaxRecordsAllowedInDB());

            if (recordIdsToPurge.size() > 0) {
                reportInfo(String.format(Locale.US, "deleting %d Aloysius records during runtime",
                        recordIdsToPurge.size()), "AloysiusDroppedRecord");
            }

            for (final long recordId : recordIdsToPurge) {
                mMediaReportDAO.remove(recordId);
            }

            // dispatch up to N oldest batches according to batch configuration
            final NavigableSet<Long> recordsToDispatch = getAllRecordIdsNotInFlight();
            final List<Long> recordsToDispatchList = getNOldestRecordsToDispatch(recordsToDispatch,
                    AloysiusConfig.getInstance().getMaxRecordsToSendPerDispatch());

            for (final long id : recordsToDispatchList) {
                try {
                    final MediaReportRecord record = mMediaReportDAO.getById(id);
                    if (record != null) {
                        // dispatch locks again; this works because the lock is reentrant.
                        dispatch(record.getAppInstanceId(), record.getId());
                    }
                } catch (final SQLiteBlobTooBigException | IllegalStateException e) {
                    // Reading an oversized row can throw. Unless dropping is enabled, the row
                    // stays and the next pass fails on it again. After a clear, the remaining ids
                    // read as null and are skipped.
                    if (mAloysiusConfig.shouldDropDatabaseOnGiantRow()) {
                        mMediaReportDAO.clear();

                        // Add metrics indicating why the database had to be emptied
                        reportInfo(e.getMessage(), "AloysiusRecordDroppedOversized");
                    }
                }
            }
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    /**
     * Serialize an input list of {@link PersistentMediaEvent} into a single database record and delete these events
     * from the media event queue. Serialization includes Json encoding and compaction of the events to a single
     * activity.
     *
     * @param appInstanceId
     *            the application instance identifier to which these events should be associated.
     * @param events
     *            the list of events to serialize
     */
    private void serializeEventsAndDispatch(@Nonnull final String appInstanceId,
            final List<MediaEventQueue.PersistentMediaEvent> events) {
        // As it does not make any sense to serialize an empty list, we simply do nothing in that case.
        if (events.size() <= 0) {
            // An empty list returns before any lock is taken or any timer change, so the periodic
            // trigger is left as it was.
            return;
        }

        Preconditions.checkNotNull(appInstanceId, "appInstanceId");

        try {
            for (final MediaEventQueue.PersistentMediaEvent event : events) {
                Preconditions2.checkArgumentWeakly(appInstanceId.equalsIgnoreCase(event.getAppInstanceId()),
                        "Attempted to add event with appinstanceid %s to batch with appinstanceid %s",
                        event.getAppInstanceId(), appInstanceId);
            }

            boolean insertRecordIntoDatabase = true;

            validateDBOperationsRunOnThreadPool();
            mQueueOperationsLock.lock();

            // The pending flush is cancelled while this batch is built, and the finally block
            // re-arms it, so the period restarts after every batch.
            cancelPeriodicDispatchTrigger();

            final MediaReportRecord record = createMediaReportRecord(appInstanceId, events);

            if (mAloysiusConfig.shouldDropGiantRowsInsteadOfInserting()) {
                final String payload = record.getPayload();
                // The limit is compared with UTF-8 bytes, not characters. Example: 1,000,000
                // two-byte characters make 2,000,000 bytes, which is at least 1,992,294, so the
                // record is dropped.
                final int payloadSize = payload.getBytes(Charset.forName("UTF-8")).length;
                if (payloadSize >= ANDROID_DB_RECORD_MAX_SIZE) {
                    final StringBuilder eventInformation = new StringBuilder();

                    // We should not proceed with the insertion of the payload. Collect some data to describe the size
                    // offenders
                    for (final MediaEventQueue.PersistentMediaEvent event: events) {
                        eventInformation.append(event.getEventType());
                        eventInformation.append(':');
                        // This is a character count per event, not the byte size checked above.
                        eventInformation.append(event.getPayload().length());
                        eventInformation.append(',');
                    }

                    reportInfo(eventInformation.toString(), "AloysiusRecordInsertOversized");
                    // The events are still removed from the queue below, so an oversized batch is
                    // dropped for good and only the metric records it.
                    insertRecordIntoDatabase = false;
                }
            }

            if (insertRecordIntoDatabase) {
                mMediaReportDAO.insert(record);
            }

            // Removal comes after the insert, so if insert throws, the events remain queued for a
            // later attempt.
            mMediaEventQueue.remove(appInstanceId, getSequenceIds(events));

            notifyListeners();
            sanitizeRecordsAndDispatchNOldest();

        } finally {
            mQueueOperationsLock.unlock();
            // Runs after the unlock and even when an exception propagates; the method takes the
            // lock itself.
            setPeriodicDispatchTrigger();

        }
    }

    /**
     * This schedules a flush of the queue at the end of the current time period defined by
     * {@link BatchConfig#getPeriod()} of {@link #mBatchConfig}, replacing any pending one.
     *
     * Does nothing if no {@link BatchConfig} has been received yet or if cyclic event reporting is disabled.
     */
    private void setPeriodicDispatchTrigger() {
        try {
            mQueueOperationsLock.lock();

            // With no config there is no period, so nothing is scheduled; setBatchConfig arms the
            // first trigger.
            if (mBatchConfig == null) {
                return;
            }

            if (!AloysiusCyclicEventMasterController.getInstance().isEnabled()) {
                return;
            }

            // Replaces any pending trigger, so at most one periodic flush is ever scheduled.
            if (mNextPeriodExecution != null) {
                mNextPeriodExecution.cancel(false);
            }

            mNextPeriodExecution = mScheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    // flush only posts to mExecutor, so the scheduler thread does no database
                    // work.
                    flush();
                }
            }, mBatchConfig.getPeriod(), TimeUnit.MILLISECONDS);

        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    /**
     * Registers for cyclic reporting changes, then, on the worker thread, cleans up the database, drains the persisted
     * events and hooks up to the queue.
     */
    public void bootstrap(final String appInstanceId) {

        // Registered before the worker task runs, so enabling can re-arm the timer at any point.
        AloysiusCyclicEventMasterController.getInstance().registerListener(mCyclicEventMasterListener);

        final MediaEventDispatcher mediaEventDispatcher = this;

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                validateDBOperationsRunOnThreadPool();

                mQueueOperationsLock.lock();
                try {
                    // clean DB
                    sanitizeRecordsAndDispatchNOldest();

                    if (mAloysiusConfig.shouldDeleteOversizedEventDB()) {
                        // This count includes events with a null appInstanceId, which size()
                        // leaves out.
                        long count = mMediaEventQueue.sizeIncludingNullAppInstanceId();
                        DLog.logf("aloysius bootstrap: total count on disk: %d", count);
                        reportInfo(String.valueOf(count), "AloysiusBootstrapTotalEvents");

                        final int recordCountBeforeCleanup = getAllRecordIds().size();
                        reportInfo(String.valueOf(recordCountBeforeCleanup), "AloysiusBootstrapTotalRecords");

                        // Exceeding the limit clears every stored event, not just the excess;
                        // count becomes the number actually deleted.
                        if (count > mAloysiusConfig.getMaxEventsToLoadAtBootstrap()) {
                            count = mMediaEventQueue.clear();
                            reportInfo(String.valueOf(count), "AloysiusBootstrapDroppedEvents");
                            DLog.logf("aloysius bootstrap: dropped: %d", count);
                        }
                    }

                    // group the events by appinstanceid, in insertion order, and dispatch them
                    final LinkedListMultimap<String, MediaEventQueue.PersistentMediaEvent> eventsMap =
                            LinkedListMultimap.create();

                    for (final MediaEventQueue.PersistentMediaEvent event : mMediaEventQueue.bootstrap()) {
                        eventsMap.put(event.getAppInstanceId(), event);
                    }

                    for (final String eventAppInstanceId : eventsMap.keySet()) {
                        final List<MediaEventQueue.PersistentMediaEvent> events = eventsMap.get(eventAppInstanceId);
                        DLog.logf("aloysius bootstrap: draining queue events, appInstanceId: %s, events: %d",
                                eventAppInstanceId, events.size());

                        serializeEventsAndDispatch(eventAppInstanceId, events);
                    }

                    // Initialize and hookup to the queue
                    mMediaEventQueue.setMediaEventQueueListener(mediaEventDispatcher);
                    mMediaEventQueue.setAppInstanceId(appInstanceId);
                } finally {
                    mQueueOperationsLock.unlock();
                }
            }
        });
    }

    /**
     * Asynchronously serializes and dispatches all the events currently held by the queue, if any.
     */
    public void flush() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    validateDBOperationsRunOnThreadPool();
                    mQueueOperationsLock.lock();
                    // size() leaves out null-appInstanceId events. The whole batch takes the first
                    // event's appInstanceId, and the other events are checked against it.
                    final List<MediaEventQueue.PersistentMediaEvent> events = mMediaEventQueue.peek(mMediaEventQueue.size());

                    if (!events.isEmpty()) {
                        serializeEventsAndDispatch(events.get(0).getAppInstanceId(), events);
                    }
                } finally {
                    mQueueOperationsLock.unlock();
                }
            }
        });
    }

    @Override
    public void newEvent(@Nonnull final MediaEventQueue.PersistentMediaEvent event) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    validateDBOperationsRunOnThreadPool();
                    mQueueOperationsLock.lock();
                    final long size = mMediaEventQueue.size();

                    // Example: depth 50 with a per-call maximum of 20 gives batches of 20. Without
                    // a config nothing is serialized here, and only the periodic flush or an
                    // explicit flush empties the queue.
                    final long maxBatchSize = Math.min(
                            (mBatchConfig != null) ? mBatchConfig.getDepth() : Integer.MAX_VALUE,
                            AloysiusConfig.getInstance().getMaxEventsToSerializePerCall());

                    if ((mBatchConfig != null) && (size >= maxBatchSize)) {
                        final List<MediaEventQueue.PersistentMediaEvent> events = mMediaEventQueue.peek(maxBatchSize);
                        // The batch is keyed by the new event's appInstanceId, even though the
                        // peeked events may be older.
                        serializeEventsAndDispatch(Preconditions.checkNotNull(event, "event").getAppInstanceId(), events);
                    }
                } finally {
                    mQueueOperationsLock.unlock();
                }
            }
        });
    }

    public void addBatchDispatcherListener(@Nonnull final BatchDispatcherListener listener) {
        // The set ignores a listener that is added twice.
        mBatchListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    public void removeBatchDispatcherListener(@Nonnull final BatchDispatcherListener listener) {
        mBatchListeners.remove(Preconditions.checkNotNull(listener, "listener"));
    }

    public void setBatchConfig(final BatchConfig batchConfig) {
        try {
            mQueueOperationsLock.lock();
            // Only the first config arms the timer; later configs apply their period at the next
            // re-arm.
            final boolean wasConfigurationUnset = mBatchConfig == null;
            mBatchConfig = batchConfig;

            if (wasConfigurationUnset) {
                setPeriodicDispatchTrigger();
            }
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    /**
     * Reads an event record at the time of dispatching, as opposed to performing
     * this operation at the time of the call to {@link #dispatch(String, long)}
     */
    public interface IRecordInflator {
        /**
         * @return the events as serialized json strings
         * @throws JSONException in case of reading error
         */
        @Nullable public List<String> inflate() throws JSONException;

        /**
         * @return the id of the record being inflated
         */
        public long getRecordId();
    }

    public class RecordInflator implements IRecordInflator {

        private final long mRecordId;

        public RecordInflator(final long recordId) {
            mRecordId = recordId;
        }

        /**
         * @return the record id.
         */
        public long getRecordId() {
            return mRecordId;
        }

        @Override
        @Nullable public List<String> inflate() throws JSONException {
            // This runs on the services' threads; the thread check accepts names from either pool.
            validateDBOperationsRunOnThreadPool();
            return getEventsFromRecord(mRecordId);
        }
    }

    private void validateDBOperationsRunOnThreadPool() {
        final String currentThreadName = Thread.currentThread().getName();
        // Thread names are checked only by prefix, the simple name of either class.
        Preconditions2.checkStateWeakly(currentThreadName.startsWith(MediaEventDispatcher.class.getSimpleName())
                || currentThreadName.startsWith(MediaReportDispatcherServices.class.getSimpleName()),
                "Aloysius DB operation occurred off the appropriate thread pools");
    }

    /**
     * Callback removing a dispatched record from the DB and applying the batch configuration it receives, if any.
     */
    private class RemoveFromDB implements MediaReportDispatcherServices.ExecutionCallback {

        /** record to remove from disk */
        private long mRecordId;

        /**
         * Constructor
         *
         * @param recordId the id of the record to remove
         */
        public RemoveFromDB(final long recordId) {
            mRecordId = recordId;
        }

        @Override
        public void onComplete(@Nullable final BatchConfig batchConfig) {
            try {
                validateDBOperationsRunOnThreadPool();
                mQueueOperationsLock.lock();

                DLog.devf("removing payload from the DB: %d", mRecordId);

                // The delete and the in-flight removal happen under one lock, so sanitizing never
                // sees this id as stored but not in flight.
                mMediaReportDAO.remove(mRecordId);
                // the record is no longer in flight
                mRecordsInFlight.remove(mRecordId);

                // A null config from the response keeps the current one. A new config does not
                // re-arm the pending timer; its period applies from the next re-arm.
                if (batchConfig != null) {
                    mBatchConfig = batchConfig;
                }
            } finally {
                mQueueOperationsLock.unlock();
            }
        }
    }

}
