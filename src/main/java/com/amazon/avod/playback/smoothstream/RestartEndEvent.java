package com.amazon.avod.playback.smoothstream;

import com.google.common.base.MoreObjects;

/**
 * Event posted whenever the player has finished restarting; the counterpart of {@link RestartBeginEvent}.
 */
public class RestartEndEvent {
    private final boolean mSuccess;

    /**
     * @param success whether the restart succeeded.
     */
    public RestartEndEvent(final boolean success) {
        mSuccess = success;
    }

    /**
     * @return whether the restart succeeded.
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("success", mSuccess)
                .toString();
    }
}
