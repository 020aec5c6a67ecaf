package com.amazon.avod.content.smoothstream.quality;

/**
 * Makes the sets of {@link StreamingBitrateSelectionComponent}s that select the qualities of the
 * audio and video streams of streaming and of download sessions.
 */
public interface StreamingBitrateSelectionComponentFactory {
    StreamingBitrateSelectionComponentSet newAudioComponentSet(boolean isDashStream);

    StreamingBitrateSelectionComponentSet newDownloadAudioComponentSet(boolean isDashStream);

    StreamingBitrateSelectionComponentSet newDownloadVideoComponentSet(boolean isDashStream);

    StreamingBitrateSelectionComponentSet newVideoComponentSet(boolean isDashStream);
}
