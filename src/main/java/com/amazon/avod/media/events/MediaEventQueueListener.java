package com.amazon.avod.media.events;

import javax.annotation.Nonnull;

/**
 * Told of each event that a {@link MediaEventQueue} has persisted with an app instance id.
 */
public interface MediaEventQueueListener {
    void newEvent(@Nonnull MediaEventQueue.PersistentMediaEvent event);
}
