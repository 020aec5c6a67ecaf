/*
 * Saves a bitmap to disk by compressing it as JPEG at quality 85 into a temp file whose path is
 * the target path plus ".tmp", then renaming that temp file onto the target. writeToFile creates
 * the parent directory, refuses an existing target unless overwrite is set, and in a finally block
 * deletes any temp file it created that was not renamed. Config supplies the format, the quality
 * and the temp-path rule, and the package-private constructor lets tests pass a different Config.
 */
package com.amazon.avod.graphics.disk;

import android.graphics.Bitmap;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Abstraction for writing bitmaps to disk of different sources.
 **/
public class BitmapFileWriter {

    private final Config mConfig;

    public BitmapFileWriter() {
        this(new Config());
    }

    @VisibleForTesting
    BitmapFileWriter(@Nonnull final Config config) {
        super();
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    /**
     * Compress the bitmap data to temp file.
     *
     * @param bitmap bitmap to compress.
     * @param tempFile temp file to compress bitmap data to.
     * @throws IOException if there was an error creating the file.
     */
    private void compressToTempFile(final Bitmap bitmap, final File tempFile)
            throws IOException {
        OutputStream fileOutputStream = null;
        try {
            // The stream starts as null so that the finally block only closes a stream that was
            // actually opened, including when compress or flush throws.
            fileOutputStream = new FileOutputStream(tempFile);
            final boolean isSuccessful = bitmap.compress(mConfig.getCompressFormat(), mConfig.getCompressQuality(), fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            // The result is checked only after the stream is closed, so a failed compression
            // reaches writeToFile as an IOException. writeToFile then logs it, returns false and
            // deletes the temp file.
            if (!isSuccessful) {
                throw new IOException("Bitmap compression failed while compressing to a temp file.");
            }
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * Persists the bitmap to a file on disk as jpeg.
     *
     * @return True on success, false otherwise.
     */
    public boolean writeToFile(final String finalFilePath, final Bitmap bitmap, final boolean overwrite) {
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "BitmapFileWriter:WriteToFile");
        try {
            // For example, "/cache/a.jpg" gives the temp path "/cache/a.jpg.tmp", in the same
            // directory as the target.
            final String tempFilepath = mConfig.getTempFilepath(finalFilePath);
            final File tempFile = new File(tempFilepath);
            final File finalFile = new File(finalFilePath);
            File parentFile = tempFile.getParentFile();
            // A failure to create the directory is only logged. The later createNewFile call then
            // fails, and the method returns false.
            if (!parentFile.exists() && !parentFile.mkdirs()) {
                DLog.warnf("Could not create directory %s", DLog.maskString(parentFile));
            }

            // This check runs before any temp file is made, so nothing is written when the target
            // exists and overwrite is false.
            if (!overwrite && finalFile.exists()) {
                DLog.warnf("Could not write image file %s to disk. Destination file already exists.", DLog.maskString(finalFilePath));
                return false;
            }
            // This flag is set only when this call created the temp file, so the finally block
            // never deletes a temp file that another write left or still holds.
            boolean createdTempFile = false;
            try {
                boolean success = false;
                // createNewFile returns false if the temp path already exists, and this call then
                // gives up with false.
                createdTempFile = tempFile.createNewFile();
                if (createdTempFile) {
                    compressToTempFile(bitmap, tempFile);
                    // On overwrite the target is deleted before the rename. When there was nothing
                    // to delete, only the log line is skipped.
                    if (overwrite && finalFile.delete()) {
                        DLog.logf("Overwriting preexisting file %s.", DLog.maskString(finalFilePath));
                    }
                    success = tempFile.renameTo(finalFile);
                } else {
                    DLog.warnf("Could not create temporary file %s", DLog.maskString(tempFilepath));
                    return false;
                }
                if (!success) {
                    // The message separates a target that is still present from a rename that
                    // failed for another reason.
                    throw new IOException(finalFile.exists() ? "Destination file already exists" : "Failed moving temp file.");
                }
                return true;
            } catch (IOException e) {
                DLog.exceptionf(e, "Error creating %s", DLog.maskString(finalFilePath));
                return false;
            } finally {
                // If, for any reason, a temporary image file wasn't correctly renamed to a final image file,
                // we don't want to leave it in disk
                if (createdTempFile && tempFile.exists() && !tempFile.delete()) {
                    DLog.errorf("Couldn't remove temp image file: %s", DLog.maskString(tempFilepath));
                }
            }
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    public static class Config {
        private static final String TMP_FILE_FORMAT = "%s.tmp";
        private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
        private static final int COMPRESS_QUALITY = 85;

        public Bitmap.CompressFormat getCompressFormat() {
            return COMPRESS_FORMAT;
        }

        public int getCompressQuality() {
            return COMPRESS_QUALITY;
        }

        /**
         * String.format inserts the whole target path, so only the suffix differs from the target.
         */
        public String getTempFilepath(final String finalFilepath) {
            return String.format(TMP_FILE_FORMAT, finalFilepath);
        }
    }
}
