package com.amazon.avod.fileio;

/**
 * This class represents an extension to DiskIOException that
 * allows context regarding the storage state.
 */
public class DiskFullIOException extends DiskIOException {

    private static final long serialVersionUID = 1L;

    /**
     * -1 when the requested byte count is unknown.
     */
    private final long mBytesRequested;

    /**
     * -1 when the available byte count is unknown.
     */
    private final long mBytesAvailable;

    /**
     * Default constructor that indicates that no context exists
     * for existing file usage nor availability. Additionally,
     * the constructor defaults other fields to their default values as well.
     */
    public DiskFullIOException() {
        // -1 marks both byte counts as unknown; the message is null.
        this(-1, -1, null);
    }

    /**
     * Constructor that takes in context information that indicates the
     * storage state at the time of the DiskIOException.
     */
    public DiskFullIOException(final long bytesRequested, final long bytesAvailable, final String  message) {
        super(message);
        mBytesAvailable = bytesAvailable;
        mBytesRequested = bytesRequested;
    }

    public DiskFullIOException(final String message) {
        // Same -1 markers as the no-argument constructor, with a message.
        this(-1, -1, message);
    }

    public long getBytesAvailable() {
        return mBytesAvailable;
    }

    public long getBytesRequested() {
        return mBytesRequested;
    }
}
