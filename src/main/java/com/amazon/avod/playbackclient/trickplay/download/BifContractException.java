package com.amazon.avod.playbackclient.trickplay.download;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Thrown when a BIF (trickplay image archive) file breaks the format: a wrong magic number, data that ends too
 * early, or sizes too large to allocate.
 */
public class BifContractException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Which rule of the format was broken.
     */
    public enum Reason {
        /** The file does not start with the BIF magic number. */
        MAGIC_NUMBER,
        /** The data ended before a field could be read. */
        BUFFER_UNDERFLOW,
        /** A size in the file is too large to allocate. */
        MEMORY_ALLOCATION
    }

    private final Reason mReason;
    private final long mValue;

    /**
     * @param reason which rule was broken
     * @param value the offending value read from the file (magic number or size), or 0
     */
    public BifContractException(@Nonnull final Reason reason, final long value) {
        super(String.format("BIF contract broken: %s (value %d)", reason, value));
        mReason = Preconditions.checkNotNull(reason, "reason");
        mValue = value;
    }

    @Nonnull
    public Reason getReason() {
        return mReason;
    }

    public long getValue() {
        return mValue;
    }
}
