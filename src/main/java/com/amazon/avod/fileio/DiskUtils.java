package com.amazon.avod.fileio;

import android.os.StatFs;

import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Deque;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Static helpers for deleting file trees and measuring free and used disk space, all in bytes.
 */
public class DiskUtils {
    /**
     * deleteContents passes the negation of this flag so the root directory is kept.
     */
    private static final boolean SHOULD_DELETE_ROOT = true;
    private static final long DEFAULT_BLOCK_SIZE_IN_BYTES = 4096;
    /**
     * Free space must exceed a write by this many blocks; with 4096-byte blocks that is 8192
     * bytes.
     */
    private static final long SAFETY_MARGIN_BLOCKS = 2;

    /** Listener for deletion progress of a file/directory. */
    public interface DeletionProgressListener {
        /**
         * Notification of the latest progress.
         *
         * @param latestDeletionCount The number of files/directories that have been deleted.
         */
        void onProgress(@Nonnegative final int latestDeletionCount);
    }

    /**
     * <p>
     * Deletes the contents of a directory recursively. This will <i>only</i> remove the subfiles
     * of <code>targetDirectory</code>, <b>leaving <code>targetDirectory</code> untouched</b>.
     * </p>
     *
     * @param targetDirectory
     *            The directory whose contents should be deleted.
     * @return <code>true</code> if all of the <i>subfiles</i> have been deleted, or if
     *         <code>targetDirectory</code> does not exist or is not a directory;
     *         <code>false</code> otherwise.
     */
    public static boolean deleteContents(final File targetDirectory) {
        return delete(targetDirectory, Optional.<DeletionProgressListener> absent(), !SHOULD_DELETE_ROOT);
    }

    /**
     * <p>
     * Deletes a file. If the {@code targetFile} is actually a directory, its contents are
     * deleted recursively as well.
     * </p>
     *
     * <p>
     * <b><i>{@code targetFile} WILL BE DELETED</i></b>
     * </p>
     *
     * @param targetFile
     *            The file to be deleted.
     * @return <code>true</code> if the file has been deleted or did not exist.
     */
    public static boolean deleteFile(final File targetFile) {
        return deleteFile(targetFile, Optional.<DeletionProgressListener> absent());
    }

    /**
     * <p>
     * Deletes a file. If the {@code targetFile} is actually a directory, its contents are
     * deleted recursively as well.
     * </p>
     *
     * <p>
     * <b><i>{@code targetFile} WILL BE DELETED</i></b>
     * </p>
     *
     * @param targetFile
     *            The file to be deleted.
     * @param listener
     *            Progress listener to track deletion progress of the targetFile.
     * @return <code>true</code> if the file has been deleted or did not exist.
     */
    public static boolean deleteFile(@Nonnull final File targetFile,
            @Nonnull final Optional<DeletionProgressListener> listener) {
        return delete(targetFile, listener, SHOULD_DELETE_ROOT);
    }

    /**
     * @return Free space available on disk, in bytes.
     */
    public static long getDiskSpace(final StatFs statFs) {
        final int blocksFree = statFs.getAvailableBlocks();
        final int blockSizeInBytes = statFs.getBlockSize();
        // Both values are widened before multiplying so the product cannot overflow int; 1,000,000
        // blocks of 4096 bytes is 4,096,000,000, above Integer.MAX_VALUE.
        return (long)blocksFree * (long)blockSizeInBytes;
    }

    public static long getDiskSpace(final String path) {
        final StatFs statFs = new StatFs(path);
        return getDiskSpace(statFs);
    }

    /**
     * @return The representation of permissions for a given {@link File}. (INTENTIONALLY) not
     *         robust enough to handle user/group permissions, but works for "standard" Unix-style
     *         permissions.
     */
    private static String getPermissionsForFile(final File fromFile) {
        final String format = "%c%c%c";
        // The chars are held as int code points, which %c accepts; a readable, writable,
        // non-executable file gives "rw-".
        int readable = fromFile.canRead() ? 'r' : '-';
        int writeable = fromFile.canWrite() ? 'w' : '-';
        int executable = fromFile.canExecute() ? 'x' : '-';
        return String.format(format, readable, writeable, executable);
    }

    /**
     * @return The minimum amount of free bytes that should be available on the disk for it to be
     *         considered "free enough" to perform an operation.
     */
    private static long getSafetyMarginBytes(final StatFs statFs) {
        // The int block size is multiplied by a long constant, so the result is a long; 4096 gives
        // 8192.
        return statFs.getBlockSize() * SAFETY_MARGIN_BLOCKS;
    }

    /**
     * Computes the disk space used by a file tree, counting one block per directory and rounding
     * every file up to a whole number of blocks.
     *
     * @param rootActualFile
     *            The <code>File</code> to calculate the size of. Cannot be {@code null}.
     * @return The size of the entire file tree rooted at the passed in <code>File</code>.
     */
    public static long getSizeRecursiveInBytes(final File rootActualFile) {
        long blockSizeInBytes;

        final StatFs statFs = new StatFs(rootActualFile.getAbsolutePath());
        blockSizeInBytes = statFs.getBlockSize();

        // even if blockSize is invalid (negative), use default value (in bytes) instead.
        if (blockSizeInBytes < 0) {
            blockSizeInBytes = DEFAULT_BLOCK_SIZE_IN_BYTES;
        }

        long totalSizeInBytes = 0;

        // The traversal includes the root itself; a plain-file root counts only its own rounded
        // size.
        for (File currentFile : Files.fileTraverser().breadthFirst(rootActualFile)) {
            if (currentFile.isDirectory()) {
                totalSizeInBytes += blockSizeInBytes;
            } else {
                long lengthInBytes = currentFile.length();

                // Files are rounded up to whole blocks: 5000 bytes with 4096-byte blocks counts as
                // 8192, while an empty file counts as 0.
                if (lengthInBytes % blockSizeInBytes != 0) {
                    lengthInBytes += (blockSizeInBytes - (lengthInBytes % blockSizeInBytes));
                }

                totalSizeInBytes += lengthInBytes;
            }
        }
        return totalSizeInBytes;
    }

    /**
     * The helper method that handles the "rough" file/directory deletion.
     *
     * @param target
     *            The file or directory to delete.
     * @param listener
     *            Progress listener to track deletion progress of the target.
     * @param shouldDeleteRoot
     *            Set to <code>true</code> if the root directory itself (<code>target</code>)
     *            should be deleted. If this is set to <code>false</code> while <code>target</code>
     *            <i>is not</i> a directory, then this simply does nothing identically to
     *            {@link #deleteContents(File)}.
     * @return <code>true</code> if all deletions succeeded and <code>false</code> otherwise.
     */
    private static boolean delete(@Nonnull final File target,
            @Nonnull final Optional<DeletionProgressListener> listener, final boolean shouldDeleteRoot) {
        boolean successfulDeletion;

        // A missing target, or a plain file when only contents are to be deleted, falls to the
        // else branch and reports success without deleting anything.
        if (target.exists() && (shouldDeleteRoot || target.isDirectory())) {
            if (!shouldDeleteRoot) {
                File[] directoryContents = target.listFiles();

                if (directoryContents != null) {
                    // If we are not deleting the root, we will be immediately using the
                    // directoryContents to circumvent one file system list operation
                    Deque<File> currentContents = Lists.newLinkedList(Arrays.asList(directoryContents));
                    successfulDeletion = innerDelete(currentContents, listener);
                } else {
                    // listFiles returns null when the directory cannot be read
                    successfulDeletion = false;
                }
            } else {
                Deque<File> targetAsDeque = Lists.newLinkedList();
                targetAsDeque.add(target);
                successfulDeletion = innerDelete(targetAsDeque, listener);
            }

            if (!successfulDeletion) {
                // The path is masked before it is logged.
                DLog.warnf("Unable to delete: %s", DLog.maskString(target.getAbsolutePath()));
                DLog.warnf("Permissions: %s, Parent Permissions: %s", getPermissionsForFile(target),
                        (target.getParentFile() != null) ? getPermissionsForFile(target.getParentFile())
                                : null);
                DLog.warnf("If permissions are good, there is likely an open stream to the file somewhere...");
            }
        } else {
            // Deleted something that did not exist, so we are in a good state. Everything had
            // success in its deletion.
            successfulDeletion = true;
        }

        return successfulDeletion;
    }

    /** Stack-based implementation behind {@link #delete(File, Optional, boolean)}. */
    private static boolean innerDelete(@Nonnull final Deque<File> target,
            @Nonnull final Optional<DeletionProgressListener> listener) {
        // Assume we failed unless every entry of the target list has been deleted.
        boolean successfulDeletion = false;

        /* The number of files/directories that have been deleted. */
        int deletionCount = 0;
        // Unwrapped once so the loop only needs a null check.
        final DeletionProgressListener deletionProgressListener = listener.orNull();

        while (!target.isEmpty()) {
            File current;
            current = target.pop();

            // A directory is listed again each time it is popped; once it is empty it falls
            // through and is deleted like a file.
            if (current.isDirectory()) {
                File[] directoryContents = current.listFiles();

                // listFiles returns null when the directory cannot be read. Walk away, something
                // bad happened.
                if (directoryContents == null) {
                    // Stopping here leaves the rest of the stack; files already deleted stay
                    // deleted and the result is false.
                    return successfulDeletion;
                }

                if (directoryContents.length > 0) {
                    // Deque is used as a stack: push the current directory back so that it is
                    // deleted once its contents are gone.
                    target.push(current);

                    for (File currentSubfile : directoryContents) {
                        // The children sit above their directory on the stack, so they are all
                        // removed before the directory is popped again.
                        target.push(currentSubfile);
                    }
                    continue;
                }
            }

            final boolean hasDeleted = current.delete();

            if (hasDeleted) {
                deletionCount++;
                if (deletionProgressListener != null) {
                    // The count is cumulative for this call and starts at 1 with the first
                    // successful delete.
                    deletionProgressListener.onProgress(deletionCount);
                }
            } else {
                // If any of the files fail to be deleted, stop early
                return successfulDeletion;
            }
        }

        // Every file in the target list has been deleted
        successfulDeletion = true;

        return successfulDeletion;
    }

    /**
     * Helper method to be used as part of catch block for invoking write methods in
     * java.io.FileOutputStream. Detailed disk space information is helpful in debugging
     * and filtering important and equally fatal events between disk space exhaustion
     * and others.
     *
     * @param ioException Instance of exception thrown by file instance apis
     * @param resourceUri Resource uri that is backed by the file instance
     * @param bytesRequestedToWrite Number of bytes callers instructed the file to write.
     * @throws DiskIOException having detailed disk information if necessary.
     * @throws DiskFullIOException  having detailed disk information if necessary.
     */
    static void parseRethrowFileWriteIOException(final IOException ioException,
            final String resourceUri,
            final long bytesRequestedToWrite) throws DiskIOException {

        long diskSpaceFree;
        long diskSpaceMinimumRequired;
        try {
            final StatFs statFs = new StatFs(resourceUri);
            diskSpaceFree = DiskUtils.getDiskSpace(statFs);
            diskSpaceMinimumRequired = DiskUtils.getSafetyMarginBytes(statFs);
        } catch (Exception e) {
            DLog.exceptionf(e);
            throw new DiskIOException(ioException.getMessage());
        }
        // With 10,000 bytes free and 4096-byte blocks, the margin is 8192; a 2000-byte write needs
        // 10,192, so DiskFullIOException is thrown.
        if (diskSpaceFree < diskSpaceMinimumRequired + bytesRequestedToWrite) {
            throw new DiskFullIOException(bytesRequestedToWrite, diskSpaceFree, ioException.getMessage());
        } else {
            throw new DiskIOException(ioException.getMessage());
        }
    }
}
