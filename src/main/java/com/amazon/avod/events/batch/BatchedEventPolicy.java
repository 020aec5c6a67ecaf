/*
 * Event policy for batched events, which hold a list of child events. Deletion removes every child
 * and then the parent. Success is reported per child under the child event type, and once for the
 * batch under its own type. The child type is fixed at construction and must not be null.
 * deleteEvent checks that the event is a BatchedEvent and throws IllegalStateException otherwise,
 * while reportSuccess casts directly.
 */
package com.amazon.avod.events.batch;

import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventType;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An event policy to be used in combination with the {@link BatchedEvent} event.
 */
public class BatchedEventPolicy extends DefaultEventPolicy {

    private final EventType mChildEventType;

    public BatchedEventPolicy(@Nonnull final EventType childEventType) {
        mChildEventType = Preconditions.checkNotNull(childEventType, "childEventType");
    }

    public BatchedEventPolicy(@Nonnull final EventType childEventType, final int maxRetries) {
        super(maxRetries);
        mChildEventType = Preconditions.checkNotNull(childEventType, "childEventType");
    }

    @Override
    protected void reportFailure(final com.amazon.avod.events.Event event, final String category, final EventPersistance eventPersistence) {
        super.reportFailure(event, category, eventPersistence);
    }

    /** When deleting, all children will be blown away. */
    @Override
    protected boolean deleteEvent(final Event event, final EventPersistance eventPersistence) {
        // Deletion continues past a failed child. The result is true only if every child and the
        // parent were deleted.
        boolean allChildEventsDeleted = true;
        final BatchedEvent batchedEvent = ensureBatchedEvent(event);
        for (final EventData childEvent : batchedEvent.getChildEvents(eventPersistence)) {
            if (!eventPersistence.deleteEvent(childEvent)) {
                allChildEventsDeleted = false;
            }
        }

        // The parent is deleted last, after its children were listed from it, and it is deleted
        // even if some child deletions failed.
        final boolean parentEventDeleted = eventPersistence.deleteEvent(event);
        return allChildEventsDeleted && parentEventDeleted;
    }

    /**
     * We want to report separately about the number of children that were in a state exceeding policy.
     */
    @Override
    protected void reportSuccess(final com.amazon.avod.events.Event batchedEvent, final EventPersistance eventPersistence) {
        final BatchedEvent event = (BatchedEvent) batchedEvent;
        final List<EventData> totalChildEvents = event.getChildEvents(eventPersistence);
        final List<EventData> unexpiredChildEvents = event.getUnexpiredChildEvents(eventPersistence);
        final int parentRetryCount = event.getRetryCount();

        /**
         * Valid children events are reported as successes. Expired children events are reported as failures.
         */
        mProfiler.onEventSuccess(mChildEventType, parentRetryCount, unexpiredChildEvents.size());
        // The expired count is total minus unexpired. For example, 10 children with 3 expired
        // gives 7 child successes, 3 "Expired" child failures and 1 success for the batch type,
        // all with the parent's retry count.
        mProfiler.onEventFailure(mChildEventType, "Expired", parentRetryCount, totalChildEvents.size() - unexpiredChildEvents.size());
        mProfiler.onEventSuccess(batchedEvent.getType(), parentRetryCount, 1);
    }

    private static BatchedEvent ensureBatchedEvent(final com.amazon.avod.events.Event event) {
        // Any other event type fails here with a message naming its actual class.
        Preconditions.checkState(event instanceof BatchedEvent, "Not a BatchedEvent; was %s.", event.getClass());
        return (BatchedEvent) event;
    }
}
