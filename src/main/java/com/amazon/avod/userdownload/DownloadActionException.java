package com.amazon.avod.userdownload;

import javax.annotation.Nonnull;

/**
 * Thrown when the data of a download action from the service is missing or not understood.
 */
public class DownloadActionException extends Exception {
    private static final long serialVersionUID = 1L;

    public DownloadActionException(@Nonnull final String message) {
        super(message);
    }
}
