package com.amazon.avod.event;

import com.amazon.avod.media.framework.event.EventDispatcher;
import com.google.common.eventbus.EventBus;

/**
 * Carries the events of one playback (player state, errors, QoS) from the player to the handlers
 * registered for them, on the posting thread. Events posted while no handler is registered are dropped.
 */
public class PlaybackEventTransport extends EventDispatcher {
    public PlaybackEventTransport() {
        super(new EventBus("PlaybackEventTransport"));
    }
}
