package com.amazon.avod.media.framework.memory;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Provides InputStream access to a {@link ByteBuffer}.
 */
public class ByteBufferInputStream extends InputStream {
    private final ByteBuffer mByteBuffer;

    /**
     * Creates an instance wrapping the given buffer. Note that this will not create a copy and that
     * the caller is responsibility for servicing read requests when the buffer is empty.
     */
    public ByteBufferInputStream(@Nonnull final ByteBuffer byteBuffer) {
        mByteBuffer = Preconditions.checkNotNull(byteBuffer, "byteBuffer");
    }

    @Override
    public int read() throws IOException {
        // The & 0xFF maps a signed byte to 0..255, so a stored byte -1 reads as 255 and is not
        // mistaken for end of stream.
        return !mByteBuffer.hasRemaining() ? -1 : mByteBuffer.get() & 0xFF;
    }

    @Override
    public int read(final byte[] bytes, final int offset, final int maxLength) throws IOException {
        if (!mByteBuffer.hasRemaining()) {
            return -1;
        } else {
            // Reads at most what remains: with 10 bytes left and maxLength 64 it copies 10. A
            // maxLength of 0 with data left returns 0, not -1.
            int countRead = Math.min(maxLength, mByteBuffer.remaining());
            mByteBuffer.get(bytes, offset, countRead);
            return countRead;
        }
    }
}
