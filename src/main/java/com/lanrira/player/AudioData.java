package com.lanrira.player;

/**
 * The audio layout a player is configured with: how many channels carry spatial (ambisonic)
 * sound, how many are head-locked, and the name of the spatial format.
 */
@SuppressWarnings("WeakerAccess")
public final class AudioData {
    private final int spatialChannels;
    private final int headLockedChannels;
    private final String spatialFormat;

    public AudioData(int spatialChannels, int headLockedChannels, String spatialFormat) {
        this.spatialChannels = spatialChannels;
        this.headLockedChannels = headLockedChannels;
        this.spatialFormat = spatialFormat;
    }

    public int getSpatialChannels() {
        return spatialChannels;
    }

    public int getHeadLockedChannels() {
        return headLockedChannels;
    }

    public String getSpatialFormat() {
        return spatialFormat;
    }

    @Override
    public String toString() {
        return "AudioData(" + spatialChannels + ", " + headLockedChannels + ", " + spatialFormat + ")";
    }
}
