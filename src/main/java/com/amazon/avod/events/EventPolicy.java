package com.amazon.avod.events;

import javax.annotation.Nonnull;

/**
 * Decides what happens to an event after it was processed (delete, retry later, report) and how it
 * is stored.
 */
public interface EventPolicy {
    void onResponse(@Nonnull EventResponse response, @Nonnull Event event, @Nonnull EventPersistance persistence);

    /**
     * @return true if the event was stored
     */
    boolean persistEvent(Event event, EventPersistance persistence);
}
