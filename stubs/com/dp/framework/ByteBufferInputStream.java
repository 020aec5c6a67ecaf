// Stand-in for the device messaging library's com.dp.framework.ByteBufferInputStream (no registry serves it).
package com.dp.framework;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a {@link ByteBuffer}, advancing its position.
 */
public class ByteBufferInputStream extends InputStream {
    private final ByteBuffer mBuffer;

    public ByteBufferInputStream(final ByteBuffer buffer) {
        mBuffer = buffer;
    }

    @Override
    public int read() {
        return mBuffer.hasRemaining() ? mBuffer.get() & 0xff : -1;
    }

    @Override
    public int read(final byte[] target, final int offset, final int length) {
        if (length == 0) {
            return 0;
        }
        if (!mBuffer.hasRemaining()) {
            return -1;
        }
        final int count = Math.min(length, mBuffer.remaining());
        mBuffer.get(target, offset, count);
        return count;
    }

    @Override
    public int available() {
        return mBuffer.remaining();
    }
}
