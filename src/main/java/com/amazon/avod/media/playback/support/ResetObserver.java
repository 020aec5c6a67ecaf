package com.amazon.avod.media.playback.support;

/**
 * Told when the DRM system has been reset, so that state tied to it can be dropped.
 */
public interface ResetObserver {
    void notifyReset();
}
