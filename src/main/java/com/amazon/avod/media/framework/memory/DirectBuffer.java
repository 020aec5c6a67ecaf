package com.amazon.avod.media.framework.memory;

import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Whereas Buffer provides a simple byte[] to use, if we want to go directly
 * from native, we need a direct byte buffer. This class encapsulates that logic.
 */
public abstract class DirectBuffer {
    /**
     * Protected so that subclasses can replace it in ensureCapacity.
     */
    protected ByteBuffer mByteBuffer;

    /**
     * Fixed size
     */
    public DirectBuffer(final int numberOfBytes) {
        // Zero is allowed. A negative size throws IllegalStateException (checkState), not
        // IllegalArgumentException.
        Preconditions.checkState(numberOfBytes >= 0, "numberOfBytes cannot be negative");
        // A direct buffer lets native code reach the bytes without a copy through the Java heap.
        mByteBuffer = ByteBuffer.allocateDirect(numberOfBytes);
    }

    /**
     * Resizes the array to match capacity.
     */
    public abstract void ensureCapacity(int capacity);

    /**
     * Makes the byte buffer ready for being read from
     * The buffer is flipped so that the data written so far can be read.
     * @return a byte buffer that is ready for reading
     */
    @Nonnull
    public ByteBuffer getByteBufferForReading() {
        //prepare buffer for reading
        ((Buffer) mByteBuffer).flip();
        // After 100 bytes are written, flip sets the limit to 100 and the position to 0. Calling
        // it again without writing sets the limit to 0.
        return mByteBuffer;
    }

    /**
     * Makes the byte buffer ready for writing data into it
     * The limit, position, and mark values will be reset so that the buffer is ready
     * for use in an I/O operation that fills the buffer.
     * @return a byte buffer that is ready for use in an I/O operation that fills the buffer
     */
    @Nonnull
    public ByteBuffer getByteBufferForWriting() {
        //prepare buffer for writing
        ((Buffer) mByteBuffer).clear();
        // clear only resets the position to 0 and the limit to capacity; the bytes are not erased.
        return mByteBuffer;
    }

    /**
     * @return the size indicating the capacity of this buffer.
     */
    public int getSize() {
        return mByteBuffer.capacity();
    }
}
