package com.amazon.avod.media.events;

import com.amazon.avod.media.events.model.MediaEvent;

import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * This interfaces abstracts the interactions needed between a persistent queue and related control logic like
 * dispatching.
 */
public interface MediaEventQueue {
    /**
     * Adds an event to this queue.
     *
     * @param event the event to add to the queue
     */
    public void add(@Nonnull MediaEvent event);

    /**
     * Sets the appInstanceId that will be used to persist subsequent events passed to {@link #add}
     *
     * @param appInstanceId the application instance identifier
     */
    public void setAppInstanceId(String appInstanceId);

    /**
     * @return all existing persisted events in the database, to be used on relaunch
     */
    public List<PersistentMediaEvent> bootstrap();

    /**
     * @return the number of events currently held by the queue, for which the associated appinstanceid not set to null
     */
    public long size();

    /**
     * @return the number of events currently held by the queue, including events with appinstanceid set to null
     */
    public long sizeIncludingNullAppInstanceId();

    /**
     * Remove all existing persisted events in the database and return their count.
     * @return the number of events that were deleted
     */
    public int clear();

    /**
     * List the structured events currently held by the queue.
     *
     * @param limit the maximum number of events to return.
     * @return a list containing, in order of acquisition, the events held by the queue
     */
    public List<PersistentMediaEvent> peek(final long limit);

    /**
     * Removes the provided list of sequence identifiers from the queue.
     * Used in pair with {@link #peek(long)}, to remove events that has been consumed.
     * @param sequenceIds identifiers to remove from the queue.
     * @param appInstanceId the application instance id associated with the sequence ids to remove
     */
    public void remove(final String appInstanceId, final List<Long> sequenceIds);

    /**
     * Attaches a listener notified when new persisted event is added to the queue.
     *
     * @param listener the listener to notify
     */
    public void setMediaEventQueueListener(MediaEventQueueListener listener);

    /**
     * A stored event as the dispatcher reads it. The sequence, together with the appInstanceId,
     * identifies the event in remove, so sequences must be unique within an appInstanceId. The
     * payload must be one JSON value: the dispatcher joins payloads into a JSON array with no
     * escaping. Its character length is reported for oversized batches. The appInstanceId decides
     * which record an event is grouped into at bootstrap.
     */
    public interface PersistentMediaEvent {
        /**
         * Asks for the sequence identifier
         *
         * @return the sequence identifier
         */
        @Nonnegative
        public long getSequence();

        /**
         * Asks for the creating instance's identifier
         *
         * @return the identifier
         */
        @Nonnull
        public String getAppInstanceId();

        /**
         * Asks for the event type
         *
         * @return the event type
         */
        @Nonnull
        public MediaEvent.MediaEventType getEventType();

        /**
         * Asks for the timestamp when the event was submitted
         *
         * @return the timestamp
         */
        @Nonnegative
        public long getTimestamp();

        /**
         * Asks for the associated event payload
         *
         * @return the serialized payload
         */
        @Nonnull
        public String getPayload();
    }

}
