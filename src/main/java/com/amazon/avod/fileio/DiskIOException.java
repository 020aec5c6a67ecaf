package com.amazon.avod.fileio;

import java.io.IOException;

/**
 * Wraps IOExceptions that are the result of operations on disk resources. This
 * will help convey more detail regarding the cause of the error <i>context</i>
 * and help with debugging.
 */
public class DiskIOException extends IOException {
    /**
     * A fixed serial version keeps serialized instances readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public DiskIOException(final String message) {
        super(message);
    }

    /**
     * Keeps the original failure as the cause.
     */
    public DiskIOException(final String message, final Throwable e) {
        super(message, e);
    }

    public DiskIOException(final Throwable throwable) {
        super(throwable);
    }
}
