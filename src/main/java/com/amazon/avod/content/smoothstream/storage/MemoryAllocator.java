package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.media.framework.error.MediaException;

import java.nio.ByteBuffer;

/**
 * Allocates the native memory heap that fragments are kept in while streaming, and blocks of it that
 * are addressed by pointer and mapped into buffers to be read or written.
 */
public interface MemoryAllocator {
    void begin(int minSizeMB, float extraPercent, int maxNumRegions, int maxHeapBlockSize,
            boolean shouldAdaptiveScale) throws MediaException;

    void end() throws MediaException;

    long allocate(int sizeInBytes) throws MediaException;

    ByteBuffer map(long pointer) throws MediaException;

    void unmap(ByteBuffer ptr) throws MediaException;

    void free(long pointer) throws MediaException;

    int getAvailableSizeInBytes() throws MediaException;

    int getHeapAllocatedSizeInBytes() throws MediaException;

    int getHeapUsedSizeInBytes() throws MediaException;
}
