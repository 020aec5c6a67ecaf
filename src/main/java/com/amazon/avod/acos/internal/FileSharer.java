package com.amazon.avod.acos.internal;

import com.amazon.android.os.SharedAssetStorage;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Deque;

import javax.annotation.Nonnull;

/**
 * Class that helps with sharing files inside the secured shared storage.
 */
class FileSharer {
    /** File permission flag: R group ('---r-----') */
    private static final int PERMISSIONS_GROUP_R = 0040;

    /** File permission flag: W group ('----w----') */
    private static final int PERMISSIONS_GROUP_W = 0020;

    /** File permission flag: X group ('-----x---') */
    private static final int PERMISSIONS_GROUP_X = 0010;

    /** File permission flag: set group id ('-----s---') */
    private static final int PERMISSIONS_SET_GROUP_ID = 02000;

    /** The android-specific root of the shared storage */
    private final File mAivSharedStorageRoot;

    /** The root of the shared storage */
    private final File mSharedStorageRoot;

    /**
     * FileSharer constructor
     * @param aivSharedStorageRoot android-specific root of the shared storage
     */
    public FileSharer(@Nonnull final File aivSharedStorageRoot) {
        mAivSharedStorageRoot = Preconditions.checkNotNull(aivSharedStorageRoot, "aivSharedStorageRoot");
        // Ancestor sharing stops at this parent, and paths outside it are never shared.
        mSharedStorageRoot = mAivSharedStorageRoot.getParentFile();
    }

    /**
     * Checks if a file is in the desired shared state
     * @param file Path of the file to be checked
     * @param permissions Desired permissions for the file
     * @return true if the file is in the desired shared state
     */
    private static boolean isFileInSharedState(final File file, final FilePermissions permissions) {
        final StructStatProxy.StructStat stat = StructStatProxy.getStructStat(file.getAbsolutePath());
        if (stat != null) {
            // Worked values: SHARED_DIRECTORY gives 0040|0020|0010|02000 = 02070, and SHARED_FILE
            // gives 0060.
            int flags = 0;
            flags |= permissions.getRead() ? PERMISSIONS_GROUP_R : 0;
            flags |= permissions.getWrite() ? PERMISSIONS_GROUP_W : 0;
            flags |= permissions.getExecute() ? PERMISSIONS_GROUP_X : 0;
            flags |= permissions.getSetGroupId() ? PERMISSIONS_SET_GROUP_ID : 0;

            // Every requested bit must be set, and extra bits are ignored. If stat fails, the
            // result is always false.
            if ((stat.st_mode & flags) == flags && stat.st_gid != stat.st_uid) {
                /*
                 * All requested permission bits are set and the file's group differs
                 * from its owner's user ID.
                 */
                return true;
            }
        }

        return false;
    }

    /**
     * Convenience method that forwards the request to shareFileOrDirectory and, for directories,
     * to setGidForDirectory
     * @param path Path of the file that should now be guaranteed to be shared
     * @param permissions Desired permissions for the file
     * @return true if sharing succeeded or the file already is in the desired shared state
     */
    private static boolean shareSingleFile(final File path, final FilePermissions permissions) {
        final String value = path.getAbsolutePath();
        // If sharing fails, && short-circuits and set-GID is not attempted for a directory.
        boolean result = SharedAssetStorage.shareFileOrDirectory(value, permissions.getRead(), permissions.getWrite(), permissions.getExecute());

        if (path.isDirectory()) {
            result = result && SharedAssetStorage.setGidForDirectory(value, permissions.getSetGroupId());
        } else if (path.exists()) {
            Preconditions2.checkArgumentWeakly(!permissions.getSetGroupId(), "Set-GID should only be requested for directories");
        }

        // Even if the platform calls fail, the result counts as success when the file is already
        // in the shared state.
        result = result || isFileInSharedState(path, permissions);

        if (!result) {
            DLog.errorf("Could not share file: %s (%s/%s/%s/%s)", DLog.maskString(value),
                    permissions.getRead() ? "R" : "-", permissions.getWrite() ? "W" : "-", permissions.getExecute() ? "X" : "-", permissions.getSetGroupId() ? "S" : "-");
        }

        return result;
    }

    /**
     * Shares the provided file with other processes running under the same application.
     * For a directory, this means it will be set to group readable, writable and executable with set-GID.
     * For a file, this means it will be set to group readable and writable.
     * Ancestor directories that are not in a shared state are shared first.
     * @param path Path of the file or directory to share
     */
    public void shareFile(@Nonnull final File path) {
        Preconditions.checkNotNull(path);

        final String value = path.getAbsolutePath();
        FilePermissions permissions;

        // A path that does not exist is not a directory, so it gets file permissions.
        if (path.isDirectory()) {
            permissions = FilePermissions.SHARED_DIRECTORY;
        } else {
            permissions = FilePermissions.SHARED_FILE;
        }

        // A plain string prefix check. A path outside the root is ignored without any log.
        if (value.startsWith(mSharedStorageRoot.getAbsolutePath())) {
            // An already-shared path returns at once, and its ancestors are not checked.
            if (!isFileInSharedState(path, permissions)) {
                final Deque<File> directoriesToShare = Lists.newLinkedList();

                // When the path is the app root itself, no ancestors are walked.
                File currentPath = path;

                /*
                 * On the first iteration we verify that the parent of this file is in a shared
                 * state before making this file accessible
                 */
                currentPath = mAivSharedStorageRoot.equals(currentPath) ? null : currentPath.getParentFile();

                /*
                 * Build the stack of directories to be set to a shared state
                 * We stop building the stack as soon as we reach an ancestor directory in a shared state
                 */
                while (currentPath != null && !currentPath.equals(mSharedStorageRoot)
                        && !isFileInSharedState(currentPath, FilePermissions.SHARED_DIRECTORY)) {
                    // push adds to the front, so iteration runs from the top-most ancestor
                    // downward. For example, root/a/b/file is processed as a, then b.
                    directoriesToShare.push(currentPath);
                    currentPath = currentPath.getParentFile();
                }

                /*
                 * Walk the stack of directories from top-most to descendant, if a step fails, it is not necessary
                 * to continue processing
                 */
                final boolean folderTreeFixed = Iterables.all(directoriesToShare, new Predicate<File>() {
                    @Override
                    public boolean apply(final File file) {
                        return shareSingleFile(file, FilePermissions.SHARED_DIRECTORY);
                    }
                });

                // Iterables.all stops at the first failed ancestor, and the path itself is then
                // left unshared. The result is not reported to the caller.
                if (folderTreeFixed) {
                    shareSingleFile(path, permissions);
                }
            }
        }
    }
}
