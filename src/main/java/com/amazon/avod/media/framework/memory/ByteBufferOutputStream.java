package com.amazon.avod.media.framework.memory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Provides OutputStream access to a byte buffer
 */
public class ByteBufferOutputStream extends OutputStream {

    private final ByteBuffer mByteBuffer;

    /**
     * Creates an instance wrapping the given buffer. Note that this will not create a copy and that
     * the caller is responsible for not writing past the end of the buffer.
     */
    public ByteBufferOutputStream(final ByteBuffer buffer) {
        // Wrapped without a null check. The rewind that follows sets the position to 0 but keeps
        // the limit, so writes overwrite from the start and stop at the existing limit.
        mByteBuffer = buffer;
        ((Buffer) mByteBuffer).rewind();
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() {
        // Nothing to close.
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() {
        // Nothing to flush.
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(final int b) throws IOException {
        try {
            // put throws BufferOverflowException at the limit; it is turned into an IOException to
            // fit the OutputStream contract.
            mByteBuffer.put((byte) b);
        } catch (final BufferOverflowException e) {
            throw new IOException("Writing past the end of the buffer. " + e.getCause());
        } 
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[])
     */
    @Override
    public void write(final byte[] b) throws IOException {
        try {
            // A bulk put writes nothing when the array is longer than the space remaining, so a
            // failed write leaves the position unchanged.
            mByteBuffer.put(b);
        } catch (final BufferOverflowException e) {
            throw new IOException("Writing past the end of the buffer." + e.getCause());
        } 
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        try {
            mByteBuffer.put(b, off, len);
        } catch (final BufferOverflowException e) {
            throw new IOException("Writing past the end of the buffer." + e.getCause());
        } 
    }

}
