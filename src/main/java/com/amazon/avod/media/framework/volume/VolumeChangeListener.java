package com.amazon.avod.media.framework.volume;

/**
 * Told by the {@link VolumeManager} when the media volume changes.
 */
public interface VolumeChangeListener {
    /**
     * @param oldVolume the volume before the change
     * @param newVolume the volume after the change
     */
    void onVolumeChange(int oldVolume, int newVolume);
}
