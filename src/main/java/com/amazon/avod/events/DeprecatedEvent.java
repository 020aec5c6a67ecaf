package com.amazon.avod.events;

import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

/**
 * An event that is no longer used. When it is processed, it will return success
 * and thus be deleted. No HTTP requests will be made.
 */
public class DeprecatedEvent extends AbstractEvent implements Event {
    /**
     * Constructs an instance of an event with the given data
     * @param data the data of this event
     */
    public DeprecatedEvent(final EventData data) {
        // process always succeeds, so the policy deletes the event on its first round. The zero
        // retry ceiling therefore never comes into play.
        this(data, new DefaultEventPolicy(0));
    }

    /**
     * Constructs an instance of an event with the given data
     * @param data the data of this event
     * @param policy the policy to use when handling an event
     */
    @VisibleForTesting
    DeprecatedEvent(final EventData data, final EventPolicy policy) {
        super(data, policy);
    }

    @Nonnull
    @Override
    public EventResponse process(final EventPersistance persistence) {
        // No request is made. Success makes DefaultEventPolicy delete the event and report it.
        return EventResponse.forSuccess();
    }
}
