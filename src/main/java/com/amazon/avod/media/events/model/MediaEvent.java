package com.amazon.avod.media.events.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.annotation.Nonnull;

/**
 * An event of the media system that is queued, persisted and reported. Its getters form the body
 * of the reported event; its type travels on the {@link MediaEventEnvelop}.
 */
public interface MediaEvent {
    /**
     * The kinds of media events. The names are persisted with each event and reported as is.
     */
    enum MediaEventType {
        Acquisition,
        AdIdentifier,
        Audio,
        Bitstream,
        Device,
        Diagnostic,
        Display,
        Error,
        Failover,
        Interaction,
        Interface,
        Network,
        Playback,
        PlayerHeuristic,
        Remote,
        TimedText,
        Track,
        Weblab
    }

    /**
     * @return the kind of this event
     */
    @JsonIgnore
    @Nonnull
    MediaEventType getMediaEventType();
}
