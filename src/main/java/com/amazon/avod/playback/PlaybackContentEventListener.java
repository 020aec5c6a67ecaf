package com.amazon.avod.playback;

import com.amazon.avod.media.VideoResolution;

/**
 * Told about the content being played: its metadata, and when all of it is downloaded.
 */
public interface PlaybackContentEventListener {
    /**
     * @param availableResolutions the video resolutions the content has
     * @param maxRate the content's frame rate
     */
    void onContentMetadataAvailable(VideoResolution[] availableResolutions, double maxRate);

    void onContentDownloaded();
}
