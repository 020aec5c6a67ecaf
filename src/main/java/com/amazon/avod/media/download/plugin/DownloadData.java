package com.amazon.avod.media.download.plugin;

import javax.annotation.Nullable;

/**
 * What a plugin download gave, and how long it took.
 *
 * @param <T> the type of the downloaded data, such as a file or a stream
 */
public class DownloadData<T> {
    private final T mDownloadData;
    private final long mDownloadTimeMillis;

    /**
     * @param downloadData the downloaded data, or null if the download failed
     * @param downloadTimeMillis how long the download took, or -1 if not known
     */
    public DownloadData(@Nullable final T downloadData, final long downloadTimeMillis) {
        mDownloadData = downloadData;
        mDownloadTimeMillis = downloadTimeMillis;
    }

    @Nullable
    public T getDownloadData() {
        return mDownloadData;
    }

    public long getDownloadTimeMillis() {
        return mDownloadTimeMillis;
    }
}
