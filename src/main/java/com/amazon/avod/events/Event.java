package com.amazon.avod.events;

import javax.annotation.Nonnull;

/**
 * An event that can be queued for later processing and processed: its data, and what to do with it.
 */
public interface Event extends EventData {
    /**
     * @return the policy that handles the responses of processing this event
     */
    @Nonnull
    EventPolicy getPolicy();

    /**
     * Processes the event, e.g. sends it to its service.
     *
     * @return the outcome, handed to the event's policy
     */
    EventResponse process(EventPersistance persistence);

    /**
     * Stores the event for a later processing round.
     *
     * @return true if it was stored
     */
    boolean queue(EventPersistance persistence);
}
