package com.amazon.avod.media.events;

/**
 * A {@link MediaEventReporter} that can also be asked to report its current state at any time,
 * such as on each heartbeat or for each new batch of events.
 */
public interface MediaEventProducer extends MediaEventReporter {
    /**
     * Puts an event with the current state on the queue.
     */
    void produce();
}
