package com.amazon.avod.sdk;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Manages the downloads that the Amazon Video app makes for this app. Calls that talk to the service block, so
 * they must not be made on the main thread.
 */
public interface Downloads {
    /** Tries to connect to the service; true if a connection attempt was made. */
    boolean connect();

    boolean isConnected();

    /** Releases the connection. */
    void cleanup();

    /** @return whether the device may download HD. */
    boolean canPlayHd();

    /** Stops starting queued downloads; true if the service did so. */
    boolean disableDownloadQueue();

    /** Lets queued downloads start again; true if the service did so. */
    boolean enableDownloadQueue();

    /**
     * @return the key of the new download.
     */
    String enqueue(DownloadRequest request) throws EnqueueFailedException;

    Collection<DownloadDetails> getAllDownloadDetails() throws OperationFailedException;

    Collection<DownloadDetails> getDownloadDetails(DownloadDetailsFilter filter) throws OperationFailedException;

    /**
     * @return for each title, whether it may be downloaded.
     */
    Map<String, DownloadabilityState> getDownloadabilityState(List<String> asinList) throws OperationFailedException;

    /** @return the bitrate of a quality, or -1 if unknown. */
    int getBitrateForKey(Constants.Bitrates bitrate);

    int getMaxPreferredDeviceBitrate(String videoSdkPreference);

    /** @return the bitrate preferred for a video format, or -1 if unknown. */
    int getPreferredBitrate(VideoFormat videoFormat);

    Collection<DownloadStatus> query(String... downloadKeys);

    /**
     * @return the keys of the downloads being deleted or already missing.
     */
    List<String> remove(String... downloadKeysToDelete);
}
