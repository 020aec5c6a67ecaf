package com.amazon.avod.cache;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Saves data (byte array) to disk-cache.
 * If you intend to cache an object, you'll need to convert to byte array yourself.
 */
public class DiskCache {
    /**
     * Appended to a cache file name to form its serialized model file. Deletion and saving both
     * rely on this pairing.
     */
    public static final String SERIALIZED_MODEL_FILE_EXTENSION = ".ser";
    private final File mDiskCacheDirectory;

    /**
     * @param diskCacheDirectory directory to store disk cache files.  Won't be null.
     *         Logs a warning if the directory does not exist and can't be created.
     */
    public DiskCache(@Nonnull final File diskCacheDirectory) {
        mDiskCacheDirectory = Preconditions.checkNotNull(diskCacheDirectory, "diskCacheDirectory");

        // Failure is only logged. Later saves then fail at createTempFile and return false.
        if (!mDiskCacheDirectory.isDirectory() && !mDiskCacheDirectory.mkdirs()) {
            DLog.warnf("Unable to create service response disk cache directory %s", DLog.maskString(mDiskCacheDirectory));
        }
    }

    /**
     * @param filenamePrefix Prefix to use for new tempfile's name.  Won't be null.
     * @return The new temporary file if the operation is successful; null if it failed.
     */
    @Nullable
    private File createTempFile(@Nonnull final String filenamePrefix, @Nonnull final String cacheMetricName) {
        File tempFile = null;
        try {
            // Created in the cache directory, so the later rename stays in one directory. A prefix
            // shorter than three characters throws IllegalArgumentException, which is not caught
            // here. A null suffix gives ".tmp".
            tempFile = File.createTempFile(filenamePrefix, null, mDiskCacheDirectory);
        } catch (final IOException e) {
            DLog.exceptionf(e, "DiskCache: Failed to create a temp file. Disk-cache may be out of date.");
        }

        return tempFile;
    }

    /**
     * @param tempFile temp file to be deleted.  May be null, in which case nothing happens.
     */
    private void deleteTempFile(@Nullable
                                final File tempFile,
                                @Nonnull
                                final String cacheMetricName) {
        // Null is accepted, so callers can pass a temp file that was never created.
        if (tempFile != null && !tempFile.delete()) {
            DLog.errorf("DiskCache: Failed to delete temp file %s; I/O may be in a bad state", DLog.maskString(tempFile));
        }
    }

    /**
     * Deletes all cached content in the disk cache, both data and metadata.
     *
     * @return {@code true} if everything was deleted, {@code false} otherwise.
     */
    public boolean clearAll() {
        // by providing a default empty set we guarantee that everything will be cleared
        return clearAllExceptForSpecifiedCaches(ImmutableSet.<String>of());
    }

    /**
     * Deletes all cached content in the disk cache except for the caches specified.
     * A cache file's serialized model file has the file extension .ser in addition to the cache file name.
     *
     * @param cacheNames The file name of the caches that will be excluded from being deleted.
     * @return {@code true} if all the other files were deleted, {@code false} otherwise.
     */
    public boolean clearAllExceptForSpecifiedCaches(@Nonnull final ImmutableSet<String> cacheNames) {
        Preconditions.checkNotNull(cacheNames, "cacheNames");
        boolean allCachesCleared = true;
        // listFiles returns null when the directory is missing or unreadable. Then nothing is
        // deleted and the result is true.
        final File[] files = mDiskCacheDirectory.listFiles();
        if (files != null) {
            for (final File file : files) {
                final String fileName = file.getName();
                final boolean isKeptModelFile = fileName.endsWith(SERIALIZED_MODEL_FILE_EXTENSION)
                        && cacheNames.contains(fileName.substring(0,
                                fileName.length() - SERIALIZED_MODEL_FILE_EXTENSION.length()));
                if (!cacheNames.contains(fileName) && !isKeptModelFile) {
                    // Keeps going after a failure so as many files as possible are removed; the
                    // false result reports it.
                    if (!file.delete()) {
                        // note that here we continue with the for as we should delete as many as possible
                        DLog.errorf("Unable to delete disk cache file");
                        allCachesCleared = false;
                    }
                    // Temp and .ser files are listed too, so for a file named x.ser this looks for
                    // x.ser.ser.
                    final File serializedModelFile = getSerializedModelFile(file.getName());
                    if (serializedModelFile.exists() && !serializedModelFile.delete()) {
                        DLog.errorf("Unable to delete serialized model file");
                        allCachesCleared = false;
                    }
                }
            }
        }
        return allCachesCleared;
    }

    /**
     * @param filename name of cache file to be retrieved.  Can't be null.
     * @return File object representing desired cache file.  Won't be null.
     */
    @Nonnull
    public File getCacheFile(@Nonnull final String filename) {
        return new File(mDiskCacheDirectory.getAbsolutePath(), filename);
    }

    /**
     * @param filename name of cache file to be retrieved. Can't be null.
     * @return File object representing desired {@link java.io.Serializable} cache file.  Won't be null.
     */
    @Nonnull
    public File getSerializedModelFile(@Nonnull final String filename) {
        return new File(mDiskCacheDirectory.getAbsolutePath(), filename + SERIALIZED_MODEL_FILE_EXTENSION);
    }

    /**
     * Saves data retrieved from Service to disk-cache.
     * Given model and byte array must represent the same data, so we can recreate the model if desired.
     *
     * @param filename name of cache file to be written.  Can't be null.
     * @param data byte array data about to be written.  Can't be null.
     * @param model the model represented by the data; written as a serialized model file if requested.
     * @param cacheMetricName name of the cache.  Can't be null.
     * @param writeSerializedModel whether the model should also be serialized to disk.
     * @param <T> type of model represented by the given data.
     * @return {@code true} if successful; {@code false} if an error occurred.
     */
    public <T> boolean saveToDisk(@Nonnull final String filename,
                                  @Nonnull final byte[] data,
                                  @Nonnull final T model,
                                  @Nonnull final String cacheMetricName,
                                  final boolean writeSerializedModel) {
        Preconditions.checkNotNull(filename, "fileName");
        Preconditions.checkNotNull(data, "data");
        Preconditions.checkNotNull(cacheMetricName, "cacheMetricName");

        final File cacheFile = getCacheFile(filename);
        // Data goes to a temp file first and is renamed into place, so readers never see a
        // half-written cache file.
        final File tempDataFile = createTempFile(filename, cacheMetricName);

        if (tempDataFile == null) {
            return false;
        }

        try {
            Files.write(data, tempDataFile);
        } catch (final IOException e) {
            DLog.exceptionf(e, "DiskCache: Failed to persist data to file. Disk-cache may be out of date.");
            deleteTempFile(tempDataFile, cacheMetricName);
            return false;
        }

        final File serializedCacheFile = getSerializedModelFile(filename);
        // Only create the temp file when the model will be written, so no unused temp file is left behind
        final File tempSerializeFile = writeSerializedModel
                ? createTempFile(serializedCacheFile.getName(), cacheMetricName)
                : null;
        // Stays false when serialization is skipped or failed; then the old model file is removed
        // below and not replaced.
        boolean writeSerializedFileSuccefully = false;

        if (writeSerializedModel && tempSerializeFile != null) {
            // Only checked when serialization was requested and its temp file exists. A model that
            // is not Serializable throws IllegalStateException out of saveToDisk.
            Preconditions.checkState(model instanceof Serializable,
                    "Cache configuration specifies model be serializable, but it does not implement Serializable: %s",
                    model.getClass().getSimpleName());

            ObjectOutputStream objectOutputStream = null;

            try {
                objectOutputStream = new ObjectOutputStream(new FileOutputStream(tempSerializeFile));
                objectOutputStream.writeObject(model);
                writeSerializedFileSuccefully = true;

            } catch (final IOException e) {
                Throwables2.propagateIfWeakMode(false, "AmazonVideo.wtf",
                        "Failed to serialize model: did you make a code change that broke serializability" +
                        " of the model?",
                        e);
                // If execution continues past the call above, only the model output is dropped;
                // the data file is still saved below.
                deleteTempFile(tempSerializeFile, cacheMetricName);

            } finally {
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (final IOException e) {
                        // close() flushes buffered bytes, so a failed close means the model file
                        // may be incomplete.
                        deleteTempFile(tempSerializeFile, cacheMetricName);
                        writeSerializedFileSuccefully = false;
                    }
                }

            }
        }

        // The old model file is removed before the data file is replaced, so new data never sits
        // beside a model from older data. This also happens when no model is written. If deletion
        // fails, nothing is replaced.
        if (serializedCacheFile.exists() && !serializedCacheFile.delete()) {
            deleteTempFile(tempDataFile, cacheMetricName);
            deleteTempFile(tempSerializeFile, cacheMetricName);

            return false;
        }

        // On failure the old model file is already gone and the old data file stays.
        if (!tempDataFile.renameTo(cacheFile)) {
            DLog.errorf("DiskCache: Failed to rename to cache file %s; disk cache could stay stale",
                    DLog.maskString(cacheFile.getAbsolutePath()));
            deleteTempFile(tempDataFile, cacheMetricName);
            deleteTempFile(tempSerializeFile, cacheMetricName);

            return false;
        }
        // A failed rename leaves the data file without a model file and still returns true, since
        // the model file is optional.
        if (writeSerializedFileSuccefully && !tempSerializeFile.renameTo(serializedCacheFile)) {
            DLog.warnf("DiskCache: Failed to rename to serialized model file %s; disk cache could stay stale",
                    DLog.maskString(serializedCacheFile.getAbsolutePath()));

            deleteTempFile(tempSerializeFile, cacheMetricName);
        }
        return true;
    }
}
