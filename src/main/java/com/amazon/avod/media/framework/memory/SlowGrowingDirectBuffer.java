package com.amazon.avod.media.framework.memory;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A {@link DirectBuffer} that grows only to the capacity asked for, keeping its contents, so
 * that no more native memory than needed is held.
 */
public class SlowGrowingDirectBuffer extends DirectBuffer {
    public SlowGrowingDirectBuffer(final int numberOfBytes) {
        super(numberOfBytes);
    }

    @Override
    public void ensureCapacity(final int capacity) {
        if (capacity <= mByteBuffer.capacity()) {
            return;
        }
        final ByteBuffer grown = ByteBuffer.allocateDirect(capacity);
        final ByteBuffer old = mByteBuffer.duplicate();
        ((Buffer) old).clear();
        grown.put(old);
        // The position is kept, so writing can go on where it stopped.
        ((Buffer) grown).position(mByteBuffer.position());
        mByteBuffer = grown;
    }
}
