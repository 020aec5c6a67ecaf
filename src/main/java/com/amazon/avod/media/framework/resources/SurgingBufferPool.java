package com.amazon.avod.media.framework.resources;

import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;

import javax.inject.Provider;

/**
 * A {@link SurgingResourcePool} of heap buffers that grow by doubling as they are filled.
 */
public class SurgingBufferPool extends SurgingResourcePool<GrowableBuffer> {
    /**
     * The size each buffer starts at; it grows as needed.
     */
    private static final int INITIAL_BUFFER_SIZE_BYTES = 64 * 1024;

    /**
     * @param initialCapacity the number of buffers created up front and kept in the pool
     */
    public SurgingBufferPool(final int initialCapacity) {
        super(initialCapacity, new Provider<GrowableBuffer>() {
            @Override
            public GrowableBuffer get() {
                return new DoublingGrowableBuffer(INITIAL_BUFFER_SIZE_BYTES);
            }
        });
    }
}
