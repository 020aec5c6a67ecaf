package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.MediaEventQueue;

import javax.annotation.Nonnull;

/**
 * Reports the errors of a Sye (live) playback. A Sye playback plays no ads, so only the errors
 * posted on its playback event transport are reported.
 */
public class SyeAloysiusErrorEventReporter extends AloysiusErrorEventReporter {
    public SyeAloysiusErrorEventReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                         @Nonnull final PlaybackEventTransport eventTransport) {
        super(mediaEventQueue, eventTransport, null);
    }
}
