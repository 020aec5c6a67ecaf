package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.playback.event.playback.AdTrackingAuditPingEvent;

import javax.annotation.Nonnull;

/**
 * Reports the identifiers of the ads that are played.
 */
public interface AloysiusAdIdentifierReporter extends MediaEventReporter {
    /**
     * Reports the ad of an ad tracking audit ping.
     */
    void onAdTrackingAuditPingEvent(@Nonnull AdTrackingAuditPingEvent event);
}
