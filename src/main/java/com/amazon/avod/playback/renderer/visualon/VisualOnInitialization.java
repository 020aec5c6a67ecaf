package com.amazon.avod.playback.renderer.visualon;

import android.content.Context;

import com.amazon.avod.media.framework.libraries.LibraryPathResolver;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class used to initialize (copy) NDK libraries from archive.
 *
 * This class does the following things:
 * - detect the directory to be used based on availability
 * - check if the current app version matches the app version recorded with the copied libraries
 * - if an initialization is needed then the libraries are copied from the APK, otherwise nothing is done
 */
public class VisualOnInitialization {

    /**
     * CharSet used for encoding the release_number file.
     */
    private static final Charset UTF_8_CHARSET = Charset.forName("UTF8");

    /**
     * The file name of the sentinel version
     */
    private static final String LIB_SENTINEL_FILE = "libInit.so";

    /**
     * The name of the asset file which will always contain the version number of the current library build
     */
    private static final String RELEASE_NUMBER_FILE = "release_number";

    /**
     * The name of the library directory
     */
    private static final String LIB_DIRECTORY_NAME = "lib";

    /**
     * The name of the architecture folder within the archive. Currently not platform agnostic.
     */
    private static final String LIB_ARCH_NAME = "armeabi-v7a";

    /**
     * Disable instance initialization.
     */
    private VisualOnInitialization() {}

    /**
     * Creates a new directory from the given directory path.  The caller expects an empty directory afterwards.
     *
     * @param directoryPathName The path of the new directory to create.
     * @return true if the directory exists or was successfully created, false otherwise.
     */
    private static boolean createNewDirectory(@Nullable final String directoryPathName) {
        boolean successful = false;
        if (directoryPathName != null) {
            final File path = new File(directoryPathName);
            // Empties the directory but keeps the directory itself. A failed clear is only logged,
            // so stale files can remain. The result then depends only on the directory existing
            // afterwards.
            final boolean cleared = VisualOnInitialization.removeFile(path, false);
            if (!cleared) {
                DLog.warnf("Failed to remove the directory %s", directoryPathName);
            }

            // exists() covers the usual case where the clear kept the directory. mkdirs() also
            // creates any missing parent directories.
            if (path.exists() || path.mkdirs()) {
                successful = true;
            } else {
                DLog.warnf("Failed to create a directory path %s", directoryPathName);
            }
        }
        return successful;
    }

    /**
     * Creates a file inside the given directory with a content from the version id. Any previously existing files with the same name will
     * be updated.
     *
     * @param directoryPathName The directory in which the file will be created.
     * @param versionId         The version id.
     * @return {@code true} if the file was created successfully, {@code false} otherwise.
     */
    private static boolean createSentinelFile(@Nonnull final String directoryPathName, @Nonnull final String versionId) {
        boolean success = true;
        final File file = new File(directoryPathName, LIB_SENTINEL_FILE);
        try {
            // Overwrites any earlier sentinel. The version id is written exactly as read from the
            // release_number asset, including any trailing characters, which is why
            // needsInitialization compares by prefix.
            Files.write(versionId.getBytes(UTF_8_CHARSET), file);
        } catch (final IOException e) {
            DLog.errorf("Failed to create the sentinel file with: %s", e);
            success = false;
        }
        return success;
    }

    /**
     * Gets the filename from a path.
     *
     * @param fullPath Contains a full file path, including the directory names and file name.
     * @return The filename obtained from the path.
     */
    private static String getFileName(@Nonnull final String fullPath) {
        // Drops every directory component, so "lib/armeabi-v7a/libfoo.so" becomes "libfoo.so".
        return new File(fullPath).getName();
    }

    /**
     * Gets the version ID that's stored inside the resources of the APK.
     *
     * @param context A context to use for accessing the APK resources.
     * @return The version id or the unknown version id if it can't be read.
     */
    @Nonnull
    private static String getVersionId(@Nonnull final Context context) {
        // Fallback when the asset can't be read. Sentinels are then written with and compared
        // against this value, so a path stamped "unknown" earlier counts as up to date.
        String result = "unknown";
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(context.getAssets().open(RELEASE_NUMBER_FILE), UTF_8_CHARSET);
            result = CharStreams.toString(reader);
        } catch (final IOException e) {
            DLog.errorf("Failed to read the version id from assets: %s", e);
        } finally {
            // Also handles a null reader, which happens when open() failed.
            Closeables.closeQuietly(reader);
        }
        return result;
    }

    /**
     * Tries to initialize the libraries under one of the provided library paths.
     *
     * @param context A context needed for accessing the APK resources.
     * @return {@code true} if any of the provided library paths are initialized successfully or no APK update is required,
     * {@code false} otherwise.
     */
    public static boolean initialize(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");

        // Check if an initialization is needed for any of the library paths or if an APK update is needed.
        final LibraryPathResolver libraryPathResolver = LibraryPathResolver.createResolver(context);
        // The array order sets the priority. The first path with a matching sentinel ends the
        // check below, and copying is tried in the same order. Any entry may be null.
        final String[] libraryPaths = new String[]{
                libraryPathResolver.getDataLibraryPath(),
                libraryPathResolver.getCanonicalLibraryPath(),
                libraryPathResolver.getNativeLibraryPath(),
                libraryPathResolver.getPrivateLibraryPath()
        };

        // Read once, so every path is checked against and stamped with the same id.
        final String appVersionId = getVersionId(context);

        for (final String libraryPath : libraryPaths) {
            // One up-to-date path is enough. The remaining paths are neither checked nor cleared.
            if (libraryPath != null && !needsInitialization(appVersionId, libraryPath)) {
                DLog.logf("No initialization needed for path %s", libraryPath);
                return true;
            }
        }

        // At this point we know an initialization is needed. Time to loop through the library paths and try to copy the libraries from the APK.
        // If any path is initialized successfully then we're done.
        for (final String libraryPath : libraryPaths) {
            // Null paths are rejected inside initializePath. A failed path is left cleared or
            // partly filled, and the loop moves on to the next one.
            final boolean succeededInitializingPath = initializePath(context, libraryPath, appVersionId);
            if (succeededInitializingPath) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tries to initialize the libraries under one of the library paths, copied from the APK.
     *
     * @param context        A context to use for accessing the APK resources.
     * @param libraryPath    The directory in which the libraries will be initialized.
     * @param appVersionId   The version id of the app.
     * @return {@code true} if the libraries were initialized successfully, {@code false} otherwise.
     */
    private static boolean initializePath(@Nonnull final Context context, @Nullable final String libraryPath, @Nonnull final String appVersionId) {
        // First we need to make sure we can create the directory.
        if (libraryPath == null || !createNewDirectory(libraryPath)) {
            return false;
        }

        // Second we need to able to update the libraries.
        final String libraryPathInApk = LIB_DIRECTORY_NAME + File.separator + LIB_ARCH_NAME;
        // The sentinel is written only after this copy succeeds. A failed or interrupted copy
        // therefore leaves no sentinel, and the next run initializes this path again.
        if (!updateLibraries(context, libraryPath, libraryPathInApk)) {
            return false;
        }

        // Third we need to be able to create the sentinel file inside.
        if (!createSentinelFile(libraryPath, appVersionId)) {
            return false;
        }

        return true;
    }

    /**
     * Reads the versionId from the sentinel file and compares it with the installed one.
     *
     * @param appVersionId    the version id of the app
     * @param libraryPathRoot The path to the native libraries.
     * @return {@code true} if the sentinel version is different from the installed version, {@code false} otherwise.
     */
    private static boolean needsInitialization(@Nonnull final String appVersionId, @Nonnull final String libraryPathRoot) {
        try {
            // A missing sentinel and an unreadable one (IOException) both fall through to
            // returning true.
            final File file = new File(libraryPathRoot, LIB_SENTINEL_FILE);
            if (file.exists()) {
                final String fileVersionId = Files.toString(file, UTF_8_CHARSET);
                // Case-insensitive prefix match, so extra text after the app id in the sentinel,
                // such as a line break, still counts as the same version.
                final boolean needsInitialization = fileVersionId != null && !fileVersionId.toLowerCase().startsWith(appVersionId.toLowerCase());
                if (needsInitialization) {
                    DLog.warnf(
                            "Found sentinel file: %s which contains version %s that's different from the expected version %s",
                            file.getAbsoluteFile(),
                            fileVersionId,
                            appVersionId);
                }
                return needsInitialization;
            }
        } catch (final IOException e) {
            DLog.errorf("Failed to read the sentinel file: %s", e);
        }

        // Reached when the sentinel is missing or could not be read.
        return true;
    }

    /**
     * Removes any files and directories under the given path recursively.
     *
     * @param path             The file or directory to be removed recursively.
     * @param deleteRootPath   If false then the root directory itself will not be removed
     * @return true if the entire path was successfully cleaned, false under any failure within the path.
     */
    private static boolean removeFile(@Nonnull final File path, final boolean deleteRootPath) {
        boolean successful = false;
        if (!path.exists()) {
            // Nothing to delete counts as success.
            successful = true;
        } else if (path.isFile()) {
            successful = path.delete();
        } else {
            // listFiles() returns null on an I/O error. That case is treated as having nothing
            // left to remove.
            final File[] files = path.listFiles();
            final boolean removedDirectories;
            if (files != null) {
                boolean removedAll = true;
                // Every child is attempted even after a failure, so as much as possible is
                // removed.
                for (final File file : files) {
                    if (!VisualOnInitialization.removeFile(file, true)) {
                        removedAll = false;
                    }
                }
                removedDirectories = removedAll;
            } else {
                removedDirectories = true;
            }

            if (deleteRootPath) {
                // delete() always runs before the children's result is considered. It fails if any
                // child is still present.
                successful = path.delete() && removedDirectories;
            } else {
                successful = removedDirectories;
            }
        }
        return successful;
    }

    /**
     * Extracts the libraries under {@code directoryInArchive} from the APK and copies them to the directory specified by {@code directoryPath}.
     * Notice that the size of the libraries must fit inside the available directory space.
     *
     * @param context      A context to use for accessing the APK resources.
     * @param directoryPath The directory in which the libraries will be copied.
     * @param directoryInArchive The path in the APKs archive from where we want to get the libraries from.
     *
     * @return {@code true} if the library update was performed successfully, {@code false} otherwise.
     */
    private static boolean updateLibraries(@Nonnull final Context context, @Nonnull final String directoryPath, @Nonnull final String directoryInArchive) {
        boolean success = true;
        // sourceDir is the path of the installed APK, which is read directly as a zip archive.
        final String packagePath = context.getApplicationInfo().sourceDir;
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(
                    new BufferedInputStream(
                            new FileInputStream(packagePath)));
            // Since we can traverse only sequentially we need to filter out entries that are relevant to us.
            // Notice that at this point we can get any missing directories on the way to the entry file as well, but it's OK since the next 
            // if-statement will discard them.
            ZipEntry ze;
            // Entries arrive in archive order and each is read only once, so filtering has to
            // happen while streaming.
            while ((ze = zipInputStream.getNextEntry()) != null) {
                final String entryName = ze.getName();
                // Prefix test on the full entry name: "lib/armeabi-v7a/libfoo.so" passes and
                // "lib/x86/libfoo.so" is skipped.
                if (!entryName.startsWith(directoryInArchive) || ze.isDirectory()) {
                    continue;
                }
                // Since we're only interested in the files directly under the path we need to make sure to remove the path when copying. 
                // The assumption is that there are only files and not directories under that path, which is also being reflected by the if
                // statement above.
                final String filePath = directoryPath + File.separator + getFileName(entryName);
                final File file = new File(filePath);
                final File parentDirectory = file.getParentFile();
                // Failing to create the directory aborts the whole extraction through the outer
                // catch, unlike a copy failure below.
                if (!(parentDirectory.exists()) && !parentDirectory.mkdirs()) {
                    throw new IOException(String.format("Failed creating directory at %s", parentDirectory.getAbsolutePath()));
                }
                final boolean swallowIOException = false;
                BufferedOutputStream outputStream = null;
                DLog.logf("Updating file %s", entryName);
                try {
                    outputStream = new BufferedOutputStream(new FileOutputStream(file));
                    // Copies only the current entry, because the zip stream reports end of data at
                    // the entry boundary. The zip stream must stay open here, since the next
                    // getNextEntry call reads from it.
                    ByteStreams.copy(zipInputStream, outputStream);
                } catch (final IOException copyException) {
                    // A failed copy is recorded, but the remaining entries are still extracted.
                    // The partial file stays on disk.
                    success = false;
                    DLog.warnf("Failed copying library %s with %s", file, copyException);
                } finally {
                    // Errors on close are logged and clear success, so a failed flush at close
                    // marks the update as failed.
                    try {
                        Closeables.close(outputStream, swallowIOException);
                    } catch (final IOException closeException) {
                        success = false;
                        DLog.warnf("Failed closing library %s with %s", file, closeException);
                    }
                }
            }
        } catch (final IOException e) {
            DLog.errorf("Failed extracting libraries with %s", e);
            // Opening the APK, reading an entry header or creating the directory failed. No later
            // entries are processed.
            success = false;
        } finally {
            Closeables.closeQuietly(zipInputStream);
        }

        return success;
    }
}
