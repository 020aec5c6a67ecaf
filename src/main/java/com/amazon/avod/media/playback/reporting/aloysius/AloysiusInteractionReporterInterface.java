package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

/**
 * Reports the user's interactions with the player that the playback engine sees.
 */
public interface AloysiusInteractionReporterInterface {
    /**
     * Reports a move to the next title.
     */
    void reportNextEvent();

    /**
     * Reports a seek.
     *
     * @param from the position before the seek
     * @param to the position after the seek
     */
    void reportSeekEvent(@Nonnull TimeSpan from, @Nonnull TimeSpan to);
}
