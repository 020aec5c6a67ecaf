package com.amazon.avod.events;

import java.util.List;

/**
 * Storage of queued events.
 */
public interface EventPersistance {
    /**
     * Removes stored events that can no longer be processed.
     */
    void cleanUpEvents();

    /**
     * @return true if the stored event was deleted
     */
    boolean deleteEvent(EventData event);

    /**
     * @return the stored event with the given id, or null if there is none
     */
    EventData getEvent(long id);

    /**
     * @return the stored events matching the query, or null if the storage can't be read
     */
    List<EventData> getEvents(EventQueryRequest eventQueryRequest);

    /**
     * Stores a new event (assigning its id) or updates a stored one.
     *
     * @return true on success
     */
    boolean persistEvent(EventData eventData);
}
