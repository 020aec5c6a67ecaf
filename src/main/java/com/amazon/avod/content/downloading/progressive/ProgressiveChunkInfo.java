package com.amazon.avod.content.downloading.progressive;

import java.io.Serializable;
import java.util.Locale;

/**
 * Information for each chunk, for progressive downloading.  This class is deprecated.
 */
@Deprecated
public final class ProgressiveChunkInfo implements Serializable {
    /**
     * Holds one of three fixed status labels set in this class, not an actual time.
     */
    private String mDownloadTime;
    private boolean mDownloaded;
    private final int mChunkIndex;

    /**
     *  Make sure the serialVersionUID for the object type remains consistent by pinning
     *  it explicitly to ensure objects can only be deserialized if the version matches.
     */
    private static final long serialVersionUID = -5717589997631485802L;

    /**
     * Constructor
     */
    public ProgressiveChunkInfo(final int chunkIndex) {
        mDownloadTime = "NotDownload";
        mDownloaded = false;
        mChunkIndex = chunkIndex;
    }

    /**
     * @return True if this chunk was downloaded
     */
    public boolean isDownloaded() {
        return mDownloaded;
    }

    /**
     * Sets the chunk to downloaded
     */
    public void setDownloaded() {
        mDownloaded = true;
        mDownloadTime = "Downloaded";
    }

    /**
     * Sets the chunk to downloaded where the download time is unknown
     */
    public void setDownloadedUnknown() {
        mDownloaded = true;
        mDownloadTime = "Unknown";
    }

    @Override
    public String toString() {
        // Locale.US keeps the number formatting independent of the device locale.
        return String.format(Locale.US, "Chunk %d downloaded: %s at %s", mChunkIndex, mDownloaded ? "true" : "false", 
                mDownloadTime);
    }
}
