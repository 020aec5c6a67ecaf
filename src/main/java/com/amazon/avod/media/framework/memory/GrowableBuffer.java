package com.amazon.avod.media.framework.memory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Provides a general mechanism for handling growable buffers. It also allows
 * the buffer to be returned both as a byte array or a byte buffer, for different
 * use cases.
 */
public abstract class GrowableBuffer {
    protected byte[] mBuffer;
    protected ByteBuffer mByteBuffer;

    /**
     * Fixed size
     */
    public GrowableBuffer(final int sizeInBytes) {
        mBuffer = new byte[sizeInBytes];
        // wrap shares the array, so writes through mByteBuffer show up in mBuffer. A subclass that
        // replaces mBuffer must rewrap mByteBuffer too.
        mByteBuffer = ByteBuffer.wrap(mBuffer);
    }

    /**
     * Resizes the array to match capacity.
     */
    public abstract void ensureCapacity(int capacity);

    /**
     * Double overall length of buffer.
     */
    public void doubleSize() {
        // For example 4096 becomes 8192. A buffer of size 0 stays at 0.
        ensureCapacity(2 * getSize());
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "To enforce immutability of this array, it is best to either clone it or use ImmutableList, but then we will be copying it every time we need to use it, which is extra allocation at a time where we care greatly about performance")
    public byte[] getBuffer() {
        // Returns the backing array itself, so changes are visible both here and through
        // mByteBuffer.
        return mBuffer;
    }

    public ByteBuffer getByteBuffer() {
        //prepare buffer for writing
        ((Buffer) mByteBuffer).clear();
        // Resets the position to 0 and the limit to capacity; the contents are kept.
        return mByteBuffer;
    }

    public OutputStream getOutputStream() {
        // Each call creates a new stream that rewinds the same buffer, so its writes start at
        // offset 0.
        return new ByteBufferOutputStream(mByteBuffer);
    }

    /**
     * @return size indicating the capacity of the backing array of this buffer.
     */
    public int getSize() {
        return mBuffer.length;
    }
}
