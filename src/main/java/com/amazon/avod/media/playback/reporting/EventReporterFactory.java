package com.amazon.avod.media.playback.reporting;

import com.amazon.avod.playback.PlaybackEventReporter;

import javax.annotation.Nullable;

/**
 * Creates event reporters that are not bound to a playback.
 */
public interface EventReporterFactory {
    /**
     * @param deliveryId the id under which the reporter's events are delivered, if any
     * @return a new reporter for events outside any playback
     */
    PlaybackEventReporter newStandaloneEventReporter(@Nullable String deliveryId);
}
