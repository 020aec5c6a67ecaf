/*
 * Builds a PlatformStorage rooted in the platform's secured shared storage directory; the factory
 * returns null when SharedAssetStorage reports no such directory. The factory creates and shares
 * the root, a global folder and a per-app downloads folder through a single FileSharer. It then
 * checks a sentinel file in the root to decide whether app data was cleared. All paths and the
 * clear-data flag are fixed at construction, so the getters return stored values. shareFile and
 * requestStorage forward to the FileSharer and the storage proxy, and runIfClearedDataOnAppStartup
 * exposes the clear-data result to callers.
 */
package com.amazon.avod.acos.internal;

import android.content.Context;
import android.os.Build;

import com.amazon.android.os.SharedAssetStorage;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * PlatformStorage implementation for devices supporting Amazon's secured storage API.
 */
public class AmazonSharedPlatformStorage implements PlatformStorage {
    /**
     * Marker file kept in the shared root; finding it missing at startup is read as a data clear.
     */
    private static final String SENTINEL_FILE = "clearDataSentinel";
    private static final String GLOBAL_DIR_NAME = "global";

    private final File mGeneralFileDir;
    private final File mGlobalDir;
    private final File mDownloadsDir;
    private final File mSharedStorageRoot;
    /**
     * Computed once by checkForSentinelFile inside createSharedStorage, and never changed
     * afterwards.
     */
    private final boolean mWasClearDataInvoked;

    private final Context mContext;
    private final FileSharer mFileSharer;
    private final PlatformStorageFactory.RequestStorageProxy mRequestStorageProxy;

    /**
     * Private constructor. Use {@link #createSharedStorage(android.content.Context, String, PlatformStorageFactory.RequestStorageProxy)} to create.
     */
    private AmazonSharedPlatformStorage (@Nonnull final Context context,
                                        @Nonnull final FileSharer fileSharer,
                                        @Nonnull final PlatformStorageFactory.RequestStorageProxy requestStorageProxy,
                                        @Nonnull final File sharedStorageRoot,
                                        @Nonnull final File globalDir,
                                        @Nonnull final File downloadsDir,
                                        final boolean wasClearDataInvoked) {
        mContext = Preconditions.checkNotNull(context, "context");
        mFileSharer = Preconditions.checkNotNull(fileSharer, "fileSharer");
        mRequestStorageProxy = Preconditions.checkNotNull(requestStorageProxy, "requestStorageProxy");
        // Unlike the other directories, this is the app's private files directory, not a folder
        // under the secured root.
        mGeneralFileDir = mContext.getFilesDir();
        mSharedStorageRoot = Preconditions.checkNotNull(sharedStorageRoot, "sharedStorageRoot");
        mGlobalDir = Preconditions.checkNotNull(globalDir, "globalDir");
        mDownloadsDir = Preconditions.checkNotNull(downloadsDir, "downloadsDir");
        mWasClearDataInvoked = wasClearDataInvoked;
    }

    /**
     * Returns true only when the sentinel was missing and createNewFile then created it; the new
     * file is shared before the flag is set. If the sentinel already exists the result is false.
     * If creation fails, the error is logged and the result is also false, so a failed write never
     * triggers clear-data work.
     */
    private static boolean checkForSentinelFile (@Nonnull final FileSharer fileSharer, @Nonnull final File sharedStorageRoot) {
        final File sentinelFile = new File(sharedStorageRoot, SENTINEL_FILE);
        boolean wasClearDataInvoked = false;

        if (!sentinelFile.exists()) {
            try {
                if (sentinelFile.createNewFile()) {
                    fileSharer.shareFile(sentinelFile);
                } else {
                    // createNewFile returns false when the file already exists, and that case is
                    // sent down the same logged-failure path as an I/O error.
                    throw new IOException("Could not create file");
                }

                // A missing sentinel that could be recreated means the data was cleared.
                wasClearDataInvoked = true;
            } catch (IOException e) {
                DLog.errorf("Could not create file %s. It is unsafe to clear shared storage without this sentinel.", sentinelFile.toString());
            }
        }

        return wasClearDataInvoked;
    }

    /**
     * Factory method to create a shared storage. Creates the relevant directories if needed.
     * @param context The context
     * @param aivDir Folder to use for this application's downloads.
     * @return An instance of {@link com.amazon.avod.acos.internal.AmazonSharedPlatformStorage}, or {@code null} if shared storage was not available.
     */
    @SuppressFBWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
    @Nullable
    public static PlatformStorage createSharedStorage (
            @Nonnull final Context context,
            @Nonnull final String aivDir,
            @Nonnull final PlatformStorageFactory.RequestStorageProxy requestStorageProxy) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(aivDir, "downloadsDirName");
        Preconditions.checkNotNull(requestStorageProxy, "requestStorageProxy");

        // A null root means secured storage is unavailable, and the caller receives null instead
        // of an instance.
        final File sharedStorageRoot = SharedAssetStorage.getSecuredStorageDirectory(context);
        if (sharedStorageRoot == null) {
            return null;
        } else {
            final FileSharer fileSharer = new FileSharer(sharedStorageRoot);
            final AmazonSharingProxy sharingProxy = AmazonSharingProxy.getInstance();
            // The root is created and shared before the subfolders and the sentinel, so those are
            // made inside an existing shared directory; the returned File is not needed because
            // the root is already held.
            ensureSharedFolderState(fileSharer, sharingProxy, sharedStorageRoot, "SharedStorage:Root"); // always create the root folder
            // Arguments are evaluated left to right: global folder, then downloads folder, then
            // the sentinel check. A RuntimeException from ensureSharedFolderState escapes this
            // factory rather than producing a null return.
            return new AmazonSharedPlatformStorage(
                    context,
                    fileSharer,
                    requestStorageProxy,
                    sharedStorageRoot,
                    ensureSharedFolderState(fileSharer, sharingProxy, new File(sharedStorageRoot, GLOBAL_DIR_NAME), "SharedStorage:Global"),
                    ensureSharedFolderState(fileSharer, sharingProxy, new File(sharedStorageRoot, aivDir), "SharedStorage:Downloads"),
                    checkForSentinelFile(fileSharer, sharedStorageRoot));
        }
    }

    /**
     * Creates fileDir with mkdirs if it is missing, shares it, and returns the same File so calls
     * can be nested in the constructor arguments. If mkdirs fails, API 28 and above throw at once.
     * Below API 28, the proxy is asked to repair permissions and creation is retried; the proxy
     * returns false until it has been initialized. A directory that already exists skips creation
     * but is still shared.
     */
    @VisibleForTesting
    static File ensureSharedFolderState(@Nonnull final FileSharer fileSharer, @Nonnull final AmazonSharingProxy sharingProxy, @Nonnull final File fileDir, @Nonnull final String metricContext) {
        Preconditions.checkNotNull(fileDir, "fileDir");

        if (!fileDir.exists()) {
            boolean folderCreated = fileDir.mkdirs();
            if (!folderCreated) {
                // On API level 28+ forceFixPermissions is not attempted.
                if (Build.VERSION.SDK_INT >= 28) {
                    DLog.errorf("Not trying to forceFixPermissions (see https://tracker.example/issues/TICKET-1)");
                    throw new RuntimeException(
                            String.format("Failed to create folder %s in secured storage", fileDir.getName()));
                }

                // metricContext, for example "SharedStorage:Global", only labels the counter
                // metrics that the proxy reports for this repair.
                boolean fixSucceeded = sharingProxy.forceFixPermissions(metricContext);
                if (!fixSucceeded) {
                    throw new RuntimeException("Failed to force-repair permissions for secured storage");
                }

                if (!fileDir.exists()) { // Must check again. A successful fix could have created the directory at this point.
                    folderCreated = fileDir.mkdirs();
                    if (!folderCreated) {
                        throw new RuntimeException(
                                String.format("Failed to create folder %s in secured storage", fileDir.getName()));
                    }
                }
            }
        }

        // Runs for new and pre-existing folders alike, so any folder left unshared is set to the
        // shared state again each time the factory runs.
        fileSharer.shareFile(fileDir);

        return fileDir;
    }

    @Override public File getGeneralFileDir() {
        return mGeneralFileDir;
    }

    @Override
    public File getGeneralFileRootDir() {
        // One level above the private files directory.
        return getGeneralFileDir().getParentFile();
    }

    @Override public File getGlobalFileDir() {
        return mGlobalDir;
    }

    @Override public File getInternalDownloadDir() {
        return mDownloadsDir;
    }

    /**
     * Each index maps to a numbered child of the shared root, for example 3 gives <root>/3 and -1
     * gives <root>/-1. The folder is neither created nor shared here.
     */
    @Override public File getSharedFileDir(final int storageIndex) {
        //Store shared files with other shared files
        return new File(mSharedStorageRoot, String.valueOf(storageIndex));
    }

    @Override
    public File getSharedStorageRootDir() {
        return mSharedStorageRoot;
    }

    /**
     * Construction requires a non-null secured root, so every instance reports shared storage as
     * present.
     */
    @Override public boolean isSharedStoragePresent() {
        // The implementation class for this storage assumes shared storage is available,
        // so if anyone creates this class, they are already aware that it's going to be available.
        return true;
    }

    @Override
    public boolean requestStorage(final @Nonnegative long bytesRequested, @Nonnull final StorageHelper.StorageLocation storageLocation) {
        // The result comes entirely from the proxy given to the factory.
        return mRequestStorageProxy.requestStorage(bytesRequested, storageLocation);
    }

    @Override
    public void shareFile (@Nonnull final File file) {
        // FileSharer ignores paths outside the parent of the shared root, so such files are left
        // unchanged.
        mFileSharer.shareFile(file);
    }

    @Override
    public void runIfClearedDataOnAppStartup(final Runnable runnable) {
        // The flag is never reset, so the runnable runs on every call for the lifetime of this
        // instance, not just the first.
        if (mWasClearDataInvoked) {
            runnable.run();
        }
    }
}
