package com.amazon.avod.media.playback;

import com.amazon.avod.event.AdEventTransport;

import javax.annotation.Nonnull;

/**
 * Carries playback events, such as ad events, to the quality of service reporters.
 */
public interface QOSCommunicationService {
    /**
     * @return the transport that events are posted on
     */
    @Nonnull
    AdEventTransport getEventTransport();
}
