package com.amazon.avod.events.batch;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventQueryRequestBuilder;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.compare.OrderBy;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class used by similar events to batch events to reduce event processing overhead.
 *
 * Child events are persisted on their own and marked processed once added to a batch. A batched ("parent")
 * event stores the IDs of its children in its body, in the form:
 *
 * {
 *   "eventIds": [1, 2, 3]
 * }
 *
 * A batch is tagged OPEN while it can take more children and CLOSED once it holds the configured maximum
 * number of children.
 */
public class BatchedEventHelper {
    private final BatchedEventConfig mBatchedEventConfig;

    /**
     * Create a batched event utility with the indicated config.
     */
    public BatchedEventHelper(@Nonnull final BatchedEventConfig batchedEventConfig) {
        // A null config is rejected here rather than at first use.
        mBatchedEventConfig = Preconditions.checkNotNull(batchedEventConfig);
    }

    /**
     * Add the indicated event to an open batch, creating one if necessary.
     * Ensure all steps complete successfully for data integrity.
     */
    private boolean addToBatchedEventInternal(@Nonnull final EventPersistance eventPersistence,
                                              @Nonnull final EventData eventToBatch) {
        // Ensure the child event is in the database.
        if (-1 == eventToBatch.getId()) {
            // An id of -1 marks an event not yet stored. It is stored first so a real id can be
            // listed in the batch; if storing fails, nothing is batched.
            if (!eventPersistence.persistEvent(eventToBatch)) {
                // Suppress - if we cannot store to the database, then log a warning and keep the event unprocessed.
                DLog.warnf("Could not persist event %s.", eventToBatch.getType().name());
                return false;
            }
        }

        EventData newBatchedEvent;

        // Locks on the config's event type object, so helpers whose configs return the same object
        // serialize the find-and-append step. Two children therefore cannot both take the last
        // slot of one batch. The processed update below happens outside the lock.
        synchronized (mBatchedEventConfig.getEventType()) {
            // Ensure there is a parent open batched event.
            final List<EventData> batchedEvents = eventPersistence.getEvents(EventQueryRequestBuilder.start()
                    .addTypeMatch(mBatchedEventConfig.getEventType())
                    .addTagMatch(Tags.OPEN.name())
                    .addSessionIdMatch(eventToBatch.getSessionId())
                    .addOrderBy(new OrderBy("_id", OrderBy.Direction.ASC))
                    .build());

            // A null query result aborts without creating a batch.
            if (null == batchedEvents) {
                return false;
            }

            // Candidates are this session's OPEN batches, oldest id first, followed by one fresh
            // empty batch. A new batch is used only when every open one is full. The returned list
            // must accept add.
            batchedEvents.add(this.newBatchedEventData(mBatchedEventConfig, eventToBatch.getSessionId()));

            // Iterate through every batched event until one of two conditions occur:
            // a. We find a batched event and add the child to it
            // b. We run out of batched events.
            newBatchedEvent = null;

            // The fresh batch is stored only if the child is added to it.
            for (final EventData existingBatchedEvent : batchedEvents) {
                if (this.addToBatchedEventInternal(eventPersistence, eventToBatch, existingBatchedEvent)) {
                    newBatchedEvent = existingBatchedEvent;
                    break;
                }
            }
        }

        if (null == newBatchedEvent) {
            // Suppress - if we cannot store to any batched event, log a warning and keep the event unprocessed.
            DLog.warnf("Could not add event %s/%d to any batch.", eventToBatch.getType().name(), eventToBatch.getId());
            return false;
        }

        // Set the child data to be "done" to guarantee it's not reprocessed.
        eventToBatch.setProcessed();

        // The batch already lists the child at this point, so a false return leaves the child in
        // the batch while still unprocessed.
        if (!eventPersistence.persistEvent(eventToBatch)) {
            DLog.warnf("Could not update event %s/%d to processed status.", eventToBatch.getType().name(), eventToBatch.getId());
            return false;
        }

        // If we made it here, the new child event was submitted to the batched event successfully.
        DLog.devf("Updated batch event [%s] - added [%s].", newBatchedEvent, eventToBatch);
        return true;
    }

    /**
     * Attempts to add the indicated event to the batched event, as long as it is still open.
     * Marks the batched event as "closed" once it has hit a configured number of events, if necessary.
     */
    private boolean addToBatchedEventInternal(@Nonnull final EventPersistance eventPersistence,
                                              @Nonnull final EventData eventToBatch,
                                              @Nonnull final EventData batchedEvent) {
        final int maxBatchChildCount = mBatchedEventConfig.getMaxBatchChildCount();

        // Get the number of payloads in the batched event.
        final Set<Long> eventBatchIds = getChildEventIdsFromBody(batchedEvent.getBody());

        // A batch already at capacity is passed over here, not closed. With a maximum of zero or
        // less, even the fresh batch refuses the child.
        if (eventBatchIds.size() >= maxBatchChildCount) {
            // Suppress - We have hit the maximum payloads in the batch.
            return false;
        }

        // Append the new event data.
        eventBatchIds.add(eventToBatch.getId());
        // The TreeSet keeps ids ascending and ignores an id already present. With a maximum of 3,
        // [4, 7] plus 9 becomes [4, 7, 9], which reaches the maximum and tags the batch CLOSED.
        batchedEvent.setBody(convertChildEventIdsToBody(eventBatchIds));

        if (eventBatchIds.size() >= maxBatchChildCount) {
            batchedEvent.setTag(Tags.CLOSED.name());
        }

        // Persist the entire batched event data, even if it is closed.
        return eventPersistence.persistEvent(batchedEvent);
    }

    /**
     * Serialize the event IDs into a JSON body.
     */
    private static String convertChildEventIdsToBody(final Set<Long> eventBatchIds) {
        final JSONArray eventIdArray = new JSONArray();
        for (final Long eventBatchId : eventBatchIds) {
            eventIdArray.put(eventBatchId);
        }

        final JSONObject childArray = new JSONObject();

        try {
            childArray.put(JsonKeys.EVENT_ID_LIST, eventIdArray);
        } catch (JSONException e) {
            // Suppress
            DLog.exceptionf(e, "Could not add ID array to JSON body.");
        }

        return childArray.toString();
    }

    /**
     * Find all event IDs in the incoming JSON body.
     * Return as an ordered set.
     */
    private static Set<Long> getChildEventIdsFromBody(final String body) {
        final Set<Long> eventBatchIds = new TreeSet<>();

        try {
            final JSONObject jsonObject = new JSONObject(body);

            // Without an "eventIds" array, every key is read as an id, so a fresh batch's "{}"
            // body yields no ids. On a JSON error, the ids read so far, possibly none, are
            // returned.
            if (jsonObject.has(JsonKeys.EVENT_ID_LIST)) {
                final JSONArray eventList = jsonObject.getJSONArray(JsonKeys.EVENT_ID_LIST);
                for (int i = 0; i < eventList.length(); ++i) {
                    eventBatchIds.add(eventList.getLong(i));
                }
            } else {
                // Otherwise the IDs are the keys of the object.

                final Iterator<String> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    final Long value = Long.parseLong(iter.next());
                    eventBatchIds.add(value);
                }
            }
        } catch (JSONException jsonException) {
            // Suppress
            DLog.exceptionf(jsonException, "Could not extract ID list - bad batch.");
        }

        return eventBatchIds;
    }

    @Nonnull
    @VisibleForTesting
    EventData newBatchedEventData(@Nonnull final BatchedEventConfig batchedEventConfig,
                                  @Nullable final String sessionId) {

        return new BaseEventData(batchedEventConfig.getEventType(),
                batchedEventConfig.getEventName(),
                sessionId,
                batchedEventConfig.getEventPriority(),
                Tags.OPEN.name(),
                new JSONObject().toString()
        );
    }

    /**
     * Attempts to add the indicated event to an open batch of the configured type.
     */
    public boolean addToBatchedEvent(@Nonnull final EventPersistance eventPersistence,
                                     @Nonnull final EventData eventData) {
        Preconditions.checkNotNull(eventPersistence);
        Preconditions.checkNotNull(eventData);

        return addToBatchedEventInternal(eventPersistence, eventData);
    }

    /**
     * Extract the children events from the given batched event.
     */
    public List<EventData> getChildEvents(@Nonnull final EventPersistance eventPersistence,
                                          @Nonnull final EventData batchedEventData) {
        Preconditions.checkNotNull(eventPersistence);
        Preconditions.checkNotNull(batchedEventData);

        // Ids whose events are no longer found are left out, so the result can be shorter than the
        // batch's id list.
        final Set<Long> childEventIds = getChildEventIdsFromBody(batchedEventData.getBody());
        final List<EventData> childEvents = new LinkedList<>();

        for (final Long childEventId : childEventIds) {
            final EventData childEvent = eventPersistence.getEvent(childEventId);
            if (childEvent != null) {
                childEvents.add(childEvent);
            }
        }

        return childEvents;
    }

    /**
     * A child event is expired once its age reaches the configured child expiry age.
     *
     * @param childEvent a child event associated with the batched event.
     * @return true if the child is expired, else false.
     */
    public boolean isChildEventExpired(@Nonnull EventData childEvent) {
        Preconditions.checkNotNull(childEvent, "childEvent");
        // Expiry is inclusive: with a 60000 ms expiry age, a child aged exactly 60000 ms counts as
        // expired.
        return childEvent.getAgeMillis() >= mBatchedEventConfig.getChildExpiryAgeMillis();
    }

    @Nonnull
    public Predicate<EventData> newUnexpiredFilter() {
        return new UnexpiredFilter(this);
    }

    /**
     * JSON tokens.
     */
    private static class JsonKeys {
        public static final String EVENT_ID_LIST = "eventIds";
    }

    /**
     * Tag values to mark a batch open or closed.
     */
    private enum Tags {
        OPEN,
        CLOSED;
    }
}
