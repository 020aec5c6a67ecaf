package com.amazon.avod.config;

import javax.annotation.Nonnull;

/**
 * Used to indicate that a provided base url is invalid for some reason
 */
public class InvalidBaseUrlException extends Exception {
    /**
     * A fixed serialVersionUID keeps serialized instances compatible when the class changes.
     */
    private static final long serialVersionUID = 6129224681649610871L;

    public InvalidBaseUrlException(@Nonnull final String message) {
        super(message);
    }

    public InvalidBaseUrlException(final Throwable cause) {
        super(cause);
    }
}
