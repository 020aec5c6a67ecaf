package com.amazon.avod.media.events;

import com.amazon.avod.media.events.dao.MediaEventDAO;
import com.amazon.avod.media.events.dao.MediaEventRecord;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.events.model.MediaEventEnvelop;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.inject.Singleton;

/**
 * One instance owns the executor that orders all inserts, backfills and notifications.
 */
@Singleton
public class PersistentMediaEventQueue implements MediaEventQueue {

    private final MediaEventDAO mMediaEventDAO;
    private final ObjectMapper mObjectMapper;
    private final Executor mExecutor;
    private final AloysiusConfig mAloysiusConfig;
    private final AtomicLong mSessionLocalSequenceGenerator;

    /**
     * Needed in case the media event DAO contains entries at startup,
     * it will signal to replace the session local sequence with a global
     */
    private long mMediaEventDAOSequenceStartID;

    /** In-memory means to get events to system properly, null if there aren't listeners registered. */
    private MediaEventQueueListener mMediaEventQueueListener;

    /** Set through setAppInstanceId, null until then */
    private String mAppInstanceId;

    public PersistentMediaEventQueue(@Nonnull final MediaEventDAO mediaEventDAO,
                                     @Nonnull final ObjectMapper objectMapper) {

        this(mediaEventDAO,
             objectMapper,
             Executors.newSingleThreadExecutor(),
             AloysiusConfig.getInstance());
    }

    public PersistentMediaEventQueue(@Nonnull final MediaEventDAO mediaEventDAO,
                                     @Nonnull final ObjectMapper objectMapper,
                                     @Nonnull final Executor executor,
                                     final AloysiusConfig aloysiusConfig) {
        mMediaEventDAO = Preconditions.checkNotNull(mediaEventDAO, "mediaEventDAO");
        mObjectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mAloysiusConfig = aloysiusConfig;

        // The session counter starts at 1 and is added to the DAO's latest id. If that id is 40,
        // this session's events get sequences 41, 42, and so on.
        mSessionLocalSequenceGenerator = new AtomicLong(1);
        // A value of -1 means the DAO's latest id has not yet been read. It is read lazily, on the
        // executor, when the first enabled event arrives.
        mMediaEventDAOSequenceStartID = -1;
    }

    @Override
    public void add(@Nonnull final MediaEvent mediaEvent) {
        Preconditions.checkNotNull(mediaEvent, "mediaEvent");

        // Blacklisted events return before consuming a sequence number.
        if (AloysiusConfig.isMediaEventTypeBlacklisted(mAloysiusConfig, mediaEvent.getMediaEventType())) {
            return;
        }

        // The sequence and timestamp are taken on the caller's thread, so they follow add() order.
        // Events discarded while Aloysius is off still consume a number, which leaves gaps.
        final long sessionLocalSequence = mSessionLocalSequenceGenerator.getAndIncrement();
        final long timestamp = System.currentTimeMillis();

        DLog.devf("new event, type: %s, timestamp: %d", mediaEvent.getMediaEventType(), timestamp);

        if (mAloysiusConfig.isAloysiusEnabled()) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // A negative latest id would cause this lookup to be repeated on every event.
                    if (mMediaEventDAOSequenceStartID < 0) {
                        mMediaEventDAOSequenceStartID = mMediaEventDAO.getLatestId();
                    }
                    final MediaEventEnvelop mediaEventEnvelop = new MediaEventEnvelop(mMediaEventDAOSequenceStartID + sessionLocalSequence,
                                                                                      timestamp,
                                                                                      mediaEvent);
                    // mAppInstanceId may still be null here. Such records are assigned the id
                    // later by setAppInstanceId's backfill.
                    final MediaEventRecord insertedRecord =
                            mMediaEventDAO.insert(toMediaEventRecord(mediaEventEnvelop));
                    DLog.devf("inserted aloysius payload: %s", insertedRecord.getPayload());

                    notifyListener(insertedRecord);
                }
            });
        } else {
            DLog.devf("aloysius is off, discarding event, type: %s", mediaEvent.getMediaEventType());
        }
    }

    @Override
    public List<PersistentMediaEvent> bootstrap() {
        // Fetch only records that have been associated with appInstanceId
        return toMediaEventList(mMediaEventDAO.getNonNullAppInstanceId());
    }

    @Override
    public int clear() {
        return mMediaEventDAO.clear();
    }

    @Override
    public List<PersistentMediaEvent> peek(final long batchSize) {
        return toMediaEventList(mMediaEventDAO.getOldestEvents(batchSize));
    }

    @Override
    public void remove(@Nonnull final String appInstanceId, @Nonnull final List<Long> sequenceIds) {
        // The sequence ids are passed to the DAO as given. An empty list still reaches it.
        Preconditions.checkNotNull(appInstanceId, "mAppInstanceId");
        Preconditions.checkNotNull(sequenceIds, "sequenceIds");

        mMediaEventDAO.remove(appInstanceId, sequenceIds);
    }

    @Override
    public void setAppInstanceId(@Nonnull final String appInstanceId) {
        // The id is set on the caller's thread, but the backfill is queued on the executor. With
        // the default single-thread executor, it runs after inserts already queued, so those
        // inserts get covered.
        mAppInstanceId = Preconditions.checkNotNull(appInstanceId, "appInstanceId");

        // Backfill previous buffered events with the new configured appInstanceId
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<MediaEventRecord> updatedRecords = mMediaEventDAO.backfillAppInstanceId(appInstanceId);
                for (final MediaEventRecord record : updatedRecords) {
                    // Backfilled records are announced just like new inserts.
                    notifyListener(record);
                }
            }
        });
    }

    @Override
    public void setMediaEventQueueListener(@Nonnull final MediaEventQueueListener mediaEventQueueListener) {
        // Only one listener is held. Setting another replaces it.
        mMediaEventQueueListener = Preconditions.checkNotNull(mediaEventQueueListener, "mediaEventQueueListener");
    }

    @Override
    public long size() {
        // Differs from sizeIncludingNullAppInstanceId only in the flag passed to the DAO.
        return mMediaEventDAO.fastGetDBSize(mAloysiusConfig.getMaxDBSearchSizeAtBootstrap(), false);
    }

    @Override
    public long sizeIncludingNullAppInstanceId() {
        return mMediaEventDAO.fastGetDBSize(mAloysiusConfig.getMaxDBSearchSizeAtBootstrap(), true);
    }

    /**
     * Notify in-memory listeners of fully persisted event
     *
     * @param record same instance of the recently persisted object
     */
    private void notifyListener(final MediaEventRecord record) {
        // Only records with an appInstanceId are passed on, asynchronously on the executor
        if (record.getAppInstanceId() != null && mMediaEventQueueListener != null) {
            // Notification is queued behind the work already on the executor instead of running
            // inline.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The appInstanceId check above is needed: RecordBasedMediaEvent rejects a
                    // null id.
                    mMediaEventQueueListener.newEvent(toPersistentMediaEvent(record));
                }
            });
        }
    }

    /**
     * Takes a Collection of {@link MediaEventRecord} objects converting them to {@link PersistentMediaEvent}
     * Objects in a new List object for use in {@link MediaEventQueue} method implementations
     *
     * @param mediaEventRecords group of {@link MediaEventRecord} objects retrieved from DB via {@link MediaEventDAO}
     * @return {@link List} of the converted mediaEventRecords
     */
    private List<PersistentMediaEvent> toMediaEventList(final List<MediaEventRecord> mediaEventRecords) {
        // An empty record list yields an empty list, not null.
        final List<PersistentMediaEvent> mediaEvents = Lists.newLinkedList();
        for (final MediaEventRecord mediaEventRecord : mediaEventRecords) {
            mediaEvents.add(toPersistentMediaEvent(mediaEventRecord));
        }
        return mediaEvents;
    }

    /**
     * Takes a {@link MediaEventEnvelop} as input to convert to a {@link MediaEventRecord}
     * which will then be a compatible format for storage into the SQLite database.
     * @param mediaEventEnvelop {@link MediaEventEnvelop} which contains data from an {@link MediaEvent}
     * @return {@link MediaEventRecord} generated from {@link MediaEventEnvelop}
     */
    private MediaEventRecord toMediaEventRecord(final MediaEventEnvelop mediaEventEnvelop) {
        try {
            final String payload = mObjectMapper.writeValueAsString(mediaEventEnvelop);
            return new MediaEventRecord(mediaEventEnvelop.getSequence(),
                                        mAppInstanceId,
                                        mediaEventEnvelop.getTimestamp(),
                                        mediaEventEnvelop.getType().name(),
                                        payload);
        } catch (final JsonProcessingException e) {
            // Thrown on the executor thread, so the event is never inserted and the listener is
            // not notified.
            throw new IllegalArgumentException("error while converting event to json", e);
        }
    }

    /**
     * Conversion method for either new or old {@link MediaEventRecord} objects
     * persisted to the SQLite DB to the subclass {@link RecordBasedMediaEvent}
     * for exposure to listeners outside of SQLite stores.
     *
     * @param mediaEventRecord {@link MediaEventRecord} contains values for storing to SQLite DB
     * @return Duplicate object as {@link MediaEventQueue.PersistentMediaEvent} which is the same content to the passed in {@link MediaEventRecord} object
     */
    private PersistentMediaEvent toPersistentMediaEvent(final MediaEventRecord mediaEventRecord) {
        // valueOf throws for any stored type name that is not a constant of the current enum. A
        // record with a null appInstanceId fails the null check in the constructor.
        return new RecordBasedMediaEvent(
                mediaEventRecord.getAppInstanceId(),
                mediaEventRecord.getSequence(),
                mediaEventRecord.getTimeStamp(),
                MediaEvent.MediaEventType.valueOf(mediaEventRecord.getType()),
                mediaEventRecord.getPayload());
    }
    
    /**
     * A private class used to get an immutable {@link com.amazon.avod.media.events.MediaEventQueue.PersistentMediaEvent}
     * object that can be propagated further to outside world
     */
    private static class RecordBasedMediaEvent implements PersistentMediaEvent {

        /**
         * All fields are final, so an instance never changes after construction.
         */
        private final String mAppInstanceId;
        private final long mSequence;
        private final long mTimestamp;
        private final MediaEvent.MediaEventType mType;
        private final String mPayload;

        private RecordBasedMediaEvent(@Nonnull final String appInstanceId,
                                      final long sequence,
                                      final long timestamp,
                                      @Nonnull final MediaEvent.MediaEventType type,
                                      @Nonnull final String payload) {
            mAppInstanceId = Preconditions.checkNotNull(appInstanceId, "appInstanceId");
            mSequence = Preconditions.checkNotNull(sequence, "sequence");
            mTimestamp = Preconditions.checkNotNull(timestamp, "timestamp");
            mType = Preconditions.checkNotNull(type, "type");
            mPayload = Preconditions.checkNotNull(payload, "payload");
        }

        @Override
        public String getAppInstanceId() {
            return mAppInstanceId;
        }

        @Override
        public MediaEvent.MediaEventType getEventType() {
            return mType;
        }

        @Override
        public String getPayload() {
            return mPayload;
        }

        @Override
        public long getSequence() {
            return mSequence;
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }
    }
}
