/*
 * Keeps downloaded manifests in memory, keyed by a string built from the session type and
 * whichever of storage path, content and encode id are non-null. storeManifest reads a whole
 * stream of known size into a direct buffer and publishes it only once every byte has arrived.
 * loadManifest hands back a rewound view of that buffer, and releaseContent and deleteAllContent
 * drop entries. Every read or write of the map happens under one mutex, while key building runs
 * outside it because it touches no shared state.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.fileio.DiskUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * DynamicManifestContentStore stores/loads/manages manifest data.
 */
@Singleton
public class DynamicManifestContentStore implements ManifestContentStore {
    /**
     * Upper bound on each single read from the input stream, so a manifest larger than this is
     * copied in several passes.
     */
    private static final int READ_BUFFER_SIZE_IN_BYTES = 128 * 1024;
    /**
     * Joins the key parts that are present.
     */
    private static final String SEPARATOR = "#";
    /**
     * Guards every access to the map, which by default is a plain HashMap with no locking of its
     * own.
     */
    private final Object mMutex = new Object();
    private final Map<String, ByteBuffer> mManifestIdToManifestByteBufferMap;

    @Inject
    public DynamicManifestContentStore() {
        // The injected constructor starts with an empty map, so each instance begins with no
        // manifests.
        this(Maps.<String, ByteBuffer>newHashMap());
    }

    @VisibleForTesting
    DynamicManifestContentStore(@Nonnull final Map<String, ByteBuffer> manifestIdToManifestByteBufferMap) {
        // Keeps the given map itself rather than a copy, so a test can inspect or pre-fill the
        // entries the store uses.
        mManifestIdToManifestByteBufferMap =
                Preconditions.checkNotNull(manifestIdToManifestByteBufferMap, "manifestIdToManifestByteBufferMap");
    }


    /**
     * Starts with the session type text, then appends '#' plus each non-null part in the fixed
     * order directory, content, encode id, skipping a null part with no placeholder. For example,
     * a session type printed as S, no directory, content printed as C and encode id E give
     * "S#C#E". Leaving out only the encode id yields a string that every key for that content
     * begins with, which releaseContent relies on.
     */
    @Nonnull
    private String buildManifestId(@Nonnull final ContentSessionType sessionType,
                            @Nullable final File downloadDirectory,
                            @Nullable final PlayableContent content,
                            @Nullable final String encodeId) {
        Preconditions.checkNotNull(sessionType, "sessionType");

        StringBuilder id = new StringBuilder();
        id.append(sessionType.toString());

        if (downloadDirectory != null) {
            id.append(SEPARATOR).append(downloadDirectory.toString());
        }

        if (content != null) {
            id.append(SEPARATOR).append(content.toString());
        }

        if (encodeId != null) {
            id.append(SEPARATOR).append(encodeId);
        }
        return id.toString();
    }

    @Override
    public void deleteAllContent(@Nonnull final ContentSessionType sessionType, @Nullable final File downloadDirectory) {
        Preconditions.checkNotNull(sessionType, "sessionType");

        // Clears every cached manifest; the session type is checked for null, but neither it nor
        // the directory narrows what is removed.
        synchronized (mMutex) {
            mManifestIdToManifestByteBufferMap.clear();
        }
    }

    @Override
    public boolean isManifestAvailable(@Nonnull final ContentSessionType sessionType,
                                       @Nullable final File downloadDirectory,
                                       @Nullable final PlayableContent content, @Nullable final String encodeId) {
        Preconditions.checkNotNull(sessionType, "sessionType");
        synchronized (mMutex) {
            // True only if a manifest was stored under exactly the same four parts; a call with a
            // different encode id or a missing part finds nothing.
            return mManifestIdToManifestByteBufferMap.containsKey(buildManifestId(sessionType, downloadDirectory, content, encodeId));
        }
    }

    @Nonnull
    @Override
    public ByteBuffer loadManifest(@Nonnull final ContentSessionType sessionType,
                                   @Nullable final File storagePath,
                                   @Nullable final PlayableContent content,
                                   @Nullable final String encodeId)
            throws ContentException {
        Preconditions.checkNotNull(sessionType, "sessionType");

        // The key is built before taking the lock, so the lock covers only the map lookup.
        final String id = buildManifestId(sessionType, storagePath, content, encodeId);
        ByteBuffer result = null;
        synchronized (mMutex) {
            result = mManifestIdToManifestByteBufferMap.get(id);
            if (result == null) {
                // A missing entry is reported as an exception rather than a null, which keeps the
                // non-null return contract.
                throw new ContentException(String.format("No corresponding manifest cached, manifest id: %s", id));
            }

            // The stored buffer's position is left at its end by storeManifest, so a rewound
            // view is returned here. Every caller receives its own view of the same content.
            final ByteBuffer view = result.duplicate();
            view.rewind();
            return view;
        }
    }

    @Override
    public void releaseContent(@Nonnull final ContentSessionType sessionType,
                               @Nullable final File downloadDirectory,
                               @Nullable final PlayableContent content) {
        Preconditions.checkNotNull(sessionType, "sessionType");
        // With the encode id left out, the prefix matches the entries for this content under every
        // encode id, as well as the one stored with no encode id.
        final String manifestIdPrefix = buildManifestId(sessionType, downloadDirectory, content, null /* encodeId */);
        synchronized (mMutex) {
            // Removing through the key-set iterator lets entries be deleted while walking a
            // HashMap without ConcurrentModificationException.
            final Iterator<String> iterator = mManifestIdToManifestByteBufferMap.keySet().iterator();
            while (iterator.hasNext()) {
                final String manifestId = iterator.next();
                if (manifestId.startsWith(manifestIdPrefix)) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void releaseContent(@Nonnull final ContentSessionType sessionType,
                               @Nullable final File downloadDirectory,
                               @Nullable final PlayableContent content,
                               final Optional<DiskUtils.DeletionProgressListener> progressListener) {
        // Entries live only in memory, so nothing is deleted whose progress could be reported, and
        // the listener is not used.
        releaseContent(sessionType, downloadDirectory, content);
    }

    @Override
    public void storeManifest(@Nonnull final ContentSessionType sessionType,
                              @Nullable final File storagePath,
                              @Nullable final PlayableContent content,
                              @Nullable final String encodeId,
                              @Nonnull final InputStream data, final int size)
            throws ContentException {
        Preconditions.checkNotNull(sessionType, "sessionType");
        Preconditions.checkNotNull(data, "data");

        int bytesRead;
        int bytesCopiedToBuffer = 0;
        // Both buffers are sized to the whole manifest up front; a negative size fails here with
        // NegativeArraySizeException before any read, and a zero size stores an empty buffer
        // without reading.
        final byte[] readBuffer = new byte[size];
        final ByteBuffer destinationBuffer = ByteBuffer.allocateDirect(size);
        destinationBuffer.rewind();

        final String id = buildManifestId(sessionType, storagePath, content, encodeId);

        try {
            while (bytesCopiedToBuffer < size) {
                // Each pass asks for at most 128 KiB or what remains. For a 300000-byte manifest
                // the requests are 131072, 131072 and then 37856 bytes if each read is filled;
                // shorter reads just add more passes.
                bytesRead = data.read(readBuffer, 0, Math.min(READ_BUFFER_SIZE_IN_BYTES, size - bytesCopiedToBuffer));
                if (bytesRead == -1) {
                    // End of stream before the expected size was read; the size check below reports it.
                    break;
                }

                // The put advances the buffer's position, so after the loop it sits at the end of
                // the data, which is why loadManifest rewinds a duplicate.
                destinationBuffer.put(readBuffer, 0, bytesRead);
                bytesCopiedToBuffer += bytesRead;
            }

            // A stream that ends early leaves fewer bytes than size; nothing is stored in that
            // case, so a reader never sees a partial manifest.
            if (bytesCopiedToBuffer != size) {
                throw new ContentException(String.format(Locale.US,
                        "Could not copy entire stream to buffer, input length: %d bytes copied: %d",
                        size, bytesCopiedToBuffer));
            }

            synchronized (mMutex) {
                // Publishing happens only after the full copy and replaces any manifest already
                // stored under the same key.
                mManifestIdToManifestByteBufferMap.put(id, destinationBuffer);
            }
        } catch (final BufferOverflowException e) {
            // A buffer overflow is reported as a disk error, while a failing stream read below is
            // reported as a network error.
            throw new ContentException(ContentException.ContentError.DISK_ERROR,
                    String.format("Cannot store manifest stream with id %s in %s due to %s", id, this.getClass().getSimpleName(),
                            e.getMessage()));
        } catch (final IOException e) {
            throw new ContentException(ContentException.ContentError.NETWORK_ERROR,
                    String.format("Cannot store manifest stream with id %s in %s due to %s", id, this.getClass().getSimpleName(),
                            e.getMessage()));
        }
    }
}
