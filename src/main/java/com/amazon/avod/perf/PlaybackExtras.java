package com.amazon.avod.perf;

import javax.annotation.Nonnull;

/**
 * {@link Extra}s of the playback perf markers.
 */
public final class PlaybackExtras {
    private PlaybackExtras() {
    }

    /**
     * @param description what the time-to-first-frame trigger is about
     * @return a new Extra named "PlaybackTTFF:description"
     */
    @Nonnull
    public static Extra newPlaybackTTFFExtra(@Nonnull final String description) {
        return new Extra(String.format("PlaybackTTFF:%s", description));
    }
}
