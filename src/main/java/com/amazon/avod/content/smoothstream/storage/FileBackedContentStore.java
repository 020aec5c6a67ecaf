/*
 * Stores Smooth Streaming manifests, per-stream stats files and media fragments as files under a
 * per-title directory, and reads them back as ByteBuffers. Every path is built by the append and
 * build helpers in a fixed order: a root (an explicit storagePath, or when that is null a
 * per-session-type root computed once by initialize), the optional audio track id, the optional
 * quality level, the stream index, the chunk index and finally a bitrate-named .atv file.
 * Concurrent access is coordinated through FileLockManager locks keyed by those path strings.
 * Fragment operations take a read lock on the title path plus a read or write lock on the chunk
 * directory, while manifest writes, stats writes and title deletion take a write lock on the whole
 * title path. initialize must be called first, because each lock acquisition blocks on a one-count
 * latch that initialize's background task releases after building the root map, adjusting the
 * tmpfs mount and deleting leftover streaming content.
 */
package com.amazon.avod.content.smoothstream.storage;

import android.content.Context;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.fileio.DiskFullIOException;
import com.amazon.avod.fileio.DiskIOException;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.fileio.DiskUtils.DeletionProgressListener;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.resources.SurgingBufferPool;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.media.framework.storage.FileLockManager;
import com.amazon.avod.media.framework.storage.InMemoryMountedFolder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.URLUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Content store that keeps fragments, manifests and stats files on disk.
 */
@Singleton
public class FileBackedContentStore implements MediaComponentContentStore {
    /**
     * The number of buffers in the thread-safe buffer pool.
     */
    private static final int BUFFER_POOL_INITIAL_CAPACITY = 2;

    /**
     * File name suffix for stored files.
     */
    private static final String FILE_EXTENSION = ".atv";

    /**
     * File name suffix for fragment files.
     */
    private static final String FRAGMENT_FILE_EXTENSION = ".atv";

    /**
     * File name for manifest files.
     */
    private static final String MANIFEST_FILE_NAME = "manif" + FILE_EXTENSION;

    /**
     * File name for stats files.
     */
    private static final String STATS_FILE_NAME = "stats" + FILE_EXTENSION;

    /**
     * Used to extract trailing bitrate value from fragment names.
     */
    private static final Pattern BITRATE_REGEX = Pattern.compile(String.format("(\\d+)\\%s$", FRAGMENT_FILE_EXTENSION));

    /**
     * Used to run the initialization task asynchronously.
     */
    private final ExecutorService mExecutor;

    /**
     * Latch signaling the point at which the ContentStore becomes initialized.
     */
    private final CountDownLatch mInitializationLatch;

    /**
     * Lock manager for managing concurrent access to content.
     */
    private final FileLockManager mLockManager;

    /**
     * Performs the disk operations.
     */
    private final DiskStorage mDiskStorage;

    /**
     * Allows for comprehensive control over file system operations.
     */
    private final FileSystem mFileSystem;

    /**
     * Configuration parameters for playback.
     */
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;

    /**
     * Provides configurable, in-memory tmpfs mount mappings.
     */
    private final InMemoryMountedFolder mMountedFolder;

    /**
     * Pool of buffers dedicated to servicing validation of stream segments.
     */
    private final SurgingBufferPool mSurgingBufferPool;

    /**
     * Mapping of fragment directory paths to their associated buffer.
     */
    @Nonnull
    private final HashMap<String, ByteBuffer> mFragmentBufferMap;

    /**
     * Maintains a mapping of {@link ContentSessionType} to the root path for this store.
     */
    private ImmutableMap<ContentSessionType, String> mPathMap;

    /**
     * Used to track and store the current configuration of the tmpfs folder.
     */
    private boolean mStoredIsInMemoryDriveEnabled = false;

    /**
     * Returns a new FileBackedContentStore constructed with context and the given executor.
     *
     * @param context Application context for the in-memory mounted folder.
     * @param fileSystem The class to use for file system operations.
     * @param executor Used to run the initialization task asynchronously.
     */
    @Inject
    public FileBackedContentStore(final Context context,
                                  final FileSystem fileSystem,
                                  final ExecutorService executor) {
        // Wires the production dependencies. The latch starts at a count of 1, so every method
        // that takes a file lock blocks until the background task started by initialize counts it
        // down once; if initialize is never called, those methods wait forever.
        this(fileSystem,
                executor,
                new FileLockManager(),
                new DiskStorage(),
                new CountDownLatch(1),
                SmoothStreamingPlaybackConfig.INSTANCE,
                new InMemoryMountedFolder(context),
                new HashMap<String, ByteBuffer>());
    }

    /**
     * Constructs a FileBackedContentStore with the specified dependencies.
     *
     * @param fileSystem The class to use for file system operations.
     * @param executor Used to run the initialization task asynchronously.
     * @param lockManager Lock manager for managing concurrent access to content.
     * @param diskStorage Performs the disk operations.
     * @param latch Latch signaling the point at which initialize has completed.
     * @param playbackConfig Playback configuration parameters.
     * @param mountedFolder The class responsible for configuring tmpfs folder config.
     * @param bufferMap Mapping of fragment directory paths to their associated buffers.
     */
    @VisibleForTesting
    FileBackedContentStore(final FileSystem fileSystem,
                           final ExecutorService executor,
                           final FileLockManager lockManager,
                           final DiskStorage diskStorage,
                           final CountDownLatch latch,
                           final SmoothStreamingPlaybackConfig playbackConfig,
                           final InMemoryMountedFolder mountedFolder,
                           final HashMap<String, ByteBuffer> bufferMap) {
        mLockManager = lockManager;
        mExecutor = executor;
        mDiskStorage = diskStorage;
        mInitializationLatch = latch;
        mFileSystem = fileSystem;
        mPlaybackConfig = playbackConfig;
        mMountedFolder = mountedFolder;
        // The pool is built here rather than passed in, starting with BUFFER_POOL_INITIAL_CAPACITY
        // (2) buffers; validateAndStoreFragment borrows one GrowableBuffer per call and returns it
        // in a finally block.
        mSurgingBufferPool = new SurgingBufferPool(BUFFER_POOL_INITIAL_CAPACITY);
        // The map must be non-null because loadFragment, releaseContent and
        // releaseFragmentReferences synchronize on it directly. It is guarded by its own monitor,
        // not by the file locks, so it can be updated while fragment locks are held.
        mFragmentBufferMap = Preconditions.checkNotNull(bufferMap, "fragmentBufferMap");
    }

    /**
     * Acquires a read lock on the fragment directory path, blocking until it is granted.
     * @param type The content session type.
     * @param storagePath The storage path.
     * @param content The title.
     * @param qualityLevel The quality level.
     * @param url Added to the path the lock is keyed on.
     * @return The lock on the fragment directory path.
     */
    private Lock acquireFragmentReadLock(@Nonnull final ContentSessionType type,
                                         @Nonnull final File storagePath,
                                         @Nonnull final PlayableContent content,
                                         @Nullable final String qualityLevel,
                                         @Nonnull final SmoothStreamingURI url) {
        // Waiting here means no fragment read starts before initialize has finished. It also makes
        // sure mPathMap has been published before buildFragmentDirectoryPath needs it for a null
        // storagePath, because the latch's countDown and await give that ordering between threads.
        waitForInitialization();

        // The lock is keyed by the chunk directory string, not the bitrate file. All bitrates of
        // one chunk therefore share a single lock: '/root/t1/e1/2/7' covers both
        // '.../7/800000.atv' and '.../7/1500000.atv'.
        final Lock lock = mLockManager.getReadLock(
                buildFragmentDirectoryPath(type, storagePath, content, qualityLevel, url));
        // lock() blocks without a timeout. The caller owns the returned lock and must unlock it in
        // a finally block, releasing the fragment lock before the parent title lock.
        lock.lock();
        return lock;
    }

    /**
     * Acquires a write lock on the fragment directory path, blocking until it grants exclusive access to the
     * associated resource.
     * @param type The content session type.
     * @param storagePath The storage path.
     * @param content The title.
     * @param qualityLevel The quality level.
     * @param url Added to the path the lock is keyed on.
     * @return The lock on the fragment directory path.
     */
    private Lock acquireFragmentWriteLock(@Nonnull final ContentSessionType type,
                                          @Nonnull final File storagePath,
                                          @Nonnull final PlayableContent content,
                                          @Nullable final String qualityLevel,
                                          @Nonnull final SmoothStreamingURI url) {
        waitForInitialization();

        // A write lock on the chunk directory excludes other readers and writers of that chunk
        // only. Other chunks of the same title stay reachable, because their callers hold only a
        // read lock on the title path.
        final Lock lock = mLockManager.getWriteLock(
                buildFragmentDirectoryPath(type, storagePath, content, qualityLevel, url));
        lock.lock();
        return lock;
    }

    /**
     * Acquires a read lock on the content path, blocking until it is granted.
     * @param type The content session type.
     * @param storagePath The storage path.
     * @param content The title.
     * @return The lock on the content path.
     */
    private Lock acquireReadLock(@Nonnull final ContentSessionType type,
                                 @Nonnull final File storagePath,
                                 @Nonnull final PlayableContent content) {
        waitForInitialization();

        // qualityLevel is passed as null, so the key is the title path without the quality
        // segment, though the audio track id is still appended. One title lock therefore covers
        // every quality level stored under the title.
        final Lock lock = mLockManager.getReadLock(
                buildContentPath(type, storagePath, content, null));
        lock.lock();
        return lock;
    }

    /**
     * Acquires a write lock on the content path, blocking until it grants exclusive access to the
     * associated resource.
     * @param type The content session type.
     * @param storagePath The storage path.
     * @param content The title.
     * @return The lock on the content path.
     */
    private Lock acquireWriteLock(@Nonnull final ContentSessionType type,
                                  @Nonnull final File storagePath,
                                  @Nonnull final PlayableContent content) {
        waitForInitialization();

        // Holding this write lock shuts out every fragment operation on the title, since each of
        // them first takes a read lock on this same key.
        final Lock lock = mLockManager.getWriteLock(
                buildContentPath(type, storagePath, content, null));
        lock.lock();
        return lock;
    }

    /**
     * Builds the chunk path and appends it to the specified StringBuilder.
     */
    private void appendChunkPath(@Nonnull final SmoothStreamingURI url,
                                 @Nonnull final StringBuilder pathBuilder) {
        pathBuilder.append(File.separator);

        // A chunk index of -1 falls back to the negated hash code of the URI.
        if (url.getChunkIndex() == -1) {
            // Example: a URI whose hashCode is 4821 gets the directory '/-4821', and a hashCode of
            // -77 gives '/77'. Such chunks end up in separate directories only as far as their
            // hash codes differ.
            pathBuilder.append(url.hashCode() * -1);
        } else {
            pathBuilder.append(url.getChunkIndex());
        }
    }

    /**
     * Builds the content path and appends it to the specified StringBuilder.
     */
    private void appendContentPath(@Nonnull final ContentSessionType type,
                                   @Nullable final File storagePath,
                                   @Nonnull final PlayableContent content,
                                   @Nullable final String qualityLevel,
                                   @Nonnull final StringBuilder pathBuilder) {
        // An explicit storagePath is used as the title directory itself, so the content's unique
        // identifier is not appended; only the implicit per-type root gets '/<uniqueId>' added.
        // Example: a storagePath of '/sd/dl/t1' yields '/sd/dl/t1', while a null storagePath with
        // a STREAMING root of '/data/files/s' and id 't1' yields '/data/files/s/t1'.
        if (storagePath != null) {
            pathBuilder.append(storagePath.getAbsolutePath());
        } else {
            // getImplicitFilePath throws IllegalStateException for download types, so a download
            // session with a null storagePath fails here instead of building a path.
            pathBuilder.append(getImplicitFilePath(type));
            pathBuilder.append(File.separator);
            pathBuilder.append(content.getUniqueIdentifier());
        }

        // The audio track and quality segments follow the root in this fixed order, so '/t1/a2/e1'
        // and '/t1/e1' are different directories. Callers that pass a null qualityLevel (the title
        // lock keys and releaseContent) therefore address the parent of every quality directory.
        final Optional<String> audioTrackId = content.getAudioTrackId();
        if (audioTrackId.isPresent()) {
            pathBuilder.append(File.separator).append(audioTrackId.get());
        }

        if (qualityLevel != null) {
            pathBuilder.append(File.separator).append(qualityLevel);
        }
    }

    /**
     * Builds the stream path and appends it to the specified StringBuilder.
     */
    private void appendStreamPath(@Nonnull final StreamIndex stream,
                                  @Nonnull final StringBuilder pathBuilder) {
        // Each StreamIndex gets its own numbered subdirectory below the quality level; its chunk
        // directories and its stats file are placed inside it.
        pathBuilder
                .append(File.separator)
                .append(stream.getIndex());
    }

    /**
     * Builds the content path using the {@link File} parent and {@link PlayableContent}
     * if it is passed in. Otherwise it will use the set storage path for the {@link ContentSessionType}.
     */
    private String buildContentPath(@Nonnull final ContentSessionType type,
                                    @Nullable final File storagePath,
                                    @Nonnull final PlayableContent content,
                                    @Nullable final String qualityLevel) {
        // With a null qualityLevel, the result is both the directory removed by releaseContent and
        // the key for the title-level read and write locks.
        final StringBuilder pathBuilder = new StringBuilder();
        appendContentPath(type, storagePath, content, qualityLevel, pathBuilder);
        return pathBuilder.toString();
    }

    /**
     * Builds the fragment directory path using the {@link File} storage path and {@link PlayableContent}
     * if it is passed in. Otherwise it will use the set storage path for the {@link ContentSessionType}.
     */
    private String buildFragmentDirectoryPath(@Nonnull final ContentSessionType type,
                                              @Nullable final File storagePath,
                                              @Nonnull final PlayableContent content,
                                              @Nullable final String qualityLevel,
                                              @Nonnull final SmoothStreamingURI url) {
        // The chunk directory groups every bitrate of one chunk. It serves as the key for fragment
        // locks, the directory listed by getBestQualityAvailable and isAnyFragmentAvailable, the
        // directory removed by deleteFragmentAtAllQualities, and the key of mFragmentBufferMap.
        final StringBuilder pathBuilder = new StringBuilder();
        appendContentPath(type, storagePath, content, qualityLevel, pathBuilder);
        appendStreamPath(url.getStream(), pathBuilder);
        appendChunkPath(url, pathBuilder);
        return pathBuilder.toString();
    }

    /**
     * Builds the fragment path using the {@link File} storage path and {@link PlayableContent}
     * if it is passed in. Otherwise it will use the set storage path for the {@link ContentSessionType}.
     */
    private String buildFragmentPath(@Nonnull final ContentSessionType type,
                                     @Nullable final File storagePath,
                                     @Nonnull final PlayableContent content,
                                     @Nullable final String qualityLevel,
                                     @Nonnull final SmoothStreamingURI url) {
        final StringBuilder pathBuilder = new StringBuilder();
        appendContentPath(type, storagePath, content, qualityLevel, pathBuilder);
        appendStreamPath(url.getStream(), pathBuilder);
        appendChunkPath(url, pathBuilder);
        // The file name is the bitrate of the URI's quality level plus '.atv', which is exactly
        // what BITRATE_REGEX later parses back; a null QualityLevel gives '0.atv'. Full example:
        // stream 2, chunk 7 and bitrate 1500000 under '/data/files/s/t1/e1' give
        // '/data/files/s/t1/e1/2/7/1500000.atv'.
        pathBuilder
                .append(File.separator)
                .append(getBitrate(url.getQualityLevel()))
                .append(FRAGMENT_FILE_EXTENSION);
        return pathBuilder.toString();
    }

    /**
     * Builds the manifest file path using the {@link File} storage path and {@link PlayableContent}
     * if it is passed in. Otherwise it will use the set storage path for the {@link ContentSessionType}.
     */
    private String buildManifestPath(@Nonnull final ContentSessionType type,
                                     @Nullable final File storagePath,
                                     @Nonnull final PlayableContent content,
                                     @Nullable final String qualityLevel) {
        final StringBuilder pathBuilder = new StringBuilder();
        appendContentPath(type, storagePath, content, qualityLevel, pathBuilder);
        // The manifest is stored as 'manif.atv' directly in the title (and quality) directory,
        // beside the stream directories rather than inside any of them.
        pathBuilder
                .append(File.separator)
                .append(MANIFEST_FILE_NAME);
        return pathBuilder.toString();
    }

    private String buildStatsFilePath(@Nonnull final ContentSessionType type,
                                      @Nullable final File storagePath,
                                      @Nonnull final PlayableContent content,
                                      @Nullable final String qualityLevel,
                                      @Nonnull final StreamIndex streamIndex) {
        // The stats file sits inside a stream directory, next to that stream's chunk directories,
        // for example '/data/files/s/t1/e1/2/stats.atv'. Because getBestQualityAvailable lists
        // only a chunk directory, this file is never read as a fragment there.
        final StringBuilder pathBuilder = new StringBuilder();
        appendContentPath(type, storagePath, content, qualityLevel, pathBuilder);
        appendStreamPath(streamIndex, pathBuilder);
        pathBuilder
                .append(File.separator)
                .append(STATS_FILE_NAME);
        return pathBuilder.toString();
    }

    /**
     * If the given {@link QualityLevel} is non-null, its bitrate is returned.  Otherwise, returns 0.
     */
    private int getBitrate(@Nullable final QualityLevel qualityLevel) {
        // A zero bitrate keeps fragment paths buildable when the URI carries no quality level;
        // such fragments are stored and looked up as '0.atv'.
        return (qualityLevel == null) ? 0 : qualityLevel.getBitrate();
    }

    /**
     * Returns a file system path for storing data for a given {@link ContentSessionType}.
     *
     * @throws UnsupportedOperationException If the type is {@link ContentSessionType#DOWNLOAD} or
     *      {@link ContentSessionType#PROGRESSIVE_PLAYBACK}, which need an explicit file dir.
     * @param type Type of session to get path for.
     * @param fileSystem Wrapper around file system call.
     */
    private String getContentStorePath(@Nonnull final ContentSessionType type,
                                       @Nonnull final FileSystem fileSystem) {
        final String generalRootPath;
        // The root is chosen by session type. STREAMING uses getFilesDir, the two cache types
        // share the global shared directory, and DOWNLOAD and PROGRESSIVE_PLAYBACK are rejected
        // because each of their titles must supply its own directory.
        switch (type) {
            case STREAMING:
                generalRootPath = fileSystem.getFilesDir().getAbsolutePath();
                break;
            case CONTENT_CACHE:
            case LIVE_CACHE:
                generalRootPath = fileSystem.getGlobalSharedFileDir().getAbsolutePath();
                break;
            case DOWNLOAD:
            case PROGRESSIVE_PLAYBACK:
                throw new UnsupportedOperationException(String.format(
                        "Implicit shared file dir not supported for %s, explicit file dir must be specified", type));
            default:
                // An unrecognized type is logged and falls back to the files directory rather than
                // failing, so initialize still gets a usable root for it.
                DLog.errorf("Unexpected ContentSessionType %s, returning generalRootPath", type);
                generalRootPath = fileSystem.getFilesDir().getAbsolutePath();
        }

        // The type's data partition name is appended so that types sharing a root stay apart. For
        // example, a root of '/data/shared' with partition 'cc' gives '/data/shared/cc'.
        return generalRootPath + File.separator + type.getDataPartition();
    }

    /**
     * Returns the content path for the specified {@link ContentSessionType}.
     * @throws IllegalStateException Throws if the {@link ContentSessionType} is a download type.
     */
    private String getImplicitFilePath(@Nonnull final ContentSessionType contentPathType) {
        // mPathMap holds no entry for download types, so this check turns what would be a null
        // root into an explicit error. For other types the map exists only after initialize's task
        // has assigned it.
        Preconditions.checkState(!contentPathType.isDownload(), "Downloads require an explicit file path per title: %s", contentPathType);

        return mPathMap.get(contentPathType);
    }

    /**
     * Deletes all content associated with the passed in root file path from disk.
     */
    private void internalDeleteAllContent(@Nonnull final ContentSessionType type,
                                          @Nullable final File rootFile) {
        // With a null rootFile, the implicit root for the type is cleared, and that root holds
        // every title of the type. The children are deleted one at a time; the root directory
        // itself is not deleted here.
        final String path = rootFile != null ? rootFile.getAbsolutePath() : getImplicitFilePath(type);

        for (final File child : mDiskStorage.getChildrenOf(path)) {
            final String name = child.getName();
            if (Strings.isNullOrEmpty(name)) {
                continue;
            }
            // Each child is write-locked under its absolute path. That string matches the title
            // lock key used by acquireWriteLock when a title sits directly under this root and has
            // no audio track id, so in that case the delete waits for active readers and writers
            // of the title.
            final Lock lock = mLockManager.getWriteLock(child.getAbsolutePath());
            lock.lock();
            DiskUtils.deleteFile(child);
            lock.unlock();
        }
    }

    /**
     * Updates tmpfs mount to use the correct configuration.
     */
    private void updateTmpfsMount() {
        // The mount is changed only when the configured flag differs from the last applied state,
        // which starts as false. Example: the first call with the flag enabled mounts, later calls
        // with it still enabled do nothing, and a later switch to disabled unmounts once.
        final boolean shouldMount = mPlaybackConfig.isInMemoryDriveEnabled();
        if (mStoredIsInMemoryDriveEnabled != shouldMount) {
            if (shouldMount) {
                DLog.logf("Mounting tmpfs folder");
                // The tmpfs is mounted at the STREAMING root with the configured size in
                // megabytes. The cache types use the separate global shared root, and explicit
                // storage paths are chosen by callers, so only data under the streaming root is
                // covered by this mount.
                final String path = getContentStorePath(ContentSessionType.STREAMING, mFileSystem);
                final int size = mPlaybackConfig.getInMemoryDriveSizeInMb();
                mMountedFolder.mount(path, size);
                // The stored flag is updated only after mount returns, so if mount throws, the
                // next call sees the mismatch again and retries.
                mStoredIsInMemoryDriveEnabled = shouldMount;
            } else {
                DLog.logf("Un-mounting tmpfs folder");
                mMountedFolder.unmount();
                // As with mounting, the flag changes only after unmount completes, so an exception
                // from unmount leaves the state marked as still mounted.
                mStoredIsInMemoryDriveEnabled = shouldMount;
            }
        }
    }

    /**
     * Wait for the initialize task to complete.
     */
    private void waitForInitialization() {
        try {
            mInitializationLatch.await();
        } catch (final InterruptedException e) {
            DLog.warnf("Interrupted while waiting for FileBackedContentStore initialization (this is unexpected but non-fatal)");
            // An interrupt ends the wait early: the method returns even though initialization may
            // be unfinished, and it re-sets the interrupt flag so the caller's thread can still
            // observe it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void begin(@Nonnull final PlayableContent content,
                      @Nonnull final ContentSessionType contentSessionType,
                      @Nonnull final ContentManagementEventBus eventBus,
                      @Nullable final ContentSessionContext sessionContext) {
        // The in-memory drive setting is re-applied at the start of each session, so a
        // configuration change takes effect at the next session rather than only at startup. This
        // runs on the caller's thread, while initialize runs the same method on the executor
        // thread.
        updateTmpfsMount();
    }

    /**
     * {@inheritDoc}
     *
     * Synchronous (waits for initialization to complete).
     */
    @Override
    public void deleteAllContent(@Nonnull final ContentSessionType contentSessionType,
                                 @Nullable final File storagePath) {
        // The explicit wait is needed because internalDeleteAllContent does not go through the
        // acquire helpers, and with a null storagePath it reads mPathMap.
        waitForInitialization();
        internalDeleteAllContent(contentSessionType, storagePath);
    }

    @Override
    public void deleteErroredContent(@Nonnull final ContentSessionType contentSessionType,
                                     @Nonnull final File storagePath,
                                     @Nonnull final PlayableContent content) {
        // An errored title is removed in full, including its manifest, stats files and every
        // quality level, by reusing releaseContent without a progress listener.
        releaseContent(contentSessionType, storagePath, content);
    }

    @Override
    public void deleteErroredFragment(@Nonnull final ContentSessionContext sessionContext,
                                      @Nonnull final SmoothStreamingURI uri) {
        // The encode id from the session's audio/video URLs becomes the qualityLevel path segment.
        // Every context-based overload here maps its context the same way, so both entry points
        // address the same files and locks.
        deleteFragmentAtAllQualities(sessionContext.getSessionType(), sessionContext.getStoragePath(),
                sessionContext.getContent(), sessionContext.getAudioVideoUrls().getEncodeId(), uri);
    }

    @Override
    public void deleteFragmentAtAllQualities(@Nonnull final ContentSessionType contentSessionType,
                                             @Nullable final File storagePath,
                                             @Nonnull final PlayableContent content,
                                             @Nullable final String qualityLevel,
                                             @Nonnull final SmoothStreamingURI url) {
        // The title read lock is taken first and then the chunk write lock, the same order every
        // fragment method uses. Both are released in reverse order in finally, so a concurrent
        // releaseContent holding the title write lock cannot overlap this deletion.
        final Lock parentLock = acquireReadLock(contentSessionType, storagePath, content);
        final Lock lock = acquireFragmentWriteLock(contentSessionType, storagePath, content, qualityLevel, url);
        try {
            // Removes the whole chunk directory, which holds every bitrate stored for this chunk.
            // A DiskIOException is logged and swallowed, so callers continue as if the delete had
            // succeeded.
            mDiskStorage.delete(buildFragmentDirectoryPath(contentSessionType, storagePath, content, qualityLevel, url));
        } catch (DiskIOException e) {
            DLog.warnf("Deletion of fragment %s for content %s failed with exception %s " +
                    "(this is unexpected but non-fatal)", url, content, e);
        } finally {
            lock.unlock();
            parentLock.unlock();
        }
    }

    /**
     * No single bitrate file is removed by this method; fragment files are deleted only as whole
     * chunk directories through deleteFragmentAtAllQualities or with the whole title.
     */
    @Override
    public void deleteFragmentAtQuality(@Nonnull final ContentSessionType contentSessionType,
                                        @Nullable final File storagePath,
                                        @Nonnull final PlayableContent content,
                                        @Nullable final String qualityLevel,
                                        @Nullable final Integer desiredDownloadQuality,
                                        @Nonnull final SmoothStreamingURI url) {
        /* No-op */
    }

    /**
     * Ending a session releases nothing. Stored files remain until releaseContent,
     * deleteAllContent or, for streaming data, the cleanup run by the next initialize removes
     * them.
     */
    @Override
    public void end(@Nonnull final ContentSessionType contentSessionType,
                    @Nonnull final PlayableContent content) {
        /* No-op. */
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // unmount is called whatever the stored mount flag says, and any exception it throws
            // is ignored so that super.finalize still runs in the finally block.
            mMountedFolder.unmount();
        } catch (final Exception ignore) {
        } finally {
            super.finalize();
        }
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(@Nonnull final ContentSessionContext sessionContext,
                                                      @Nonnull final SmoothStreamingURI url) throws ContentException {
        // Same context-to-arguments mapping as the other context-based overloads, with the encode
        // id used as the quality level.
        return getBestQualityAvailable(
                sessionContext.getSessionType(),
                sessionContext.getStoragePath(),
                sessionContext.getContent(),
                sessionContext.getAudioVideoUrls().getEncodeId(),
                url);
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(@Nonnull final ContentSessionType contentSessionType,
                                                      @Nullable final File storagePath,
                                                      @Nonnull final PlayableContent content,
                                                      @Nullable final String qualityLevel,
                                                      @Nonnull final SmoothStreamingURI url) throws ContentException {
        // Both read locks keep the chunk directory from being written or deleted while its listing
        // is scanned.
        final Lock parentLock = acquireReadLock(contentSessionType, storagePath, content);
        final Lock lock = acquireFragmentReadLock(contentSessionType, storagePath, content, qualityLevel, url);
        try {
            final Iterator<File> files = mDiskStorage.getChildrenOf(
                    buildFragmentDirectoryPath(contentSessionType, storagePath, content, qualityLevel, url)).iterator();

            // Find the highest bitrate stored for this fragment.
            int maxBitrate = Integer.MIN_VALUE;
            Matcher m;
            String fileName;
            int bitrate;
            while (files.hasNext()) {
                // The match runs on the absolute path, and the '$' anchor ties it to the trailing
                // digits of the file name. '/root/t1/e1/2/7/1500000.atv' yields 1500000, while a
                // name such as 'tmp.atv' or '1500000.atv.part' does not match and only logs a
                // warning.
                fileName = files.next().getAbsolutePath();
                m = BITRATE_REGEX.matcher(fileName);
                if (m.find()) {
                    bitrate = Integer.parseInt(m.group(1));
                    // Keeping the maximum means the result reflects the best stored bitrate. For
                    // example, files 800000.atv and 1500000.atv give 1500000, which is then mapped
                    // to the stream's quality level at or below that bitrate for this chunk index.
                    maxBitrate = Math.max(bitrate, maxBitrate);
                } else {
                    DLog.warnf("A file was returned that was not a fragment.");
                }
            }

            // If we found no quality levels, throw a generic exception.
            if (maxBitrate == Integer.MIN_VALUE) {
                // A directory that holds only non-matching files also ends here, because
                // maxBitrate still equals its Integer.MIN_VALUE starting value.
                throw new ContentException("No available bitrates.");
            }

            // Return an SmoothStreamingURI with the correct quality level.
            return url.getSmoothStreamingUriForQuality(
                    url.getStream().getQualityLevelLessThanEqual(
                            url.getChunkIndex(), maxBitrate));
        } finally {
            lock.unlock();
            parentLock.unlock();
        }
    }

    @Override
    public int getFragmentSize(@Nonnull final ContentSessionContext sessionContext,
                               @Nonnull final SmoothStreamingURI url) {
        return getFragmentSize(
                sessionContext.getSessionType(),
                sessionContext.getStoragePath(),
                sessionContext.getContent(),
                sessionContext.getAudioVideoUrls().getEncodeId(),
                url);
    }

    @Override
    public int getFragmentSize(@Nonnull final ContentSessionType contentSessionType,
                               @Nullable final File storagePath,
                               @Nonnull final PlayableContent content,
                               @Nullable final String qualityLevel,
                               @Nonnull final SmoothStreamingURI url) {
        // Read locks are enough here because the size lookup does not change anything on disk.
        final Lock parentLock = acquireReadLock(contentSessionType, storagePath, content);
        final Lock lock = acquireFragmentReadLock(contentSessionType, storagePath, content, qualityLevel, url);
        try {
            // The file measured is the exact bitrate file for the URI's quality level, not any
            // file in the chunk directory.
            return mDiskStorage.getSizeOf(
                    buildFragmentPath(contentSessionType, storagePath, content, qualityLevel, url));
        } catch (DiskIOException e) {
            // A DiskIOException is reported as 0, so callers cannot tell an empty file from one
            // whose size could not be read; loadFragment uses this value to size its buffer.
            return 0;
        } finally {
            lock.unlock();
            parentLock.unlock();
        }
    }

    @Override
    public void initialize() {
        // initialize returns immediately. The work runs on mExecutor, and callers that need the
        // store block on the latch instead of on this method.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final ImmutableMap.Builder<ContentSessionType, String> mapBuilder = ImmutableMap.builder();

                // Skipping download types keeps them out of mPathMap, which is why
                // getImplicitFilePath rejects them.
                for (final ContentSessionType type : ContentSessionType.values()) {
                    if (type.isDownload()) {
                        //Downloads require explicit content paths
                        continue;
                    }

                    mapBuilder.put(type, getContentStorePath(type, mFileSystem));
                }

                // Mounts or unmounts tmpfs folder depending on current config.
                updateTmpfsMount();

                // mPathMap has to be assigned before the cleanup call, because
                // internalDeleteAllContent resolves the STREAMING root through it. countDown comes
                // last, so no waiting caller proceeds before this cleanup finishes.
                mPathMap = mapBuilder.build();
                // Streaming data does not outlive a restart of the store: every child of the
                // streaming root is deleted here, while the cache types keep what they hold.
                internalDeleteAllContent(ContentSessionType.STREAMING, null);

                //signal that we have finished initializing
                mInitializationLatch.countDown();
            }
        });
    }

    @Override
    public boolean isAnyFragmentAvailable(@Nonnull final ContentSessionContext sessionContext,
                                          @Nonnull final SmoothStreamingURI url) {
        return isAnyFragmentAvailable(
                sessionContext.getSessionType(),
                sessionContext.getStoragePath(),
                sessionContext.getContent(),
                sessionContext.getAudioVideoUrls().getEncodeId(),
                url);
    }

    @Override
    public boolean isAnyFragmentAvailable(@Nonnull final ContentSessionType contentSessionType,
                                          @Nullable final File storagePath,
                                          @Nonnull final PlayableContent content,
                                          @Nullable final String qualityLevel,
                                          @Nonnull final SmoothStreamingURI url) {
        final Lock parentLock = acquireReadLock(contentSessionType, storagePath, content);
        final Lock lock = acquireFragmentReadLock(contentSessionType, storagePath, content, qualityLevel, url);
        try {
            // Returns true if the chunk directory contains any entry at all. Unlike
            // getBestQualityAvailable, files that don't match the bitrate pattern also count.
            return !mDiskStorage.getChildrenOf(
                    buildFragmentDirectoryPath(contentSessionType, storagePath, content, qualityLevel, url)).isEmpty();
        } finally {
            lock.unlock();
            parentLock.unlock();
        }
    }

    @Override
    public boolean isFragmentAvailable(@Nonnull final ContentSessionContext sessionContext,
                                       @Nonnull final SmoothStreamingURI url) {
        return isFragmentAvailable(
                sessionContext.getSessionType(),
                sessionContext.getStoragePath(),
                sessionContext.getContent(),
                sessionContext.getAudioVideoUrls().getEncodeId(),
                url);

    }

    @Override
    public boolean isFragmentAvailable(@Nonnull final ContentSessionType contentSessionType,
                                       @Nullable final File storagePath,
                                       @Nonnull final PlayableContent content,
                                       @Nullable final String qualityLevel,
                                       @Nonnull final SmoothStreamingURI url) {
        final Lock parentLock = acquireReadLock(contentSessionType, storagePath, content);
        final Lock lock = acquireFragmentReadLock(contentSessionType, storagePath, content, qualityLevel, url);
        try {
            // Checks for the exact bitrate file named by the URI's quality level, so a chunk
            // stored only at another bitrate returns false.
            return mDiskStorage.contains(
                    buildFragmentPath(contentSessionType, storagePath, content, qualityLevel, url));
        } finally {
            lock.unlock();
            parentLock.unlock();
        }
    }

    @Override
    public boolean isManifestAvailable(@Nonnull final ContentSessionType contentSessionType,
                                       @Nullable final File storagePath,
                                       @Nonnull final PlayableContent content,
                                       @Nullable final String qualityLevel) {
        // The manifest lives directly in the title directory, so only the title read lock is
        // taken; it still waits for any storeManifest holding the title write lock.
        final Lock parentLock = acquireReadLock(contentSessionType, storagePath, content);
        try {
            return mDiskStorage.contains(
                    buildManifestPath(contentSessionType, storagePath, content, qualityLevel));
        } finally {
            parentLock.unlock();
        }
    }

    @Override
    public boolean isStatFileAvailable(@Nonnull final ContentSessionContext sessionContext,
                                       @Nonnull final StreamIndex streamIndex) {
        return isStatFileAvailable(
                sessionContext.getSessionType(),
                sessionContext.getStoragePath(),
                sessionContext.getContent(),
                sessionContext.getAudioVideoUrls().getEncodeId(),
                streamIndex);
    }

    @Override
    public boolean isStatFileAvailable(@Nonnull final ContentSessionType contentSessionType,
                                       @Nullable final File storagePath,
                                       @Nonnull final PlayableContent content,
                                       @Nullable final String qualityLevel,
                                       @Nonnull final StreamIndex streamIndex) {
        final Lock parentLock = acquireReadLock(contentSessionType, storagePath, content);
        try {
            // Looks for the stats file of one stream, built with the same path as storeStatFile
            // uses, so a stats file stored under a different quality level is not found.
            return mDiskStorage.contains(
                    buildStatsFilePath(contentSessionType, storagePath, content, qualityLevel, streamIndex));
        } finally {
            parentLock.unlock();
        }
    }

    @Override
    public ByteBuffer loadFragment(@Nonnull final ContentSessionContext sessionContext,
                                   @Nonnull final SmoothStreamingURI url) throws ContentException {
        return loadFragment(sessionContext.getSessionType(), sessionContext.getStoragePath(),
                sessionContext.getContent(), sessionContext.getAudioVideoUrls().getEncodeId(), url);
    }

    @Override
    public ByteBuffer loadFragment(@Nonnull final ContentSessionType contentSessionType,
                                   @Nullable final File storagePath,
                                   @Nonnull final PlayableContent content,
                                   @Nullable final String qualityLevel,
                                   @Nonnull final SmoothStreamingURI url) throws ContentException {
        // Both read locks are held across the size lookup, the allocation and the read, so a
        // concurrent store or delete of this chunk cannot change the file between measuring and
        // reading it.
        final Lock parentLock = acquireReadLock(contentSessionType, storagePath, content);
        final Lock lock = acquireFragmentReadLock(contentSessionType, storagePath, content, qualityLevel, url);
        try {
            final int size = getFragmentSize(contentSessionType, storagePath, content, qualityLevel, url);
            // The direct buffer is sized exactly to the file; for example, a 1,048,576-byte
            // fragment gets a 1,048,576-byte buffer. The comparison below rejects a read that
            // copies fewer bytes than that.
            final ByteBuffer buffer = ByteBuffer.allocateDirect(size);
            final int bytesWritten = mDiskStorage.loadToBuffer(
                    buildFragmentPath(contentSessionType, storagePath, content, qualityLevel, url),
                    buffer);

            // Buffer must be the same size as the file.
            if (bytesWritten != size) {
                throw new ContentException(ContentError.DISK_ERROR,
                        String.format(Locale.US, "Could not copy entire fragment to buffer, fragment size: %d, bytes copied to buffer: %d",
                                size, bytesWritten));
            }

            // If fragment is loaded through a CONTENT_CACHE, we save the buffer reference.
            if (mPlaybackConfig.getIsFilebackedContentStoreMapNeeded() && contentSessionType == ContentSessionType.CONTENT_CACHE) {
                // A reference is kept only for CONTENT_CACHE loads when the config flag is on.
                // Because the key is the chunk directory, loading another bitrate of the same
                // chunk replaces the earlier buffer. Entries are removed by
                // releaseFragmentReferences or by the clear in releaseContent.
                synchronized (mFragmentBufferMap) {
                    mFragmentBufferMap.put(
                            buildFragmentDirectoryPath(contentSessionType, storagePath, content, qualityLevel, url),
                            buffer);
                }
            }

            return buffer;
        } catch (DiskIOException e) {
            // Disk failures reach callers as DISK_ERROR, with the original exception attached as
            // the cause.
            throw new ContentException(ContentError.DISK_ERROR, e.getMessage(), e);
        } finally {
            lock.unlock();
            parentLock.unlock();
        }
    }

    @Override
    public ByteBuffer loadManifest(@Nonnull final ContentSessionType contentSessionType,
                                   @Nullable final File storagePath,
                                   @Nonnull final PlayableContent content,
                                   @Nullable final String qualityLevel) throws ContentException {
        final Lock parentLock = acquireReadLock(contentSessionType, storagePath, content);
        try {
            // The whole manifest is read into a byte array and wrapped, so the returned buffer is
            // heap-backed, with position 0 and limit equal to the file size, unlike the direct
            // buffers from loadFragment.
            return ByteBuffer.wrap(
                    mDiskStorage.getByteArray(
                            buildManifestPath(contentSessionType, storagePath, content, qualityLevel)));
        } catch (DiskIOException e) {
            throw new ContentException(ContentError.DISK_ERROR, e.getMessage(), e);
        } finally {
            parentLock.unlock();
        }
    }

    @Override
    public ByteBuffer loadStatFile(@Nonnull final ContentSessionContext sessionContext,
                                   @Nonnull final StreamIndex streamIndex) throws ContentException {
        return loadStatFile(sessionContext.getSessionType(), sessionContext.getStoragePath(),
                sessionContext.getContent(), sessionContext.getAudioVideoUrls().getEncodeId(), streamIndex);
    }

    @Override
    public ByteBuffer loadStatFile(@Nonnull final ContentSessionType contentSessionType,
                                   @Nullable final File storagePath,
                                   @Nonnull final PlayableContent content,
                                   @Nullable final String qualityLevel,
                                   @Nonnull final StreamIndex streamIndex) throws ContentException {
        final Lock parentLock = acquireReadLock(contentSessionType, storagePath, content);
        try {
            // Like the manifest, the stats file is read in full and wrapped; only the title read
            // lock is held, since stats files are written under the title write lock.
            return ByteBuffer.wrap(
                    mDiskStorage.getByteArray(
                            buildStatsFilePath(contentSessionType, storagePath, content, qualityLevel, streamIndex)));
        } catch (DiskIOException e) {
            throw new ContentException(ContentError.DISK_ERROR, e.getMessage(), e);
        } finally {
            parentLock.unlock();
        }
    }

    /**
     * Buffers handed out by loadFragment are not pooled, so there is nothing to return here;
     * unreferenced direct buffers are reclaimed through garbage collection.
     */
    @Override
    public void releaseBuffer(@Nonnull final ContentSessionType contentSessionType,
                              @Nonnull final ByteBuffer buffer) {
        /* No-op */
    }

    @Override
    public void releaseContent(@Nonnull final ContentSessionType contentSessionType,
                               @Nullable final File storagePath,
                               @Nonnull final PlayableContent content) {
        // Passing an absent listener means the deletion runs without progress callbacks.
        releaseContent(contentSessionType, storagePath, content, Optional.<DeletionProgressListener>absent());
    }

    @Override
    public void releaseContent(@Nonnull final ContentSessionType contentSessionType,
                               @Nullable final File storagePath,
                               @Nonnull final PlayableContent content,
                               @Nonnull final Optional<DeletionProgressListener> deletionProgressListener) {
        // The title write lock waits for every in-flight fragment, manifest and stats operation on
        // the title to finish, and it blocks new ones until the delete completes.
        final Lock lock = acquireWriteLock(contentSessionType, storagePath, content);
        try {
            // A null qualityLevel makes the target the title directory (plus any audio track id),
            // which contains every quality level, stream, chunk, manifest and stats file of the
            // title. A failure is logged, not thrown.
            mDiskStorage.delete(buildContentPath(contentSessionType, storagePath, content, null), deletionProgressListener);
        } catch (DiskIOException e) {
            DLog.warnf("Deletion of content %s failed with exception %s " +
                    "(this is unexpected but non-fatal)", content, e);
        } finally {
            // The map is cleared in finally, even when the deletion failed. It is cleared in full
            // rather than per title, so releasing one streaming title drops the buffer references
            // kept for every title.
            if (mPlaybackConfig.getIsFilebackedContentStoreMapNeeded()) {
                // Clear the FragmentBufferMap if a streaming title is released.
                if (ContentSessionType.isStreamingSession(contentSessionType)) {
                    synchronized (mFragmentBufferMap) {
                        mFragmentBufferMap.clear();
                    }
                }
            }

            lock.unlock();
        }
    }

    @Override
    public void releaseFragment(@Nonnull final ContentSessionContext sessionContext,
                                @Nonnull final SmoothStreamingURI url) {
        // The chunk's files are deleted first and its buffer reference is dropped after; both
        // steps use the same chunk directory key, built with the encode id as the quality level.
        deleteFragmentAtAllQualities(
                sessionContext.getSessionType(),
                sessionContext.getStoragePath(),
                sessionContext.getContent(),
                sessionContext.getAudioVideoUrls().getEncodeId(),
                url);
        releaseFragmentReferences(
                sessionContext.getSessionType(),
                sessionContext.getStoragePath(),
                sessionContext.getContent(),
                sessionContext.getAudioVideoUrls().getEncodeId(),
                url);
    }

    @Override
    public void releaseFragmentReferences(@Nonnull final ContentSessionType contentSessionType,
                                          @Nullable final File storagePath,
                                          @Nonnull final PlayableContent content,
                                          @Nullable final String qualityLevel,
                                          @Nonnull final SmoothStreamingURI url) {
        // Uses the same config condition under which loadFragment adds entries; the key is the
        // chunk directory, so one call drops the reference for whichever bitrate was loaded last.
        if (mPlaybackConfig.getIsFilebackedContentStoreMapNeeded()) {
            synchronized (mFragmentBufferMap) {
                mFragmentBufferMap.remove(
                        buildFragmentDirectoryPath(contentSessionType, storagePath, content, qualityLevel, url));
            }
        }
    }

    @Override
    public void storeFragment(@Nonnull final ContentSessionContext sessionContext,
                              @Nonnull final SmoothStreamingURI url,
                              @Nonnull final InputStream fis,
                              final int size,
                              @Nullable final String serverDate) throws ContentException {
        storeFragment(
                sessionContext.getSessionType(),
                sessionContext.getStoragePath(),
                sessionContext.getContent(),
                sessionContext.getAudioVideoUrls().getEncodeId(),
                url, fis, size, serverDate);
    }

    @Override
    public void storeFragment(@Nonnull final ContentSessionType contentSessionType,
                              @Nullable final File storagePath,
                              @Nonnull final PlayableContent content,
                              @Nullable final String qualifyLevel,
                              @Nonnull final SmoothStreamingURI url,
                              @Nonnull final InputStream fis,
                              final int size,
                              @Nullable final String serverDate) throws ContentException {
        // Only the title read lock is taken, so fragments of different chunks can be written in
        // parallel, while the chunk write lock serializes writers and readers of this one chunk.
        final Lock parentLock = acquireReadLock(contentSessionType, storagePath, content);
        final Lock lock = acquireFragmentWriteLock(contentSessionType, storagePath, content, qualifyLevel, url);
        try {
            // The file is written at the bitrate path for the URI's quality level, the same path
            // that isFragmentAvailable and loadFragment look up.
            mDiskStorage.putInputStream(
                    buildFragmentPath(contentSessionType, storagePath, content, qualifyLevel, url),
                    fis, size);
        } catch (DiskFullIOException e) {
            // Errors are classified by type: disk-full first, then other disk errors, and any
            // remaining IOException as NETWORK_ERROR, so callers can tell storage trouble from
            // other I/O failures.
            throw new ContentException(ContentError.DISK_FULL, e.getMessage(), e);
        } catch (DiskIOException e) {
            throw new ContentException(ContentError.DISK_ERROR, e.getMessage(), e);
        } catch (IOException e) {
            throw new ContentException(ContentError.NETWORK_ERROR, e.getMessage(), e);
        } finally {
            lock.unlock();
            parentLock.unlock();
        }
    }

    @Override
    public void storeManifest(@Nonnull final ContentSessionType contentSessionType,
                              @Nullable final File storagePath,
                              @Nonnull final PlayableContent content,
                              @Nullable final String qualifyLevel,
                              @Nonnull final InputStream fis,
                              final int size) throws ContentException {
        // Unlike fragments, writing a manifest takes the title write lock, so it waits for and
        // excludes every other operation on the title.
        final Lock lock = acquireWriteLock(contentSessionType, storagePath, content);
        try {
            mDiskStorage.putInputStream(
                    buildManifestPath(contentSessionType, storagePath, content, qualifyLevel),
                    fis, size);
        } catch (DiskFullIOException e) {
            // Manifest write errors use the same classification as storeFragment: DISK_FULL, then
            // DISK_ERROR, then NETWORK_ERROR.
            throw new ContentException(ContentError.DISK_FULL, e.getMessage(), e);
        } catch (DiskIOException e) {
            throw new ContentException(ContentError.DISK_ERROR, e.getMessage(), e);
        } catch (IOException e) {
            throw new ContentException(ContentError.NETWORK_ERROR, e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void storeStatFile(@Nonnull final ContentSessionContext sessionContext,
                              @Nonnull final StreamIndex streamIndex,
                              @Nonnull final InputStream fis,
                              final int size) throws ContentException {
        storeStatFile(sessionContext.getSessionType(), sessionContext.getStoragePath(),
                sessionContext.getContent(), sessionContext.getAudioVideoUrls().getEncodeId(),
                streamIndex, fis, size);
    }

    @Override
    public void storeStatFile(@Nonnull final ContentSessionType contentSessionType,
                              @Nullable final File storagePath,
                              @Nonnull final PlayableContent content,
                              @Nullable final String qualifyLevel,
                              @Nonnull final StreamIndex streamIndex,
                              @Nonnull final InputStream fis,
                              final int size) throws ContentException {
        // Stats files also take the whole-title write lock, even though each one lives in a single
        // stream directory.
        final Lock lock = acquireWriteLock(contentSessionType, storagePath, content);
        try {
            mDiskStorage.putInputStream(
                    buildStatsFilePath(contentSessionType, storagePath, content, qualifyLevel, streamIndex),
                    fis, size);
        } catch (DiskFullIOException e) {
            throw new ContentException(ContentError.DISK_FULL, e.getMessage(), e);
        } catch (DiskIOException e) {
            throw new ContentException(ContentError.DISK_ERROR, e.getMessage(), e);
        } catch (IOException e) {
            throw new ContentException(ContentError.NETWORK_ERROR, e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void validateAndStoreFragment(@Nonnull final ContentSessionContext sessionContext,
                                         @Nonnull final SmoothStreamingURI url,
                                         @Nonnull final InputStream inputStream,
                                         final int size,
                                         @Nonnull final FragmentValidator validator,
                                         @Nullable final String serverDate) throws ContentException {
        // Same context-to-arguments mapping as the other overloads, with the encode id passed as
        // the quality level.
        validateAndStoreFragment(sessionContext.getSessionType(), sessionContext.getStoragePath(),
                sessionContext.getContent(), sessionContext.getAudioVideoUrls().getEncodeId(),
                url, inputStream, size, validator, serverDate);
    }

    @Override
    public void validateAndStoreFragment(@Nonnull final ContentSessionType contentSessionType,
                                         @Nullable final File storagePath,
                                         @Nonnull final PlayableContent content,
                                         @Nullable final String qualityLevel,
                                         @Nonnull final SmoothStreamingURI url,
                                         @Nonnull final InputStream inputStream,
                                         final int size,
                                         @Nonnull final FragmentValidator validator,
                                         @Nullable final String serverDate) throws ContentException {
        // A pooled GrowableBuffer is borrowed for the validator and always returned in finally,
        // even when validation or storage throws.
        final GrowableBuffer buffer = mSurgingBufferPool.requestResource();
        InputStream validatedStream = null;
        try {
            // A malformed absolute URL is passed as null rather than raising an error.
            // storeFragment then writes whatever it reads from the stream the validator returns,
            // under the usual title and chunk locks.
            validatedStream = validator.openValidatedStream(inputStream, size, url.isAudio(),
                    buffer, URLUtils.nullWhenMalformed(url.getAbsoluteUrl(serverDate)));
            storeFragment(contentSessionType, storagePath, content, qualityLevel, url,
                    validatedStream, size, serverDate);
        } finally {
            mSurgingBufferPool.releaseResource(buffer);
            // closeQuietly accepts the null left behind when openValidatedStream throws, and it
            // swallows errors from closing so they cannot replace the exception already
            // propagating.
            Closeables.closeQuietly(validatedStream);
        }
    }
}
