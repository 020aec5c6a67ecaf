package com.amazon.avod.media.framework.resources;

import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.memory.SlowGrowingDirectBuffer;

import javax.inject.Provider;

/**
 * A {@link SurgingResourcePool} of direct (native) buffers, each starting at a given size.
 */
public class SurgingDirectBufferPool extends SurgingResourcePool<DirectBuffer> {
    /**
     * @param initialCapacity the number of buffers created up front and kept in the pool
     * @param initialBufferSizeBytes the size each buffer starts at
     */
    public SurgingDirectBufferPool(final int initialCapacity, final int initialBufferSizeBytes) {
        super(initialCapacity, new Provider<DirectBuffer>() {
            @Override
            public DirectBuffer get() {
                return new SlowGrowingDirectBuffer(initialBufferSizeBytes);
            }
        });
    }
}
