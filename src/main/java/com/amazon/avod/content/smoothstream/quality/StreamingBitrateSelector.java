package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

/**
 * Picks the quality of each fragment of one stream, from the bandwidth and buffer it is told about.
 */
public interface StreamingBitrateSelector {
    /**
     * @param requestedUri the fragment to download.
     * @param consumptionHead the chunk index the player consumes at.
     * @return the fragment at the quality to download it at, and its timeout.
     */
    FragmentDownloadParameters getDownloadParameters(SmoothStreamingURI requestedUri, int consumptionHead);

    void updateBandwidth(int totalBytesDownloaded, int bandwidthBitsPerSecond);

    void updateBufferSizeInNanos(long bufferSizeInNanoseconds);

    void updateStreamState(StreamingState streamState);
}
