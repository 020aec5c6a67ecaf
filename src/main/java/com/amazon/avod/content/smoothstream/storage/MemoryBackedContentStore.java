/*
 * Keeps downloaded manifests, stat files and media fragments in one natively allocated heap, and
 * falls back to the file-backed store when that heap is disabled or cannot be reserved. begin()
 * reserves the heap once, shrinking the request after each OutOfMemoryError, and counts sessions
 * per content instance; end() frees the heap only after no content has an active session. Each
 * stored item is a native block recorded in AllocationInfo under a path of integers: session type,
 * content, encode id, stream index, chunk index and bitrate, or an entity-name hash. Most public
 * operations first check mMemoryAllocated and go to the file store when it is false, while
 * mSyncObj guards the key map, the session counts and the heap's lifetime.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.DynamicMemoryStoreConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.ContentStoreEvent;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.resources.ResourcePool;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.URLUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Manages a chunk of memory for storing the content that is downloaded. Provides an interface for retrieving chunks
 * or segments that have been cached. Memory is pinned at creation time of a session, unlike the
 * {@link FileBackedContentStore}. When memory is not available on the device, this store will fall back
 * to file.
 */
@Singleton
@NotThreadSafe
public class MemoryBackedContentStore implements MediaComponentContentStore {
    /**
     * Name whose hashCode is the last key part of a manifest block, after the session type,
     * content and encode id hashes.
     */
    private static final String MANIFEST_ENTITY_NAME = "Manifest";
    /**
     * Name whose hashCode ends the key of a stat file block, after the stream index.
     */
    private static final String STATFILE_ENTITY_NAME = "StatFile";
    private static final int mAllocationHeaderSize = 28;
    /**
     * Number of read arrays the pool is created with in begin(); each array is 131072 bytes, see
     * ReadBufferResourcePool.
     */
    private static final int BUFFER_POOL_INITIAL_CAPACITY = 2;
    
    /**
     * Scratch arrays that copyStream reads stream data into before copying it into native memory.
     * Created when begin() reserves the heap and set to null by end(), so it exists only while
     * mMemoryAllocated is true.
     */
    private ResourcePool<byte[]> mReadBufferPool;
    
    /**
     * Single object sync lock is used so that manifest/statfile/fragment operations already performed
     * concurrently on the given MediaComponentContentSession are synchronized and in sync with
     * the beginning and end of the MediaComponentContentSession.
     */
    private final Object mSyncObj = new Object();
    
    /**
     * Owns the native heap: begin()/end() reserve and free it, allocate/free manage blocks inside
     * it, and map/unmap give ByteBuffer views of a block by its handle.
     */
    private final MemoryAllocator mAllocator;
    /**
     * True while the native heap is reserved. Written only under mSyncObj in begin() and end(),
     * but read without the lock by the routing checks, hence volatile; while false, calls go to
     * mFileBackedStore.
     */
    private volatile boolean mMemoryAllocated = false;
    /**
     * Receives the calls made while the native heap is not reserved, including every call after
     * begin() has fallen back to file storage.
     */
    private final FileBackedContentStore mFileBackedStore;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    private final DynamicMemoryStoreConfig mDynamicMemoryStoreConfig;
    /**
     * Maps each integer key path to the handle of its native block; release() removes entries by
     * key and frees their handles.
     */
    private final AllocationInfo mAllocationInfo;
    /**
     * Gets the heap's reserved, used and available byte counts, refreshed after each begin,
     * allocate and free.
     */
    private final DeviceResources mDeviceResources;
    /**
     * Holds the zero-copy renderer flag, turned on only when begin() reserves the native heap and
     * turned off on fallback and in end().
     */
    private final MediaDefaultConfiguration mMediaDefaultConfiguration;

    /**
     * A counter of active ContentSessions per PlayableContent instance.
     * This is necessary to track because it is possible for a Player to have multiple ContentSessions
     * of different qualities concurrently reading from this store.
     * If we released the underlying native memory resources for one ContentSession, then we would impact other
     * concurrent ContentSessions for the same PlayableContent instance.
     */
    private final Map<PlayableContent, Integer> mContentToSessionCountMap = Maps.newIdentityHashMap();

    
    /**
     * Injected constructor; takes the playback config, device resources, default configuration and
     * dynamic memory config from their shared instances and starts with an empty AllocationInfo.
     */
    @Inject
    public MemoryBackedContentStore(@Nonnull final MemoryAllocator memoryAllocator, @Nonnull final FileBackedContentStore fileBackedContentStore) {
        this(memoryAllocator, fileBackedContentStore,
                SmoothStreamingPlaybackConfig.INSTANCE,
                new AllocationInfo(),
                DeviceResources.getInstance(),
                MediaDefaultConfiguration.getInstance(),
                DynamicMemoryStoreConfig.INSTANCE);
    }

    /**
     * Takes every collaborator explicitly so tests can supply their own; each argument is
     * null-checked, and a null throws NullPointerException carrying the argument's name.
     */
    @VisibleForTesting
    MemoryBackedContentStore(@Nonnull final MemoryAllocator allocator,
                             @Nonnull final FileBackedContentStore fileBackedContentStore,
                             @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
                             @Nonnull final AllocationInfo allocationInfo,
                             @Nonnull final DeviceResources deviceResources,
                             @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration,
                             @Nonnull final DynamicMemoryStoreConfig dynamicMemoryStoreConfig) {
        mAllocator = Preconditions.checkNotNull(allocator, "memoryAllocator");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mFileBackedStore = Preconditions.checkNotNull(fileBackedContentStore, "fileBackedStore");
        mAllocationInfo = Preconditions.checkNotNull(allocationInfo, "allocationInfo");
        mDeviceResources = Preconditions.checkNotNull(deviceResources, "deviceResources");
        mMediaDefaultConfiguration = Preconditions.checkNotNull(mediaDefaultConfiguration, "mediaDefaultConfiguration");
        mDynamicMemoryStoreConfig = Preconditions.checkNotNull(dynamicMemoryStoreConfig, "dynamicMemoryStoreConfig");
    }

    /**
     * Allocates and maps a native block of the given size under the given key, first freeing
     * whatever release() matches for that key, so storing the same manifest twice does not keep
     * two blocks. The whole step holds mSyncObj, so end() cannot free the heap in between. A zero
     * handle or a null mapping raises DISK_FULL when the config makes native allocation failures
     * fatal, otherwise MEMORY_ACCESS_ERROR; a MediaException from the allocator becomes
     * MEMORY_ACCESS_ERROR.
     */
    @Nonnull
    private ByteBuffer allocateByteBuffer(final int size, @Nonnull final int... hashes) throws ContentException {
        ByteBuffer byteBuffer = null;
        synchronized (mSyncObj) {
            release(hashes);
            try {
                final long handle = mAllocator.allocate(size);
                // A zero handle counts as a failed allocation and leaves byteBuffer null, which
                // the check below turns into an exception.
                if (handle != 0) {
                    byteBuffer = mAllocator.map(handle);
                    mDeviceResources.setNativeHeapUsedSizeInBytes(mAllocator.getHeapUsedSizeInBytes());
                    updateNativeAvailableSize();
                }
                if (byteBuffer != null) {
                    // Recorded only once a view exists, so a lookup never finds a key whose block
                    // could not be mapped.
                    mAllocationInfo.put(handle, hashes);
                }
            } catch (final MediaException e) {
                throw new ContentException(ContentException.ContentError.MEMORY_ACCESS_ERROR, e, e.getUrl());
            }
            if (byteBuffer == null) {
                if (mPlaybackConfig.shouldFatalOnNativeMemAllocFailures()) {
                    throw new ContentException(ContentException.ContentError.DISK_FULL, "unable to allocate native buffer");
                } else {
                    throw new ContentException(ContentException.ContentError.MEMORY_ACCESS_ERROR, "unable to allocate native buffer");
                }
            }
        }
        return byteBuffer;
    }

    /**
     * Reads data from the {@link InputStream} and copies it into the given native block of memory.
     * @param inputStream the stream from which data will be read.
     * @param byteBuffer ByteBuffer into which data will be copied.
     * @param size the number of bytes to copy.
     */
    private void copyStream(@Nonnull final InputStream inputStream, @Nonnull final ByteBuffer byteBuffer, final int size)
            throws ContentException {
        // The borrowed array goes back to the pool in the finally block on every path.
        final byte[] byteBuf = mReadBufferPool.requestResource();
        try {
            byteBuffer.rewind();
            int read;
            int offset = 0;
            // Copies in chunks of at most the array length. For size 300000 and 131072-byte arrays
            // the reads ask for 131072, 131072 and then 37856 bytes. An early end of stream (-1)
            // stops the loop without error, leaving the rest of the block as it was.
            while (offset < size) {
                read = inputStream.read(byteBuf, 0, Math.min(byteBuf.length, size - offset));
                if (read == -1) {
                    break;
                }
                // The stream read above runs without the lock; only the copy into native memory
                // holds it, and the copy stops once end() has released the heap, so it never
                // writes into a freed heap.
                synchronized (mSyncObj) {
                    if (!mMemoryAllocated) {
                        break;
                    }
                    byteBuffer.put(byteBuf, 0, read);
                    offset += read;
                }
            }
        } catch (final BufferOverflowException e) {
            // Writing past the block's capacity is reported as a storage error.
            throw new ContentException(ContentException.ContentError.DISK_ERROR, e.getMessage());
        } catch (final IOException e) {
            // A failing read from the stream is reported as a network error.
            throw new ContentException(ContentException.ContentError.NETWORK_ERROR, e.getMessage());
        } finally {
            // Leaves the position at zero so validators and readers start from the first byte.
            byteBuffer.rewind();
            mReadBufferPool.releaseResource(byteBuf);
        }
    }

    /**
     * A URI with no quality level uses 0 as the bitrate part of its key, both when storing and
     * when looking up.
     */
    private int getBitrate(final QualityLevel qualityLevel) {
        return qualityLevel != null ? qualityLevel.getBitrate() : 0;
    }

    /**
     * Chunk index key part. A URI without a chunk index (-1) uses its negated hashCode instead,
     * e.g. hashCode 12345 gives -12345.
     */
    private int getChunkIndex(final SmoothStreamingURI smoothUri) {
        return (smoothUri.getChunkIndex() == -1) ? smoothUri.hashCode() * -1 : smoothUri.getChunkIndex();
    }

    /**
     * Caller must hold mSyncObj, checked at runtime. Content counts as active only while its
     * session count is positive; absence from the map means no begin() is still open for it.
     */
    private boolean isContentActive(@Nonnull final PlayableContent content) {
        Preconditions.checkState(Thread.holdsLock(mSyncObj));

        final Integer sessionCountForContent = mContentToSessionCountMap.get(content);
        return sessionCountForContent != null && sessionCountForContent > 0;
    }

    /**
     * Removes the entries AllocationInfo matches for the given key and frees each removed handle
     * in the native heap, republishing heap statistics after each free. A failed free is logged,
     * not thrown, so cleanup paths such as end() keep going. Callers pass shorter keys to drop a
     * whole group, e.g. two parts for all data of a session type and content.
     */
    private void release(@Nonnull final int... hashes) {
        synchronized (mSyncObj) {
            mAllocationInfo.remove(new AllocationInfo.RemoveRunnable() {
                @Override
                public void run(final long handle) {
                    try {
                        mAllocator.free(handle);
                        mDeviceResources.setNativeHeapUsedSizeInBytes(mAllocator.getHeapUsedSizeInBytes());
                        updateNativeAvailableSize();
                    } catch (final MediaException e) {
                        DLog.errorf("Failed to free native allocation with: %s", e);
                    }
                }
            }, hashes);
        }
    }

    /**
     * Allocates a block, fills it from the stream and validates it, but records it in
     * AllocationInfo only afterwards and only while the content still has an active session.
     * Unlike allocateByteBuffer, it does not release an existing block under the same key first.
     * Allocation and the active checks hold mSyncObj; the copy runs without it, so a session may
     * end while data is still arriving.
     */
    private void storeAndValidateStream(@Nonnull final InputStream inputStream, final int size,
                                final boolean isAudio, @Nonnull final FragmentValidator fragmentValidator,
                                @Nonnull final PlayableContent content, @Nullable final URL fragmentURL,
                                @Nonnull final int... hashes) throws ContentException {
        ByteBuffer byteBuffer = null;
        long handle = 0L;
        synchronized (mSyncObj) {
            try {
                handle = mAllocator.allocate(size);
                if (handle != 0) {
                    byteBuffer = mAllocator.map(handle);
                    mDeviceResources.setNativeHeapUsedSizeInBytes(mAllocator.getHeapUsedSizeInBytes());
                    updateNativeAvailableSize();
                }
            } catch (final MediaException e) {
                // An allocator failure here surfaces as UNKNOWN_ERROR rather than the
                // MEMORY_ACCESS_ERROR used by allocateByteBuffer.
                throw new ContentException(ContentException.ContentError.UNKNOWN_ERROR, e, e.getUrl());
            }

            if (byteBuffer == null) {
                if (mPlaybackConfig.shouldFatalOnNativeMemAllocFailures()) {
                    throw new ContentException(ContentException.ContentError.DISK_FULL, "unable to allocate native buffer");
                } else {
                    throw new ContentException(ContentException.ContentError.MEMORY_ACCESS_ERROR, "unable to allocate native buffer");
                }
            }
        }
        // Set only after validation passes; the finally block frees the block while it is still
        // false.
        boolean isFragmentValid = false;
        try {
            copyStream(inputStream, byteBuffer, size);

            synchronized (mSyncObj) {
                /* Determine if the content session is still active. An ended content session has asynchronously released
                 * references to the memory allocation already, so it makes no sense to continue.
                 * We allow stale fragment downloads to complete so that they can be released.
                 */
                if (isContentActive(content)) {
                    if (fragmentValidator.validate(byteBuffer, isAudio)) {
                        isFragmentValid = true;
                    } else {
                        // A fragment that fails validation is reported as a CDN error carrying the
                        // fragment URL, which may be null.
                        throw new ContentException(ContentException.ContentError.CDN_ERROR, "fragment failed validation!", null, fragmentURL);
                    }
                }
            }
        } catch (final ContentException e) {
            // Any ContentException from the copy or the validation is logged here; the finally
            // block then runs before it propagates.
            DLog.warnf("MemStore. content exception session %s, %s", content, e.getMessage());
            throw e;
        } finally {
            // Runs on success and failure alike, holding the lock so end() cannot free the heap
            // mid-cleanup.
            synchronized (mSyncObj) {
                if (isContentActive(content)) {
                    try {
                        // An invalid fragment is recorded first too, so that release(hashes) below
                        // can find and free its handle.
                        mAllocationInfo.put(handle, hashes);
                        // Unmaps the write view only while the heap is still reserved.
                        if (mMemoryAllocated) {
                            mAllocator.unmap(byteBuffer);
                        }
                        if (!isFragmentValid) {
                            DLog.warnf("MemStore. Failed to validate fragment, releasing native memory, %s", content);
                            // Frees the block just recorded, so a rejected fragment never stays
                            // findable.
                            release(hashes);
                        }
                    } catch (final MediaException e) {
                        DLog.warnf("Failed to unmap byte buffer with %s", e);
                    }
                } else {
                    DLog.warnf("MemStore. Skipping validate fragment for stale content %s", content);
                }
            }

        }
    }

    /**
     * Reads data from the {@link InputStream} and stores it in a newly allocated native block of
     * memory.
     * @param inputStream the stream from which data will be read.
     * @param size the number of bytes to copy.
     * @param hashes the hashes which uniquely identify the allocation for later operations.
     */
    private void storeStream(@Nonnull final InputStream inputStream, final int size, @Nonnull final int... hashes)
            throws ContentException {
        // Any earlier block under this key is freed inside allocateByteBuffer before the new one
        // is mapped.
        final ByteBuffer byteBuffer = allocateByteBuffer(size, hashes);
        try {
            copyStream(inputStream, byteBuffer, size);
        } finally {
            synchronized (mSyncObj) {
                try {
                    // Unmapping is skipped once end() has freed the heap, since the view then
                    // belongs to released memory.
                    if (mMemoryAllocated) {
                        mAllocator.unmap(byteBuffer);
                    }
                } catch (final MediaException e) {
                    DLog.warnf("Failed to unmap byte buffer with %s", e);
                }
            }
        }
    }

    /**
     * Publishes the allocator's free byte count; errors only log, so the allocation or free that
     * triggered the update still succeeds.
     */
    private void updateNativeAvailableSize() {
        try {
            final int currentAvailable = mAllocator.getAvailableSizeInBytes();
            mDeviceResources.setNativeHeapAvailableSizeInBytes(currentAvailable);
        } catch (final MediaException e) {
            DLog.warnf("Couldn't update heap available size: %s", e.getMessage());
        }
    }

    /**
     * Caller must hold mSyncObj. Counts are per PlayableContent instance, as the map compares by
     * identity. Increment: absent becomes 1, 2 becomes 3. Decrement: 1 removes the entry, 3
     * becomes 2, and an absent entry is left alone, so extra decrements never go below zero.
     */
    private void updateSessionCountForContent(@Nonnull final PlayableContent content, final boolean increaseCounter) {
        Preconditions.checkState(Thread.holdsLock(mSyncObj));
        final Integer sessionCountForContent = mContentToSessionCountMap.get(content);
        if (increaseCounter) {
            if (sessionCountForContent == null) {
                mContentToSessionCountMap.put(content, 1);
            } else {
                mContentToSessionCountMap.put(content, sessionCountForContent + 1);
            }
        } else {
            if (sessionCountForContent != null) {
                if (sessionCountForContent == 1) {
                    mContentToSessionCountMap.remove(content);
                } else {
                    mContentToSessionCountMap.put(content, sessionCountForContent - 1);
                }
            }
        }
    }

    /**
     * Counts a new session for the content and, only while the heap is not reserved, sizes and
     * reserves it; later sessions on a reserved heap only raise a count. Posts a ContentStoreEvent
     * naming the chosen store, and on the file paths initializes and begins the file store, which
     * then serves calls because mMemoryAllocated stays false.
     */
    @Override
    public void begin(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
                      @Nonnull final ContentManagementEventBus eventBus,
                      @Nullable final ContentSessionContext contentSessionContext) throws ContentException {
        final ContentStoreEvent.StoreType storeType;
        synchronized (mSyncObj) {
            DLog.logf("MemStore. Session begin for content %s", content);
            // Increment the counter for the number of active sessions on this particular PlayableContent.
            updateSessionCountForContent(content, true);
            // Reached by the first session of a heap lifetime, and again by any session after a
            // fallback, because a fallback leaves mMemoryAllocated false and the next begin()
            // tries again.
            if (!mMemoryAllocated) {
                int maxSize;
                int minSize;
                // With the manifest content store on and a session context given, the minimum
                // comes from an estimate for this session and the maximum is that minimum plus a
                // configured gap; otherwise both bounds come from config. E.g. an estimated 40 MB
                // minimum and a 20 MB gap give a first attempt of 60 MB.
                if (mPlaybackConfig.shouldUseManifestContentStore() && contentSessionContext != null) {
                    final DynamicMemoryStoreEstimator dynamicMemoryStoreEstimator =
                            new DynamicMemoryStoreEstimator(contentSessionContext,
                                                            MediaQualityConfig.INSTANCE,
                                                            mPlaybackConfig,
                                                            mDynamicMemoryStoreConfig);
                    minSize = (int) DataUnit.MEGABYTES.toBytes(dynamicMemoryStoreEstimator.getNativeMemoryAllocationMinInMegabytes());
                    maxSize = (int) DataUnit.MEGABYTES.toBytes(mDynamicMemoryStoreConfig
                                                         .getNativeMemoryAllocationGapBetweenMaxAndMinInMegabytes())
                            + minSize;
                } else {
                    maxSize = (int) DataUnit.MEGABYTES.toBytes(mPlaybackConfig.getNativeMemoryAllocationMaxInMegabytes());
                    minSize = (int) DataUnit.MEGABYTES.toBytes(mPlaybackConfig.getNativeMemoryAllocationMinInMegabytes());
                }

                // Amount the request shrinks by after each OutOfMemoryError; must be positive, as
                // checked below, or the retry loop could not end.
                final int backOff = (int) DataUnit.MEGABYTES.toBytes(mPlaybackConfig.getNativeMemoryAllocationRetryFallbackInMegabytes());
                final int maxSizeSpillRatioInPercents = mPlaybackConfig.getHeapSpillRatioInPercents();
                // Config gives percents; e.g. 10 becomes 0.1f.
                final float fragmentationHeadroom = mPlaybackConfig.getHeapFragmentationHeadroomInPercents() / 100f;
                final boolean shouldReopenVramLibrary =
                    mPlaybackConfig.getNativeMemoryAllocationReopenVramLibrary();

                // A maximum below the minimum throws IllegalStateException before anything is
                // reserved, after the session was already counted.
                Preconditions.checkState(maxSize >= minSize,
                    "The starting allocation size of %s is less than the minimum allocation size of %s",
                    maxSize, minSize);
                Preconditions.checkState(backOff > 0, "The back-off size should be greater than 0");
                boolean isAllocationSuccessful = false;
                int memorySize = 0;

                // A maximum of zero or less turns the native heap off and picks the file store
                // without any attempt.
                if (maxSize > 0) {
                    memorySize = maxSize;
                    // Tries from the maximum down in back-off steps while at or above the minimum.
                    // With max 100 MB, min 60 MB and back-off 10 MB the attempts are 100, 90, 80,
                    // 70 and 60; if all fail, memorySize ends at 50 and the store falls back to
                    // files.
                    while (!isAllocationSuccessful && memorySize >= minSize) {
                        try {
                            final int allocationFlags = mPlaybackConfig.getHeapAllocatorFlags();
                            DLog.logf(
                                "Trying to initialize in-memory store with size %s with flags %s",
                                memorySize,
                                allocationFlags);
                            // Reserves the heap; an OutOfMemoryError leads to a smaller retry,
                            // while a MediaException ends begin() at once with LOW_MEMORY_ERROR
                            // and no fallback.
                            mAllocator.begin(memorySize,
                                             fragmentationHeadroom,
                                             maxSizeSpillRatioInPercents,
                                             allocationFlags,
                                             shouldReopenVramLibrary);
                            isAllocationSuccessful = true;
                            // Publishes the size the allocator reports as reserved as the heap
                            // maximum.
                            mDeviceResources.setNativeHeapMaxSizeInBytes(mAllocator.getHeapAllocatedSizeInBytes());

                            updateNativeAvailableSize();
                        } catch (final MediaException e) {
                            final String errorMessage =
                                String.format("Failed to initialize in-memory store with size %s", memorySize);
                            DLog.warnf(errorMessage);
                            throw new ContentException(ContentException.ContentError.LOW_MEMORY_ERROR, errorMessage, e);
                        } catch (final OutOfMemoryError e) {
                            // Retry with a smaller size until the minimum is reached.
                            DLog.warnf("Failed to initialize in-memory store with size %s.", memorySize);
                            memorySize -= backOff;
                        }
                    }
                    if (isAllocationSuccessful) {
                        // The pool must exist before mMemoryAllocated turns true, because store
                        // calls check only the flag before copyStream uses the pool.
                        mReadBufferPool = new ReadBufferResourcePool(BUFFER_POOL_INITIAL_CAPACITY);
                        mMemoryAllocated = true;
                        storeType = ContentStoreEvent.StoreType.MEMSTORE;
                    } else {
                        final String errorStr =
                                String.format(
                                        "Failed to allocate minimum required memory to initialize in-memory store."
                                                + " minSize:%s, memorySize:%s. Switching to file-backed content store.",
                                        minSize, memorySize);
                        DLog.warnf(errorStr);
                        // The fallback is also announced as a retriable LOW_MEMORY_ERROR, in
                        // addition to the store event posted below.
                        storeType = ContentStoreEvent.StoreType.FILESTORE_FALLBACK;
                        final ContentException contentException =
                                new ContentException(ContentException.ContentError.LOW_MEMORY_ERROR, errorStr);
                        eventBus.postEvent(new RetriableContentEventError(content, sessionType, contentException, 1));
                    }
                } else {
                    storeType = ContentStoreEvent.StoreType.FILESTORE;
                    DLog.warnf("In-memory store disabled. Using disk based content store instead.");
                    // Reports the disabled maximum, zero or less, as the obtained size in the
                    // event.
                    memorySize = maxSize;
                }
                // Carries the obtained size, the first attempted size and the minimum, all in
                // bytes.
                ContentStoreEvent event = new ContentStoreEvent(content, sessionType, storeType, memorySize, maxSize, minSize);
                eventBus.postEvent(event); // Fire event for both memStore and FileStore
                if (storeType == ContentStoreEvent.StoreType.MEMSTORE) {
                    mMediaDefaultConfiguration.setIsMemStoreBasedRendererZeroMemCopyAllowed(true);
                } else {
                    // Disabling the feature if used file-backed content store
                    mMediaDefaultConfiguration.setIsMemStoreBasedRendererZeroMemCopyAllowed(false);

                    // The file store is set up only on the FILESTORE and FILESTORE_FALLBACK paths;
                    // on the memory path it is never begun.
                    mFileBackedStore.initialize();
                    mFileBackedStore.begin(content, sessionType, eventBus, contentSessionContext);
                }
            }
        }
    }

    /**
     * In memory mode drops every block stored under this session type's hash, across all contents;
     * the storage path matters only to the file store.
     */
    @Override
    public void deleteAllContent(final ContentSessionType sessionType, final File storageRootPath) {
        if (!mMemoryAllocated) {
            mFileBackedStore.deleteAllContent(sessionType, storageRootPath);
        } else {
            release(sessionType.hashCode());
        }
    }

    /**
     * In memory mode this goes through releaseContent, which also lowers the content's session
     * count.
     */
    @Override
    public void deleteErroredContent(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content) {
        if (!mMemoryAllocated) {
            mFileBackedStore.deleteErroredContent(sessionType, storageRootPath, content);
        } else {
            releaseContent(sessionType, storageRootPath, content);
        }
    }

    /**
     * Frees every quality of the fragment, like releaseFragment.
     */
    @Override
    public void deleteErroredFragment(final ContentSessionContext context, final SmoothStreamingURI smoothUri) {
        if (!mMemoryAllocated) {
            mFileBackedStore.deleteErroredFragment(context, smoothUri);
        } else {
            releaseFragment(context, smoothUri);
        }
    }

    @Override
    public void deleteFragmentAtAllQualities(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content,
                                             final String encodeId, final SmoothStreamingURI smoothUri) {
        if (!mMemoryAllocated) {
            mFileBackedStore.deleteFragmentAtAllQualities(sessionType, storageRootPath, content, encodeId, smoothUri);
        } else {
            // The key stops at the chunk index, so blocks for every bitrate of that chunk are
            // released.
            release(sessionType.hashCode(), content.hashCode(), encodeId.hashCode(), smoothUri.getStream().getIndex(), getChunkIndex(smoothUri));
        }
    }

    @Override
    public void deleteFragmentAtQuality(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content,
                                        final String encodeId, final Integer dropedQuality, final SmoothStreamingURI smoothUri) {
        if (!mMemoryAllocated) {
            mFileBackedStore.deleteFragmentAtQuality(sessionType, storageRootPath, content, encodeId, dropedQuality, smoothUri);
        } else {
            // Adds the bitrate of the URI's own quality level as a sixth key part, releasing just
            // that one quality.
            release(sessionType.hashCode(), content.hashCode(), encodeId.hashCode(), smoothUri.getStream().getIndex(), getChunkIndex(smoothUri),
                    smoothUri.getQualityLevel().getBitrate());
        }
    }

    /**
     * Ends one session: the file store is ended when the heap is not reserved; otherwise the count
     * is lowered, the session's blocks are freed, and the whole heap is released once no content
     * has an active session.
     */
    @Override
    public void end(@Nonnull final ContentSessionType sessionType, @Nonnull final PlayableContent content) throws ContentException {
        Preconditions.checkNotNull(sessionType, "sessionType");
        Preconditions.checkNotNull(content, "content");

        // Playback ended, disable the feature.
        mMediaDefaultConfiguration.setIsMemStoreBasedRendererZeroMemCopyAllowed(false);

        if (!mMemoryAllocated) {
            mFileBackedStore.end(sessionType, content);
        } else {
            synchronized (mSyncObj) {
                // Decrement the counter for the number of active sessions on this particular PlayableContent before letting
                // the memory allocator potentially release native memory.
                // This prevents a concurrent session for the same PlayableContent from no longer being able to
                // read from the native memory allocation.
                updateSessionCountForContent(content, false);
                DLog.logf("MemStore.end() for content %s", content);

                /* MemoryById is released by the hashes at the session level while the memory allocated
                 * to the entire store is only freed when the last PlayableContent session is ended.
                 */
                release(sessionType.hashCode(), content.hashCode());

                try {
                    // Logs used against reserved bytes before the heap may be freed; failing to
                    // read them only logs.
                    DLog.logf("MemStore.end() UsedSize/MaxSize: %d/%d", mAllocator.getHeapUsedSizeInBytes(), mAllocator.getHeapAllocatedSizeInBytes());
                } catch (final MediaException e) {
                    DLog.exceptionf(e, "unable to access memory stats");
                }

                // Map size is the number of distinct content instances still holding sessions, not
                // the total session count; e.g. two sessions on one content give 1.
                final int sessionCount = mContentToSessionCountMap.size();
                if (sessionCount > 0) {
                    DLog.logf("MemStore.end() skipping heap release as %d active session/s exist.", sessionCount);
                } else {
                    DLog.logf("MemStore.end() freeing heap as no active sessions exist.");
                    try {
                        /*
                         * MemoryBackedContentStore objects are instantiated as a singleton for each process. Therefore, any Content Sessions
                         * not properly Ended when a player is navigating between playback scenarios, please release the remaining
                         * references from the AllocationInfo. This will properly reset the blocks to be reused in any further playback
                         * situations.
                         */
                        mAllocator.end();
                    } catch (final MediaException e) {
                        throw new ContentException(ContentException.ContentError.MEMORY_ACCESS_ERROR, e);
                    } finally {
                        /*
                         * Allocation information must be cleared regardless of exception, to prevent FATAL device playback
                         * failures.
                         */
                        mAllocationInfo.clear();
                        // Reset even if the allocator's end() fails, so later calls go to the file
                        // store and the next begin() reserves a fresh heap.
                        mMemoryAllocated = false;
                        mReadBufferPool = null;
                    }
                }
            }
        }
    }

    /**
     * Unpacks the context into session type, storage path, content and encode id and uses the
     * overload below.
     */
    @Override
    public SmoothStreamingURI getBestQualityAvailable(final ContentSessionContext context, final SmoothStreamingURI smoothBaseUri) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.getBestQualityAvailable(context, smoothBaseUri);
        } else {
            return getBestQualityAvailable(context.getSessionType(), context.getStoragePath(), context.getContent(), context.getAudioVideoUrls()
                    .getEncodeId(), smoothBaseUri);
        }
    }

    /**
     * Reads the bitrates stored under this chunk's five-part key and returns the URI for the
     * stream's best quality level at or below the highest stored bitrate. Returns null when
     * nothing is stored for the chunk; an empty bitrate set throws.
     */
    @Override
    public SmoothStreamingURI getBestQualityAvailable(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content,
                                                      final String encodeId, final SmoothStreamingURI smoothBaseUri) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.getBestQualityAvailable(sessionType, storageRootPath, content, encodeId, smoothBaseUri);
        } else {
            synchronized (mSyncObj) {
                final Set<Integer> childSet = mAllocationInfo.getChildren(sessionType.hashCode(), content.hashCode(), encodeId.hashCode(), smoothBaseUri
                        .getStream().getIndex(), getChunkIndex(smoothBaseUri));
                if (childSet == null) {
                    return null;
                }
                // E.g. stored bitrates {500000, 1500000, 3000000} give 3000000; an empty set
                // leaves MIN_VALUE, which the next check rejects.
                int maxBitrate = Integer.MIN_VALUE;
                for (final Integer bitrate : childSet) {
                    maxBitrate = Math.max(bitrate, maxBitrate);
                }
                if (maxBitrate == Integer.MIN_VALUE) {
                    throw new ContentException("No available bitrates.");
                }
                // To get the notion of bitrate need to use the QualityLevel from the streamIndex. In MemoryStore,
                // the bit rate is an attribute of a SmoothStreamingURI rather than an attribute of a fragment (like FileStore)
                final QualityLevel qualityLevel =
                        smoothBaseUri.getStream().getQualityLevelLessThanEqual(smoothBaseUri.getChunkIndex(), maxBitrate);
                return smoothBaseUri.getSmoothStreamingUriForQuality(qualityLevel);
            }
        }
    }

    /**
     * Maps a fresh view of the block stored under the exact key; callers must hand it back through
     * releaseBuffer so it is unmapped. A zero handle from AllocationInfo means nothing is stored
     * for the key and throws. The load methods call it under mSyncObj so end() cannot free the
     * heap while it maps.
     */
    @Nonnull
    @VisibleForTesting
    ByteBuffer getByteBuffer(final int... hashes) throws ContentException {
        final long handle = mAllocationInfo.get(hashes);
        if (handle == 0) {
            throw new ContentException("Handle to allocate memory is invalid");
        }
        try {
            final ByteBuffer byteBuffer = mAllocator.map(handle);
            if (byteBuffer == null) {
                throw new ContentException(String.format("MemoryAllocater.map() JNI returned null, handle:%s", handle));
            }
            return byteBuffer;
        } catch (final MediaException e) {
            throw new ContentException(String.format("Failed to map the memory handle %s with %s", handle, e));
        }
    }

    /**
     * Unpacks the context and uses the overload below.
     */
    @Override
    public int getFragmentSize(final ContentSessionContext context, final SmoothStreamingURI smoothUri) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.getFragmentSize(context, smoothUri);
        } else {
            return getFragmentSize(context.getSessionType(), context.getStoragePath(), context.getContent(), context.getAudioVideoUrls().getEncodeId(),
                    smoothUri);
        }
    }

    /**
     * Size is the capacity of the stored block, found by mapping it and unmapping it again at
     * once. A missing block or a mapping failure logs a warning and gives 0 instead of an
     * exception.
     */
    @Override
    public int getFragmentSize(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content, final String encodeId,
                               final SmoothStreamingURI smoothUri) {
        int size = 0;
        if (!mMemoryAllocated) {
            size = mFileBackedStore.getFragmentSize(sessionType, storageRootPath, content, encodeId, smoothUri);
        } else {
            synchronized (mSyncObj) {
                try {
                    ByteBuffer buffer = loadFragment(sessionType, storageRootPath, content, encodeId, smoothUri);
                    if (buffer != null) {
                        size = buffer.capacity();
                        releaseBuffer(sessionType, buffer);
                    }
                } catch (final ContentException e) {
                    DLog.warnf("Failure trying to retrieve the fragment size. %s", e);
                }
            }
        }
        return size;
    }

    @Override
    public void initialize() {
        // No op.
    }

    /**
     * Unpacks the context and uses the overload below.
     */
    @Override
    public boolean isAnyFragmentAvailable(final ContentSessionContext context, final SmoothStreamingURI smoothUri) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isAnyFragmentAvailable(context, smoothUri);
        } else {
            return isAnyFragmentAvailable(context.getSessionType(), context.getStoragePath(), context.getContent(), context.getAudioVideoUrls()
                    .getEncodeId(), smoothUri);
        }
    }

    /**
     * True when any bitrate of the chunk is stored, judged by whether AllocationInfo has children
     * under the five-part key.
     */
    @Override
    public boolean isAnyFragmentAvailable(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content,
                                          final String encodeId, final SmoothStreamingURI smoothUri) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isAnyFragmentAvailable(sessionType, storageRootPath, content, encodeId, smoothUri);
        } else {
            synchronized (mSyncObj) {
                return mAllocationInfo.getChildren(sessionType.hashCode(), content.hashCode(), encodeId.hashCode(), smoothUri.getStream().getIndex(),
                        getChunkIndex(smoothUri)) != null;
            }
        }
    }

    /**
     * Unpacks the context and uses the overload below.
     */
    @Override
    public boolean isFragmentAvailable(final ContentSessionContext context, final SmoothStreamingURI smoothUri) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isFragmentAvailable(context, smoothUri);
        } else {
            return isFragmentAvailable(context.getSessionType(), context.getStoragePath(), context.getContent(), context.getAudioVideoUrls().getEncodeId(),
                    smoothUri);
        }
    }

    /**
     * Checks the exact six-part key, so only the URI's own quality counts; a URI without a quality
     * level checks bitrate 0.
     */
    @Override
    public boolean isFragmentAvailable(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content,
                                       final String encodeId, final SmoothStreamingURI smoothUri) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isFragmentAvailable(sessionType, storageRootPath, content, encodeId, smoothUri);
        } else {
            synchronized (mSyncObj) {
                return mAllocationInfo.contains(sessionType.hashCode(), content.hashCode(), encodeId.hashCode(), smoothUri.getStream().getIndex(),
                        getChunkIndex(smoothUri), getBitrate(smoothUri.getQualityLevel()));
            }
        }
    }

    /**
     * Manifest key: session type, content, encode id, then the manifest name hash.
     */
    @Override
    public boolean isManifestAvailable(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content,
                                       final String encodeId) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isManifestAvailable(sessionType, storageRootPath, content, encodeId);
        } else {
            synchronized (mSyncObj) {
                return mAllocationInfo.contains(sessionType.hashCode(), content.hashCode(), encodeId.hashCode(), MANIFEST_ENTITY_NAME.hashCode());
            }
        }
    }

    /**
     * Unpacks the context and uses the overload below.
     */
    @Override
    public boolean isStatFileAvailable(final ContentSessionContext context, final StreamIndex streamIndex) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isStatFileAvailable(context, streamIndex);
        } else {
            return isStatFileAvailable(context.getSessionType(), context.getStoragePath(), context.getContent(), context.getAudioVideoUrls().getEncodeId(),
                    streamIndex);
        }
    }

    /**
     * Stat file key: the first three manifest key parts, then the stream index and the stat file
     * name hash.
     */
    @Override
    public boolean isStatFileAvailable(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content,
                                       final String encodeId, final StreamIndex streamIndex) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isStatFileAvailable(sessionType, storageRootPath, content, encodeId, streamIndex);
        } else {
            synchronized (mSyncObj) {
                return mAllocationInfo.contains(sessionType.hashCode(), content.hashCode(), encodeId.hashCode(), streamIndex.getIndex(),
                        STATFILE_ENTITY_NAME.hashCode());
            }
        }
    }

    /**
     * Unpacks the context and uses the overload below.
     */
    @Override
    @Nonnull
    public ByteBuffer loadFragment(final ContentSessionContext context, final SmoothStreamingURI smoothUri) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.loadFragment(context, smoothUri);
        } else {
            return loadFragment(context.getSessionType(), context.getStoragePath(), context.getContent(), context.getAudioVideoUrls().getEncodeId(),
                    smoothUri);
        }
    }

    /**
     * Returns a newly mapped view that the caller must pass to releaseBuffer; throws when the
     * fragment is not stored.
     */
    @Override
    public ByteBuffer loadFragment(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content,
                                   final String encodeId, final SmoothStreamingURI smoothUri) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.loadFragment(sessionType, storageRootPath, content, encodeId, smoothUri);
        } else {
            synchronized (mSyncObj) {
                return getByteBuffer(sessionType.hashCode(), content.hashCode(), encodeId.hashCode(), smoothUri.getStream().getIndex(),
                        getChunkIndex(smoothUri), getBitrate(smoothUri.getQualityLevel()));
            }
        }
    }

    /**
     * Throws rather than returning null when no manifest is stored, as getByteBuffer does for any
     * missing key.
     */
    @Override
    @Nonnull
    public ByteBuffer loadManifest(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content, final String encodeId)
            throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.loadManifest(sessionType, storageRootPath, content, encodeId);
        } else {
            synchronized (mSyncObj) {
                return getByteBuffer(sessionType.hashCode(), content.hashCode(), encodeId.hashCode(), MANIFEST_ENTITY_NAME.hashCode());
            }
        }
    }

    /**
     * Unpacks the context and uses the overload below.
     */
    @Override
    @Nonnull
    public ByteBuffer loadStatFile(final ContentSessionContext context, final StreamIndex streamIndex) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.loadStatFile(context, streamIndex);
        } else {
            return loadStatFile(context.getSessionType(), context.getStoragePath(), context.getContent(), context.getAudioVideoUrls().getEncodeId(),
                    streamIndex);
        }
    }

    @Override
    public ByteBuffer loadStatFile(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content,
                                   final String encodeId, final StreamIndex streamIndex) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.loadStatFile(sessionType, storageRootPath, content, encodeId, streamIndex);
        } else {
            synchronized (mSyncObj) {
                return getByteBuffer(sessionType.hashCode(), content.hashCode(), encodeId.hashCode(), streamIndex.getIndex(), STATFILE_ENTITY_NAME.hashCode());
            }
        }
    }

    /**
     * Unmaps a view handed out by a load method; the block itself stays stored until released by
     * key. A null buffer is ignored and an unmap failure only logs.
     */
    @Override
    public void releaseBuffer(final ContentSessionType sessionType, final ByteBuffer byteBuffer) {
        if (!mMemoryAllocated) {
            mFileBackedStore.releaseBuffer(sessionType, byteBuffer);
        } else {
            if (byteBuffer != null) {
                try {
                    synchronized (mSyncObj) {
                        mAllocator.unmap(byteBuffer);
                    }
                } catch (final MediaException e) {
                    DLog.warnf("Failed to unmap byte buffer with %s", e);
                }
            }
        }
    }

    /**
     * Frees everything stored for the session type and content and counts one session of that
     * content as ended.
     */
    @Override
    public void releaseContent(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content) {
        if (!mMemoryAllocated) {
            mFileBackedStore.releaseContent(sessionType, storageRootPath, content);
        } else {
            synchronized (mSyncObj) {
                // Releases by session type and content hash. It then drops the
                // session count but never calls mAllocator.end(), so the heap stays allocated.
                release(sessionType.hashCode(), content.hashCode());

                // Decrement the counter for the number of active sessions on this particular PlayableContent before letting
                // the memory allocator potentially release native memory.
                // This prevents a concurrent session for the same PlayableContent from no longer being able to
                // read from the native memory allocation.
                updateSessionCountForContent(content, false);
            }
        }
    }

    /**
     * Delegates to the three-argument releaseContent, which does its own routing between memory
     * and file storage.
     */
    @Override
    public void releaseContent(final ContentSessionType sessionType, final File storageRootPath,
                               final PlayableContent content, final Optional<DiskUtils.DeletionProgressListener> listener) {
        releaseContent(sessionType, storageRootPath, content);
    }

    /**
     * Frees all qualities of the fragment, since the key stops at the chunk index.
     */
    @Override
    public void releaseFragment(final ContentSessionContext context, final SmoothStreamingURI smoothUri) {
        if (!mMemoryAllocated) {
            mFileBackedStore.releaseFragment(context, smoothUri);
        } else {
            release(context.getSessionType().hashCode(), context.getContent().hashCode(), context.getAudioVideoUrls().getEncodeId().hashCode(),
                    smoothUri.getStream().getIndex(), getChunkIndex(smoothUri));
        }
    }

    @Override
    public void releaseFragmentReferences(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content,
                                          final String encodeId, final SmoothStreamingURI smoothUri) {
        // For this implementation, this is a no-op ... it should not be required as the releaseFragment()
        // should do the job in this case.
    }

    /**
     * Unpacks the context and uses the overload below.
     */
    @Override
    public void storeFragment(final ContentSessionContext context, final SmoothStreamingURI smoothUri, final InputStream inputStream, final int size,
                              @Nullable final String correctedFragmentBaseUrl) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.storeFragment(context, smoothUri, inputStream, size, correctedFragmentBaseUrl);
        } else {
            storeFragment(context.getSessionType(), context.getStoragePath(), context.getContent(), context.getAudioVideoUrls().getEncodeId(), smoothUri,
                    inputStream, size, correctedFragmentBaseUrl);
        }
    }

    /**
     * Stores the fragment without validation under the six-part key, replacing any block stored
     * under that exact key.
     */
    @Override
    public void storeFragment(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content, final String encodeId,
                              final SmoothStreamingURI smoothUri, final InputStream inputStream, final int size,
                              @Nullable final String correctedFragmentBaseUrl) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.storeFragment(sessionType, storageRootPath, content, encodeId, smoothUri, inputStream, size, correctedFragmentBaseUrl);
        } else {
            storeStream(inputStream, size, sessionType.hashCode(), content.hashCode(), encodeId.hashCode(), smoothUri.getStream().getIndex(),
                    getChunkIndex(smoothUri), getBitrate(smoothUri.getQualityLevel()));
        }
    }

    /**
     * Manifest bytes go under the four-part manifest key, replacing any earlier manifest for the
     * same key.
     */
    @Override
    public void storeManifest(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content, final String encodeId,
                              final InputStream inputStream, final int size) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.storeManifest(sessionType, storageRootPath, content, encodeId, inputStream, size);
        } else {
            storeStream(inputStream, size, sessionType.hashCode(), content.hashCode(), encodeId.hashCode(), MANIFEST_ENTITY_NAME.hashCode());
        }
    }

    /**
     * Unpacks the context and uses the overload below.
     */
    @Override
    public void storeStatFile(final ContentSessionContext context, final StreamIndex streamIndex, final InputStream inputStream, final int size)
            throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.storeStatFile(context, streamIndex, inputStream, size);
        } else {
            storeStatFile(context.getSessionType(), context.getStoragePath(), context.getContent(), context.getAudioVideoUrls().getEncodeId(), streamIndex,
                    inputStream, size);
        }
    }

    /**
     * Stat file bytes go under the five-part stat file key for this stream.
     */
    @Override
    public void storeStatFile(final ContentSessionType sessionType, final File storageRootPath, final PlayableContent content, final String encodeId,
                              final StreamIndex streamIndex, final InputStream inputStream, final int size) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.storeStatFile(sessionType, storageRootPath, content, encodeId, streamIndex, inputStream, size);
        } else {
            storeStream(inputStream, size, sessionType.hashCode(), content.hashCode(), encodeId.hashCode(), streamIndex.getIndex(),
                    STATFILE_ENTITY_NAME.hashCode());
        }
    }

    /**
     * Unpacks the context and uses the overload below.
     */
    @Override
    public void validateAndStoreFragment(final ContentSessionContext context, final SmoothStreamingURI smoothUri, final InputStream inputStream, final int size,
                                         final FragmentValidator fragmentValidator, @Nullable final String correctedFragmentBaseUrl) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.validateAndStoreFragment(context, smoothUri, inputStream, size, fragmentValidator, correctedFragmentBaseUrl);
        } else {
            validateAndStoreFragment(context.getSessionType(), context.getStoragePath(), context.getContent(), context.getAudioVideoUrls().getEncodeId(),
                                     smoothUri, inputStream, size, fragmentValidator, correctedFragmentBaseUrl);
        }
    }

    /**
     * Skips the download when the content has no active session, returning without reading the
     * stream or raising an error. Otherwise the fragment URL, or null when it cannot be formed as
     * a URL, is passed along only for the error raised on validation failure.
     */
    @Override
    public void validateAndStoreFragment(
            final ContentSessionType sessionType,
            final File storageRootPath,
            final PlayableContent content,
            final String encodeId,
            final SmoothStreamingURI smoothUri,
            final InputStream inputStream,
            final int size,
            final FragmentValidator fragmentValidator,
            @Nullable final String correctedFragmentBaseUrl) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.validateAndStoreFragment(sessionType,
                                                      storageRootPath,
                                                      content,
                                                      encodeId,
                                                      smoothUri,
                                                      inputStream,
                                                      size,
                                                      fragmentValidator,
                                                      correctedFragmentBaseUrl);
        } else {

            // Both this check and the ones after the copy in storeAndValidateStream are needed,
            // because the lock is dropped while data is copied.
            synchronized (mSyncObj) {
                // Quickly abort an operation for a stale content session.
                if (!isContentActive(content)) {
                    DLog.warnf("MemStore. Skipping storeAndValidateStream of stale content %s", content.toString());
                    return;
                }
            }

            storeAndValidateStream(inputStream, size, smoothUri.isAudio(), fragmentValidator, content,
                    URLUtils.nullWhenMalformed(smoothUri.getAbsoluteUrl(correctedFragmentBaseUrl)),
                    sessionType.hashCode(), content.hashCode(), encodeId.hashCode(), smoothUri.getStream().getIndex(), getChunkIndex(smoothUri),
                    getBitrate(smoothUri.getQualityLevel()));
        }
    }

    /**
     * Pool of reusable 128 KiB read arrays (131072 = 128 × 1024) that copyStream borrows; the
     * provider creates each new array the pool hands out.
     */
    private static class ReadBufferResourcePool extends SurgingResourcePool<byte[]> {
        private static final int READ_BUFFER_SIZE_IN_BYTES = 131072;
        public ReadBufferResourcePool(final int initialCapacity) {
            super(initialCapacity, new Provider<byte[]>() {
                @Override
                public byte[] get() {
                    return new byte[READ_BUFFER_SIZE_IN_BYTES];
                }});
        }
    }
}
