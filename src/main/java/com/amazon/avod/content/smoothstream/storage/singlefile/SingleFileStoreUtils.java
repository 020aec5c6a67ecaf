/*
 * Builds the paths and file names for the single-file store. Each path is the absolute path of a
 * base directory, the platform separator, then a name. The names are either the fixed status file
 * or a media name derived from the stream type and audio track.
 */
package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

import java.io.File;

import javax.annotation.Nonnull;

/**
 *  Static helpers for building the file paths and names used by the single-file content store.
 */
public class SingleFileStoreUtils {

    private static final String STATUS_FILE_NAME = "download_status.json";
    private static final String MEDIA_FILE_EXTENSION = ".mp4";
    private static final String VIDEO_PREFIX = "video";
    private static final String AUDIO_PREFIX = "audio";
    private static final char UNDERSCORE = '_';


    public static String buildDownloadStatusFilePath(@Nonnull final File baseDir) {
       return new StringBuilder(baseDir.getAbsolutePath()).append(File.separator).append(STATUS_FILE_NAME).toString();
    }


    public static String buildMediaFilePath(@Nonnull final File baseDir, @Nonnull final String fileName) {
        return new StringBuilder(baseDir.getAbsolutePath()).append(File.separator).append(fileName).toString();
    }


    /**
     * Every video URI maps to the same name, "video.mp4", so a base directory holds at most one
     * video file. Audio gets one file per track: for example, audio track id 2 gives
     * "audio_2.mp4".
     */
    public static String getFileNameFromSSU(@Nonnull SmoothStreamingURI ssu) {
        if (ssu.isVideo()) {
            return new StringBuilder(VIDEO_PREFIX).append(MEDIA_FILE_EXTENSION).toString();
        } else {
            return new StringBuilder(AUDIO_PREFIX).append(UNDERSCORE).append(ssu.getStream().getAudioTrackId()).append(MEDIA_FILE_EXTENSION).toString();
        }
    }
}
