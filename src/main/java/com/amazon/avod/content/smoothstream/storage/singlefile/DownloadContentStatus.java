package com.amazon.avod.content.smoothstream.storage.singlefile;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The status of a download kept as single media files: the files, how far each got, saved to storage.
 */
public interface DownloadContentStatus {
    MediaFileStatus addMediaFileStatus(@Nonnull String fileName, int bitRate, long fileSize);

    Set<String> getFileNames();

    MediaFileStatus getMediaFileStatus(@Nonnull String fileName);

    void save() throws IOException;
}
