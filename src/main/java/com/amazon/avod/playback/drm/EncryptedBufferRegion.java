package com.amazon.avod.playback.drm;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

/**
 * A run of encrypted bytes in a sample: where it starts and how long it is. The bytes between runs are clear.
 */
@Immutable
public class EncryptedBufferRegion {
    private final int mOffset;
    private final int mLength;

    /**
     * @param offset where the encrypted bytes start, from the start of the sample data
     * @param length how many bytes are encrypted
     */
    public EncryptedBufferRegion(final int offset, final int length) {
        Preconditions.checkArgument(offset >= 0, "offset < 0 (%s)", offset);
        Preconditions.checkArgument(length >= 0, "length < 0 (%s)", length);
        mOffset = offset;
        mLength = length;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getLength() {
        return mLength;
    }

    @Override
    public String toString() {
        return String.format("EncryptedBufferRegion(offset=%d, length=%d)", mOffset, mLength);
    }
}
