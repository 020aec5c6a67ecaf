/*
 * Stores bytes in a fixed array used as a ring. Writes advance mWritePosition, reads advance
 * mReadPosition, and both wrap to index 0 at the end of the array. mBytesInBuffer is the shared
 * fill count: position() and remaining() report it, and the overflow and underflow checks test it,
 * so the two indices never decide on their own whether data is present.
 */
package com.amazon.avod.media.playback.util;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Provides similar semantics to {@link ByteBuffer}, but allows for a fixed size buffer to act as
 * a queue of bytes. In contrast to {@link ByteBuffer}, the data can be added and removed without disturbing
 * any previously existing data.
 * <p>
 * <em>NOTE: This class is NOT thread-safe.</em>
 * </p>
 */
@NotThreadSafe
public class CircularByteBuffer {
    private final byte[] mBuffer;

    /**
     * Both indices start at 0; when they are equal, the buffer is either empty or full, and only
     * mBytesInBuffer tells the two apart.
     */
    private int mReadPosition = 0;
    private int mWritePosition = 0;

    /**
     * Number of unread bytes, kept between 0 and capacity by the checks in get and put.
     */
    private int mBytesInBuffer = 0;

    private CircularByteBuffer(final int bufferSize) {
        mBuffer = new byte[bufferSize];
    }

    public static CircularByteBuffer allocate(final int bufferSize) {
        return new CircularByteBuffer(bufferSize);
    }

    public int capacity() {
        return mBuffer.length;
    }

    /**
     * Resets the indices and the count without zeroing the array, so old bytes stay in memory but
     * can no longer be read.
     */
    public CircularByteBuffer clear() {
        mReadPosition = 0;
        mWritePosition = 0;
        mBytesInBuffer = 0;
        return this;
    }

    /**
     * Throws BufferUnderflowException when fewer than length bytes are held; otherwise copies into
     * dest in one or two chunks. Example: capacity 10, mReadPosition 8, length 5 copies indices
     * 8-9, then 0-2, leaving mReadPosition at 3.
     */
    public CircularByteBuffer get(final ByteBuffer dest, final int length) {
        if (position() < length) {
            throw new BufferUnderflowException();
        }

        final int bytesToReadBeforeWrap = Math.min(length, mBuffer.length - mReadPosition);
        dest.put(mBuffer, mReadPosition, bytesToReadBeforeWrap);
        // An exact read to the end leaves the index equal to the array length; the next call then
        // reads zero bytes before the wrap and takes everything from index 0.
        mReadPosition += bytesToReadBeforeWrap;

        final int bytesToReadAfterWrap = length - bytesToReadBeforeWrap;
        if (bytesToReadAfterWrap > 0) {
            dest.put(mBuffer, 0, bytesToReadAfterWrap);
            mReadPosition = bytesToReadAfterWrap;
        }

        mBytesInBuffer -= length;
        return this;
    }

    /**
     * Unlike ByteBuffer.position, this returns the number of bytes held, not an index.
     */
    public int position() {
        return mBytesInBuffer;
    }

    /**
     * Checks free space before touching src, then consumes length bytes from it in one or two get
     * calls, wrapping at the array end in the same way as get.
     */
    public CircularByteBuffer put(final ByteBuffer src, final int length) {
        if (remaining() < length) {
            throw new BufferOverflowException();
        }

        final int bytesToWriteBeforeWrap = Math.min(length, mBuffer.length - mWritePosition);
        src.get(mBuffer, mWritePosition, bytesToWriteBeforeWrap);
        mWritePosition += bytesToWriteBeforeWrap;

        final int bytesToWriteAfterWrap = length - bytesToWriteBeforeWrap;
        if (bytesToWriteAfterWrap > 0) {
            src.get(mBuffer, 0, bytesToWriteAfterWrap);
            mWritePosition = bytesToWriteAfterWrap;
        }

        mBytesInBuffer += length;
        return this;
    }

    /**
     * Works like put(ByteBuffer, int) but reads from the array starting at offset; the second
     * chunk continues at offset plus the bytes already written.
     */
    public CircularByteBuffer put(final byte[] src, final int offset, final int length) {
        if (remaining() < length) {
            throw new BufferOverflowException();
        }

        final int bytesToWriteBeforeWrap = Math.min(length, mBuffer.length - mWritePosition);
        System.arraycopy(src, offset, mBuffer, mWritePosition, bytesToWriteBeforeWrap);
        mWritePosition += bytesToWriteBeforeWrap;

        final int bytesToWriteAfterWrap = length - bytesToWriteBeforeWrap;
        if (bytesToWriteAfterWrap > 0) {
            System.arraycopy(src, offset + bytesToWriteBeforeWrap, mBuffer, 0, bytesToWriteAfterWrap);
            mWritePosition = bytesToWriteAfterWrap;
        }

        mBytesInBuffer += length;
        return this;
    }

    /**
     * Free space; for example, capacity 10 with 7 bytes held leaves 3.
     */
    public int remaining() {
        return capacity() - position();
    }
}
