/*
 * Abstract checked base exception whose four constructors pass message and cause straight to
 * Exception, so callers can catch every ad failure through one type.
 */
package com.amazon.avod.ads.api;

/**
 * Marker class for all ad service exceptions.
 *
 */
public abstract class AdException extends Exception {
    /**
     * A fixed serial version keeps serialized forms compatible between builds.
     */
    private static final long serialVersionUID = -8567668498554490122L;

    public AdException() {
        super();
    }

    public AdException(final String message) {
        super(message);
    }

    public AdException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public AdException(final Throwable cause) {
        super(cause);
    }
}
