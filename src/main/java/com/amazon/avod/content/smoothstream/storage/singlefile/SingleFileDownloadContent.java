/*
 * Holds the result of reading a single-file download: the media files, keyed by file name, and the
 * status of the download. Both values are checked for null when the object is built and are then
 * handed back unchanged. The map is kept by reference rather than copied, so a caller that changes
 * it afterwards also changes what the getter returns.
 */
package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Media files of a single-file download, keyed by file name, together with the download status.
 */
public class SingleFileDownloadContent {

    private final Map<String, MediaFile> mFileNameMediaFileMap;
    private final DownloadContentStatus mDownloadContentStatus;

    public SingleFileDownloadContent(@Nonnull final Map<String, MediaFile> fileNameMediaFileMap,
                                     @Nonnull final DownloadContentStatus downloadContentStatus) {
        // Preconditions.checkNotNull throws a NullPointerException with the argument name as its
        // message, so a null map or status fails here rather than later in a getter.
        mFileNameMediaFileMap = Preconditions.checkNotNull(fileNameMediaFileMap, "fileNameMediaFileMap");
        mDownloadContentStatus = Preconditions.checkNotNull(downloadContentStatus, "downloadContentStatus");
    }

    @Nonnull
    public DownloadContentStatus getDownloadContentStatus() {
        return mDownloadContentStatus;
    }

    @Nonnull
    public Map<String, MediaFile> getFileNameMediaFileMap() {
        return mFileNameMediaFileMap;
    }
}
