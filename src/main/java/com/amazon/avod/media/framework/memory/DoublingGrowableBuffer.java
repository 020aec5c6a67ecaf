package com.amazon.avod.media.framework.memory;

import java.nio.ByteBuffer;

/**
 * A {@link GrowableBuffer} that grows by doubling its size until it holds the capacity asked for,
 * keeping its contents.
 */
public class DoublingGrowableBuffer extends GrowableBuffer {
    public DoublingGrowableBuffer(final int sizeInBytes) {
        super(sizeInBytes);
    }

    @Override
    public void ensureCapacity(final int capacity) {
        if (capacity <= mBuffer.length) {
            return;
        }
        // Starts from at least one byte so that an empty buffer can grow.
        int newSize = Math.max(mBuffer.length, 1);
        while (newSize < capacity) {
            // Past half the int range doubling would overflow, so the exact capacity is taken.
            newSize = newSize > Integer.MAX_VALUE / 2 ? capacity : newSize * 2;
        }
        final byte[] newBuffer = new byte[newSize];
        System.arraycopy(mBuffer, 0, newBuffer, 0, mBuffer.length);
        mBuffer = newBuffer;
        mByteBuffer = ByteBuffer.wrap(mBuffer);
    }
}
