package com.amazon.avod.acos;

import android.content.Context;
import android.os.StatFs;

import com.amazon.avod.acos.internal.PlatformStorage;
import com.amazon.avod.acos.internal.StructStatProxy;
import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.fileio.ExternalStorageStatusChangeListener;
import com.amazon.avod.fileio.ExternalStorageStatusChangeReceiver;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.perf.internal.QASettings;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Concurrency model:
 *
 * Relies on storage utilities like {@link #mPlatformStorage} to be thread-safe.
 * {@link #mExternalStoragePaths} is mutable/stateful so is guarded by {@link #mExternalStorageStateLock}
 */
public class StorageHelper {
    public static final String NOMEDIA_FILE = ".nomedia";
    
    /**
     * Together with the 1 s retry delay, this bounds SD card discovery to about 10 seconds after
     * the first attempt.
     */
    private static final int MAX_TRIES_TO_GET_EXTERNAL_STORAGE = 10;
    private static final long EXTERNAL_STORAGE_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(1);
    private static final String DELETE_DIR_NAME = "delete";
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * This latch is separate from the main one, so external storage setup can be started later
     * than core initialization.
     */
    private final InitializationLatch mExternalStorageInitializationLatch = new InitializationLatch("StorageHelper:ExternalStorage");

    private final Object mExternalStorageStateLock = new Object();
    @GuardedBy("mExternalStorageStateLock") private ExternalStoragePaths mExternalStoragePaths;
    @GuardedBy("mExternalStorageStateLock") private boolean mIsSDCardSlotPresent;

    private final CopyOnWriteArraySet<ExternalStorageStatusChangeListener> mListeners = new CopyOnWriteArraySet<>();

    private PlatformStorage mPlatformStorage;
    private SecondaryStorageUtils mSecondaryStorageUtils;
    private ExecutorService mClearTrashBinExecutor;
    private ScheduledExecutorService mDiscoverExternalStorageExecutor;
    /**
     * <p>
     * An {@link Optional} holding a task that attempts to determine whether an SD card slot is
     * present and, if it is, get paths to external storage. This field must refer to exactly one
     * task that has not been cancelled (via {@link DiscoverSdCardStatusTask#cancel}) and has not
     * been completed (successfully or unsuccessfully).
     * </p>
     */
    @GuardedBy("mExternalStorageStateLock") private Optional<DiscoverSdCardStatusTask> mDiscoverSdCardStatusTask =
            Optional.absent();
    private ExternalStorageStatusChangeReceiver mExternalStorageStatusChangeReceiver;

    private QASettings mQASettings;

    /**
     * The holder defers creating the instance until the first getInstance call. The field is
     * volatile so that a test replacing it is seen by other threads.
     */
    private static class Holder {
        private static volatile StorageHelper sInstance = new StorageHelper();
    }

    private StorageHelper() {
        this(QASettings.getInstance());
    }

    StorageHelper(@Nonnull final QASettings qaSettings) {
        mQASettings = Preconditions.checkNotNull(qaSettings, "qaSettings");
    }

    /**
     * Schedules the deletion of files that are in the trash bin.
     */
    private void clearTrashBin(@Nonnull final File trashBin) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(trashBin, "trashBin");

        File[] filesToClear = trashBin.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read. In that case,
        // and when the bin is empty, no task is scheduled.
        if (filesToClear != null && filesToClear.length != 0) {
            // The listing is copied into an immutable set because the task runs later on another
            // thread.
            mClearTrashBinExecutor.execute(new DeleteTask(ImmutableSet.copyOf(filesToClear)));
        }
    }

    /**
     * Ensure that all paths leading up to {@code fileDir} exist and are shared.
     *
     * @return {@code fileDir}
     * @throws RuntimeException if {@code fileDir} did not exist and could not be created
     */
    private File ensureSharedFolderState(@Nonnull final File fileDir) {
        Preconditions.checkNotNull(fileDir, "fileDir");

        // mkdirs is attempted only when the folder is missing. An existing folder is still shared
        // below.
        if (!fileDir.exists()) {
            if (!fileDir.mkdirs()) {
                throw new RuntimeException(String.format("Failed to create folder %s in secured storage", fileDir.getName()));
            }
        }
        mPlatformStorage.shareFile(fileDir);

        return fileDir;
    }


    /**
     * Returns an identifier for the device on which the file is stored, or absent if the file is
     * null or its status could not be read.
     *
     * Comparing this value with the one of the internal or external root directory tells on which
     * storage a given file lives.
     */
    public static Optional<Long> getDeviceIdForFile(final File file) {
        if(file == null) {
            return Optional.absent();
        }

        StructStatProxy.StructStat structStat =
                StructStatProxy.getStructStat(file.getAbsolutePath());

        if(structStat == null) {
            return Optional.absent();
        }

        // st_dev identifies the file system that holds the file. Two paths on the same volume
        // yield the same value.
        return Optional.of(structStat.st_dev);
    }

    /**
     * Gets the singleton instance of {@link StorageHelper}. {@link #initialize} must
     * be called before using this instance.
     **/
    public static StorageHelper getInstance() {
        return Holder.sInstance;
    }

    private File getInternalRootDir() {
        final File internalRootDir;
        // Both the trash bin and the internal device-id comparison use this root, so they always
        // agree on which volume is internal.
        if (mPlatformStorage.isSharedStoragePresent()) {
            internalRootDir = mPlatformStorage.getSharedStorageRootDir();
        } else {
            internalRootDir = mPlatformStorage.getGeneralFileDir();
        }

        return internalRootDir;
    }

    /** Moves the {@code sourceFolder} to the trash bin and return a handle to it. */
    private Optional<File> moveDirectoryToTrashBin(@Nonnull final File packageSharedFileDir,
                                             @Nonnull final File sourceFolder) {
        Preconditions.checkNotNull(packageSharedFileDir, "packageSharedFileDir");
        Preconditions.checkNotNull(sourceFolder, "sourceFolder");

        if (!sourceFolder.exists()) {
            DLog.warnf("StorageHelper: Skipping file %s because it doesn't exist.", sourceFolder);
            return Optional.absent();
        }

        // The random UUID suffix keeps repeated deletions of folders with the same name from
        // colliding inside the trash bin.
        File trashFolder = new File(new File(packageSharedFileDir, DELETE_DIR_NAME), sourceFolder.getName() + '-' + UUID.randomUUID()
                .toString());
        // The trash folder is created under the same storage root as the file. renameTo only moves
        // within one file system, which is why the caller picks the root from the file's inferred
        // location.
        if (!trashFolder.exists() && !trashFolder.mkdirs()) {
            DLog.errorf("StorageHelper: Could not create temporary directory for deletion: %s",
                    DLog.maskString(trashFolder.getAbsolutePath()));
            return Optional.absent();
        }

        // The rename is fast and synchronous. The slow recursive delete of the moved folder
        // happens later on the trash bin executor.
        boolean trashFolderWasMoved = sourceFolder.renameTo(trashFolder);

        if (trashFolderWasMoved) {
            DLog.logf("StorageHelper: Moved %s directory to trash bin (%s)",
                    DLog.maskString(sourceFolder.getAbsolutePath()), DLog.maskString(trashFolder.getAbsolutePath()));
            return Optional.of(trashFolder);
        } else {
            DLog.errorf("StorageHelper: Could not move %s directory to trash bin (%s)",
                    DLog.maskString(sourceFolder.getAbsolutePath()), DLog.maskString(trashFolder
                            .getAbsolutePath()));
        }

        return Optional.absent();
    }

    private void notifySdCardStatus(@Nonnull final ExternalStoragePaths.ExternalStorageState externalStorageState) {
        Preconditions.checkNotNull(externalStorageState, "externalStorageState");

        // Listeners hear nothing until an SD card slot is known to exist. An UNKNOWN state
        // notifies no one.
        if (!mIsSDCardSlotPresent) {
            return;
        }

        if (externalStorageState == ExternalStoragePaths.ExternalStorageState.AVAILABLE) {
            for (ExternalStorageStatusChangeListener listener : mListeners) {
                listener.onExternalStorageMounted();
            }
        } else if (externalStorageState == ExternalStoragePaths.ExternalStorageState.UNAVAILABLE) {
            for (ExternalStorageStatusChangeListener listener : mListeners) {
                listener.onExternalStorageUnmounted();
            }
        }
    }

    @OnlyForTesting
    public static void resetInstance() {
        Holder.sInstance = new StorageHelper();
    }

    /**
     * Substitutes the given instance into the singleton, so that tests can use it without going
     * through this class's initialization.
     */
    @OnlyForTesting
    public static void setInstance(@Nonnull final StorageHelper storageHelper) {
        Preconditions.checkNotNull(storageHelper, "storageHelper");
        Holder.sInstance = storageHelper;
    }

    /**
     * Adds a {@link ExternalStorageStatusChangeListener} to receive updates for external storage status change, such
     * as when an SD Card is mounted or ejected.
     */
    public void addExternalStorageStatusChangeListener(
            @Nonnull final ExternalStorageStatusChangeListener listener) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(listener, "listener");
        mListeners.add(listener);
    }

    /**
     * Asynchronously deletes shared storage only files. Please note that this function ONLY
     * deletes shared storage only files. This will not delete any files in the general app sandbox.
     *
     * @return the set of files that are going to be deleted. Be warned that some files might fail.
     */
    public ImmutableSet<File> deleteSharedStorageFilesAsync(@Nonnull final ImmutableSet<File> filesToDelete) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(filesToDelete, "filesToDelete");

        /*
         The directories containing the files are moved into a temporary directory using
         File.renameTo, then the files within this temporary directory are deleted in the
         background so the caller doesn't block.
         */

        if (filesToDelete.isEmpty()) {
            // Nothing to move, so no delete task is scheduled.
            return ImmutableSet.of();
        }

        final ImmutableSet.Builder<File> deletedFiles = ImmutableSet.builder();
        final ImmutableSet.Builder<File> folderTrashBar = ImmutableSet.builder();
        for (File file : filesToDelete) {
            final Optional<StorageLocation> currentFileStorageLocation =
                    inferStorageLocationForFile(file);

            if (currentFileStorageLocation.isPresent()) {
                final Optional<File> packageSharedFileDir;
                if (currentFileStorageLocation.get() == StorageLocation.INTERNAL_STORAGE) {
                    packageSharedFileDir = Optional.of(getInternalRootDir());
                } else if (currentFileStorageLocation.get() == StorageLocation.SD_CARD) {
                    // SD card files are moved only when a writable external path is known.
                    // Otherwise they are skipped below.
                    packageSharedFileDir = getExternalStoragePathIfWritable();
                } else {
                    // Reached only if StorageLocation gains a value that is not handled here.
                    Preconditions2.failWeakly("Unrecognized storage location : %s",
                            currentFileStorageLocation);
                    continue;
                }

                if (!packageSharedFileDir.isPresent()) {
                    DLog.warnf("StorageHelper: Storage root doesn't exist. skipping %s",
                            DLog.maskString(file.getAbsolutePath()));
                    continue;
                }

                Optional<File> trashFolder =
                    moveDirectoryToTrashBin(packageSharedFileDir.get(), file);
                if (trashFolder.isPresent()){
                    folderTrashBar.add(trashFolder.get());
                    // Only files that were actually moved are reported. Their deletion happens
                    // later and may still fail.
                    deletedFiles.add(file);
                }
            }
        }

        // Runs even when nothing was moved; a DeleteTask with an empty set does nothing.
        mClearTrashBinExecutor.execute(new DeleteTask(folderTrashBar.build()));

        return deletedFiles.build();
    }

    /**
     *  This function will disable media scanning for any file in {@code dir} and it's descendants.
     *
     */
    public void disableMediaScanning(@Nullable final File dir) {
        // Only started, not completed, is required, because initialize calls this before
        // completing its latch.
        mInitializationLatch.checkStarted();

        if (dir == null) {
            return;
        }

        final File noMediaFile = new File(dir, NOMEDIA_FILE);

        // Existence is checked once. The same flag chooses between logging a new marker and an
        // existing one.
        boolean willCreateNoMediaFile = !noMediaFile.exists();
        if (willCreateNoMediaFile) {
            try {
                if (!noMediaFile.createNewFile()) {
                    DLog.warnf("StorageHelper: Could not disable media scanner for: %s",
                                      DLog.maskString(dir.getAbsolutePath()));
                    return;
                }
            } catch (IOException ex) {
                DLog.warnf("StorageHelper: Could not disable media scanner for: %s (%s)",
                                  DLog.maskString(dir.getAbsolutePath()), ex.getMessage());
                return;
            }
        }

        // The marker file is shared whether it was just created or already existed.
        mPlatformStorage.shareFile(noMediaFile);

        if (willCreateNoMediaFile) {
            DLog.logf("StorageHelper: Disabled media scanner for: %s",
                             DLog.maskString(dir.getAbsolutePath()));
        } else {
            DLog.devf("StorageHelper: Media scanner was already disabled for: %s",
                             DLog.maskString(dir.getAbsolutePath()));
        }
    }

    /**
     * Returns the available storage for a given file
     *
     * @param file the file you want to determine the number of available byte for.
     * @return the disk space left on the file system in bytes.
     */
    public long getAvailableStorageInBytes(@Nonnull final File file) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(file, "file");

        String absolutePath = file.getAbsolutePath();

        long freeSpace = 0;
        try {
            StatFs stats = new StatFs(absolutePath);
            // The cast to long must come before the multiplication, or the int product overflows
            // on large volumes. For example, 2,000,000 available blocks of 4096 bytes is
            // 8,192,000,000 bytes, which is well past the int maximum of about 2.1 billion.
            freeSpace = (long) stats.getAvailableBlocks() * stats.getBlockSize();
        } catch(IllegalArgumentException e) {
            // StatFs rejects a path it cannot stat with IllegalArgumentException. This method then
            // reports 0 bytes.
            DLog.warnf("StorageHelper: Someone has removed/unmounted the storage medium: %s", DLog.maskString(file.getAbsolutePath()));
        }

        return freeSpace;
    }

    /**
     * @return the path to external storage for user accessible downloads, or empty if no download
     * path has been determined.
     *
     * @throws IllegalStateException if this instance has not already been initialized
     */
    @Nonnull
    public Optional<File> getExternalDownloadDir() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            return mExternalStoragePaths.getExternalStorageDownloadPath();
        }
    }

    /**
     * The paths returned by this method are based on {@link SecondaryStorageUtils#getExternalStoragePath}.
     *
     * @throws IllegalStateException if this instance has not already been initialized
     */
    @Nonnull
    public Optional<File> getExternalStoragePath() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            return mExternalStoragePaths.getExternalStoragePath();
        }
    }

    /**
     * The paths returned by this method are based on {@link SecondaryStorageUtils#getExternalStoragePathIfWritable}.
     *
     * @throws IllegalStateException if this instance has not already been initialized
     */
    @Nonnull
    public Optional<File> getExternalStoragePathIfWritable() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            return mExternalStoragePaths.getExternalStoragePathIfWritable();
        }
    }

    /**
     * @throws IllegalStateException if this instance has not already been initialized
     */
    public File getGeneralFileDir() {
        mInitializationLatch.checkInitialized();
        return mPlatformStorage.getGeneralFileDir();
    }

    /**
     * @throws IllegalStateException if this instance has not already been initialized
     */
    public File getGlobalSharedDir() {
        mInitializationLatch.checkInitialized();

        return mPlatformStorage.getGlobalFileDir();
    }

    @Nonnull
    public File getInternalDownloadDir() {
        mInitializationLatch.checkInitialized();
        return mPlatformStorage.getInternalDownloadDir();
    }

    /**
     * @throws IllegalStateException if this instance has not already been initialized
     */
    @Deprecated
    public File getSharedFileDir(final int downloadTypeSalt) {
        mInitializationLatch.checkInitialized();
        return ensureSharedFolderState(mPlatformStorage.getSharedFileDir(downloadTypeSalt));
    }

    /**
     * @throws IllegalStateException if this instance has not already been initialized
     */
    public Optional<File> getSharedStorageRootDir() {
        mInitializationLatch.checkInitialized();

        return mPlatformStorage.isSharedStoragePresent() ?
                Optional.of(mPlatformStorage.getSharedStorageRootDir()) : Optional.<File>absent();
    }

    /**
     * Returns the number of total bytes for a storage medium

     * @param file the file you want to determine the number of total bytes for.
     * @return the size of the file system in bytes
     */
    public long getTotalStorageSizeInBytes(@Nonnull final File file) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(file, "file");

        String absolutePath = file.getAbsolutePath();

        long totalSpace = 0;
        try {
            StatFs stats = new StatFs(absolutePath);
            // Same as for available space: widen to long before multiplying so that block count
            // times block size cannot overflow int.
            totalSpace = (long) stats.getBlockCount() * stats.getBlockSize();
        } catch(IllegalArgumentException e) {
            // An unreadable or unmounted volume reports a total size of 0.
            DLog.warnf("StorageHelper: Someone has removed/unmounted the storage medium: %s", DLog.maskString(file.getAbsolutePath()));
        }

        return totalSpace;
    }

    /**
     * Infers whether the file lives on internal storage or on the SD card by comparing device ids.
     */
    public Optional<StorageLocation> inferStorageLocationForFile(final File file) {
        final Optional<Long> fileDeviceId = getDeviceIdForFile(file);

        if (!fileDeviceId.isPresent()) {
            // Only logged. The comparisons below still run, treating the missing id as 0.
            DLog.errorf("StorageHelper: %s failed accessing device id for file",
                           DLog.maskString(file.getAbsolutePath()));
        }

        final Optional<File> externalAudibleStoragePath;
        synchronized (mExternalStorageStateLock) {
            externalAudibleStoragePath = mExternalStoragePaths.getExternalStoragePathIfWritable();
        }
        // This holds the device id of the internal root directory. The SD card id is read further
        // down, and only when a writable external path is known.
        final Optional<Long> externalDeviceId = getDeviceIdForFile(getInternalRootDir());
        final Optional<StorageLocation> storageLocation;

        //If the device id matches the one of the internal root directory then we can infer that
        //the file is on internal storage
        if (fileDeviceId.or(0L).equals(externalDeviceId.or(0L))) {
            if (!externalDeviceId.isPresent()) {
                Profiler.incrementCounter("StructStat-AbsentForInternalDir");
            } else if (externalDeviceId.get() == 0L) {
                Profiler.incrementCounter("StructStat-ZeroForInternalDir");
            }
            DLog.logf("StorageHelper: file %s on %s",
                    DLog.maskString(file.getAbsolutePath()),
                    StorageLocation.INTERNAL_STORAGE);
            storageLocation = Optional.of(StorageLocation.INTERNAL_STORAGE);
        } else if(!externalAudibleStoragePath.isPresent()) {
            storageLocation = Optional.absent();
        } else {
            final Optional<Long> externalAudibleDeviceId =
                    getDeviceIdForFile(externalAudibleStoragePath.get());

            if(fileDeviceId.or(0L).equals(externalAudibleDeviceId.or(0L))) {
                DLog.logf("StorageHelper: file %s on %s",
                                 DLog.maskString(file.getAbsolutePath()),
                                 StorageLocation.SD_CARD);
                storageLocation = Optional.of(StorageLocation.SD_CARD);
            } else {
                DLog.errorf("StorageHelper: %s doesn't exist on internal or external storage",
                        DLog.maskString(file.getAbsolutePath()));
                storageLocation = Optional.absent();
            }
        }

        return storageLocation;
    }

    /**
     * Initializes this instance with the given storage utilities.
     */
    public void initialize(@Nonnull final Context context,
                           @Nonnull final PlatformStorage platformStorage,
                           @Nonnull final SecondaryStorageUtils secondaryStorageUtils) {
        Preconditions.checkNotNull(context, "context");
        mPlatformStorage = Preconditions.checkNotNull(platformStorage, "platformStorage");
        mSecondaryStorageUtils = Preconditions.checkNotNull(secondaryStorageUtils, "secondaryStorageUtils");

        // The latch is started, not completed, so that disableMediaScanning, which only checks
        // that initialization has started, can run here.
        mInitializationLatch.start(20, TimeUnit.SECONDS);
        disableMediaScanning(mPlatformStorage.getGeneralFileRootDir());
        disableMediaScanning(mPlatformStorage.getSharedStorageRootDir());

        synchronized (mExternalStorageStateLock) {
            mIsSDCardSlotPresent = mSecondaryStorageUtils.isSDCardSlotPresent();
            // A new ExternalStoragePaths starts in the UNKNOWN state. Without a slot it is set to
            // UNAVAILABLE at once, so the state counts as known and no discovery is reported as
            // pending.
            mExternalStoragePaths = new ExternalStoragePaths(mQASettings);
            if (!mIsSDCardSlotPresent) {
                mExternalStoragePaths.updateStateToUnavailable();
            }

            DLog.logf("StorageHelper: An SD card slot has %s",
                    mIsSDCardSlotPresent ? "been detected" : "not been detected yet");
        }

        mExternalStorageStatusChangeReceiver = new ExternalStorageStatusChangeReceiver();
        mExternalStorageStatusChangeReceiver.register(context);

        // A single thread runs discovery tasks and their retries one at a time.
        mDiscoverExternalStorageExecutor = ScheduledExecutorBuilder
                .newBuilderFor(this, "DiscoverExternalStorage")
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.INFO)
                .build();

        // Deletions run one at a time. Core thread expiry lets the thread end when the executor is
        // idle.
        mClearTrashBinExecutor = ExecutorBuilder
                .newBuilderFor(this, "clearTrashBin")
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.INFO)
                .allowCoreThreadExpiry()
                .build();

        mInitializationLatch.complete();

        // Don't clear the trash bin until AFTER the instance is set to be initialized, as the
        // clearTrashBin method will verify that initialization is complete.
        clearTrashBin(new File(getInternalRootDir(), DELETE_DIR_NAME));
        synchronized (mExternalStorageStateLock) {
            // The task is created here but not run until initializeExternalStorage. The mount and
            // unmount handlers may replace or clear it before then.
            mDiscoverSdCardStatusTask = Optional.of(new DiscoverSdCardStatusTask());
        }
    }

    /**
     * Starts listening for external storage changes and runs the task that determines the state of
     * the SD card. {@link #initialize} must have been called before.
     */
    public void initializeExternalStorage() {
        mExternalStorageInitializationLatch.start(30, TimeUnit.SECONDS);
        // The listener is registered before the initial task runs, so a mount or unmount event
        // during discovery replaces or cancels that task.
        mExternalStorageStatusChangeReceiver.addExternalStorageStatusChangeListener(new ExternalStorageListener());

        DiscoverSdCardStatusTask task;
        synchronized (mExternalStorageStateLock) {
            task = mDiscoverSdCardStatusTask.orNull();
        }
        // Runs whatever task the field holds at this moment, which may already be one set by the
        // mount handler. The unmount handler may have cleared it, in which case nothing runs.
        if (task != null) {
            mDiscoverExternalStorageExecutor.execute(task);
        }
        mExternalStorageInitializationLatch.complete();
    }

    /**
     * @throws IllegalStateException if this instance has not already been initialized
     */
    public boolean isDiscoveringSdCardStatus() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            // Discovery counts as in progress only while the state is still UNKNOWN and a task is
            // pending.
            return !isExternalStorageStateKnown() && mDiscoverSdCardStatusTask.isPresent();
        }
    }

    /**
     * Returns true iff this instance has been initialized and an attempt has been made to determine
     * the state of external storage. The state may be known not to be available.
     *
     * @throws IllegalStateException if this instance has not already been initialized
     * @see #isSDCardSlotPresent
     */
    public boolean isExternalStorageStateKnown() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            return mExternalStoragePaths.getState() != ExternalStoragePaths.ExternalStorageState.UNKNOWN;
        }
    }

    /**
     * Returns true if this instance has been initialized and either we detected the presence of an SD card slot
     * during initialization or we later became aware of such an SD card's presence.
     *
     * @throws IllegalStateException if this instance has not already been initialized
     * @see #isExternalStorageStateKnown
     */
    public boolean isSDCardSlotPresent() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            return mIsSDCardSlotPresent;
        }
    }

    /**
     * If, at the time this method is called, we are not still in the process of determining the
     * SD card status and the SD card is not known to be available, sets the external storage
     * state to unavailable and notifies the listeners when an SD card slot is present.
     * <p>
     * Note that if an SD card is inserted after this method is called, we will become aware of it.
     *
     * @throws IllegalStateException if this instance has not already been initialized
     */
    public void overrideUnknownStateToUnavailable() {
        mInitializationLatch.checkInitialized();
        boolean notifyListener = false;

        synchronized (mExternalStorageStateLock) {
            // Reentrant call. isDiscoveringSdCardStatus takes the same lock this thread already
            // holds.
            if (!isDiscoveringSdCardStatus()
                    && mExternalStoragePaths.getState() != ExternalStoragePaths.ExternalStorageState.AVAILABLE) {
                mExternalStoragePaths.updateStateToUnavailable();
                notifyListener = true;
            }
        }

        if (notifyListener) {
            // Listeners are called outside the lock, so their callbacks cannot block other users
            // of the external storage state.
            notifySdCardStatus(ExternalStoragePaths.ExternalStorageState.UNAVAILABLE);
        }
    }

    /**
     * Removes a {@link ExternalStorageStatusChangeListener}.
     * @throws IllegalStateException if this instance has not already been initialized
     */
    public void removeExternalStorageStatusChangeListener(
            @Nonnull final ExternalStorageStatusChangeListener listener) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(listener, "listener");
        mListeners.remove(listener);
    }

    /**
     * Requests additional storage for this application.
     *
     * @param amount the amount you want to request
     * @param storageLocation the storage location you want to request storage against
     * @return true if we have sufficient free storage
     * @throws IllegalStateException if this instance has not already been initialized
     */
    public boolean requestStorage(@Nonnegative final long amount,
                                  @Nonnull final StorageLocation storageLocation) {
        mInitializationLatch.checkInitialized();
        Preconditions2.checkNonNegative(amount,
                "Cannot request a negative amount of storage");
        Preconditions.checkNotNull(storageLocation, "location");

        return mPlatformStorage.requestStorage(amount, storageLocation);
    }

    /**
     * Requests additional storage for this application.
     *
     * @param amount the amount you want to request.
     * @param location the location you want to request storage against. It will try to guess
     *                 if it's external vs internal storage.
     * @return true if you have sufficient storage for the location.
     */
    public boolean requestStorage(@Nonnegative final long amount, @Nonnull final File location) {
        mInitializationLatch.checkInitialized();
        Preconditions2.checkNonNegative(amount,
                                       "Cannot request a negative amount of storage");
        Preconditions.checkNotNull(location, "location");

        Optional<StorageLocation> storageLocation = inferStorageLocationForFile(location);

        // If the location cannot be inferred, false is returned without asking the platform
        // storage.
        return storageLocation.isPresent()
                && mPlatformStorage.requestStorage(amount, storageLocation.get());
    }

    /**
     * Runs a runnable if the app's data was cleared on startup.
     */
    public void runIfClearedDataOnAppStartup(@Nonnull final Runnable r) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(r, "runnable");
        mPlatformStorage.runIfClearedDataOnAppStartup(r);
    }

    public void shareFile(@Nonnull final File file) {
        mInitializationLatch.checkInitialized();
        mPlatformStorage.shareFile(file);
    }

    /**
     * Waits uninterruptibly until this instance has been initialized.
     */
    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * The storage on which a file is located.
     */
    public static enum StorageLocation {
        /** Files located on internal storage */
        INTERNAL_STORAGE,
        /** Files located on the SD card */
        SD_CARD
    }

    private class ExternalStorageListener
            implements ExternalStorageStatusChangeListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onExternalStorageMounted() {
            DiscoverSdCardStatusTask task;
            synchronized (mExternalStorageStateLock) {
                if (mDiscoverSdCardStatusTask.isPresent()) {
                    // Only one live discovery task may exist. The old one is cancelled so that it
                    // cannot write state or schedule retries after this one starts.
                    mDiscoverSdCardStatusTask.get().cancel();
                }
                // Starting at try 0 gives a freshly mounted card up to 11 attempts to expose all
                // of its paths.
                task = new DiscoverSdCardStatusTask(0);
                mDiscoverSdCardStatusTask = Optional.of(task);
            }
            mDiscoverExternalStorageExecutor.execute(task);
        }

        @Override
        public void onExternalStorageUnmounted() {
            synchronized (mExternalStorageStateLock) {
                mExternalStoragePaths.updateStateToUnavailable();
                if (mDiscoverSdCardStatusTask.isPresent()) {
                    mDiscoverSdCardStatusTask.get().cancel();
                    // Clearing the field leaves no pending discovery. A later mount event creates
                    // a new task.
                    mDiscoverSdCardStatusTask = Optional.absent();
                }
            }
            // Unlike notifySdCardStatus, unmount is always forwarded, whether or not a slot was
            // detected.
            for (ExternalStorageStatusChangeListener listener : mListeners) {
                listener.onExternalStorageUnmounted();
            }
        }
    }

    /**
     * A {@link Runnable} that deletes a collection of files and folders.
     */
    private static class DeleteTask implements Runnable {
        private final ImmutableSet<File> mFoldersToDelete;

        /**
         * Create a new {@link DeleteTask}.
         *
         * @param folders {@link ImmutableSet} of folders to delete.
         */
        public DeleteTask(@Nonnull final ImmutableSet<File> folders) {
            mFoldersToDelete = Preconditions.checkNotNull(folders);
        }

        @Override
        public void run() {
            for (File file : mFoldersToDelete) {
                // Folders that have already disappeared are logged and skipped, not treated as
                // errors.
                if (file.exists()) {
                    DLog.logf("StorageHelper: Deleting folder %s", DLog.maskString(file));
                    final TraceKey traceKey =
                            Profiler.beginTrace(Profiler.TraceLevel.INFO,
                                                "StorageHelper:Delete:%s",
                                                file.getName());
                    DiskUtils.deleteFile(file);
                    Profiler.endTrace(traceKey);
                } else {
                    DLog.warnf("StorageHelper: %s doesn't exist.", DLog.maskString(file.getAbsolutePath()));
                }
            }
        }
    }

    /**
     * <p>
     * A task that determines whether an SD card slot is present and, if it is, gets paths to
     * external storage. Once the paths are determined, it notifies the listeners and schedules
     * the clearing of the trash bin on writable external storage.
     * </p>
     */
    @VisibleForTesting
    final class DiscoverSdCardStatusTask implements Runnable {
        private final boolean mShouldRetry;
        private final int mCurrentTry;
        /**
         * Written by cancel(), whose callers hold mExternalStorageStateLock, and read under the
         * same lock.
         */
        @GuardedBy("mExternalStorageStateLock") private boolean mCancelled = false;

        /** Create a new {@link DiscoverSdCardStatusTask} that only retries while the SD card paths are partly present */
        public DiscoverSdCardStatusTask() {
            mShouldRetry = false;
            mCurrentTry = 0;
        }

        /**
         * Create a new {@link DiscoverSdCardStatusTask} that retries until all SD card paths are present.
         *
         * @param tryNumber First attempt at running = 0
         */
        public DiscoverSdCardStatusTask(int tryNumber) {
            mShouldRetry = true;
            mCurrentTry = tryNumber;
        }

        /**
         * Does nothing once cancelled, so a cancelled chain of retries ends here.
         */
        private void scheduleNextRetry() {
            DiscoverSdCardStatusTask task;
            synchronized(mExternalStorageStateLock) {
                if (mCancelled) {
                    return;
                }
                // The field is pointed at the follow-up task, so a cancel issued through the field
                // reaches the pending retry rather than this finished task.
                task = new DiscoverSdCardStatusTask(mCurrentTry + 1);
                mDiscoverSdCardStatusTask = Optional.of(task);
            }
            mDiscoverExternalStorageExecutor.schedule(task, EXTERNAL_STORAGE_RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
        }

        public void cancel() {
            mCancelled = true;
        }

        @Override
        public void run() {
            // Bail out before the path queries if the task was already cancelled.
            synchronized (mExternalStorageStateLock) {
                if (mCancelled) {
                    return;
                }
            }

            final Optional<File> externalStoragePath =
                    mSecondaryStorageUtils.getExternalStoragePath();
            final Optional<File> externalStoragePathIfWritable =
                    mSecondaryStorageUtils.getExternalStoragePathIfWritable();
            final Optional<File> externalStorageDownloadPath =
                    mSecondaryStorageUtils.getExternalPathForUserDownload();

            boolean areAllPathsPresent;
            boolean areAllPathsAbsent;
            synchronized (mExternalStorageStateLock) {
                // Check cancellation again after the slow path queries. An unmount or a newer
                // mount may have cancelled this task in the meantime. Without this check, its
                // stale paths would overwrite the UNAVAILABLE state set by the unmount handler.
                if (mCancelled) {
                    return;
                }
                mExternalStoragePaths.update(externalStoragePath, externalStoragePathIfWritable,
                        externalStorageDownloadPath);
                areAllPathsPresent = mExternalStoragePaths.areAllPathsPresent();
                areAllPathsAbsent = mExternalStoragePaths.areAllPathsAbsent();
            }

            if (externalStoragePathIfWritable.isPresent()) {
                // Media scanning is disabled on the external paths even when this run will end in
                // a retry.
                disableMediaScanning(externalStoragePathIfWritable.get());
            }

            if (externalStorageDownloadPath.isPresent()) {
                disableMediaScanning(externalStorageDownloadPath.get());
            }

            // We can't check to see if the SD card slot exists before trying to do some file
            // operations.  If there are valid paths then we can assume that the SD card exists.
            if (!areAllPathsAbsent) {
                DLog.logf("StorageHelper: An SD card slot has been detected");
                synchronized (mExternalStorageStateLock) {
                    if (!mCancelled) {
                        // Once set, this flag is never reset to false in this class, even after an
                        // unmount.
                        mIsSDCardSlotPresent = true;
                    }
                }
                mSecondaryStorageUtils.onSDCardMounted();
            }

            // Retry rules. A retrying task (tryNumber given) repeats until all paths are present.
            // A non-retrying task repeats only while the paths are partly present. Both stop once
            // mCurrentTry reaches 10, so at most 11 runs, about 1 s apart. The follow-up task is
            // always built with the retrying constructor, so after the first retry the chain also
            // retries when all paths are absent.
            if (mShouldRetry && !areAllPathsPresent && mCurrentTry < MAX_TRIES_TO_GET_EXTERNAL_STORAGE) {
                scheduleNextRetry();
            } else if (!areAllPathsAbsent && !areAllPathsPresent && mCurrentTry < MAX_TRIES_TO_GET_EXTERNAL_STORAGE) {
                scheduleNextRetry();
            } else if (!areAllPathsAbsent && !areAllPathsPresent) {
                synchronized (mExternalStorageStateLock) {
                    if (!mCancelled) {
                        mDiscoverSdCardStatusTask = Optional.absent();
                    }
                }
                DLog.warnf("StorageHelper: Could not determine the External Storage Status after multiple retries");
            } else {
                synchronized (mExternalStorageStateLock) {
                    if (mCancelled) {
                        return;
                    }
                }
                ExternalStoragePaths.ExternalStorageState oldExternalStorageState;
                synchronized (mExternalStorageStateLock) {
                    // This is the state written by the update above, not an earlier one. In this
                    // branch the paths were all present or all absent, so it is AVAILABLE or
                    // UNAVAILABLE, unless an unmount has changed it since.
                    oldExternalStorageState = mExternalStoragePaths.getState();
                    if (!mCancelled) {
                        mDiscoverSdCardStatusTask = Optional.absent();
                    }
                }

                notifySdCardStatus(oldExternalStorageState);

                DLog.logf("StorageHelper: Updated SD card path: %s (%s)", DLog.maskString(mExternalStoragePaths),
                        externalStoragePathIfWritable.isPresent() ? "Writable" : "Read-Only");

                if (externalStoragePathIfWritable.isPresent()) {
                    final File trashBin = new File(externalStoragePathIfWritable.get(), DELETE_DIR_NAME);
                    // The external trash bin is cleared only after the card's state is settled and
                    // its writable path is known.
                    StorageHelper.this.clearTrashBin(trashBin);
                }
            }
        }
    }

    /**
     * <p>
     * Stores paths to external storage.
     * </p>
     */
    @VisibleForTesting
    static class ExternalStoragePaths {
        private Optional<File> mExternalStoragePath;
        private Optional<File> mExternalStoragePathIfWritable;
        private Optional<File> mExternalStorageDownloadPath;
        private QASettings mQASettings;
        private ExternalStorageState mExternalStorageState;

        /**
         * <p>
         * Encodes what we know about external storage's state. If all the paths are present the
         * SD card is available, if all are absent it is unavailable, and otherwise the state is
         * unknown.
         * </p>
         */
        public enum ExternalStorageState {
            /**
             * We have yet to determine {@code ExternalStorageState}.
             */
            UNKNOWN,

            /**
             * SD card storage isn't available.
             */
            UNAVAILABLE,

            /**
             * There is SD card storage available for use.
             */
            AVAILABLE
        }

        ExternalStoragePaths(final QASettings qaSettings) {
            mQASettings = Preconditions.checkNotNull(qaSettings, "qaSettings");
            mExternalStorageState = ExternalStorageState.UNKNOWN;
            resetPaths();
        }

        private void resetPaths() {
            mExternalStoragePath = Optional.absent();
            mExternalStoragePathIfWritable = Optional.absent();
            mExternalStorageDownloadPath = Optional.absent();
        }

        /**
         * @return Whether all SD card paths are absent, true will only be returned if no paths are
         * present and the QA setting for forcing SD card failure is not enabled.
         */
        boolean areAllPathsAbsent() {
            // The QA failure setting forces this to false even when no paths exist. Together with
            // areAllPathsPresent, this leaves the state UNKNOWN and drives discovery down the
            // retry path.
            return !mExternalStoragePath.isPresent() &&
                    !mExternalStoragePathIfWritable.isPresent() &&
                    !mExternalStorageDownloadPath.isPresent() &&
                    !mQASettings.isForceSdCardFailureEnabled();
        }

        /**
         * @return Whether or not all SD card paths are present. Returns true only when all paths
         * are present and the QA setting for forcing SD card failure is not enabled.
         */
        boolean areAllPathsPresent() {
            // Under the QA failure setting this is always false, so the card is never reported
            // AVAILABLE.
            return mExternalStoragePath.isPresent() &&
                    mExternalStoragePathIfWritable.isPresent() &&
                    mExternalStorageDownloadPath.isPresent() &&
                    !mQASettings.isForceSdCardFailureEnabled();
        }

        /**
         * <p>
         * @return the path to external storage for user accessible downloads, or empty if no
         * download path has been determined.
         * </p>
         */
        @Nonnull
        Optional<File> getExternalStorageDownloadPath() {
            return mExternalStorageDownloadPath;
        }

        /**
         * <p>
         * @return the path to external storage, or empty if no path has been determined.
         * </p>
         */
        @Nonnull
        Optional<File> getExternalStoragePath() {
            return mExternalStoragePath;
        }

        /**
         * <p>
         * @return the path to writeable external storage, or empty if no path has been determined.
         * </p>
         */
        @Nonnull
        Optional<File> getExternalStoragePathIfWritable() {
            return mExternalStoragePathIfWritable;
        }

        /**
         * <p>
         * @return our estimated state of external storage.
         * </p>
         */
        @Nonnull
        ExternalStorageState getState() {
            return mExternalStorageState;
        }

        /**
         * <p>
         * Modifies our state given the specified path information.
         * </p>
         */
        void update(@Nonnull final Optional<File> externalStoragePath,
                @Nonnull final Optional<File> externalStorageCacheDirPathIfWritable,
                @Nonnull final Optional<File> externalStorageDownloadPath) {
            // All three paths are replaced together, so the state always reflects a single
            // discovery run.
            mExternalStoragePath = Preconditions.checkNotNull(externalStoragePath, "externalStoragePath");
            mExternalStoragePathIfWritable = Preconditions.checkNotNull(externalStorageCacheDirPathIfWritable,
                    "externalStoragePathIfWritable");
            mExternalStorageDownloadPath = Preconditions.checkNotNull(externalStorageDownloadPath,
                    "externalStorageDownloadPath");

            // Present is tested first. When the QA setting makes both checks false, the state
            // falls through to UNKNOWN.
            if (areAllPathsPresent()) {
                mExternalStorageState = ExternalStorageState.AVAILABLE;
            } else if (areAllPathsAbsent()) {
                mExternalStorageState = ExternalStorageState.UNAVAILABLE;
            } else {
                mExternalStorageState = ExternalStorageState.UNKNOWN;
            }
        }

        void updateStateToUnavailable() {
            // The paths are reset too, so all getters return absent while the state is
            // UNAVAILABLE.
            resetPaths();
            mExternalStorageState = ExternalStorageState.UNAVAILABLE;
        }
    }
}
