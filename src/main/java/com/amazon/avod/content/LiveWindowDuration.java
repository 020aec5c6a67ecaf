package com.amazon.avod.content;

import com.google.common.base.Preconditions;

/**
 * How far back from the live edge a live stream may be played, as restricted by the player. Until
 * a restriction is set the window is unrestricted, so the manifest's own window applies. Shared
 * between the player, which restricts it, and the content session, which reads it.
 */
public class LiveWindowDuration {
    private volatile long mRestrictedDurationMillis = Long.MAX_VALUE;

    /**
     * @param durationMillis how far back from the live edge playback may go, in milliseconds.
     */
    public void restrictWindowDurationMillis(final long durationMillis) {
        Preconditions.checkArgument(durationMillis >= 0, "durationMillis cannot be negative");
        mRestrictedDurationMillis = durationMillis;
    }

    /**
     * @return the restricted duration in milliseconds, or Long.MAX_VALUE while unrestricted.
     */
    public long getRestrictedDurationMillis() {
        return mRestrictedDurationMillis;
    }
}
